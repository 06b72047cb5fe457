package com.belvomex.scanapi;

/**
 * A message with the property it carries.
 */
public interface ISktScanObject
{
    ISktScanMsg getMessage();

    ISktScanProperty getProperty();
}
