/*
 * Builds a new string by inserting text into a host string at an exact index. The three inputs
 * come from child operations in _operationsList: the host string, an integer index and the text to
 * insert. run relies on checkIfParametersAreCorrect having accepted those children. It runs them
 * in order and keeps the first failing code. Index -2 returns the host unchanged and -1 appends
 * the text.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class InsertOperation  extends SktOperation{
    public InsertOperation(SktDataEditingProfile profile){
        super(profile);
    }

    /**
     * Returns true only for exactly three children whose results can be, in order, a string, an
     * integer and a string.
     */
    public boolean checkIfParametersAreCorrect() {
        if(_operationsList.size() == (int)getParameterCount()){
            Iterator<SktOperation> iter = _operationsList.iterator();
            if(iter.hasNext())
                if(iter.next().canResultBeAString())
                    if(iter.hasNext())
                        if(iter.next().canResultBeAnInteger())
                            if(iter.hasNext())
                                if(iter.next().canResultBeAString())
                                    return true;
        }
        return false;
    }

    public long run(SktOperationResult[] result){
            long iError = 0L;
            SktOperationResult hostResult[] = new SktOperationResult[1];
            SktOperationResult indexResult[] = new SktOperationResult[1];
            SktOperationResult stringToInsertResult[] = new SktOperationResult[1];

            Iterator<SktOperation> iter = _operationsList.iterator();
            SktOperation op = null;
            if (iter.hasNext()) {
                op = iter.next();
            }
            // The first child is run without checking that it exists, so a list already accepted
            // by checkIfParametersAreCorrect is assumed.
            iError = op.run(hostResult);
            // The iterator advances even after a failure, but each later child runs only while
            // iError reports success.
            if (iter.hasNext()) {
                op = iter.next();
            }
            if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
                iError = op.run(indexResult);
            }
            if (iter.hasNext()) {
                op = iter.next();
            }
            if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
                iError = op.run(stringToInsertResult);
            }
            if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
                // A result object is created only when all three children succeeded, so on failure
                // result[0] is untouched.
                result[0] = new SktOperationResult();
            }
            if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
                if(indexResult[0].getResultInteger() == -2){ //leave the string unchanged
                    iError = result[0].WriteResult(hostResult[0].getResultString());
                }
                else if(indexResult[0].getResultInteger() == -1) { //start at the end of the string
                     StringBuffer str = new StringBuffer();
                     str.append(hostResult[0].getResultString());
                     // Example: host "abc" with text "X" gives "abcX".
                     str.append(stringToInsertResult[0].getResultString());
                     iError = result[0].WriteResult(str.toString());
                }
                else if(indexResult[0].getResultInteger() >= 0 && indexResult[0].getResultInteger() < hostResult[0].getResultString().length()) {
                    // Example: host "abcd", index 2, text "X" gives "abXcd", and index 0 prepends;
                    // an index equal to the length cannot reach this branch, so -1 is the only way
                    // to append.
                    StringBuffer str = new StringBuffer();
                    str.append(hostResult[0].getResultString());
                    str.insert(indexResult[0].getResultInteger(), stringToInsertResult[0].getResultString());
                    iError = result[0].WriteResult(str.toString());
                }
                else{
                    // Only -1 appends. Any other negative index, or one equal to or beyond the host
                    // length, fails with this code.
                    iError = -43L;
                }
            }
            return iError;
    }

    public long getParameterCount() {
        return 3;
    }

    public int getResultType() {
        // Result type 1, as for the other string operations.
        return 1;
    }
}
