package com.dranonor.surahisra.utils.ads

import android.app.Activity
import android.widget.FrameLayout
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd

/** The ad switches and the loading and showing of banner, interstitial and native ads. */
object AdUtils {
    var isAdsEnabled = true
    var isBannerAdsEnabled = true
    var isInterAdsEnabled = true
    var isNative1AdsEnabled = true

    // Google's sample ad units.
    private const val BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
    private const val INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"

    fun nativeAdId1() = "ca-app-pub-3940256099942544/2247696110"

    fun loadNativeAds(activity: Activity, adId: String, onLoaded: (NativeTemplateStyle, NativeAd?) -> Unit) {
        AdLoader.Builder(activity, adId)
            .forNativeAd { onLoaded(NativeTemplateStyle.Builder().build(), it) }
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /** Puts a new banner in the container [adView] and hands the banner on. */
    fun addBannerAdd(adView: FrameLayout, previousAdView: (AdView) -> Unit) {
        val banner = AdView(adView.context)
        banner.adUnitId = BANNER_ID
        banner.setAdSize(AdSize.BANNER)
        adView.removeAllViews()
        adView.addView(banner)
        previousAdView(banner)
        banner.loadAd(AdRequest.Builder().build())
    }

    fun loadInterstitialAd(activity: Activity, onLoaded: (InterstitialAd) -> Unit) {
        InterstitialAd.load(activity, INTERSTITIAL_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) = onLoaded(ad)
        })
    }

    /** Shows [ad] if there is one ([onDone] when it closes, or at once) and loads the next. */
    fun showAd(ad: InterstitialAd?, activity: Activity, onNext: (InterstitialAd) -> Unit, onDone: () -> Unit) {
        if (ad == null) {
            onDone()
        } else {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() = onDone()
            }
            ad.show(activity)
        }
        loadInterstitialAd(activity, onNext)
    }
}
