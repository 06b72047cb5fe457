/*
 * Returns the prefix of a host string that ends at a start index plus a length. Three children
 * supply the host string, the start index and the length. Each later child runs only when it
 * exists and the earlier ones succeeded. A start of -1 or -2 returns the whole host, and other
 * negative starts fail with -43.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class SubstringPrefixOperation extends SktOperation {
    public SubstringPrefixOperation(SktDataEditingProfile profile){
        super(profile);
    }

    /**
     * Returns true only for exactly three children whose results can be a string, an integer and
     * an integer, in that order.
     */
    public boolean checkIfParametersAreCorrect() {
        if(_operationsList.size() == (int)getParameterCount()){
            Iterator<SktOperation> iter = _operationsList.iterator();
            if(iter.hasNext())
                if(iter.next().canResultBeAString())
                    if(iter.hasNext())
                        if(iter.next().canResultBeAnInteger())
                            if(iter.hasNext())
                                return iter.next().canResultBeAnInteger();
        }
        return false;
    }

    public long run(SktOperationResult[] result) {
        long iError = 0;
        SktOperationResult hostResult[] = new SktOperationResult[1];
        SktOperationResult startIdxResult[] = new SktOperationResult[1];
        SktOperationResult  lengthResult[] = new SktOperationResult[1];

        Iterator<SktOperation> iter = _operationsList.iterator();
        if (iter.hasNext()) {
            iError = iter.next().run(hostResult);
        }
        // Later children are skipped once a failure is recorded, and the first failing code is
        // returned.
        if (iter.hasNext() && com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            iError = iter.next().run(startIdxResult);
        }
        if (iter.hasNext() && com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            iError = iter.next().run(lengthResult);
        }
        if (com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            if(startIdxResult[0].getResultInteger() == -2 || startIdxResult[0].getResultInteger() == -1){
                result[0] = new SktOperationResult();
                iError = result[0].WriteResult(hostResult[0].getResultString());
            }
            else if(startIdxResult[0].getResultInteger() >= 0){
                int prefixEndIdx = startIdxResult[0].getResultInteger();
                // A length of zero or less is ignored, so the prefix ends at the start index.
                // Example: host "abcdef", start 2, length 3 gives "abcde", and length 0 gives
                // "ab".
                if(lengthResult[0].getResultInteger() > 0)
                    prefixEndIdx += lengthResult[0].getResultInteger();
                // Clamped to the host length: start 4, length 10 on "abcdef" gives the whole
                // "abcdef".
                if(prefixEndIdx > hostResult[0].getResultString().length()){
                    prefixEndIdx =  hostResult[0].getResultString().length();
                }
                String substring = hostResult[0].getResultString().substring(0, prefixEndIdx);
                result[0] = new SktOperationResult();
                iError = result[0].WriteResult(substring);
            }
            else{
                // A negative start other than -1 or -2 fails here, and result[0] is not set.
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
