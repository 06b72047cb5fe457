/*
 * Replaces the first occurrence of a substring in a host string with another string. Three
 * string-producing child operations supply the host, the substring and the replacement, in that
 * order. Each child runs only while the previous ones succeeded, and the first failing code is
 * returned. The host must be strictly longer than the substring, or the result is -43.
 */
package com.belvomex.scanapicore;

import java.util.Iterator;

class ReplaceFirstOperation  extends SktOperation{
    public ReplaceFirstOperation(SktDataEditingProfile profile){
        super(profile);
    }

    /**
     * Returns true only for exactly three children whose results can all be strings.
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

    public long run(SktOperationResult[] result){
        long iError = 0L;
        SktOperationResult hostResult[] = new SktOperationResult[1];
        SktOperationResult substringResult[] = new SktOperationResult[1];
        SktOperationResult replaceWithResult[] = new SktOperationResult[1];

        Iterator<SktOperation> iter = _operationsList.iterator();
        // Each child runs only if the iterator still has one, and later children are skipped once
        // iError reports a failure.
        if (iter.hasNext()) {
            iError = iter.next().run(hostResult);
        }
        if (iter.hasNext()) {
            SktOperation op = iter.next();
            if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
                iError = op.run(substringResult);
            }
        }
        if (iter.hasNext()) {
            SktOperation op = iter.next();
            if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
                iError = op.run(replaceWithResult);
            }
        }
        if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
            // A fresh result is created on success before the length check, so even the -43 path
            // leaves an empty result object in result[0].
            result[0] = new SktOperationResult();
        }
        if(com.belvomex.capture.CaptureError.SKTSUCCESS(iError)){
            // A host equal in length to the substring fails even when the two are identical;
            // example "ab" and "ab" gives -43.
            if(hostResult[0].getResultString().length() > substringResult[0].getResultString().length()) {
                // Example: host "a-b-c", substring "-", replacement "+" gives index 1 and the
                // result "a+b-c". An empty substring matches at 0, so the replacement is prefixed.
                int replaceIdx = hostResult[0].getResultString().indexOf(substringResult[0].getResultString());
                // When the substring is absent, nothing is written to the fresh result and the
                // success code stands.
                if (replaceIdx != -1) {
                    StringBuffer replaced = new StringBuffer();
                    replaced.append(hostResult[0].getResultString().substring(0, replaceIdx));
                    replaced.append(replaceWithResult[0].getResultString());
                    replaceIdx += substringResult[0].getResultString().length();
                    replaced.append(hostResult[0].getResultString().substring(replaceIdx));
                    iError = result[0].WriteResult(replaced.toString());
                }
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
