/*
 * Decodes hexadecimal text from its single parameter operation into characters, two digits per
 * char. checkIfParametersAreCorrect demands exactly one parameter able to yield a string. run
 * evaluates that parameter, decodes its text and writes the result into results[0]. An empty
 * parameter string gives -43, and a failing parameter's code is returned unchanged.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;

class HexDecodeOperation extends SktOperation
{
	public HexDecodeOperation(SktDataEditingProfile profile)
	{
		super(profile);
	}
		
	public boolean checkIfParametersAreCorrect(){
		if(_operationsList.size() == getParameterCount())
		{
			for(SktOperation operation: _operationsList)
				if(!operation.canResultBeAString())
					return false;
			
			return true;
		}
		
		return false;
	}

	public long run(SktOperationResult[] results) {
		SktOperationResult[] lString = new SktOperationResult[1];
			
		Iterator<SktOperation> lIterator = _operationsList.iterator();
		SktOperation lOperation = lIterator.hasNext() ? lIterator.next() : null;
		long lResult = lOperation.run(lString);
	
		if(CaptureError.SKTSUCCESS(lResult))
		{
			if(lString[0].getResultString().length() > 0)
			{
				char[] lOriginalDecodeData = lString[0].getResultString().toCharArray();
							
				char lOctet = 0x00;
				int lHasNib = 0;
				
				int lLengthOfHexadecimal = lString[0].getResultString().length();
				
				StringBuffer lResultString = new StringBuffer();
				
				// Each digit shifts the pending value four bits left before adding its own, so
				// "4a" builds 0x04 then 0x4A and appends it on the second digit; a non-hex
				// character only resets the digit count.
				for(int btSeq = 0; btSeq < lLengthOfHexadecimal; btSeq++)
				{
					lOctet <<= 4;
					lHasNib++;
		
					char lCurrentChar = lOriginalDecodeData[btSeq];
		
					//This excludes non letters a-fA-F or numbers
					if(lCurrentChar >= 'a' && lCurrentChar <= 'f')
						lOctet += lCurrentChar - 'a' + 10;
					else if(lCurrentChar >= 'A' && lCurrentChar <= 'F')
						lOctet += lCurrentChar - 'A' + 10;
					else if(lCurrentChar >= '0' && lCurrentChar <= '9')
						lOctet += lCurrentChar - '0';
					else
						lHasNib = 0;
	
					//We have completed the byte. Write it down.
					if(lHasNib == 2)
					{
						lResultString.append(lOctet);
						lOctet = 0;
						lHasNib = 0;
					}
				}
	
				// An odd trailing digit, as in "4a7", is appended alone as 0x07.
				if(lOctet > 0)
					lResultString.append(lOctet);
						
				results[0] = new SktOperationResult();			
				lResult = results[0].WriteResult(lResultString.toString());
			}
			else
				lResult = -43L;
		}		
	
		return lResult;
	}

	public long getParameterCount() {
		
		return 1;
	}

	public int getResultType() {
		return 1;
	}

}
