/*
 * Drops a given number of leading characters from a string operand and returns the rest as a
 * string result. The parameter check requires exactly two operands: a string, then a count.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;

class StringSuffixOperation
	extends SktOperation
{
	public StringSuffixOperation( SktDataEditingProfile theContext )
	{
		super( theContext );
	}

	@Override
	public boolean checkIfParametersAreCorrect()
	{
		boolean result = false;
		do
		{
			if( _operationsList.size() != getParameterCount() ) break;
			
			Iterator<SktOperation> iterator = _operationsList.iterator();
			// next() needs no hasNext() test here because the size check above guarantees two
			// operands.
			SktOperation theStringParameter = iterator.next();
			if( !theStringParameter.canResultBeAString() ) break;
		
			SktOperation theLengthParameter = iterator.next();
			if( !theLengthParameter.canResultBeAnInteger() ) break;
			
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
		SktOperationResult[] theLengthParameterResult = new SktOperationResult[2];
		do
		{
			Iterator<SktOperation> iterator = _operationsList.iterator();
			if( iterator.hasNext() )
			{
				resultCode = iterator.next().run( theStringParameterResult );
			}
			if( iterator.hasNext() )
			{
				SktOperation theLengthParameter = iterator.next(); 
				if( CaptureError.SKTSUCCESS(resultCode) )
				{
					resultCode = theLengthParameter.run( theLengthParameterResult );
				}	
			}
			if( !CaptureError.SKTSUCCESS(resultCode) ) break;
			
			// result[0] is assigned before the length test, so on the -43 failure the caller still
			// holds an empty result object.
			result[0] = new SktOperationResult();
			// The string must be strictly longer than the count, so at least one character
			// remains. For example, "ABCDEF" with 2 gives "CDEF", while a count of 6 or more fails
			// with -43.
			if( theStringParameterResult[0].getResultString().length() > theLengthParameterResult[0].getResultInteger() )
			{
				String theString = theStringParameterResult[0].getResultString(); 
				theString = theString.substring( theLengthParameterResult[0].getResultInteger() );
				resultCode = result[0].WriteResult( theString );
			}
			else
			{
				resultCode = -43L;
			}
		}
		while(false);
		return resultCode;
	}

	@Override
	public long getParameterCount()
	{
		return 2;
	}

	@Override
	public int getResultType()
	{
		return 1;
	}

}
