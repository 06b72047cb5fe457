/*
 * Runtime exception that carries a numeric ScanAPI error code and an optional cause.
 */
package com.belvomex.scanapicore

class ScanApiException(code: Long, cause: Throwable? = null) :
        RuntimeException("ScanAPI error: $code", cause)
