/*
 * Holds a char array with a position: allocate sizes the array, advance moves the position forward
 * over characters the caller has placed through getBuffer, and discard drops a consumed prefix by
 * shifting the rest to the front. getPosition and getOffset both report the same position.
 */
package com.belvomex.scanapicore;

import com.belvomex.capture.CaptureError;

import java.util.Arrays;

class GrowableCharBuffer {
    private int capacity = 0;
    private char[] buffer = null;
    private int position = 0;
    int mark = 0;
    private int spare=0;

    public long reset() {
        buffer = null;
        capacity = 0;
        position = 0;
        return 0L;
    }

    /**
     * Shifts everything from index from to the start, lowers position by from and zero-fills the
     * freed tail. For example, capacity 8, position 5 and from 3 leave 2 valid chars and clear
     * indexes 2 to 7. Returns -26 when from is past the position.
     */
    public long discard(final int from) {
        long ret = 0L;

        if(from > getPosition()) {
            ret = -26L;
        }

        if(CaptureError.SKTSUCCESS(ret)) {
            try {
                System.arraycopy(buffer, from, buffer, 0, capacity - from);
            } catch (Exception ex) {
                ret = -26L;
            }

            position -= from;
            Arrays.fill(buffer, position, capacity, '\0');
        }

        return ret;
    }

    public char[] getBuffer() {
        return buffer;
    }

    public int getPosition() {
        return position;
    }

    public int getOffset() {
        return position;
    }

    public int remaining() {
        return capacity - position;
    }

    public long allocate(final int capacity) {
        long ret = 0L;

        if(capacity == 0) {
            ret = -18L;
        }

        if(CaptureError.SKTSUCCESS(ret)) {
            ret = reset();
        }

        if(CaptureError.SKTSUCCESS(ret)){
            buffer = new char[capacity];
        }

        if(CaptureError.SKTSUCCESS(ret)) {
            this.capacity = capacity;
            position = 0;
        }

        return ret;
    }

    public GrowableCharBuffer() {
    }

    /**
     * Returns -19 before allocate. The length must be strictly less than remaining(), so with 10
     * free slots, advancing by 10 returns -26 and leaves the position unchanged.
     */
    public long advance(final int length) {
        long ret = 0L;

        if(buffer == null) {
            ret = -19L;
        }

        if(CaptureError.SKTSUCCESS(ret)) {
            if(remaining() > length) {
                position += length;
            } else {
                ret = -26L;
            }
        }

        return ret;
    }
}
