/*
 * A final class with only a private constructor, so it can be neither instantiated nor subclassed.
 */
package com.belvomex.scanapicore;

public final class OperationUtils {
    private OperationUtils()
    {
    }

}
