/*
 * Wraps one interstitial ad for an activity. Construction initializes the mobile ads SDK, load()
 * requests an ad for unitId and its callback stores the result in ad, and show() displays whatever
 * is stored. Loading is asynchronous, so show() does nothing until onAdLoaded has run. Both load()
 * and show() skip all work while Logger.isLoggingState() returns true.
 */
package me.altedor.kt.tools

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import me.altedor.tools.Logger

class AdsWindow(val context: AppCompatActivity, val unitId: String) {

    private var ad: InterstitialAd? = null

    init {
        MobileAds.initialize(context) {
        }
    }

    fun getAd(): AdWrapper {
        return this.AdWrapper()
    }

    fun load() {
        if (!Logger.isLoggingState()) {
            val adRequest: AdRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                    context,
                    unitId,
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            // A failed load clears any earlier ad, so AdWrapper.isLoaded() then
                            // reports false.
                            ad = null
                        }

                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            ad = interstitialAd
                        }
                    }
            )
        }
    }

    fun show() {
        if (!Logger.isLoggingState()) {
            ad?.let {
                it.show(context)
            }
        }
    }

    inner class AdWrapper {

        fun isLoaded(): Boolean {
            return ad != null
        }

        fun ad() = ad
    }
}
