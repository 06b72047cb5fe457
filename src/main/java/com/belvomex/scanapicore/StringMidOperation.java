/*
 * Computes a substring from three operand operations: a string, a start index and a length. The
 * parameter check confirms the operand count and the result type each operand can give. run
 * evaluates the operands in order and builds a new string result from their results.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;

class StringMidOperation
	extends SktOperation
{
	public StringMidOperation( SktDataEditingProfile theContext )
	{
		super( theContext );
	}

	
	@Override
	public boolean checkIfParametersAreCorrect()
	{
		boolean result = false;
		do
		{
			// The list must hold exactly three operands, in the order string, index, length.
			if( _operationsList.size() != getParameterCount() ) break;
			
			Iterator<SktOperation> iterator = _operationsList.iterator();
			if( iterator.hasNext() )
			{
				SktOperation theStringParameter = iterator.next();
				if( !theStringParameter.canResultBeAString() ) break;
			}
			else break;
			
			if( iterator.hasNext() )
			{
				SktOperation theIndexParameter = iterator.next();
				if(!theIndexParameter.canResultBeAnInteger()) break;
			}
			else break;
			
			if( iterator.hasNext() )
			{
				SktOperation theLengthParameter = iterator.next();
				if(!theLengthParameter.canResultBeAnInteger()) break;
			}
			else break;
			
			result = true;
		}
		while(false);
		
		return result;
	}

	@Override
	public long run( SktOperationResult[] result )
	{
		long resultCode = 0L;
		SktOperationResult[] theStringParameterResult = new SktOperationResult[1];
		SktOperationResult[] theIndexParameterResult = new SktOperationResult[1];
		SktOperationResult[] theLengthParameterResult = new SktOperationResult[1];
		
		Iterator<SktOperation> iterator = _operationsList.iterator();
		if( iterator.hasNext() )
		{
			// Each later operand runs only if the earlier ones succeeded, so the first failure's
			// code is returned.
			resultCode = iterator.next().run( theStringParameterResult );
		}
		if( CaptureError.SKTSUCCESS(resultCode) && iterator.hasNext() )
		{
			resultCode = iterator.next().run( theIndexParameterResult );
		}
		if( CaptureError.SKTSUCCESS(resultCode) && iterator.hasNext() )
		{
			resultCode = iterator.next().run( theLengthParameterResult );
		}
		
		if( CaptureError.SKTSUCCESS(resultCode) )
		{
			do
			{
				// an index of -1 or -2 returns the whole string
				if( theIndexParameterResult[0].getResultInteger() == -2 || theIndexParameterResult[0].getResultInteger() == -1 )
				{
					// A fresh result object is written, and the length operand's value is not used
					// on this path.
					result[0] = new SktOperationResult();
					resultCode = result[0].WriteResult(theStringParameterResult[0].getResultString());
					break;
				}
				else if( theIndexParameterResult[0].getResultInteger() >= 0 )
				{
					// Example with "ABCDEF": index 2 and length 3 give end 5 and "CDE". Index 4
					// and length 10 clamp the end to 6 and give "EF". Index 9 and length 1 clamp
					// both to 6 and give an empty string.
					int theStartIndex = theIndexParameterResult[0].getResultInteger();
					int theEndIndex = theStartIndex + theLengthParameterResult[0].getResultInteger();
										
					// Clamping to the string length makes substring return the rest of the string, or
					// an empty string, instead of throwing when index or index plus length runs past
					// the end.
					if( theEndIndex > theStringParameterResult[0].getResultString().length() )
					{
						theEndIndex = theStringParameterResult[0].getResultString().length();
					}
					// A negative length puts the end before the start, and moving the start down
					// to it yields an empty string. For example, index 3 and length -2 give end 1
					// and an empty result.
					if( theStartIndex > theEndIndex )
					{
						theStartIndex = theEndIndex;
					}
					String theString1 = theStringParameterResult[0].getResultString();
					result[0] = new SktOperationResult();
					resultCode = result[0].WriteResult(theString1.substring(theStartIndex, theEndIndex));
				}		
				else
				{
					// Any other negative index, such as -3, fails with -43 and leaves result[0]
					// unassigned.
					resultCode = -43L;
				}
			}
			while(false);
		}
		
		return resultCode;
	}


	@Override
	public long getParameterCount()
	{
		// Matches the three operands that checkIfParametersAreCorrect walks.
		return 3;
	}

	@Override
	public int getResultType()
	{
		return 1;
	}

}
