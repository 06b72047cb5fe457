/*
 * Parses tag-length-value data that may arrive split over several byte arrays. Each call to
 * isParseDataCompleteForTLVFormat does one of two things. It parses new entries into a map keyed
 * by the tag as two hex digits, or, when an earlier call left a value short, it appends the new
 * bytes to that tag's value. mIncompleteTag and mTotalTagDataSize carry the pending state between
 * calls, so the chunks must go to one instance in the order they arrive. getResult returns the
 * live map, not a copy.
 */
package com.belvomex.ble;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TlvParser {

    private static final String TAG = TlvParser.class.getSimpleName();
    /**
     * Hex key of the tag whose value was cut short; null when no entry is pending.
     */
    private String mIncompleteTag;
    private int TLV_MIN_SIZE = 3;
    /**
     * Declared length of the last parsed entry; continuation calls compare the bytes gathered so
     * far against it.
     */
    private int mTotalTagDataSize = 0;

    /**
     * A repeated tag overwrites the value stored before it.
     */
    private Map<String, byte[]> mDictionary;

    public TlvParser() {
        mDictionary = new HashMap<>();
    }

    public Map<String, byte[]> getResult() { return mDictionary; }

    public boolean isParseDataCompleteForTLVFormat(final byte[] byteData) {
        Log.d(TAG, "isParseDataCompleteForTLVFormat");
        int currentTagTypeId = 0;//tag
        boolean isParsingCompleted = true;
        int dataLength = byteData.length;
        Log.d(TAG, "dataLength : " + dataLength + " mTotalTagDataSize = "
                + mTotalTagDataSize + " mIncompleteTag = " +mIncompleteTag);
        if (mIncompleteTag == null) {
            // An entry is started only when at least three bytes (tag, length, value) remain.
            for (int tagStartIndex = 0; (tagStartIndex + TLV_MIN_SIZE) <= dataLength; ) {
                int tagTypeStartIndex = tagStartIndex++;
                currentTagTypeId = byteData[tagTypeStartIndex] & 0xFF;
                int currentTagLengthStart = tagStartIndex++;
                int currentTagLengthLength = byteData[currentTagLengthStart] & 0xFF;
                if (currentTagLengthLength == 0) {
                    break;
                }
                // Long form: the low four bits give the count of length bytes that follow, read
                // big-endian. For example, 0x82 0x01 0x2C declares 2 length bytes, giving 0x012C =
                // 300.
                if ((byteData[currentTagLengthStart] & 0x80) == 0x80) {
                    Log.d(TAG, "most significant bit is set");
                    int numLengthBytes = byteData[currentTagLengthStart]  & 0x0F;
                    currentTagLengthLength = 0;
                    while (numLengthBytes > 0 && tagStartIndex < dataLength) {
                        currentTagLengthLength = currentTagLengthLength << 8;
                        currentTagLengthLength = (currentTagLengthLength | (byteData[tagStartIndex] & 0xFF));
                        tagStartIndex++;
                        numLengthBytes--;
                    }
                }
                // Four or more length bytes can shift into the sign bit and give a negative
                // length, which ends parsing.
                if (currentTagLengthLength < 0) {
                    break;
                }
                mTotalTagDataSize = currentTagLengthLength;

                // The value runs past this chunk: the bytes present are kept, the tag is marked
                // pending and false is returned. tagStartIndex then reaches dataLength, so the
                // loop ends. For example, a declared length of 10 with 4 bytes left stores those 4
                // bytes.
                if (currentTagLengthLength > dataLength - tagStartIndex) {
                    currentTagLengthLength = dataLength - tagStartIndex;
                    mIncompleteTag = String.format("%02X", currentTagTypeId);
                    isParsingCompleted = false;
                }
                int tagDataLength = tagStartIndex + currentTagLengthLength;
                Log.d(TAG, "length : " + mTotalTagDataSize + " start : " + tagStartIndex + " end : " + tagDataLength);
                byte[] tagData = Arrays.copyOfRange(byteData, tagStartIndex,
                        tagDataLength);
                mDictionary.put(String.format("%02X", currentTagTypeId), tagData);
                tagStartIndex = tagDataLength;
            }
        } else {
            // The whole chunk is appended to the pending value, and no new tags are parsed from
            // it. With 4 of 10 bytes already stored, a 6-byte chunk brings the value to 10 and
            // completes it.
            byte[] oldData = mDictionary.get(mIncompleteTag);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                outputStream.write(oldData);
                outputStream.write(byteData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte temp[] = outputStream.toByteArray();
            mDictionary.put(mIncompleteTag, temp);
            // The entry counts as complete once the bytes gathered reach or exceed the declared
            // size.
            if(temp.length < mTotalTagDataSize && temp.length != mTotalTagDataSize) {
                isParsingCompleted = false;
            } else {
                mIncompleteTag = null;
            }
        }

        // Also true when the input is shorter than three bytes, since no entry is then started.
        return isParsingCompleted;
    }
}
