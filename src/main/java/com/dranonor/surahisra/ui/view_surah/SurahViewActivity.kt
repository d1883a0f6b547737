/*
 * Shows the app's pages in a ViewPager2, saves the current pager position to shared preferences on
 * each page change, and can reopen at that position. Callers start it through
 * startSurahViewActivity, which writes the mode and an optional resume position into the same
 * preferences file that setupPager reads back. setupViews must run before the other methods
 * because it creates the preferences and editor they all use. An interstitial ad loaded at setup
 * is shown on back press unless the remove-ads flag is set.
 */
package com.dranonor.surahisra.ui.view_surah

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.dranonor.surahisra.R
import com.dranonor.surahisra.databinding.ActivitySurahViewBinding
import com.dranonor.surahisra.domain.model.SurahSliderItem
import com.dranonor.surahisra.utils.ads.AdUtils
import com.dranonor.surahisra.utils.base.BaseActivity

class SurahViewActivity : BaseActivity<ActivitySurahViewBinding>(ActivitySurahViewBinding::inflate) {

    /**
     * Set only on the resume path and holds a pager position, not a page number.
     */
    private var mCurrentPage = 0
    private lateinit var surahSliderAdapter: SurahSliderAdapter

    private var interstitialAd: InterstitialAd? = null

    private lateinit var mSharedPreferences: SharedPreferences
    /**
     * One editor is shared by every write here, and each write is committed synchronously.
     */
    private lateinit var edit: SharedPreferences.Editor

    override fun getNavControllerViewId(): Int? = null

    fun isAdFree(): Boolean {
        return mSharedPreferences.getBoolean(resources.getString(R.string.pref_remove_ads_key), false)
    }

    fun setAdFree(isAdFree: Boolean) {
        edit.putBoolean(resources.getString(R.string.pref_remove_ads_key), isAdFree).commit()
    }

    override fun backPressedCallback() {
        // Loading in loadAd does not check the remove-ads flag; only showing does.
        if (AdUtils.isAdsEnabled && AdUtils.isInterAdsEnabled && !isAdFree()) {
            runOnUiThread {
                // Whatever ad the first callback hands back replaces the stored one.
                AdUtils.showAd(interstitialAd, this@SurahViewActivity,
                    { interstitialAd = it },
                    {}
                )
            }
        }
    }

    override fun setupViews() {
        mSharedPreferences = getSharedPreferences(getString(R.string.app_pref), MODE_PRIVATE)
        edit = mSharedPreferences.edit()

        setupPager()

        loadAd()
    }

    private fun setupPager() {
        // Zoom stays off unless the "allowZoom" preference was set to true.
        val isZoomAllowed = mSharedPreferences.getBoolean("allowZoom", false)
        surahSliderAdapter = SurahSliderAdapter(isZoomAllowed)
        binding.pager.run {
            adapter = surahSliderAdapter
            // Keeps one page on each side of the current one laid out.
            offscreenPageLimit = 1
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    displayPageNumber(position)
                }
            })
        }

        val list = mutableListOf<SurahSliderItem>()
        // Pages are added in descending order, so with N pages position p shows page N minus p;
        // with 10 pages, position 0 is page 10 and position 9 is page 1.
        for (i in getString(R.string.app_pages_count).toInt() downTo 1) {
            list.add(SurahSliderItem(i))
        }
        // The list is filled before setCurrentItem so that the target position exists.
        surahSliderAdapter.updateList(list)

        // "resume" stores a pager position, not a page number. With none stored yet, resuming opens
        // page 1. The flag is cleared, so later opens start at the first page.
        if (mSharedPreferences.getString("activityname", "") == "Resume") {
            val pageNo = mSharedPreferences.getString("resume", "")?.toIntOrNull() ?: (surahSliderAdapter.itemCount - 1)
            Log.e(TAG, "pageNo $pageNo")
            mCurrentPage = pageNo
            // Passing false jumps straight to the page without scrolling through the ones between.
            binding.pager.setCurrentItem(mCurrentPage, false)
            edit.putString("activityname", "")
            edit.commit()
        } else {
            // The last position holds page 1, so a normal open starts at the first page.
            binding.pager.setCurrentItem(surahSliderAdapter.itemCount - 1, false)
        }
    }

    private fun loadAd() {
        if (AdUtils.isAdsEnabled && AdUtils.isInterAdsEnabled) {
            MobileAds.initialize(this) {}
            AdUtils.loadInterstitialAd(this) {
                interstitialAd = it
            }
        }
    }

    fun displayPageNumber(position: Int) {
        Log.e(TAG, "displayPageNumber: $position")
        // The value saved is the pager position, which setupPager later passes straight back to
        // setCurrentItem.
        edit.putString("resume", position.toString())
        edit.commit()
    }

    override fun onBackPressed() {
        // The ad check runs after the default back handling.
        super.onBackPressed()
        backPressedCallback()
    }

    companion object {

        const val TAG = "Pager"

        /**
         * Only the mode "Resume" makes setupPager restore a position; a null resumePage leaves any
         * previously saved position in place. The first apply is Kotlin's scope function that
         * returns the editor, and the final apply() saves asynchronously, though the in-memory
         * preferences already hold the values when the activity reads them.
         */
        fun startSurahViewActivity(activity: Activity, mode: String, resumePage: String?) {
            val pref = activity.getSharedPreferences(activity.getString(R.string.app_pref), Context.MODE_PRIVATE)
            pref.edit()
                .putString("activityname", mode)
                .apply { if (resumePage != null) putString("resume", resumePage) }
                .apply()
            activity.startActivity(Intent(activity, SurahViewActivity::class.java))
        }
    }
}
