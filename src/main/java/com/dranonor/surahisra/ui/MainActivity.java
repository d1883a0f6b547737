/*
 * Hosts the app's main screen: one NavController drives both the drawer and the bottom bar, and a
 * listener shows or hides toolbar buttons for each destination. setupViews starts the consent and
 * ads flow, then watches the billing repository's purchases so every emission updates the ad-free
 * flag and the remove-ads controls. The drawer's zoom switch reads and writes one boolean in a
 * private preferences file, used by both setupNavigation and setupClickListeners. navController is
 * assigned in setupNavigation, and the click handlers, back handling and up navigation all read
 * it, so setupNavigation must have run before any of them fire.
 */
package com.dranonor.surahisra.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.dranonor.surahisra.CustomApp;
import com.dranonor.surahisra.R;
import com.dranonor.surahisra.databinding.ActivityMainBinding;
import com.dranonor.surahisra.databinding.LayoutNativeAdBinding;
import com.dranonor.surahisra.utils.AlertDialogCallback;
import com.dranonor.surahisra.utils.BaseMainActivity;
import com.dranonor.surahisra.utils.DialogUtilsKt;
import com.dranonor.surahisra.utils.ads.AdUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BaseMainActivity<ActivityMainBinding> {
    private static final String TAG = "MainActivity";
    /**
     * Guards MobileAds.initialize so it runs at most once, since requestConsentForm has two
     * separate paths that can reach initializeMobileAdsSdk.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private NavController navController;
    private ConsentInformation consentInformation;
    /**
     * Reassigned each time the zoom switch changes; the editor below holds only the most recent
     * edit session.
     */
    private SharedPreferences prefs;

    private SharedPreferences.Editor edit;

    @Override
    public ActivityMainBinding getActivityBinding(LayoutInflater inflater) {
        // Inflates with the activity's own inflater; the inflater argument is not used.
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    @Override
    public void setupViews() {
        initMobileAds();
        // The purchases flow becomes LiveData tied to this activity's lifecycle. Any non-empty
        // list marks the user ad-free and an empty list turns ads back on. setAdFree must come
        // before queryPrefPurchases, because queryPrefPurchases reads isAdFree() to decide what to
        // show.
        FlowLiveDataConversions.asLiveData(CustomApp.Companion.getBillingRepository().getPurchases()).observe(this, list -> {
            runOnUiThread(() -> {
                setAdFree(!list.isEmpty());
                queryPrefPurchases();
            });
        });

    }

    @Override
    public void setupNavigation() {
        // show the app version in the drawer menu
        MenuItem navAppVersion = binding.navView.getMenu().findItem(R.id.nav_app_version);
        navAppVersion.setTitle("App v1.17");

        // find the navController here and setup drawer and bottom navigation
        navController = Navigation.findNavController(this, R.id.nav_host_fragment_content_main_nav);
        // Binding both the drawer and the bottom bar to the same controller lets a selection in
        // either one navigate and highlight the matching item.
        NavigationUI.setupWithNavController(binding.navView, navController);
        NavigationUI.setupWithNavController(binding.appBarMainNav.bottomNavView, navController);

        // update toolbar title and hide bottom bar on some screens and accordingly show other views according to screens
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            // String.valueOf turns a missing label into the text "null" instead of throwing.
            String title = String.valueOf(destination.getLabel());
            binding.appBarMainNav.navToolbar.toolbar.setTitle(title);
            // These three destinations hide the bottom bar. Every other destination shows it
            // again, so a new full-screen destination has to be added here.
            if (destination.getId() == R.id.fazailFragment || destination.getId() == R.id.aboutFragment || destination.getId() == R.id.setAlarmFragment) {
                binding.appBarMainNav.bottomNavView.setVisibility(View.GONE);
            } else {
                binding.appBarMainNav.bottomNavView.setVisibility(View.VISIBLE);
            }
            if (destination.getId() == R.id.homeFragment) {
                binding.appBarMainNav.navToolbar.btnWhatsappShare.setVisibility(View.VISIBLE);
                binding.appBarMainNav.navToolbar.btnShare.setVisibility(View.VISIBLE);
                // Uses the ad-free state at the moment of navigation. A later purchase update
                // changes the button through queryPrefPurchases, not through this listener.
                binding.appBarMainNav.navToolbar.btnRemoveAds.setVisibility(isAdFree() ?
                        View.GONE : View.VISIBLE);
            } else {
                binding.appBarMainNav.navToolbar.btnWhatsappShare.setVisibility(View.GONE);
                binding.appBarMainNav.navToolbar.btnShare.setVisibility(View.GONE);
                binding.appBarMainNav.navToolbar.btnRemoveAds.setVisibility(View.GONE);

            }
        });
        prefs = getSharedPreferences(getString(R.string.app_pref), MODE_PRIVATE);
        // The key must match the one written by the switch listener, and it reads false until the
        // switch is first toggled.
        boolean isAllow = prefs.getBoolean("allowZoom", false);
        MenuItem menuItem = binding.navView.getMenu().findItem(R.id.nav_allow_zoom);
        View actionView = menuItem.getActionView();
        SwitchMaterial switchCompat = actionView.findViewById(R.id.switchDrawer);
        switchCompat.setChecked(isAllow);
    }

    @Override
    public void setupClickListeners() {
        binding.appBarMainNav.navToolbar.btnWhatsappShare.setOnClickListener(view -> share(true));
        binding.appBarMainNav.navToolbar.btnShare.setOnClickListener(view -> share(false));
        binding.appBarMainNav.navToolbar.btnRemoveAds.setOnClickListener(view -> {
            // Navigates through the bottom bar's subscription item, so that tab is highlighted as
            // if it had been tapped.
            NavigationUI.onNavDestinationSelected(binding.appBarMainNav.bottomNavView.getMenu().findItem(R.id.subscriptionFragment), navController);
        });
        binding.appBarMainNav.navToolbar.toolbar.setNavigationOnClickListener(view -> {
            // Opens the drawer only when it is closed; closing it is left to the drawer and to
            // onBackPressed.
            if (!binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                binding.drawerLayout.open();
            }
        });

        // If the companion app is installed it is launched; otherwise the item falls back to the
        // in-app destination. Returning true consumes the click, so NavigationUI's own listener
        // does not navigate a second time.
        binding.appBarMainNav.bottomNavView.getMenu().findItem(R.id.quranFragment).setOnMenuItemClickListener(menuItem -> {
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.dranonor.qurankareem");
            if (intent != null) {
                startActivity(intent);
            } else {
                NavigationUI.onNavDestinationSelected(menuItem, navController);
            }
            return true;
        });
        
        binding.appBarMainNav.bottomNavView.getMenu().findItem(R.id.audioFragment).setOnMenuItemClickListener(menuItem -> {
            // The package name comes from a string resource. Only this launch adds
            // FLAG_ACTIVITY_NEW_TASK.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.appAudio));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                NavigationUI.onNavDestinationSelected(menuItem, navController);
            }
            return true;

        });

        binding.appBarMainNav.bottomNavView.getMenu().findItem(R.id.videoFragment).setOnMenuItemClickListener(menuItem -> {
            // When the video app is installed, the VIEW intent is pinned to its package. Otherwise
            // the same URL goes out as a plain VIEW intent and the system picks a handler such as
            // a browser.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
            if (intent != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.youtube.com/watch?v=7WXl9QUxba8"));
                i.setPackage("com.google.android.youtube");
                startActivity(i);

            } else {
                Uri uri = Uri.parse("https://www.youtube.com/watch?v=7WXl9QUxba8");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            return true;

        });
        MenuItem zoomItem = binding.navView.getMenu().findItem(R.id.nav_allow_zoom);
        View actionView = zoomItem.getActionView();
        SwitchMaterial switchCompat = actionView.findViewById(R.id.switchDrawer);

        // Fetches the preferences again on each toggle. apply() writes in the background, so the
        // new value is visible to later reads in this process right away.
        switchCompat.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            prefs = getSharedPreferences(getString(R.string.app_pref), MODE_PRIVATE);
            edit = prefs.edit();
            edit.putBoolean("allowZoom", isChecked);
            edit.apply();
        });
        // Starts the SetReminder activity instead of navigating to the destination with the same
        // id that is listed at the bottom-bar check.
        binding.navView.getMenu().findItem(R.id.setAlarmFragment).setOnMenuItemClickListener(menuItem -> {
            startActivity(new Intent(this, SetReminder.class));
            return true;
        });
        binding.navView.getMenu().findItem(R.id.nav_our_apps).setOnMenuItemClickListener(menuItem -> {
            Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        });

        binding.navView.getMenu().findItem(R.id.nav_share).setOnMenuItemClickListener(menuItem -> {
            share(false);
            return true;
        });
        binding.navView.getMenu().findItem(R.id.nav_rate_us).setOnMenuItemClickListener(menuItem -> {
            rateApp();
            return true;
        });

    }
    private void rateApp() {
        // Opens the store listing as a web URL through ACTION_VIEW and lets the system choose the
        // handler.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.dranonor.surahisra");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    /**
     * With true, the send intent is limited to one package and the chooser lists only that target.
     * The subject reuses the app_pref string, the same resource that names the preferences file.
     */
    private void share(boolean isWhatsAppShare) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        if (isWhatsAppShare) share.setPackage("com.whatsapp");
        String shareText = getString(R.string.share_text);
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_pref));
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(share, "Share via"));
    }

    private void initMobileAds() {
        // With ads disabled, neither consent nor the request configuration is set up.
        if (!AdUtils.INSTANCE.isAdsEnabled()) {
            return;
        }
        requestConsentForm();
        MobileAds.setAppMuted(true);
        // Set your test devices.
        List<String> testDeviceIds = Collections
                .singletonList((getString(R.string.test_device_id)));
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Ads can start along two paths. The first runs after the consent info update and after the
     * form has been shown, if it was needed. The second runs at once when consent kept from an
     * earlier session already allows requests. A form error is only logged, and canRequestAds is
     * still checked afterwards. An update error is only logged.
     */
    public void requestConsentForm() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        loadAndShowError -> {
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                Log.w(TAG, String.format("%s: %s",
                                        loadAndShowError.getErrorCode(),
                                        loadAndShowError.getMessage()));
                            }

                            // Consent has been gathered.
                            if (consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                        }
                ),
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w(TAG, String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value. The first call sees false, sets true and
        // continues; every later call sees true and returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this);
    }

    /**
     * The remove-ads button and the subscription tab appear only when ads are enabled and the user
     * is not ad-free. Ads enabled with an empty purchase list shows both. Ads enabled with any
     * purchase, or ads disabled, hides both.
     */
    public void queryPrefPurchases() {
        if (AdUtils.INSTANCE.isAdsEnabled()) {
            if (!isAdFree()) {
                binding.appBarMainNav.navToolbar.btnRemoveAds.setVisibility(View.VISIBLE);
                binding.appBarMainNav.bottomNavView.getMenu().findItem(R.id.subscriptionFragment).setVisible(true);
            } else {
                binding.appBarMainNav.navToolbar.btnRemoveAds.setVisibility(View.GONE);
                binding.appBarMainNav.bottomNavView.getMenu().findItem(R.id.subscriptionFragment).setVisible(false);
            }
        } else {
            binding.appBarMainNav.navToolbar.btnRemoveAds.setVisibility(View.GONE);
            binding.appBarMainNav.bottomNavView.getMenu().findItem(R.id.subscriptionFragment).setVisible(false);
        }
    }

    public void showExitDialog() {
        // Stays null when no native ad is wanted, and the dialog then gets no ad view.
        FrameLayout nativeView = null;
        if (AdUtils.INSTANCE.isAdsEnabled() && AdUtils.INSTANCE.isNative1AdsEnabled() && !isAdFree()) {
            LayoutNativeAdBinding nativeAdBinding = LayoutNativeAdBinding.inflate(getLayoutInflater());
            // The ad loads asynchronously. The view is handed to the dialog before the ad arrives
            // and is filled in when the callback fires. If nativeAd is null the template stays
            // empty. Returning null satisfies the Unit-returning callback type.
            AdUtils.INSTANCE.loadNativeAds(this, AdUtils.INSTANCE.nativeAdId1(), (nativeTemplateStyle, nativeAd) -> {
                if (nativeAd != null && nativeAdBinding != null && nativeAdBinding.myTemplate != null) {
                    nativeAdBinding.myTemplate.setStyles(nativeTemplateStyle);
                    nativeAdBinding.myTemplate.setNativeAd(nativeAd);
                }
                return null;
            });
            nativeView = nativeAdBinding.getRoot();
        }

        DialogUtilsKt.showExitDialog(this, nativeView, true, new AlertDialogCallback() {
            @Override
            public void onNeutralButtonClick(@Nullable Integer btnId) {
                rateApp();
            }

            @Override
            public void onNegativeButtonClick(@NonNull DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }

            @Override
            public void onPositiveButtonClick(@Nullable Integer btnId) {
                // Sends the task to the background and then finishes this activity.
                moveTaskToBack(true);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Checked in order: an open drawer is closed first, the home destination asks before
        // exiting, and any other destination goes back one step.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.close();
        } else if (navController.getCurrentDestination() != null && navController.getCurrentDestination().getId() == R.id.homeFragment) {
            showExitDialog();
        } else {
            // popBackStack returns false when there is nothing to pop, and in that case the whole
            // task is finished and removed.
            boolean success = navController.popBackStack();
            if (!success) {
                finishAndRemoveTask();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // navigateUp returns false at a top-level destination, and then the default up handling of
        // the superclass decides the result.
        boolean navUpRes = navController.navigateUp();
        if (!navUpRes) navUpRes = super.onSupportNavigateUp();
        return navUpRes;
    }


}
