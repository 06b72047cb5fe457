/*
 * Returns the profile's original decoded data with its trailing characters outside 0x20 to 0x7F
 * removed; run reads no parameter results.
 */
package com.belvomex.scanapicore;

class TrimTrailingNonAsciiOperation extends SktOperation
{	
	public TrimTrailingNonAsciiOperation(SktDataEditingProfile pProfile) 
	{
		super(pProfile);
	}
	
	public boolean checkIfParametersAreCorrect(){
		return _operationsList.size() == getParameterCount();
	}
		
	public long run(SktOperationResult[] results) {
		char originalDecodedData[] = _dataEditing.getOriginalDecodedData().toCharArray();
		
		int i;
		// i ends just past the last character in range, so "AB\r\n" keeps "AB" and a string with
		// none in range gives "".
		for(i = originalDecodedData.length; i > 0; i--)
		{
			char lCurrentChar = originalDecodedData[i - 1];
			if(lCurrentChar >= 0x20 && lCurrentChar <= 0x7F)
				break;
		}
		
		results[0] = new SktOperationResult();
		return results[0].WriteResult(_dataEditing.getOriginalDecodedData().substring(0, i));
	}

	public int getResultType() {
		return 1;
	}
}
