/*
 * Feeds TlvParser byte chunks and checks the entries it collects, keyed by the tag written as hex
 * text: one case with short lengths, one where a long-form length spans two calls.
 */
package com.belvomex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlvParserTest {

    @Test
    public void parsesEntriesUpToAFinalOneByteValue() {
        TlvParser parser = new TlvParser();
        // Tag 01 declares 2 bytes ('a', 'b') and tag C3 declares 1 byte (07); the input ends
        // exactly on that last value, so the parse reports complete.
        assertTrue(parser.isParseDataCompleteForTLVFormat(
                new byte[] {0x01, 0x02, 'a', 'b', (byte) 0xC3, 0x01, 0x07}));
        assertArrayEquals(new byte[] {'a', 'b'}, parser.getResult().get("01"));
        assertArrayEquals(new byte[] {0x07}, parser.getResult().get("C3"));
    }

    @Test
    public void completesALongFormValueAcrossChunks() {
        TlvParser parser = new TlvParser();
        byte[] first = new byte[4 + 180];
        first[0] = 0x10;
        // 0x82 announces a two-byte length, 0x012C = 300; this chunk carries only 180 value bytes,
        // so the parse stays incomplete until the next 120 arrive.
        first[1] = (byte) 0x82;
        first[2] = 0x01;
        first[3] = 0x2C; // 300 bytes declared
        assertFalse(parser.isParseDataCompleteForTLVFormat(first));
        assertTrue(parser.isParseDataCompleteForTLVFormat(new byte[120]));
        assertArrayEquals(new byte[300], parser.getResult().get("10"));
    }
}
