/*
 * Converts the string from a single child operation to lower case, running the child first and
 * writing the result only if it succeeded.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class ToLowerCaseOperation  extends SktOperation{
    public ToLowerCaseOperation(SktDataEditingProfile profile){
        super(profile);
    }

    /**
     * Returns true only for exactly one child whose result can be a string.
     */
    public boolean checkIfParametersAreCorrect() {
        if(_operationsList.size() == (int)getParameterCount()){
            Iterator<SktOperation> iter = _operationsList.iterator();
            if(iter.hasNext())
                return iter.next().canResultBeAString();
        }
        return false;
    }

    public long run(SktOperationResult[] result){
        long iError = 0;
        SktOperationResult hostResult[] = new SktOperationResult[1];

        Iterator<SktOperation> iter = _operationsList.iterator();
        if (iter.hasNext()) {
            iError = iter.next().run(hostResult);
        }
        if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
            // result[0] is assigned only on success, so a failing child leaves the caller's slot
            // untouched.
            result[0] = new SktOperationResult();
        }
        if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
            // String.toLowerCase() with no argument uses the default locale, so the output can
            // vary by platform locale.
            iError = result[0].WriteResult(hostResult[0].getResultString().toLowerCase());
        }

        return iError;
    }

    public long getParameterCount() {
        return 1;
    }

    public int getResultType() {
        return 1;
    }
}
