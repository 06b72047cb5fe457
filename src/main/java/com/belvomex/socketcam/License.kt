/*
 * Mutable data class holding the fields of one license record.
 */
package com.belvomex.socketcam

/**
 * Every property can be omitted; active defaults to false rather than null, but may still be set
 * to null.
 */
data class License(
        var created_at: String? = null,
        var product_id: String? = null,
        var app_id: String? = null,
        var provider_device_id: String? = null,
        var platform: String? = null,
        var sdk_version: String? = null,
        var app_user_id: String? = null,
        var trx_id: String? = null,
        var purchase_date: String? = null,
        var expiration_date: String? = null,
        var sdk_token: String? = null,
        var sckt_device_id: String? = null,
        var active: Boolean? = false)
