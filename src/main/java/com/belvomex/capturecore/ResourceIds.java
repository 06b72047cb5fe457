/*
 * Has no members, and its private constructor prevents any instances.
 */
package com.belvomex.capturecore;

public final class ResourceIds {

    private ResourceIds() {}
}
