/*
 * Finds where a search string occurs in a source string, as one step of a data-editing profile. It
 * reads four child operations in order: source string, start integer, search string and offset
 * integer. checkIfParametersAreCorrect checks that layout, and run evaluates each child into its
 * own result, stopping at the first failure. A start of -2 passes -2 through, -1 searches the
 * whole source, and a start inside the source searches from there. A miss gives -2.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;

class FindIndexOperation extends SktOperation {

    public FindIndexOperation(SktDataEditingProfile profile) {
        super(profile);
    }

    /**
     * Needs exactly getParameterCount() children. The short-circuit chain checks each one by
     * position, so a first child that can only yield an integer fails.
     */
    @Override
	public boolean checkIfParametersAreCorrect() {
		boolean result = false;
		if (_operationsList.size() == getParameterCount()) {
			Iterator<SktOperation> it = _operationsList.iterator();
			if ((it.hasNext()) && (it.next().canResultBeAString()) &&
					(it.hasNext()) && (it.next().canResultBeAnInteger()) &&
					(it.hasNext()) && (it.next().canResultBeAString()) &&
					(it.hasNext()) && (it.next().canResultBeAnInteger())) {
				result = true;
			}
		}
		return (result);
	}


    @Override
	public long run(SktOperationResult[] result) {
		long ret = 0;
        // Without a next parameter the previous operation is run again
        SktOperation operation = null;

        // One-element arrays act as out-parameters that receive each child's result.
        final SktOperationResult[] sourceResult = new SktOperationResult[1];
        final SktOperationResult[] startResult = new SktOperationResult[1];
        final SktOperationResult[] searchResult = new SktOperationResult[1];
        final SktOperationResult[] offsetResult = new SktOperationResult[1];
        Iterator<SktOperation> it = _operationsList.iterator();

        if (it.hasNext())
            operation = it.next();
        ret = operation.run(sourceResult);
        if (it.hasNext())
            operation = it.next();
        // Each later child runs only if every earlier one succeeded. On failure ret keeps that
        // code and result[0] is never assigned.
        if (CaptureError.SKTSUCCESS(ret)) {
            ret = operation.run(startResult);
        }
        if (it.hasNext())
            operation = it.next();
        if (CaptureError.SKTSUCCESS(ret)) {
            ret = operation.run(searchResult);
        }
        if (it.hasNext())
            operation = it.next();
        if (CaptureError.SKTSUCCESS(ret)) {
            ret = operation.run(offsetResult);
        }

        if (CaptureError.SKTSUCCESS(ret)) {
            result[0] = new SktOperationResult();
        }
        if (CaptureError.SKTSUCCESS(ret)) {
            if (startResult[0].getResultInteger() == -2) {
                result[0].setResult(-2);
            } else if (startResult[0].getResultInteger() == -1) {
                int found = sourceResult[0].getResultString().indexOf(searchResult[0].getResultString());
                if (found != -1) {
                    result[0].setResult(found + offsetResult[0].getResultInteger());
                } else {
                    //Not found
                    result[0].setResult(-2);
                }
            } else if (startResult[0].getResultInteger() >= 0 && startResult[0].getResultInteger() < sourceResult[0].getResultString().length()) {
                // Searches the tail from start and adds start back. Source "ABCDEF", start 1,
                // search "CD" and offset 0 give tail "BCDEF", index 1 and result 2.
                String temp = sourceResult[0].getResultString().substring(startResult[0].getResultInteger());
                int found = temp.indexOf(searchResult[0].getResultString());
                if (found != -1)
                    result[0].setResult(found + startResult[0].getResultInteger() + offsetResult[0].getResultInteger());
                else
                    //Not found
                    result[0].setResult(-2);
            } else {
                // Any other negative start, or one at or past the end of the source, fails with -43
                // and leaves result[0] without a value.
                ret = -43L;
            }
        }

		return(ret);
	}

    /**
     * Matches the four children that run reads by position.
     */
    @Override
	public long getParameterCount() {
		return(4);
	}

    @Override
	public int getResultType() {
		return(2);
	}
}
