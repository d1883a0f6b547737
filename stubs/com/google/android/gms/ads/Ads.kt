// Stand-in for the Google Mobile Ads SDK (not to be had here): no ad service, an ad that loads is a blank local one.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    @JvmStatic
    fun setAppMuted(muted: Boolean) {}

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {}

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, onComplete: () -> Unit = {}) = onComplete()
}

class RequestConfiguration {
    class Builder {
        fun setTestDeviceIds(ids: List<String>) = this
        fun build() = RequestConfiguration()
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(width: Int, height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""

    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

/** Loads native ads: each load hands a new blank ad to the listener on the main thread. */
class AdLoader(private val onLoaded: NativeAd.OnNativeAdLoadedListener) {
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { onLoaded.onNativeAdLoaded(NativeAd()) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var onLoaded = NativeAd.OnNativeAdLoadedListener {}
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onLoaded = listener }
        fun build() = AdLoader(onLoaded)
    }
}
