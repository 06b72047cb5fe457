/*
 * Builds a new string by inserting text into a host string, one position before a requested index.
 * The three inputs come from the child operations in _operationsList: the host string, an integer
 * index and the text to insert. checkIfParametersAreCorrect checks the number of children and the
 * kind of result each can give, and run relies on that check having passed. run evaluates the
 * children in order and stops evaluating once one returns a failing code. Index -2 passes the host
 * through unchanged, and -1 targets the end of the host.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class InsertBeforeOperation  extends SktOperation{
    public InsertBeforeOperation(SktDataEditingProfile profile){
        super(profile);
    }

    /**
     * Returns true only for exactly getParameterCount() children whose results can be, in order, a
     * string, an integer and a string; any other count or kind gives false.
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
        // The first child is run without a presence check, so run assumes
        // checkIfParametersAreCorrect has already accepted the list.
        iError = op.run(hostResult);
        // Each later child is taken from the iterator whatever happened before, but it is run only
        // while iError still reports success, so the first failing code is what run returns.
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
            // The output slot is filled only on success, so a failed child leaves result[0] as the
            // caller passed it.
            result[0] = new SktOperationResult();
        }
        if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
            if(indexResult[0].getResultInteger() == -2){ //leave the string unchanged
                iError = result[0].WriteResult(hostResult[0].getResultString());
            }
            else if(indexResult[0].getResultInteger() == -1) { //start at the end of the string
                StringBuffer str = new StringBuffer();
                str.append(hostResult[0].getResultString());
                int pos = str.length();
                // A non-empty host gets the text one place before its end. Example: "abcd" plus
                // "X" gives "abcXd". An empty host is written back unchanged.
                if( pos >= 1)
                    str.insert(pos - 1, stringToInsertResult[0].getResultString());
                iError = result[0].WriteResult(str.toString());
            }
            else if(indexResult[0].getResultInteger() >= 0 && indexResult[0].getResultInteger() < hostResult[0].getResultString().length()) {
                // Example: host "abcd", index 2, text "X" moves pos to 1 and gives "aXbcd"; index
                // 0 stays 0 and gives "Xabcd".
                StringBuffer str = new StringBuffer();
                int pos = indexResult[0].getResultInteger();
                // Index 0 cannot step back, so it inserts at the very front.
                if(pos > 0)
                    pos -= 1;
                str.append(hostResult[0].getResultString());
                str.insert(pos, stringToInsertResult[0].getResultString());
                iError = result[0].WriteResult(str.toString());
            }
            else{
                // Any other negative index, or one at or beyond the host length, fails with this
                // code.
                iError = -43L;
            }
        }
        return iError;
    }

    public long getParameterCount() {
        // The fixed child count that checkIfParametersAreCorrect compares against.
        return 3;
    }

    /**
     * Reports 1, the same result type code the other string-producing operations here return.
     */
    public int getResultType() {
        return 1;
    }
}
