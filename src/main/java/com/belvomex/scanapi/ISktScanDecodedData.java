/*
 * Read-only accessors for decoded scan data, its size and its symbology.
 */
package com.belvomex.scanapi;

public interface ISktScanDecodedData {
	long getResult();
	int getDataSize();
	char[] getData();
	String getSymbologyName();
	int getSymbologyID();
}
