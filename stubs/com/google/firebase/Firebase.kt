/*
 * Stand-in for Firebase's entry object (the crash-reporting service's app handle; Firebase is not
 * served): the one instance that the `crashlytics` extension hangs on.
 */
package com.google.firebase

object Firebase
