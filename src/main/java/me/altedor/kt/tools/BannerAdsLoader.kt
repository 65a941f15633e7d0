/*
 * Initializes the mobile ads SDK on construction and loads a fresh banner request into a given
 * AdView unless Logger.isLoggingState() returns true.
 */
package me.altedor.kt.tools

import android.content.Context

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import me.altedor.tools.Logger

class BannerAdsLoader(context: Context) {

    init {
        MobileAds.initialize(context) {
        }
    }

    fun loadAds(adview: AdView) {
        if (!Logger.isLoggingState()) {
            val adRequest = AdRequest.Builder().build()
            adview.loadAd(adRequest)
        }
    }
}
