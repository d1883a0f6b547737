/*
 * Home screen fragment whose cards open the surah reader, launch an installed companion app or
 * video, or fall back to an in-app destination when that app is missing. setupTheme observes the
 * billing purchase list for as long as the view lives. A non-empty list marks the screen ad-free,
 * and queryPrefPurchases then adds or clears the banner ad. onResume repeats the clearing check,
 * so the banner is removed on return once ads are disabled or the user is ad-free.
 */
package com.dranonor.surahisra.ui.fragment

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.asLiveData
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dranonor.surahisra.CustomApp
import com.dranonor.surahisra.R
import com.dranonor.surahisra.databinding.FragmentHomeBinding
import com.dranonor.surahisra.ui.view_surah.SurahViewActivity
import com.dranonor.surahisra.utils.BaseFragment
import com.dranonor.surahisra.utils.ads.AdUtils

class HomeFragment : BaseFragment<FragmentHomeBinding>() {
    /**
     * Holds the banner view that AdUtils reports through the previousAdView callback.
     */
    private var adView: AdView? = null


    override fun getFragmentBinding(
        inflater: LayoutInflater,
        container: ViewGroup
    ): FragmentHomeBinding {
        return FragmentHomeBinding.inflate(inflater, container, false)
    }

    override fun setupTheme() {
        // With no billing repository nothing is observed, so the banner is never added from here;
        // viewLifecycleOwner stops delivery once the view is destroyed.
        CustomApp.billingRepository?.purchases?.asLiveData()?.observe(viewLifecycleOwner) {
            // Set before queryPrefPurchases, because that method reads isAdFree to pick between
            // adding and clearing the banner.
            setAdFree(it.isNotEmpty())
            queryPrefPurchases()
        }
    }

    override fun setupClickListeners() {
        // Handle main card clicks for direct navigation
        binding?.layoutCard11?.setOnClickListener {
            // Open the surah view from the start
            SurahViewActivity.startSurahViewActivity(requireActivity(), mode="Start",resumePage = null)
        }

        binding?.layoutCard31?.setOnClickListener {
            val appName = getString(R.string.appPrayerTimes)

            openExternalApp(appName,R.id.action_global_prayerTimesInstallFragment)
        }

        binding?.layoutCard41?.setOnClickListener {
            val appName = getString(R.string.appAudio)

            openExternalApp(appName,R.id.action_global_audioFragment)

        }

        binding?.layoutCard51?.setOnClickListener {
            val appName = "com.dranonor.qurankareem"

            openExternalApp(appName,R.id.action_global_quranFragment)

        }

        // Card 1.2 Resume - continue reading where the user left off
        binding?.layoutCard12?.setOnClickListener {
            SurahViewActivity.startSurahViewActivity(requireActivity(), mode="Resume",resumePage = null)
        }

        binding?.layoutCard22?.setOnClickListener {
            // The page count comes from a string resource, so a non-numeric value throws
            // NumberFormatException here.
            val allPagesCount = getString(R.string.app_pages_count).toInt()
            val pages = Array<CharSequence>(allPagesCount) { "" }
            for (i in 1..allPagesCount) {
                pages.set(i - 1, "Page $i")
            }

            val alertDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle("Select Page")
                .setItems(pages) { _, which ->
                    val selectedPage = which + 1
                    // Reverses the chosen page and passes it on as a string, e.g. with 10 pages,
                    // "Page 1" (which 0) gives "9" and "Page 10" gives "0".
                    val pageToNavigate = (allPagesCount - selectedPage).toString()
                    Log.i("Pager", "Navigating to page $pageToNavigate")
                    SurahViewActivity.startSurahViewActivity(requireActivity(), mode="Resume",resumePage = pageToNavigate)

                }
                .create()

            alertDialog.show()

        }
        binding?.layoutCard32?.setOnClickListener {
            val appName = getString(R.string.appUrdu)

            openExternalApp(appName,R.id.action_global_urduInstallFragment)

        }
        binding?.layoutCard42?.setOnClickListener {
            val videoId = "7WXl9QUxba8"
            val videoUrl = "https://www.youtube.com/watch?v=$videoId"

            // Check if YouTube app is installed
            val packageManager = requireActivity().packageManager
            // The launch intent is only used to test whether the YouTube app is installed.
            val intent = packageManager.getLaunchIntentForPackage("com.google.android.youtube")

            if (intent != null) {
                // YouTube app is installed, open the video in the YouTube app
                val youtubeIntent = Intent(Intent.ACTION_VIEW)
                youtubeIntent.data = Uri.parse(videoUrl)
                // Pins the view intent to the YouTube app so no chooser or browser handles it.
                youtubeIntent.setPackage("com.google.android.youtube")
                startActivity(youtubeIntent)
            } else {
                // YouTube app is not installed, open the video in a web browser
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
                // Without a package, any handler for the URL may open it; if none exists,
                // startActivity throws ActivityNotFoundException.
                startActivity(webIntent)
            }
        }
        binding?.layoutCard52?.setOnClickListener {
            val appName = getString(R.string.appHadith)

            openExternalApp(appName,R.id.action_global_hadithInstallFragment)
        }

        binding?.layoutCard61?.setOnClickListener {
            val appName = getString(R.string.appManzil)
            openExternalApp(appName,R.id.action_global_manzilInstallFragment)
        }
        binding?.layoutCard62?.setOnClickListener {
            val appName = getString(R.string.appIslamTracker)
            openExternalApp(appName,R.id.action_global_islamTrackerInstallFragment)
        }

    }

    /**
     * The launch intent is null when the package is missing or has no launcher activity; in that
     * case the user is sent to the in-app destination instead.
     */
    private fun openExternalApp(packageName: String, navigationId: Int) {
        val packageManager = requireActivity().packageManager
        val appIntent = packageManager.getLaunchIntentForPackage(packageName)

        if (appIntent != null) {
            // Add this flag to ensure the app is launched in a new task
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(appIntent)
        } else {
            navController.navigate(navigationId)
        }
    }

    private fun queryPrefPurchases() {
        // The banner shows only when both ad flags are on and the user is not ad-free; otherwise
        // any existing banner views are removed.
        if (AdUtils.isAdsEnabled&&AdUtils.isBannerAdsEnabled && !isAdFree()) {
            binding?.adViewContainer?.let { adViewContainer ->
                AdUtils.addBannerAdd(adView = adViewContainer, previousAdView = { adView = it })
            }
        } else {
            binding?.adViewContainer?.removeAllViews()
        }
    }

    override fun onResume() {
        super.onResume()
        // The exact negation of the show condition in queryPrefPurchases, so a banner added
        // earlier is cleared on resume after ads turn off.
        if (!AdUtils.isAdsEnabled||!AdUtils.isBannerAdsEnabled || isAdFree()) {
            binding?.adViewContainer?.removeAllViews()
        }
    }

}
