package com.belvomex

import java.nio.charset.Charset

/**
 * Decodes the bytes with the charset; ISO-8859-1 gives one char per byte, of the same value.
 */
fun ByteArray.toCharArray(charset: Charset): CharArray = String(this, charset).toCharArray()
