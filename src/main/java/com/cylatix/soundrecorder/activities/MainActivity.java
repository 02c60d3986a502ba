/*
 * Hosts the app's three tabs (record, library, settings) in a swipeable pager, with a banner ad at
 * the bottom and interstitial ads shown on request. Other components call sendShowAdsBroadcast,
 * which posts a local broadcast that adReceiver handles between onCreate and onDestroy. The
 * receiver picks at random whether to show an interstitial. For timing 3 the broadcast also
 * carries recordings, and their playback dialog opens either at once or, through pendingAdsTiming
 * and pendingRecordings, after the ad is dismissed or fails to show. onCreate also applies the
 * saved theme and asks for the recording and storage permissions, and the activity closes if
 * either is refused.
 */
package com.cylatix.soundrecorder.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.audio.AudioRecorder;
import app.ui.PlaybackDialogFragment;
import app.ui.RecordFragment;
import app.ui.RecordListFragment;
import app.ui.SettingsFragment;
import app.util.AppPrefs;
import app.util.Recording;
import app.util.ToastHelper;

import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.cylatix.soundrecorder.R;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Timing of the ad request now being handled, or 0 when no ad was chosen. The ad callbacks
     * read it after the ad closes, and only the value 3 makes them open the playback dialog.
     */
    private int pendingAdsTiming = 0;
    /**
     * Recordings whose playback dialog waits for the interstitial to finish; set only for timing 3
     * requests that chose to show an ad.
     */
    private Recording pendingRecordings;
    private AdView bannerAdView;
    /**
     * The loaded ad ready to show, or null while none is loaded; both ad callbacks clear it so a
     * loaded ad is shown at most once.
     */
    private InterstitialAd interstitialAd;
    /**
     * Handles show-ads broadcasts on the main thread; a broadcast without an explicit timing is
     * treated as timing 2.
     */
    private final BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            if (intent != null && "com.cylatix.soundrecorder.action.show_ads".equals(intent.getAction())) {
                int timing = intent.getIntExtra("com.cylatix.soundrecorder.extra.ads_timing", 2);
                // nextInt excludes its upper bound, so test is 1 or 2 and the ad branch runs about
                // half the time.
                int test = ThreadLocalRandom.current().nextInt(1, 3);
                Log.d(TAG, "random number = " + test);
                if (test % 2 == 0) {
                    pendingAdsTiming = timing;
                    if (timing == 3) {
                        // Saved before showing the ad because the dismiss or failure callback, not
                        // this method, opens the dialog once the ad is gone.
                        pendingRecordings = intent.getParcelableExtra("com.cylatix.soundrecorder.extra.recording_items");
                    }
                    if (interstitialAd != null) {
                        interstitialAd.show(MainActivity.this);
                    } else {
                        // Starts a load so a later request may find an ad ready; this request
                        // continues without one.
                        loadInterstitialAd();
                        // No ad ready to show: open the playback dialog right away
                        if (timing == 3 && pendingRecordings != null) {
                            PlaybackDialogFragment.newInstance(pendingRecordings)
                                    .show(getSupportFragmentManager(), "dialog_playback");
                            pendingRecordings = null;
                        }
                    }
                    return;
                } else {
                    // Clearing both fields keeps an earlier unfinished request from opening its
                    // dialog when an ad later closes.
                    pendingAdsTiming = 0;
                    pendingRecordings = null;
                    if (timing == 3) {
                        PlaybackDialogFragment.newInstance(
                                intent.getParcelableExtra("com.cylatix.soundrecorder.extra.recording_items"))
                                .show(getSupportFragmentManager(), PlaybackDialogFragment.class.getName());
                    }
                }
            }
        }
    };


    //Admob onInitializationComplete callback
    private static void onMobileAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 2.75 gives (int) 392.7 = 392 dp.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Must run after bannerAdView exists and has its ad unit ID, because the size is set on the
     * view just before the request.
     */
    private void loadBannerAd() {
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = computeAdSize();
        bannerAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        bannerAdView.loadAd(adRequest);

    }

    /**
     * Loads one interstitial asynchronously; the result lands in interstitialAd only when
     * onAdLoaded fires, so callers cannot count on it right after this call.
     */
    private void loadInterstitialAd() {
        InterstitialAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                        Log.w(TAG, "onAdFailedToLoad: onAdDismissedFullScreenContent");
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The callback parameter hides the field of the same name, so the field is
                        // reached through MainActivity.this.
                        MainActivity.this.interstitialAd = interstitialAd;
                        MainActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                MainActivity.this.interstitialAd = null;
                                Log.d(TAG, "FullScreenContentCallback: onAdDismissedFullScreenContent");
                                // The dialog opens only if the request that showed this ad had
                                // timing 3 and stored recordings.
                                if (pendingAdsTiming == 3 && pendingRecordings != null) {
                                    PlaybackDialogFragment.newInstance(pendingRecordings)
                                            .show(getSupportFragmentManager(), "dialog_playback");
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                MainActivity.this.interstitialAd = null;
                                Log.d(TAG, "FullScreenContentCallback: onAdFailedToShowFullScreenContent");
                                // The ad never showed, so the deferred dialog opens now.
                                if (pendingAdsTiming == 3 && pendingRecordings != null) {
                                    PlaybackDialogFragment.newInstance(pendingRecordings)
                                            .show(getSupportFragmentManager(), "dialog_playback");
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.i(TAG, "FullScreenContentCallback: onAdShowedFullScreenContent");
                            }
                        });
                    }
                }
        );
    }

    /**
     * Reads the dark-theme preference and writes the app-wide night mode only when it differs from
     * the current one. Runs before setContentView so the layout is inflated in the chosen theme.
     */
    private void applyNightMode() {
        boolean nightMode = AppPrefs.isDarkTheme(this);
        int currentMode = AppCompatDelegate.getDefaultNightMode();
        if (nightMode) {
            if (currentMode != AppCompatDelegate.MODE_NIGHT_YES) {
                Log.d(TAG, "Force change to dark mode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
        if (!nightMode) {
            if (currentMode != AppCompatDelegate.MODE_NIGHT_NO) {
                Log.d(TAG, "Force change to light mode");
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    /**
     * Asks for both permissions together if either one is missing; request code 1000 is the value
     * onRequestPermissionsResult checks.
     */
    private void requestRecordPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(this, permissions, 1000);
        } else {
            Log.d(TAG, "RECORD_AUDIO, WRITE_EXTERNAL_STORAGE permission are granted");
        }
    }

    /**
     * Used by the tab mediator to label each tab with the title at its pager position.
     */
    private static void setTabTitle(String[] titles, TabLayout.Tab tab, int position) {
        tab.setText(titles[position]);
    }

    /**
     * Builds the broadcast adReceiver listens for. Any extras are merged into the intent, so a
     * timing 3 caller passes its recordings in the bundle under the recording_items key. The
     * broadcast is local, so only receivers in this app process get it.
     */
    public static void sendShowAdsBroadcast(Context context, int adsTiming, Bundle extras) {
        Intent intent = new Intent("com.cylatix.soundrecorder.action.show_ads");
        intent.putExtra("com.cylatix.soundrecorder.extra.ads_timing", adsTiming);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyNightMode();
        setContentView(R.layout.activity_main);
        //Pager
        ViewPager2 pager = findViewById(R.id.pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps the pages on both sides of the current one alive,
        // so every tab's fragment stays created while the user swipes.
        pager.setOffscreenPageLimit(2);
        //set layout tab
        String[] tabTitle = {getString(R.string.tab_title_record),
                getString(R.string.tab_title_library),
                getString(R.string.action_settings)};
        TabLayout  tabLayout = findViewById(R.id.tab_layout);
        // The mediator links tab clicks and pager swipes and names each tab from tabTitle, whose
        // order must match createFragment's positions.
        new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> setTabTitle(tabTitle, tab, position)
        ).attach();

        //Show-ads broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cylatix.soundrecorder.action.show_ads");
        // Registered here and removed in onDestroy, so show-ads broadcasts are received only while
        // this activity exists.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(adReceiver, filter);
        //Ads
        MobileAds.initialize(this, MainActivity::onMobileAdsInitialized);
        RequestConfiguration configuration = new RequestConfiguration.Builder().build();
        MobileAds.setRequestConfiguration(configuration);
        FrameLayout bannerAdContainer = findViewById(R.id.bottom_ads_container);
        // The banner view is built in code and added to its container before loadBannerAd sets its
        // size and starts the request.
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(getString(R.string.BANNER_AD_ID));
        bannerAdContainer.addView(bannerAdView);
        loadBannerAd();
        // Preloads an interstitial so that the first show-ads broadcast can display it at once.
        loadInterstitialAd();
        //Permissions
        requestRecordPermissions();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver first so no ad or dialog starts while the activity is being
        // torn down.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(adReceiver);
        // Stops any recording in progress and then releases the shared recorder, in that order.
        AudioRecorder.getInstance(this).stopRecording();
        AudioRecorder.getInstance(this).release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes the activity if any requested permission was refused. An empty result array,
        // which arrives when the request was interrupted, leaves it open.
        if (requestCode == 1000 && grantResults.length > 0
                && !Arrays.stream(grantResults).allMatch(r -> r == PackageManager.PERMISSION_GRANTED)
        ) {
            ToastHelper.show(this, "Cannot record audio!");
            finish();
        }
    }

    /**
     * Supplies one fragment per tab; the titles array only fixes the page count at three.
     */
    private static class TabPagerAdapter extends FragmentStateAdapter {
        private final String[] titles;

        TabPagerAdapter(FragmentActivity activity) {
            super(activity);
            titles = new String[]{activity.getString(R.string.tab_title_record),
                    activity.getString(R.string.tab_title_library),
                    activity.getString(R.string.action_settings)};
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Positions outside 0 to 2 fall back to the record tab.
            switch (position) {
                case 0:
                    return new RecordFragment();
                case 1:
                    return new RecordListFragment();
                case 2:
                    return new SettingsFragment();
                default:
                    return new RecordFragment();
            }
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
