package com.belvomex.companion;

public interface PermissionRequest
{
    String[] getPermissions();

    long getErrorCode();

    public static final class DefaultImpls
    {
        public static int getRequestCode( PermissionRequest request )
        {
            // For example, error code -32 gives request code 32. The long is narrowed to int, so
            // codes beyond the int range wrap.
            return (int)Math.abs( request.getErrorCode() );
        }
    }

    int getRequestCode();
}
