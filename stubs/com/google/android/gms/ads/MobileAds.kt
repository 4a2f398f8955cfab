// Plain stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): it keeps what it is asked.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    var initialized = false
    var debugMenuAdUnitId: String? = null

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }

    @JvmStatic
    fun openDebugMenu(context: Context, adUnitId: String) {
        debugMenuAdUnitId = adUnitId
    }
}
