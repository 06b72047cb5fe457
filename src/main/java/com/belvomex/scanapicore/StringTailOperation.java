/*
 * Keeps a given number of trailing characters of a string operand, after checking there are
 * exactly two operands: a string, then a count. run evaluates the string first and runs the count
 * only if that succeeded.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;

class StringTailOperation
	extends SktOperation
{
	public StringTailOperation( SktDataEditingProfile theContext )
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
			// The size check above guarantees that both next() calls find an operand.
			SktOperation theStringParameter = iterator.next();
			if( !theStringParameter.canResultBeAString() ) break;
		
			SktOperation theLengthParameter = iterator.next();
			if( !theLengthParameter.canResultBeAnInteger() ) break;
			
			result = true;
		}
		while( false );
		return result;
	}

	@Override
	public long run( SktOperationResult[] result )
	{
		long resultCode = 0L;
		SktOperationResult[] theStringParameterResult = new SktOperationResult[1];
		SktOperationResult[] theLengthParameterResult = new SktOperationResult[1];
		do
		{
			Iterator<SktOperation> iterator = _operationsList.iterator();
			if( iterator.hasNext() )
			{
				resultCode = iterator.next().run( theStringParameterResult );
			}
			if( !CaptureError.SKTSUCCESS(resultCode) ) break;
			if( iterator.hasNext() )
			{
				SktOperation theLengthParameter = iterator.next(); 
				resultCode = theLengthParameter.run( theLengthParameterResult );
			}
			else
			{
				// A missing count operand fails with -84 instead of reading an empty result.
				resultCode = -84L;
				break;
			}
			
			if( !CaptureError.SKTSUCCESS(resultCode) ) break;
			
			// The string must be longer than the count. For example, "ABCDEF" with 2 starts at
			// 6-2=4 and gives "EF", while a count of 6 or more fails with -43.
			if( theStringParameterResult[0].getResultString().length() > theLengthParameterResult[0].getResultInteger() )
			{
				result[0] = new SktOperationResult();
				resultCode = result[0].WriteResult( theStringParameterResult[0].getResultString().substring(theStringParameterResult[0].getResultString().length() - theLengthParameterResult[0].getResultInteger()));
			}
			else
			{
				// Unlike the suffix operation, result[0] stays unassigned on this failure.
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
