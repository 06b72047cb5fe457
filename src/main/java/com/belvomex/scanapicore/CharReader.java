/*
 * Reads characters one at a time from an array it owns: allocate creates the array, a caller fills
 * it through getBuffer, rewind(end) marks how many characters are valid, and readChar hands them
 * out in order until the offset reaches that end.
 */
package com.belvomex.scanapicore;

final class CharReader
{
    private int capacity = 0;
    private char[] buffer = null;
    private char[] window = null;
    private int offset = 0;
    private int limit = 0;
    
    public CharReader() {
    }

    long reset(){
        capacity = 0;
        buffer = null;
        window = null;
        return 0L;
    }

    int getCapacity(){
        return capacity;
    }

    int available(){
        return limit-offset;
    }

    char[] getBuffer(){
        return buffer;
    }

    long allocate(int capacity){
        long ret = 0L;
        reset();
        if (capacity>0){
            buffer=new char[capacity];
            this.capacity=capacity;
            window = buffer;
            offset = 0;
            limit = 0;
        }
        return ret;
    }

    /**
     * Returns -19 before allocate and -6 once every character up to the rewind limit has been
     * consumed; otherwise it stores the next character in return_value and advances the offset by
     * one.
     */
    long readChar(SktScanTypes.TSktScanChar return_value){
        long ret = 0L;

        if (window==null) {
            ret = -19L;
        }
        else if (atEnd()) {
            ret = -6L;
        }
        else {
            return_value.setValue(window[offset]);
            offset += 1;
        }

        return ret;
    }

    void rewind(int end){
        window = buffer;
        offset = 0;
        limit = end;
    }

    boolean atEnd(){
        return offset>=limit;
    }
}
