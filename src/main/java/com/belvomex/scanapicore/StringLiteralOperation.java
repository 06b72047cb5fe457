/*
 * Holds a fixed text taken from the parsed string and writes it into a new result on each run,
 * with no child operations involved.
 */
package com.belvomex.scanapicore;

class StringLiteralOperation  extends SktOperation{
    protected String text;
    public StringLiteralOperation(SktDataEditingProfile profile, SktParsingString string){
        super(profile);
        // An empty parsed string and a null character array both give "", so text is never null
        // after construction.
        if(!string.isEmpty()){
            char[] str = string.getString();
            if(str != null){
                text = String.valueOf(str);
            }
            else{
                text = "";
            }
        }
        else{
            text = "";
        }
    }

    public long run(SktOperationResult[] result) {
       result[0] = new SktOperationResult();
       // Each call allocates a new result, so callers never share one result object.
       return result[0].WriteResult(text);
    }

    public boolean checkIfParametersAreCorrect() {
        return true;
    }

    public int getResultType() {
        return 1;
    }
}
