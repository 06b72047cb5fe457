/*
 * Replaces every character of a host string that appears in a given set of characters with a
 * replacement string. Three child operations in _operationsList supply the host, the set and the
 * replacement, in that order. run evaluates them in sequence and stops evaluating once one returns
 * a failing code. An empty set fails with -43.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class ReplaceCharsOperation  extends SktOperation{
    public ReplaceCharsOperation(SktDataEditingProfile profile){
        super(profile);
    }

    /**
     * Returns true only for exactly getParameterCount() children whose results can all be strings.
     */
    public boolean checkIfParametersAreCorrect() {
        if(_operationsList.size() == (int)getParameterCount()){
            Iterator<SktOperation> iter = _operationsList.iterator();
            while(iter.hasNext()){
                if(!iter.next().canResultBeAString()){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public long run(SktOperationResult[] result) {
        long iError = 0;
        SktOperationResult hostResult[] = new SktOperationResult[1];
        SktOperationResult dataResult[] = new SktOperationResult[1];
        SktOperationResult dataToReplaceResult[] = new SktOperationResult[1];

        Iterator<SktOperation> iter = _operationsList.iterator();
        SktOperation op = null;
        if (iter.hasNext()) {
            op = iter.next();
        }
        // The first child runs without a presence check, so run relies on
        // checkIfParametersAreCorrect having passed.
        iError = op.run(hostResult);
        if (iter.hasNext()) {
            op = iter.next();
        }
        if (com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            iError = op.run(dataResult);
        }
        if (iter.hasNext()) {
            op = iter.next();
        }
        if (com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            iError = op.run(dataToReplaceResult);
        }
        if (com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            // An empty character set takes the else branch, returns -43 and leaves result[0]
            // unset.
            if (dataResult[0].getResultString().length() > 0) {
                char[] val = dataResult[0].getResultString().toCharArray();
                char[] replaced = hostResult[0].getResultString().toCharArray();
                StringBuffer str = new StringBuffer();
                // Each host character is appended first and then swapped out if it matches any
                // character in the set. Example: host "a-b_c", set "-_", replacement "." gives
                // "a.b.c". An empty replacement deletes the matched characters.
                for (int i = 0; i < replaced.length; i++) {
                    str.append(replaced[i]);
                    for (int j = 0; j < val.length; j++) {
                        if (replaced[i] == val[j]) {
                            str.deleteCharAt(str.length() - 1);
                            str.append(dataToReplaceResult[0].getResultString());
                            // Stops after the first match, so a character listed twice in the set
                            // is still replaced only once.
                            break;
                        }
                    }
                }
                // The output slot is created only after the whole host has been processed.
                result[0] = new SktOperationResult();
                iError = result[0].WriteResult(str.toString());
            }
            else{
                iError = -43L;
            }
        }
        return iError;
    }

    public long getParameterCount() {
        return 3;
    }

    public int getResultType() {
        return 1;
    }
}
