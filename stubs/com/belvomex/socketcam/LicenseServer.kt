package com.belvomex.socketcam

import android.content.Context

/**
 * STAND-IN for the licence server, which this project cannot reach: it always refuses, so no
 * subscription is ever found and every caller goes on without a licence.
 */
class LicenseServer(private val context: Context) {

    /**
     * The subscription of the app, client and organisation: always none here.
     */
    fun getSubscription(appId: String?, clientId: String?, orgId: String?): License? = null
}
