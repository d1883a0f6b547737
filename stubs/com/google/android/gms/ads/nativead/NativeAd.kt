// Stand-in for the Google Mobile Ads SDK's native ad (not to be had here): a blank local ad.
package com.google.android.gms.ads.nativead

class NativeAd {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}
