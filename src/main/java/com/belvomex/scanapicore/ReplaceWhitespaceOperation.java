/*
 * Replaces each character of a host string that is at or below 0x20 or at or above 0x80 with a
 * replacement string. This covers space, control characters and anything outside 7-bit ASCII. Two
 * string-producing children supply the host and the replacement. The replacement is evaluated only
 * if the host evaluated successfully.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class ReplaceWhitespaceOperation  extends SktOperation{
    public ReplaceWhitespaceOperation(SktDataEditingProfile profile){
        super(profile);
    }

    /**
     * Returns true only for exactly two children whose results can both be strings.
     */
    public boolean checkIfParametersAreCorrect() {
        if(_operationsList.size() == (int)getParameterCount()){
            Iterator<SktOperation> iter = _operationsList.iterator();
            if(iter.hasNext())
                if(iter.next().canResultBeAString())
                    if(iter.hasNext())
                        return iter.next().canResultBeAString();
        }
        return false;
    }

    public long run(SktOperationResult[] result) {
        long iError = 0;
        SktOperationResult hostResult[] = new SktOperationResult[1];
        SktOperationResult dataResult[] = new SktOperationResult[1];

        Iterator<SktOperation> iter = _operationsList.iterator();
        if (iter.hasNext()) {
            iError = iter.next().run(hostResult);
        }
        // The replacement child runs only when one exists and the host evaluation succeeded.
        if (iter.hasNext() && com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            iError = iter.next().run(dataResult);
        }
        if (com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            char[] val = hostResult[0].getResultString().toCharArray();
            StringBuffer str = new StringBuffer();
            // Example: host "a b\tc" with replacement "_" gives "a_b_c"; an empty replacement
            // removes those characters.
            for (int i = 0; i < val.length; i++) {
                str.append(val[i]);
                if ((val[i] <= 0x20) || (val[i] >= 0x80)) {
                    str.deleteCharAt(str.length() - 1);
                    str.append(dataResult[0].getResultString());
                }

            }
            // The output slot is written only on the success path; a failing child leaves it as
            // passed in.
            result[0] = new SktOperationResult();
            iError = result[0].WriteResult(str.toString());
        }

        return iError;
    }

    public long getParameterCount() {
        return 2;
    }

    public int getResultType() {
        return 1;
    }
}
