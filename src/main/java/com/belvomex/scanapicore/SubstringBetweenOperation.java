/*
 * Extracts the part of a string lying between an opening tag and a closing tag. All three strings
 * come from parameter operations run in order: source, then opening tag, then closing tag. run
 * cuts from just after the first opening tag up to the start of the last closing tag and writes
 * that piece into results[0]. A failing parameter's code is returned as is.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;

class SubstringBetweenOperation extends SktOperation
{
	public SubstringBetweenOperation(SktDataEditingProfile profile){
		super(profile);
	}

	/**
	 * Returns the start of the last occurrence, or -1 when absent, by searching again just past
	 * each previous hit; for "abcab" and "ab" the hits at 0 and 3 leave 3.
	 */
	static int lastIndexOf(String mainString,String subString) 
	{
	    int index = 0;
	    int lastIndex = -1;
	    while(index >= 0)
	    {
	    	index = mainString.substring(lastIndex + 1).indexOf(subString);
	    	if (index >= 0)
	    		lastIndex += index + 1;
	    }
	    return lastIndex;
	}
	
	/**
	 * With findFirstMatch the result is the index just past the first occurrence, otherwise the
	 * start of the last occurrence; a miss gives -2 either way, so callers test for >= 0.
	 */
	int indexOfMatch(String mainString,String subString,boolean findFirstMatch){
		int lHasReturn = -1;
		if(findFirstMatch)		
		{
			lHasReturn = mainString.indexOf(subString);
			if (lHasReturn >= 0) lHasReturn += subString.length();
		}
		else
		{		
			lHasReturn = lastIndexOf(mainString, subString);	
		}
		
		if(lHasReturn < 0)
			lHasReturn = -2;
		
		return lHasReturn;
	}
	
	/**
	 * Needs exactly three parameters, each able to yield a string.
	 */
	public boolean checkIfParametersAreCorrect(){
		if(_operationsList.size() == getParameterCount())
		{
			Iterator<SktOperation> lIterator = _operationsList.iterator();
			if(lIterator.hasNext() && !lIterator.next().canResultBeAString())
				return false;
			else if(lIterator.hasNext() && !lIterator.next().canResultBeAString())
				return false;
			else if(lIterator.hasNext() && !lIterator.next().canResultBeAString())
				return false;	
			else
				return true;
		}
		else
			return false;
	}

	public long run(SktOperationResult[] results) {
		long lResult = 0L;
		SktOperationResult[] lOriginalString = new SktOperationResult[1];
		SktOperationResult[] lOpeningTag = new SktOperationResult[1];
		SktOperationResult[] lClosingTag = new SktOperationResult[1];
				
		Iterator<SktOperation> lIterator = _operationsList.iterator();
		
		if(lIterator.hasNext()) lResult = lIterator.next().run(lOriginalString);	
		if(lIterator.hasNext() && CaptureError.SKTSUCCESS(lResult)) lResult = lIterator.next().run(lOpeningTag);
		if(lIterator.hasNext() && CaptureError.SKTSUCCESS(lResult)) lResult = lIterator.next().run(lClosingTag);
		
		// A parameter runs only after the earlier ones succeeded, so the first failure is returned.
		if(CaptureError.SKTSUCCESS(lResult))
		{
			int lIndexBeforeStringCut = 0;
			int lIndexAfterStringCut = lOriginalString[0].getResultString().length();
			

			// All three strings must be non-empty, else -43. For "x<a>hi</a>y" with tags "<a>" and
			// "</a>" the cut runs from 4 to 6 and yields "hi"; a missing opening tag keeps 0 and a
			// missing closing tag keeps the full length.
			if(lOriginalString[0].getResultString().length() > 0 && lOpeningTag[0].getResultString().length() > 0 && lClosingTag[0].getResultString().length() > 0)
			{
				int lResults;
				lResults = indexOfMatch(lOriginalString[0].getResultString(), lOpeningTag[0].getResultString(), true);
				if(lResults >= 0)
					lIndexBeforeStringCut = lResults;
				
				lResults = indexOfMatch(lOriginalString[0].getResultString(), lClosingTag[0].getResultString(), false);

				if(lResults >= 0)
					lIndexAfterStringCut = lResults;
				
				// When the opening tag ends after the last closing tag starts, the start is pulled
				// back so substring gets a valid, empty range.
				if(lIndexBeforeStringCut > lIndexAfterStringCut)
					lIndexBeforeStringCut = lIndexAfterStringCut;
				
				String lTemp = lOriginalString[0].getResultString();
				results[0] = new SktOperationResult();
				lResult = results[0].WriteResult(lTemp.substring(lIndexBeforeStringCut, lIndexAfterStringCut));
			}
			else
				lResult = -43L;
		}
			
		return lResult;
	}

	public long getParameterCount() {
		return 3;
	}

	public int getResultType() {
		return 1;
	}

}
