/*
 * Cursor state that XmlElement serialization fills, bounded by capacity.
 */
package com.belvomex.scanapicore;

class CharWriteBuffer {
    char[] input;
    char[] buffer;
    long capacity;
    int position;
    int line;
    long lineStart;
}
