// Stand-in for Google's native ad templates (no package): a frame that shows a blank "Ad" once an ad is set.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd

class NativeTemplateStyle {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setStyles(styles: NativeTemplateStyle) {}

    fun setNativeAd(ad: NativeAd) {
        removeAllViews()
        addView(TextView(context).apply { text = "Ad" })
    }
}
