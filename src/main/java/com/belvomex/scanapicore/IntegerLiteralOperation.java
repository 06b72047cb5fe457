/*
 * Parses the literal into an integer, reading only its leading digits and minus signs, and keeps
 * the raw text through the string literal base, so run yields both.
 */
package com.belvomex.scanapicore;

class IntegerLiteralOperation extends StringLiteralOperation {
    private Integer value;
    public IntegerLiteralOperation(SktDataEditingProfile profile, SktParsingString string) {
        super(profile, string);
        StringBuffer val = new StringBuffer();
        char[] str = string.getString();
        // Scanning stops at the first character that is neither a digit nor '-'; example "42abc"
        // collects "42".
        for(int i = 0; i < string.getLength(); i++){
            char ch = str[i];
            if((ch >= '0' && ch <= '9') || ch == '-'){
                val.append(ch);
            }
            else{
                break;
            }
        }
        // Integer.valueOf throws NumberFormatException if nothing was collected or the minus signs
        // are out of place, as in "" or "4-2".
        value = Integer.valueOf(val.toString());
    }

    public long run(SktOperationResult[] result) {
        result[0] = new SktOperationResult();
        long iError = result[0].WriteResult(text);
        // The integer is set after the text is written, so the result carries both forms.
        result[0].setResult(value);
        return iError;
    }

    public boolean checkIfParametersAreCorrect() {
        return true;
    }

    public int getResultType() {
        // Reports 3, the type code for integer literals.
        return 3;
    }
}
