/*
 * Extracts the part of a host string between a start and an end index. Three children supply the
 * host string, the start and the end, each run only after the earlier ones succeeded. The special
 * values -1 and -2 mean the start of the host for the start index and its end for the end index.
 * Both indexes are then limited to the host length, and a start past the end becomes an empty
 * result.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class SubstringRangeOperation extends SktOperation {
    public SubstringRangeOperation(SktDataEditingProfile profile){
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
        SktOperationResult  endIdxResult[] = new SktOperationResult[1];

        Iterator<SktOperation> iter = _operationsList.iterator();
        if (iter.hasNext()) {
            iError = iter.next().run(hostResult);
        }
        // Later children run only when present and while iError reports success.
        if (iter.hasNext() && com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            iError = iter.next().run(startIdxResult);
        }
        if (iter.hasNext() && com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            iError = iter.next().run(endIdxResult);
        }
        if (com.belvomex.capture.CaptureError.SKTSUCCESS(iError)) {
            int startIdx = startIdxResult[0].getResultInteger();
            int endIdx = endIdxResult[0].getResultInteger();
            // Example: host "abcdef", start -1 and end 3 gives "abc".
            if((int)startIdxResult[0].getResultInteger() == -2 ||(int)startIdxResult[0].getResultInteger() == -1){
                startIdx = 0;
            }
            // Example: start 1 with end -2 on "abcdef" gives "bcdef".
            if((int)endIdxResult[0].getResultInteger() == -2 || (int)endIdxResult[0].getResultInteger() == -1){
                endIdx = hostResult[0].getResultString().length();
            }
            // Indexes past the end are pulled back to the host length, so start 10 on "abc" yields
            // "".
            if(startIdx > hostResult[0].getResultString().length()){
                startIdx =  hostResult[0].getResultString().length();
            }
            if(endIdx > hostResult[0].getResultString().length()){
                endIdx =  hostResult[0].getResultString().length();
            }
            // A start past the end collapses to the end. Example: start 4, end 2 on "abcdef" gives
            // "".
            if(startIdx > endIdx){
                startIdx = endIdx;
            }
            String substring = hostResult[0].getResultString().substring(startIdx, endIdx);
            result[0] = new SktOperationResult();
            // The output slot is created only on success, after the substring has been computed.
            iError = result[0].WriteResult(substring);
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
