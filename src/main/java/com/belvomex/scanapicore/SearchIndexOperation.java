/*
 * Finds where the last occurrence of a substring starts in a host string, searching only before a
 * given index, and reports it as an integer result. Four children supply the host string, the
 * search index, the substring and an integer offset, evaluated in that order until one fails.
 * indexOfLast does the search. run picks a case by index: -2 gives -2, and -1 searches the whole
 * host with no offset. An index inside the host searches before it and adds the offset to any
 * match found.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Iterator;

class SearchIndexOperation extends SktOperation{
    public SearchIndexOperation(SktDataEditingProfile profile) {
        super(profile);
    }

    /**
     * Returns the start of the last occurrence of substring that lies wholly before fromIdx, or -2
     * when there is none, the substring is empty or the host is not longer than the substring. A
     * fromIdx of -1 searches the whole host. Example: host "a-b-c", substring "-", fromIdx -1
     * gives 3.
     */
    protected int indexOfLast(SktOperationResult host, int fromIdx, SktOperationResult substring){
        // Requires a non-empty substring and a host strictly longer than it; otherwise the search
        // is skipped and -2 is returned.
        if(substring.getResultString().length() > 0 && host.getResultString().length() - substring.getResultString().length() > 0) {
            if (fromIdx == -1)
                fromIdx = host.getResultString().length();
            int nextIdx = 0;
            int valueIdx = 0;
            int lastFoundIdx = -1;
            while (nextIdx != -1) {
                // Each pass searches the slice from valueIdx to fromIdx and then jumps past the
                // match, so overlapping matches are skipped. Example: host "aaaa", substring "aa",
                // fromIdx 4 finds 0 and then 2, returning 2. A fromIdx of 0 leaves an empty slice
                // and gives -2.
                nextIdx = host.getResultString().substring(valueIdx, fromIdx).indexOf(substring.getResultString());
                if (nextIdx != -1) {
                    lastFoundIdx = valueIdx + nextIdx;
                    valueIdx += nextIdx + substring.getResultString().length();
                }
            }
            if(lastFoundIdx != -1)
                return lastFoundIdx;
        }
            return -2;
    }

    /**
     * Returns true only for exactly four children whose results can be, in order, a string, an
     * integer, a string and an integer.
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
                                    if(iter.hasNext())
                                        if(iter.next().canResultBeAnInteger())
                                            return true;
        }
        return false;
    }

    public long run(SktOperationResult[] result) {
        long iError = 0;
        SktOperationResult hostResult[] = new SktOperationResult[1];
        SktOperationResult indexResult[] = new SktOperationResult[1];
        SktOperationResult substringResult[] = new SktOperationResult[1];
        SktOperationResult offsetResult[] = new SktOperationResult[1];

        Iterator<SktOperation> iter = _operationsList.iterator();
        SktOperation op = null;
        if (iter.hasNext()) {
            op = iter.next();
        }
        // The first child runs without a presence check, so a list already accepted by
        // checkIfParametersAreCorrect is assumed.
        iError = op.run(hostResult);
        if (iter.hasNext()) {
            op = iter.next();
        }
        if(CaptureError.SKTSUCCESS(iError)){
            iError = op.run(indexResult);
        }
        if (iter.hasNext()) {
            op = iter.next();
        }
        if(CaptureError.SKTSUCCESS(iError)){
            iError = op.run(substringResult);
        }
        if (iter.hasNext()) {
            op = iter.next();
        }
        if(CaptureError.SKTSUCCESS(iError)){
            iError = op.run(offsetResult);
        }
        if(CaptureError.SKTSUCCESS(iError)){
            result[0] = new SktOperationResult();
        }
        if(CaptureError.SKTSUCCESS(iError)){
            if(indexResult[0].getResultInteger() == -2){ //return character not found if index is -2
                result[0].setResult(-2);
            }
            else if(indexResult[0].getResultInteger() == -1) { //start at the end of the string
                // The -1 case passes -1 on to indexOfLast, which searches the whole host; the
                // offset is not applied here.
                int foundLastIndex = indexOfLast(hostResult[0],indexResult[0].getResultInteger(), substringResult[0]);
                result[0].setResult(foundLastIndex);
            }
            else if(indexResult[0].getResultInteger() >= 0 && indexResult[0].getResultInteger() < hostResult[0].getResultString().length()) {
                // Example: host "a-b-c", index 4, substring "-", offset 1 searches "a-b-", finds 3
                // and sets 4.
                int offset = offsetResult[0].getResultInteger();
                int foundLastIndex = indexOfLast(hostResult[0], indexResult[0].getResultInteger(), substringResult[0]);
                // Only a found position is shifted, so -2 passes through unchanged.
                if(foundLastIndex >= 0){
                    foundLastIndex += offset;
                }
                result[0].setResult(foundLastIndex);
            }
            else{
                // Any other negative index, or one at or past the host length, fails here, and no
                // value is set on the fresh result.
                iError = -43L;
            }
        }
        return iError;
    }

    public long getParameterCount() {
        return 4;
    }

    public int getResultType() {
        // Reports 2, the integer result type, unlike the string operations' 1.
        return 2;
    }
}
