/*
 * Scan device whose open, close, get-property and set-property calls each do nothing and return
 * the same error code -19.
 */
package com.belvomex.scanapicore;

import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;

final class UnsupportedScanDevice implements ISktScanDevice 
{

	@Override
	public long Open(String name) 
	{
		return -19L;
	}

	@Override
	public long Close() 
	{
		return -19L;
	}

	@Override
	public long GetProperty(ISktScanObject scanObject) 
	{
		return -19L;
	}

	@Override
	public long SetProperty(ISktScanObject scanObject) 
	{
		return -19L;
	}

}
