/*
 * Reads an array property's char buffer or replaces it with a size.
 */
package com.belvomex.scanapi;

public interface ISktScanArray
{
    char[] getValue();

    void setValue( char[] value, int size);
}
