/*
 * Runs the weather home screen: a pager of saved places whose list always ends in an ad entry, a
 * toolbar with a drawer, and the splash, ad, lock-screen and location flows around them. onCreate
 * registers five broadcast receivers, which onDestroy unregisters. It also starts location
 * detection and a splash timer that can wait for an open-app interstitial, and it posts the pager
 * build. Locations arrive from LocationService through locationReceiver or from the IP lookup
 * through onSuccess. Both refill the shared addresses list, pass it through ensureAdView, and
 * rebuild or notify the pager adapter. Detail screens sit on the fragment back stack, and
 * settings, place and radar screens report back through onActivityResult by request code.
 */
package dranedex.weatherapp.liveforecast.free;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.center.lib.RateDialogActivity;
import com.center.lib.RateDialogState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lib.rate.RateHelper;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.activities.BaseActivity;
import dranedex.weatherapp.liveforecast.free.activities.MyLocationActivity;
import dranedex.weatherapp.liveforecast.free.activities.radar.RadarActivity;
import dranedex.weatherapp.liveforecast.free.adapters.WeatherPagerAdapter;
import dranedex.weatherapp.liveforecast.free.custom.CustomViewPager;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.fragments.DailyDetailFragment;
import dranedex.weatherapp.liveforecast.free.fragments.DayDetailFragment;
import dranedex.weatherapp.liveforecast.free.fragments.HourlyDetailFragment;
import dranedex.weatherapp.liveforecast.free.fragments.NavigationDrawerFragment;
import dranedex.weatherapp.liveforecast.free.models.LocationNetwork;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.location.Geometry;
import dranedex.weatherapp.liveforecast.free.models.location.Location;
import dranedex.weatherapp.liveforecast.free.network.BaseApplication;
import dranedex.weatherapp.liveforecast.free.network.LocationFetcher;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.news.TodayNewsManager;
import dranedex.weatherapp.liveforecast.free.service.LocationService;
import dranedex.weatherapp.liveforecast.free.service.NotificationService;
import dranedex.weatherapp.liveforecast.free.service.ServiceLockScreen;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.DisplayUtils;
import dranedex.weatherapp.liveforecast.free.utils.GeoPlaceCache;
import dranedex.weatherapp.liveforecast.free.utils.LockScreenHelper;
import dranedex.weatherapp.liveforecast.free.utils.ShareUtils;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;
import dranedex.weatherapp.liveforecast.free.weather.CirclePageIndicator;
import dranedex.weatherapp.liveforecast.free.weather.LockListener;
import dranedex.weatherapp.liveforecast.free.weather.ThrottledClickListener;
import dranedex.weatherapp.liveforecast.free.weather.customview.IndicatorPageListener;

/**
 * Acts as the drawer's option listener through onDrawerOption and as a LockListener through
 * updateLockIcon, besides receiving the network callbacks onSuccess, onError and onErrorResponse
 * from BaseActivity.
 */
public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.DrawerOptionListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, LockListener {

    /**
     * Set to the live activity in onCreate. Being static, it lets other components reach the
     * running screen without holding a reference of their own.
     */
    public static MainActivity instance = null;
    /**
     * Shortest time the splash stays up, in milliseconds; startSplashTimer adds 5000 more to the
     * total budget when the app is not the pro version.
     */
    private static int splashDelayMillis = 2000;
    /**
     * Assigned in initViews from the drawer fragment; lockReceiver and updateAutoChangeBg check it
     * for null because they can run before initViews does.
     */
    public static NavigationDrawerFragment navigationFragment;
    /**
     * True from onCreate or onStart until onStop clears it.
     */
    public static boolean isActivityVisible = false;
    /**
     * Receives lock-icon changes; the lock toggle, the lock-off dialog and the 1102 result call it
     * directly, so setLockListener has to have been called before any of them runs.
     */
    private LockListener lockCallback;
    private AlertDialog exitDialog;
    private ProgressDialog progressDialog;
    private CustomViewPager pager;
    private TextView titleView, lockTextView;
    /**
     * Last title given to updateTitle, put back on the toolbar when a detail screen closes.
     */
    private String titleText;
    private ImageView homeImage, lockImage, locationImage, autoChangeBgImage, giftImage;
    private LinearLayout locationLayout, titleLayout, lockLayout;
    public HourlyDetailFragment hourlyDetailFragment;
    public DailyDetailFragment dailyDetailFragment;
    public DayDetailFragment dayDetailFragment;
    /**
     * Loaded from KEY_FIRT_SETTINGS in onCreate; while true and GPS is off, the GPS settings
     * dialog is offered, and the preference is then saved false so the offer happens only once.
     */
    private boolean isFirstSettings = false;
    private LocationFetcher locationIpRequest;
    private ConnectivityManager connectivityManager;
    /**
     * Place list shared with the pager adapter and IndicatorPageListener; every reload refills it
     * in place with clear and addAll instead of assigning a new list.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private WeatherPagerAdapter pagerAdapter;
    /**
     * Place name from the launch intent; while hasWidget is true, pager rebuilds jump to the page
     * whose formatted address matches it.
     */
    private String widgetLocation;
    private boolean hasWidget;
    private Toolbar toolbar;
    /**
     * Stays 0 until setBackgroundRes is called; setHomeBackground treats 0 as unset and falls back
     * to bg1.
     */
    private int backgroundRes;
    private CirclePageIndicator pageIndicator;
    private IndicatorPageListener pageChangeListener;
    private AlertDialog locationDialog;
    private RelativeLayout optionLayout;
    FrameLayout loadingLayout;
    private View splashView;
    /**
     * Set when connectivity changes while the app is in the background, so the next onResume runs
     * checkNetworkAndRefresh.
     */
    boolean pendingLocationRefresh = false;
    Handler titleHandler;
    private MaterialDialog newsDialog;
    private InterstitialAd interstitialAd;
    /**
     * Counts back navigations that found a loaded full-screen ad, which showInterstitialAd uses to
     * space out its shows.
     */
    private int interstitialShowCount = 0;
    private InterstitialAd opaInterstitialAd;
    private boolean currentLocationEnabled;
    private boolean lockScreenEnabled = false;
    /**
     * Set by a tap on the location icon; the next location result moves the pager to page 1 and
     * clears it, and denial or cancel paths clear it too.
     */
    private boolean locationRequested = false;
    /**
     * Set by localeReceiver; onRestoreInstanceState reads it to restart the activity in a fresh
     * task.
     */
    public volatile boolean localeChanged = false;
    /**
     * Cleared in onDestroy so that late network callbacks in onSuccess and onError leave the views
     * alone.
     */
    public volatile boolean isAlive = true;

    /**
     * Main-thread handler that postFinish and finishRunnable use to poll for the rate dialog
     * closing.
     */
    private Handler handler = new Handler();

    /**
     * Posted by startMarquee three seconds after a title change; a repeat limit of -1 makes the
     * title scroll forever.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Polls every 100 ms until RateDialogState reports the rate dialog dismissed. It then resets
     * that flag for the next time, drops its own callbacks and finishes the activity.
     */
    private Runnable finishRunnable = new Runnable() {
        public void run() {
            if (RateDialogState.isDismissed()) {
                RateDialogState.setDismissed(false);
                handler.removeCallbacks(finishRunnable);
                finishRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Reads how often the user has cancelled the overlay request in showNewsPermissionDialog; a
     * count of 0 or 1 returns false, and 2 or more returns true.
     */
    private boolean isOverlayPermissionDenied() {
        int cancelCount = SharedPreference.getInt(this,
                "dranedex.weatherapp.liveforecast.freeCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return cancelCount >= 2;
    }

    /**
     * UPDATE LOCATION
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        // Handles the broadcast sent when LocationService has stored a new location. It closes the
        // progress dialog and reloads the places, then builds or notifies the pager the same way
        // onSuccess does.
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            List<Address> availableAddresses = ApplicationModules.getInstants().getAddressList(context);
            addresses.clear();
            addresses.addAll(availableAddresses);
            ensureAdView(addresses);
            // Builds the adapter if setupViewPager has not run yet; otherwise a notify is enough
            // because the list was refilled in place.
            if (pagerAdapter == null) {
                setupViewPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }

            if (pager != null) {
                // Two entries means at least one real place plus the trailing ad entry, and page 1
                // shows the first place, so only a location tap moves the pager there.
                if (addresses.size() >= 2 && locationRequested) {
                    locationRequested = false;
                    pager.setCurrentItem(1);
                }
            }
            // Forces page 1 to rebind, since notifyDataSetChanged alone may leave an
            // already-created page showing the old place.
            if (pager.getCurrentItem() == 1) {
                pagerAdapter.bindFragmentAt(1);
            }
        }
    };

    /**
     * Adds one to the stored cancel count that isOverlayPermissionDenied compares against 2.
     */
    private void incrementOverlayCancelCount() {
        int cancelCount = SharedPreference.getInt(this,
                "dranedex.weatherapp.liveforecast.freeCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        cancelCount += 1;
        SharedPreference.setInt(this, "dranedex.weatherapp.liveforecast.freeCOUNT_CANCEL_OVERLAY_PERMISSION",
                cancelCount);
    }

    /**
     * UPDATE LOCALE
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        // Only records the change; the restart waits for onRestoreInstanceState.
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };


    /**
     * UPDATE CONNECTIVE
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Reacts to connectivity changes after the screen is set up. While the app is in the
        // background it only leaves a flag for onResume. When connected it closes the no-network
        // dialog and either starts an IP lookup or rebuilds the pager from the stored places; when
        // disconnected it shows a toast.
        @Override
        public void onReceive(Context c, Intent i) {
            // Registering for CONNECTIVITY_ACTION delivers the last sticky broadcast at once; that
            // replay is skipped so startup does not reload twice.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean isConnected = false;
            // A failed check counts as not connected.
            try {
                isConnected = AppUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception e) {

            }
            try {
                // Deferred instead of handled, so that no dialogs or toasts appear over another
                // app; onResume runs checkNetworkAndRefresh when pendingLocationRefresh is set.
                if (!BaseApplication.isInForeground()) {
                    pendingLocationRefresh = true;
                    return;
                }
                if (isConnected) {
                    pendingLocationRefresh = false;
                    if (locationDialog != null && locationDialog.isShowing()) {
                        locationDialog.dismiss();
                    }
                    boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",
                            MainActivity.this);
                    // An IP lookup is needed only when the current-location option is on and no
                    // current address is stored yet; otherwise the stored list is enough.
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && isCurrentLocation) {
                        requestLocationByIp(true);
                    } else {
                        ArrayList<Address> newAddresses = new ArrayList<Address>(
                                ApplicationModules.getAddressList(getContext()));
                        updateAddresses(newAddresses);
                    }
                } else {
                    dismissProgress();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found),
                            Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }

        }
    };

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Fired by the lock-screen side when the lock state changes; the home icon follows the
            // stored KEY_LOCK_SCREEN value.
            boolean isLock = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", c);
            if (isLock) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            // Calls the drawer fragment's onResume so that its own lock state shown there is
            // refreshed too.
            if (navigationFragment != null) {
                navigationFragment.onResume();
            }
        }
    };

    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // ACTION_TIME_TICK arrives once a minute and is passed on to BannerHolder's tick
            // handler.
            BannerHolder.timeTickHandler.onTimeTick();
        }
    };

    /**
     * Leaves detail mode off in AppUtils whenever the screen stops, and marks the activity as not
     * visible.
     */
    protected void onStop() {
        AppUtils.setDetailMode(MainActivity.this, false);
        isActivityVisible = false;
        super.onStop();
    }

    /**
     * Re-enables the title and shows the location icon only while the current-location option is
     * on; used when a detail screen closes.
     */
    private void updateLocationVisibility() {
        titleLayout.setEnabled(true);
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",
                MainActivity.this);
        if (isCurrentLocation) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the lock-screen service match the stored KEY_LOCK_SCREEN preference, starting or
     * stopping it.
     */
    private void syncLockService() {
        boolean lockEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockEnabled) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * Looks up the views, wires the drawer and every click handler, and posts the pager build to
     * run after onCreate returns. The posted build runs loadSavedAddresses, then setupViewPager,
     * then the widget page jump, in that order, because each step needs the list the previous one
     * produced.
     */
    private void initViews() {
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadSavedAddresses();
                setupViewPager();
                if (hasWidget) {
                    selectAddressPage(widgetLocation);
                }
            }
        }, 0);

        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockTextView = (TextView) findViewById(R.id.tv_lock_home);
        // A TextView only scrolls a marquee while it is selected.
        lockTextView.setSelected(true);
        lockTextView.setHorizontalFadingEdgeEnabled(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        autoChangeBgImage = (ImageView) findViewById(R.id.auto_change_bg);
        // Applies the background and icon before the first frame.
        updateAutoChangeBg();
        autoChangeBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference defaults to true, so the first tap turns auto background change
                // off.
                boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (isAutoChangeBg) {
                    disableAutoChangeBg();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateAutoChangeBg();
                }
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        // The advertisement label stands in as the title until a place page calls updateTitle.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        // Hidden until loadGiftInterstitial reports a loaded ad.
        giftImage.setVisibility(View.GONE);
        navigationFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationFragment.setDrawerOptionListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The drawer takes 80% of the screen width; a 1080 px wide screen gives 864 px.
        drawerView.getLayoutParams().width = width * 8 / 10;

        if (isCurrentLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        // The drawer is wired to the toolbar before the toolbar becomes the action bar, and the
        // action bar's own title and home icon are then hidden in favour of the custom title view.
        navigationFragment.setUp(R.id.navigation_drawer, mDrawerLayout, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Blocks taps on the pager while the drawer covers it, and restores them when it
                // closes.
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar navigation icon doubles as back: it pops a detail screen if one is
                // open, otherwise it toggles the drawer.
                handleBackPress();
            }
        });
        titleLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Taps on the title are ignored while the drawer is open.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (AppUtils.isNetworkConnected(MainActivity.this)) {
                    Intent i = new Intent(MainActivity.this, MyLocationActivity.class);
                    // Request code 110 brings the place screen's result back to onActivityResult;
                    // the drawer stays locked closed until then.
                    startActivityForResult(i, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
            }
        });
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the widget jump so this tap's result is not overridden, and flags that
                // the next location result should move the pager to page 1.
                hasWidget = false;
                locationRequested = true;
                if (AppUtils.isNetworkConnected(MainActivity.this)) {
                    // Without location permission it asks for it, and the answer continues in
                    // onRequestPermissionsResult; with permission but GPS off, it offers GPS
                    // settings instead.
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        boolean isGpsEnabled = isGpsEnabled();
                        if (isGpsEnabled) {
                            showProgress(getString(R.string.alert_detecting_data));
                            startLocationService();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNetworkDialog();
                }
            }
        });
        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, the tap opens Wi-Fi settings in place of the ad.
                if (AppUtils.isNetworkConnected(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettings();
                }
            }
        });
        // The lock toggle is hidden, but its click handler is still attached.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored state on each tap. If the lock is off, it turns it on only when
                // the overlay permission is already held and otherwise asks for that permission.
                // If the lock is on, it asks for confirmation before turning it off.
                lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                BannerHolder.skipLockCheck = false;
                if (!lockScreenEnabled) {
                    if (AppUtils.hasOverlayPermission(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockCallback.updateLockIcon(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockService();
                    } else {
                        AppUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    showLockOffDialog();
                }
            }
        });
    }

    /**
     * Starts every ad load in turn, each with its first ad unit id: main banner, dialog banner,
     * page banner, gift interstitial, then the full-screen interstitial. The failure listeners
     * move on to the retry ids.
     */
    private void loadAds() {
        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            new Thread(() -> {
                loadMainBanner(getString(R.string.banner_id_main_retry_0));
                loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_0));
                loadPageBanner(getString(R.string.banner_medium_ad_page_retry_0));
                loadGiftInterstitial(getString(R.string.interstitial_gift_retry0));
                loadInterstitialAd();
            }).run();
        }
    }

    /**
     * Creates the full-screen interstitial used on back navigation, with the test unit when
     * AppConfig.useTestAds is set.
     */
    private void loadInterstitialAd() {
        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            interstitialAd = new InterstitialAd(this);
            if (AppConfig.useTestAds) {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
            } else {
                interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            }
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Loads the next ad as soon as one closes, so that the following eligible back
                    // navigation finds one ready.
                    try {
                        interstitialAd.loadAd(AdsHelper.adRequest);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
            interstitialAd.loadAd(AdsHelper.adRequest);
        }
    }

    /**
     * Builds a new adapter over the shared addresses list each time it is called and attaches the
     * indicator and its page listener to it. Every rebuild goes back to page 1 when at least one
     * place exists. Errors are swallowed, which leaves the previous adapter in place.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            // Keeps up to four pages on each side alive, so swiping between nearby places does not
            // rebuild them.
            pager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(pager);
            // The indicator dot radius is 5 dp converted to pixels; a density of 3 gives 15 px.
            pageIndicator.setRadius(
                    getResources().getDisplayMetrics().density * 5);
            pageChangeListener = new IndicatorPageListener(pager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sampled once in onCreate and reused by the posted runnables and by loadSavedAddresses, so it
     * does not follow later connectivity changes.
     */
    private boolean networkAvailable = false;
    private boolean firstSettingsPendingFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved fragment state is restored, so
        // the pager and detail fragments always start fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        TextView tvTitleApp = (TextView) findViewById(R.id.title_splash);
        tvTitleApp.clearAnimation();
        tvTitleApp.startAnimation(fadeIn);

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);

        loadingLayout = (FrameLayout) findViewById(R.id.progress_loading);

        networkAvailable = AppUtils.isNetworkConnected(this);

        // The open-app interstitial is requested only when ads are on and this is not the pro
        // version; the splash timer waits for it while it is non-null.
        if (AppConfig.showAds && !AppConfig.isProVersion) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (networkAvailable) {
                        loadOpaInterstitial(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0);
        }

        // Starts the splash before the receivers and views are set up, so the countdown runs while
        // onCreate does the rest of its work.
        startSplashTimer();

        try {
            // On Lollipop and later the status bar is made transparent, and the main view is
            // padded by the status bar height so that content starts below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                LinearLayout llContainerStatus = findViewById(R.id.main_view);
                llContainerStatus.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        UtilsLib.preventCrashError(this);

        locationIpRequest = new LocationFetcher(this);
        // Read before the location check below, which may consume the one-time GPS offer.
        isFirstSettings = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Each of these five registrations is undone in onDestroy; adding or removing one here
        // requires the same change there, because unregistering a receiver that was never
        // registered throws.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("dranedex.weatherapp.liveforecast.free.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // First location attempt: with permission, it either offers GPS settings once (GPS off and
        // the first-settings flag set) or enqueues the location job. Without permission it
        // requests permission. Offline, nothing is started here.
        if (networkAvailable) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                boolean isGpsEnabled = isGpsEnabled();
                if (!isGpsEnabled && isFirstSettings) {
                    isFirstSettings = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }

        syncLockService();

        // Set before initViews so that code reached through views and fragments can already find
        // the activity.
        instance = MainActivity.this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        initViews();
        clearOldWeatherData();
        // Ads load on a later main-thread turn, after the views they attach to exist.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    loadAds();
                }
            }
        }, 0);
        isActivityVisible = true;
    }

    private volatile boolean waitingForOpaAd = false;

    /**
     * Counts down in 100 ms ticks for up to the minimum time plus 5000 ms, or the minimum alone
     * for pro. The timer ends early on the first tick where no open-app ad is pending, or where it
     * is loaded and the app is in the foreground; otherwise onFinish ends it at the full budget.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        final long minSplashMillis = splashDelayMillis;
        // Non-pro: 2000 + 5000 = 7000 ms in all; pro: 2000 ms.
        final long totalMillis = minSplashMillis + (AppConfig.isProVersion ? 0L : 5000L);
        splashTimer = new CountDownTimer(totalMillis, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Keep waiting while the open-app ad is not ready or the app is in background
                if (opaInterstitialAd != null
                        && (!opaInterstitialAd.isLoaded() || !BaseApplication.isInForeground())) {
                    // While still waiting past the minimum, only the splash view is hidden;
                    // loadingLayout stays up until onSplashFinished or the ad's close. Example: at
                    // 2300 ms elapsed with the ad still loading, the splash is hidden and the wait
                    // goes on.
                    if (totalMillis - millisUntilFinished >= minSplashMillis) {
                        splashView.setVisibility(View.GONE);
                    }
                    return;
                }
                // Cancelled first so that onFinish cannot also run onSplashFinished.
                splashTimer.cancel();
                onSplashFinished();
            }

            @Override
            public void onFinish() {
                // Reached when the full budget runs out, whether or not the ad loaded.
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    /**
     * Marks that the open-app ad is on screen, so its onAdClosed finishes the startup work that
     * onSplashFinished skipped.
     */
    private volatile boolean pendingAdClose = false;
    public volatile boolean adsDisabled = false;
    private CountDownTimer splashTimer;

    /**
     * Either shows the loaded open-app ad and defers refreshLocationState and the loading-layout
     * removal to the ad's onAdClosed, or does both now. In both cases the splash view is hidden.
     */
    private void onSplashFinished() {
        if (!adsDisabled && opaInterstitialAd != null && opaInterstitialAd.isLoaded()) {
            pendingAdClose = true;
            opaInterstitialAd.show();
        } else {
            refreshLocationState();
            loadingLayout.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Asks the current page and any open detail fragments to show their banners, once the main
     * banner has loaded.
     */
    private void refreshFragments() {
        if (pagerAdapter != null) pagerAdapter.refreshAdsAt(pager.getCurrentItem());
        if (dailyDetailFragment != null) dailyDetailFragment.showBannerAd();
        if (hourlyDetailFragment != null) hourlyDetailFragment.showBannerAd();
        if (dayDetailFragment != null) dayDetailFragment.showBannerAd();
    }

    /**
     * Runs the post-splash startup steps: a location attempt like the one in onCreate, the lock
     * service sync, the open-settings check and, for non-pro builds, the pro prompt counter.
     */
    private void refreshLocationState() {
        if (AppUtils.isNetworkConnected(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                boolean isGpsEnabled = isGpsEnabled();
                if (!isGpsEnabled && firstSettingsPendingFlag) {
                    firstSettingsPendingFlag = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        syncLockService();
        checkOpenAppSettings();
        if (!AppConfig.isProVersion) {
            checkProVersionPrompt();
        }
    }

    /**
     * Runs the same connected-path work as connectivityReceiver and then clears
     * pendingLocationRefresh; offline it only closes the progress dialog.
     */
    private void checkNetworkAndRefresh() {
        boolean isNetworkConnect = false;
        try {
            isNetworkConnect = AppUtils.isNetworkConnected(MainActivity.this);
        } catch (Exception e) {
        }
        if (isNetworkConnect) {
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
            }
            boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            if (ApplicationModules.getCurrentAddress(getContext()) == null && isCurrentLocation) {
                requestLocationByIp(true);
            } else {
                ArrayList<Address> newAddresses = new ArrayList<Address>(
                        ApplicationModules.getAddressList(getContext()));
                updateAddresses(newAddresses);
            }
            pendingLocationRefresh = false;
        } else {
            dismissProgress();
        }
    }

    /**
     * Half a second later it counts this call in GET_PRO_APP_VERSION and shows the pro dialog when
     * the count is 3 or a multiple of 5. Choosing OK or No thanks stops the counting for good.
     */
    private void checkProVersionPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int count = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
                    count += 1;
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION",
                            count);
                    // On the 3rd call the count jumps to 5, so the next show lands on count 10,
                    // the 8th call, then 15 on the 13th, and so on every fifth call.
                    if (count > 0 && (count == 3 || count % 5 == 0)) {
                        if (count == 3) {
                            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showProVersionDialog();
                    }
                }
            }
        }, 500);

    }

    /**
     * Finishes 150 ms later on a fresh main-thread handler, after the exit dialog's dismiss has
     * been handled.
     */
    private void finishWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Starts the finishRunnable poll, which finishes only after the rate dialog closes.
     */
    private void postFinish() {
        handler.postDelayed(finishRunnable, 100);
    }

    /**
     * Closes and forgets the progress dialog, so the next showProgress starts a new one; errors
     * from a window that is already gone are logged.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hourly data pruning runs on a later main-thread turn instead of inside onCreate.
     */
    private void clearOldWeatherData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext());
        }, 0);
    }

    /**
     * After a locale change, the activity relaunches itself in a cleared new task so that every
     * screen reloads in the new language.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only a return from the background, as marked by onPause, triggers a deferred network refresh
     * or a refresh of the current page. The page refresh happens only if more than 60 s have
     * passed since the last time stamp.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only stamps the time.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        if (!BaseApplication.isInForeground()) {
            if (pendingLocationRefresh) {
                checkNetworkAndRefresh();
            }
            // The stamp moves only when a refresh happens. Example: a resume 90 s after the stamp
            // refreshes the current page and resets it, while a resume 40 s after it does nothing.
            if (System.currentTimeMillis() - lastResumeTime > 60000 && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.updateFragmentAt(pager.getCurrentItem());
            }
        }
        // Marked after the checks above, because they depend on having seen the background state.
        BaseApplication.markInForeground();
    }

    private long lastResumeTime = 0;

    /**
     * Marks the app as backgrounded; connectivityReceiver defers its work and onResume acts on the
     * return while this mark holds.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.markInBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
        try {
            // The notification alarm is re-armed on every start.
            scheduleNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the title with an end ellipsis first and switches it to a scrolling marquee three
     * seconds later.
     */
    public void startMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        // Removing the pending switch first means quick title changes restart the three-second
        // wait instead of queueing several switches.
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * Handles the toolbar's navigation icon. If a detail screen is open it pops it and restores
     * the pager and option bar; otherwise it toggles the drawer.
     */
    public void handleBackPress() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundRes);
                AppUtils.setDetailMode(MainActivity.this, false);
                // popBackStack runs asynchronously, so the count still includes the entry being
                // popped. A count of 2 means another detail remains and keeps the back icon; a
                // count of 1 restores the home title, menu icon and drawer.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationVisibility();
                    updateTitle(titleText);
                    setLocationLocked(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the gift ad only when it has finished loading, and hides the gift icon once it is
     * shown.
     */
    public void showGiftAd() {
        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            if (BannerHolder.giftInterstitial != null && BannerHolder.giftInterstitial.isLoaded()) {
                BannerHolder.giftInterstitial.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A dialog that cannot be cancelled. Settings opens the system location screen with request
     * 116, handled in onActivityResult. Cancel falls back to an IP lookup after a location tap,
     * and otherwise still enqueues the location job.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (locationRequested) {
                    requestLocationByIp(true);
                } else {
                    LocationService.enqueueLocationJob(MainActivity.this,
                            new Intent(MainActivity.this, LocationService.class));
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, MainActivity.this);
        updateAutoChangeBg();
    }

    /**
     * Shown when GPS is on but the location mode is not high accuracy. Cancel drops the pending
     * location tap and the progress dialog; Settings opens location settings under request 116.
     */
    private void showLowAccuracyDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.content(R.string.lbl_alert_gps_low_accuracy_mode);
            builder.cancelable(false);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    locationRequested = false;
                    dismissProgress();
                }
            });
            builder.positiveText(R.string.settings);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 116);
                }
            });
            builder.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the exit confirmation with the dialog banner inside it and a "never show again" box.
     * The box state is saved at once to the preference that onBack reads before showing this
     * dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View mView = inflater.inflate(R.layout.dialog_exit_app_2, null);
        LinearLayout adsContainerExit = mView.findViewById(R.id.ll_ads_container_exit);
        // Attaches the shared dialog banner that loadDialogBanner keeps in BannerHolder.
        AdsHelper.addAdView(adsContainerExit, BannerHolder.dialogBanner);
        CheckBox cbNeverExit = mView.findViewById(R.id.cb_never_show_again);
        cbNeverExit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(
                        "dranedex.weatherapp.liveforecast.free.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        builder.setView(mView);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                finishWithDelay();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Kept in a field because the Yes listener dismisses it by reference.
        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Needs ads on and a loaded interstitial. The counter advances only in that case, so shows
     * land on the 1st, 4th, 7th and later back navigations that find an ad loaded.
     */
    private void showInterstitialAd() {
        if (AppConfig.showAds) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                // Show only on the first back navigation and every third one after
                if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                    interstitialAd.show();
                }
                interstitialShowCount++;
            }
        }
    }

    /**
     * Fills the list from storage and keeps the ad entry last. With network and the
     * current-location option on, it starts an IP lookup when no current address or geometry is
     * stored. Offline, it shows the no-network dialog.
     */
    private void loadSavedAddresses() {
        List<Address> availableAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(availableAddresses);
        ensureAdView(addresses);
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (networkAvailable && currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestLocationByIp(true);
            }
        } else if (!networkAvailable) {
            showNetworkDialog();
        }
    }

    /**
     * Reloads the places after the place screen changed them, and starts an IP lookup when the
     * first entry is the current location without geometry. It also syncs the location icon with
     * the preference.
     */
    private void refreshAddresses() {
        List<Address> availableAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(availableAddresses);
        ensureAdView(addresses);
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress) {
            if (addresses.get(0).getGeometry() == null) {
                requestLocationByIp(true);
            }
        }
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Turning the lock off saves the preference, updates both icons and stops the lock service;
     * Keep leaves everything unchanged.
     */
    private void showLockOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockCallback.updateLockIcon(false, "LOCK_HOME");
                stopLockService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Stored in locationDialog so that a later reconnect can close it; its Settings button goes
     * through openWifiSettings.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openWifiSettings();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        locationDialog = builder.create();
        locationDialog.show();
    }

    /**
     * Fallback used when the IP lookup fails: it rebuilds the pager from the address list saved by
     * Preference, keeping the current list if nothing is saved.
     */
    private void loadAddressFromPreference() {
        try {
            dismissProgress();
            ArrayList<Address> saveAddresses = Preference.getAddressList(MainActivity.this);
            if (saveAddresses != null) {
                addresses.clear();
                addresses.addAll(saveAddresses);
            }
            ensureAdView(addresses);
            setupViewPager();
        } catch (Exception ignore) {
        }
    }

    /**
     * Starts the lock-screen service and also starts LockScreenHelper if it reports itself not
     * running.
     */
    private void startLockService() {
        startService(new Intent(MainActivity.this, ServiceLockScreen.class));
        if (!LockScreenHelper.getInstance().isRunning(getContext())) {
            LockScreenHelper.getInstance().start(getContext());
        }
    }

    private void stopLockService() {
        stopService(new Intent(MainActivity.this, ServiceLockScreen.class));
    }

    /**
     * Sorts returning screens by request code: 115 Wi-Fi settings, 110 place screen, 116 location
     * settings, 888 radar, and 1102 and 1002 overlay permission checks. Several codes can match
     * one call, in which case the blocks run in this order before the superclass handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Back from Wi-Fi settings. When connected, it offers GPS settings if needed and then
        // either rebinds the current page (current location off, or already known with geometry)
        // or fetches a location. When still offline, it shows the no-network dialog again.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(MainActivity.this);
            boolean isConnected = AppUtils.isNetworkConnected(MainActivity.this);
            if (isConnected) {
                if (locationDialog != null && locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }
                boolean hasPermission = RuntimePermissions
                        .checkAccessLocationPermission(getContext());

                if (hasPermission && isCurrentLocation) {
                    if (!isGpsEnabled() && isFirstSettings) {
                        showGpsSettingsDialog();
                    }
                }

                // Reads as (address with geometry) or (current location off): in both cases the
                // page can be rebound without a new fix.
                if (currentAddress != null && currentAddress.getGeometry() != null
                        || !isCurrentLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.bindFragmentAt(pager.getCurrentItem());
                    }
                } else {
                    // The device location service is used when it is on and permitted; otherwise
                    // the IP lookup is the fallback.
                    if (AppUtils.isLocationEnabled(getContext())
                            && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        startLocationService();
                    } else {
                        requestLocationByIp(true);
                    }
                }

            } else {
                showNetworkDialog();
            }
        }

        // Back from the location screen, the drawer locked while it opened swipes open again (a
        // detail screen still shown keeps it locked).
        if (requestCode == 110 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // An OK result from the place screen is expected to carry an intent; a changed list
        // rebuilds the pager, with the indicator hidden while it is rebuilt, and other parts are
        // notified through AppUtils.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddresses();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.GONE);
                }
                setupViewPager();
                if (pageIndicator != null) {
                    pageIndicator.setVisibility(View.VISIBLE);
                }
                AppUtils.notifyAddressListChanged(this);
            }
            // A returned place name then moves the pager to that place's page.
            String addressName = "";
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                addressName = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressPage(addressName);
            }
        }
        // Back from location settings: GPS now on starts a tracked fix with a progress dialog,
        // otherwise the IP lookup runs.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationByIp(true);
            }
        }
        // Overlay granted turns the lock screen on, exactly as the lock toggle does; not granted
        // only resets the icon through the listener.
        if (requestCode == 1102) {
            boolean isOverlayGranted = AppUtils.hasOverlayPermission(this);
            if (!isOverlayGranted) {
                lockCallback.updateLockIcon(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockCallback.updateLockIcon(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }

        // The radar screen reports the place it was showing; the pager moves to that page, after a
        // rebuild if the list changed.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                String addressName = data.getExtras().getString("ADDRESS_NAME");
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    refreshAddresses();
                    setupViewPager();
                    AppUtils.notifyAddressListChanged(this);
                }
                selectAddressPage(addressName);
            }
        }

        if (requestCode == 1002) {
            if (AppUtils.hasOverlayPermission(this)) {
                AppUtils.onOverlayPermissionGranted(this);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the first place whose formatted address matches the name, ignoring case, and moves
     * there. A null name or no match leaves the page unchanged.
     */
    private void selectAddressPage(String addressName) {
        try {
            if (pager == null)
                return;
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.getFormatted_address().equalsIgnoreCase(addressName)) {
                    // Places map to pages offset by one: the place at index 0 is page 1, so a
                    // match at index 2 selects page 3.
                    pager.setCurrentItem(1 + i);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes any earlier progress dialog first, so at most one is shown; it cannot be cancelled by
     * the user and is closed by dismissProgress on each outcome.
     */
    private void showProgress(String message) {
        try {
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed network request from the base class also closes the progress dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }


    /**
     * Parses the IP lookup reply in two steps, first into a JsonObject and then into
     * LocationNetwork; any parse failure returns null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(json,
                    new TypeToken<LocationNetwork>() {
                    }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cancelling the splash timer stops late ticks from touching destroyed views; the five
     * receivers registered in onCreate are released here.
     */
    @Override
    protected void onDestroy() {
        isAlive = false;
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * OK and No thanks both disable future prompts, and OK also opens the pro listing; Later
     * leaves the counter running.
     */
    public void showProVersionDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(R.string.lbl_get_pro_version_title);
            builder.negativeText(getString(R.string.lbl_later));
            builder.positiveText(getString(R.string.lbl_ok));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    ShareUtils.openProVersion(getContext());
                }
            });
            builder.neutralText(getString(R.string.lbl_no_thanks));
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the radar screen for the place on the current page with its name and coordinates,
     * under request 888. The ad page and the last slot fall back to the first place.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                // The adapter converts the pager position to an index into addresses.
                int positionClicked = pagerAdapter.getRealPosition(pager.getCurrentItem());
                // An empty list is reloaded from storage first, so that the index lookup has
                // places to read.
                if (addresses != null && addresses.size() == 0) {
                    List<Address> availableAddresses = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(availableAddresses);
                    ensureAdView(addresses);
                }
                Address address = addresses.get(positionClicked);

                // A place without a location gets a 0.0, 0.0 geometry so that the coordinate
                // extras below can still be read.
                if (address == null || address.getGeometry() == null
                        || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }

                    Location loc = new Location(0.0, 0.0);
                    address.setGeometry(new Geometry(loc));
                }

                String formatted_address = "";
                try {
                    formatted_address = addresses.get(positionClicked).getFormatted_address();
                    // Parsed as last-index or (ad entry and at least two entries). Example: with
                    // [Home, ad] and index 1, the last entry is chosen, so Home's name and
                    // coordinates are sent.
                    if (positionClicked == addresses.size() - 1 || address.isAdView() && addresses.size() >= 2) {
                        address = addresses.get(0);
                        formatted_address = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", formatted_address);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Enqueues the location job in every case, and first warns with the low-accuracy dialog when
     * GPS is on but the mode is not high accuracy. The result arrives later through
     * locationReceiver, and the return value is always true.
     */
    public boolean startLocationService() {
        if (!isLocationModeEnabled()) {
            if (isGpsEnabled()) {
                showLowAccuracyDialog();
            }
        }
        Intent intent = new Intent(MainActivity.this, LocationService.class);
        LocationService.enqueueLocationJob(MainActivity.this, intent);
        return true;
    }

    /**
     * Same entry to the place screen as the title tap, without its network and drawer checks.
     */
    public void openMyLocation() {
        Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * Sets the auto-change icon and reapplies the home background, then lets the drawer refresh
     * its own background to match.
     */
    public void updateAutoChangeBg() {
        if (autoChangeBgImage != null) {
            boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
            autoChangeBgImage.setImageResource(R.drawable.ic_auto_change_bg_on);

            AppUtils.applyBackground(MainActivity.this, R.color.blue_background_2,
                    homeImage);

        }
        if (navigationFragment != null) {
            navigationFragment.refreshBackground();
        }
    }

    /**
     * For request 1004, a grant goes on to the GPS check or the location job, and a denial or
     * empty result falls back to the IP lookup and drops the pending location tap. For 1010, a
     * denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean isSuccess = false;
        switch (requestCode) {
            case 1004:
                // If request is cancelled, the result arrays are empty.
                isSuccess = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (isSuccess) {
                    boolean isGpsEnabled = isGpsEnabled();
                    if (!isGpsEnabled) {
                        showGpsSettingsDialog();
                        // The one-time GPS offer is marked used here too, so that startup does not
                        // offer it again.
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    locationRequested = false;
                    requestLocationByIp(true);
                }
                break;
            case 1010:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            default:
                break;
        }
    }

    /**
     * System back. It pops a detail screen (showing the spaced interstitial and refreshing the
     * current page when returning home) or closes an open drawer. Otherwise it leaves the app,
     * through the rate dialog or the exit confirmation.
     */
    public void onBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitialAd();
                AppUtils.setDetailMode(MainActivity.this, false);
                // Because the pop is asynchronous, a count of 1 here means the last detail is
                // closing.
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    updateTitle(titleText);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationVisibility();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationLocked(false);
                    if (pagerAdapter != null && pager != null) {
                        pagerAdapter.refreshFragmentAt(pager.getCurrentItem());
                    }
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                // RateHelper is called only when the stored launch count is 2 or less; if it shows
                // its dialog, the skip flag is false and postFinish waits for it to close.
                // Example: a count of 5 skips straight to the exit confirmation.
                boolean skipRateDialog = shouldShowRateDialog(this, 2)
                        || !RateHelper.showRateDialog(this, 2, -1, 5, -1);
                if (skipRateDialog) {
                    SharedPreferences settings = getSharedPreferences(
                            "dranedex.weatherapp.liveforecast.free.EXIT_APP_PREF", MODE_PRIVATE);
                    boolean isNeverShow = settings.getBoolean("EXIT_APP_SEL", false);
                    // Users who ticked "never show again" leave without the confirmation.
                    if (!isNeverShow) {
                        showExitConfirm();
                    } else {
                        finish();
                    }
                } else {
                    postFinish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes the up arrow to the system back handling.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * LockListener back requests run through the same onBack path.
     */
    @Override
    public synchronized void onBackRequested() {
        onBack();
    }

    /**
     * The units form opened from the drawer returns here with its Done: the pages are rebuilt with
     * the new units.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setupViewPager();
    }

    /**
     * Must be called before any lock toggle or overlay result, since those paths call lockCallback
     * directly.
     */
    public void setLockListener(LockListener lockListener) {
        this.lockCallback = lockListener;
    }

    /**
     * Only switches the home lock icon; the key argument is not read here.
     */
    @Override
    public void updateLockIcon(boolean locked, String key) {
        if (locked) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * When the ongoing notification is on, it runs NotificationService now and sets a repeating
     * wake-up alarm for it every half hour starting immediately.
     */
    public void scheduleNotification() {
        boolean isOngoingNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isOngoingNotification) {
            Intent notificationIntent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so calling this on every
            // onStart keeps one alarm instead of stacking them.
            PendingIntent alarmIntent = PendingIntent.getService(this, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance()
                    .getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void showExitConfirm() {
        showExitDialog();
    }

    /**
     * A launch intent carrying OPEN_APP_SETTINGS makes handleBackPress run 200 ms later; with no
     * detail screen open that opens the drawer.
     */
    public void checkOpenAppSettings() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
                openAppSettings = true;
            }
        }
        new Handler().postDelayed(() -> {
            if (openAppSettings) {
                handleBackPress();
            }
        }, 200);
    }

    /**
     * Once set, it stays true for the activity's life, so every later checkOpenAppSettings call
     * opens the drawer again.
     */
    public boolean openAppSettings = false;

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * Returns false without doing anything when a network is already connected; otherwise it opens
     * Wi-Fi settings under request 115 and returns true.
     */
    public boolean openWifiSettings() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.isConnected()) {
                return false;
            }
        }
        Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(wifiSettingsIntent, 115);
        return true;
    }

    /**
     * Used by startLocationService to decide whether the low-accuracy dialog is needed.
     */
    public boolean isLocationModeEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // Only high accuracy counts as on, so battery-saving and device-only modes count as
            // off. A missing setting leaves LOCATION_MODE_OFF and returns false.
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            // Before KitKat, any non-empty list of allowed providers counts as enabled.
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Checks only the GPS provider; network-based location being on does not count.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + result);
        return result;
    }

    /**
     * Creates the open-app interstitial unless PreferenceHelper's timing gate refuses. Each
     * failure moves to the next retry unit id, up to two retries. The ad's close finishes startup
     * when onSplashFinished showed it.
     */
    private void loadOpaInterstitial(String adsId) {
        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            // The gate uses the time stored by onAdOpened below.
            if (!PreferenceHelper.canShowAdsOPA(getContext())) {
                DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                return;
            }
            opaInterstitialAd = AdsHelper.createInterstitial(getContext(), adsId, new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Only a close of the ad shown by onSplashFinished resumes startup.
                    if (pendingAdClose) {
                        pendingAdClose = false;
                        loadingLayout.setVisibility(View.GONE);
                        refreshLocationState();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.loge("\n---\nadsId: "+adsId+"\ntryToReloadInterstitialOPA: "+opaRetryCount+"\n---");
                    // First failure loads retry_1, second loads retry_2, third clears the ad and
                    // resets the count; a null ad lets the next splash tick end the wait.
                    if (opaRetryCount < 2) {
                        opaRetryCount++;
                        if (opaRetryCount == 1) {
                            loadOpaInterstitial(getString(R.string.interstitial_open_app_retry_1));
                        } else if (opaRetryCount == 2) {
                            loadOpaInterstitial(getString(R.string.interstitial_open_app_retry_2));
                        }
                    } else {
                        opaInterstitialAd = null;
                        opaRetryCount = 0;
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // Records when the ad was shown, which the gate above reads on later launches.
                    PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                    if (waitingForOpaAd) {
                        waitingForOpaAd = false;
                    }
                }
            });
        }
    }

    /**
     * Failure counters for the three banner retry chains, each reset to 0 on success or after the
     * last retry fails.
     */
    private int mainBannerRetryCount = 0;
    private int pageBannerRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    /**
     * Creates the medium banner for pages in BannerHolder. A failure hides it and tries the next
     * retry unit id, up to two retries; a load shows it.
     */
    private void loadPageBanner(String adsId) {
        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            BannerHolder.pageBanner = AdsHelper.createMediumBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (BannerHolder.pageBanner != null) {
                        BannerHolder.pageBanner.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: "+adsId+"\ntryToReloadBannerAdsPage: "+pageBannerRetryCount+"\n---");
                    if (pageBannerRetryCount < 2) {
                        // The failed view is detached from its parent before the replacement is
                        // created, so the old one leaves the layout.
                        if (BannerHolder.pageBanner != null && BannerHolder.pageBanner.getParent() != null) {
                            ((ViewGroup) BannerHolder.pageBanner.getParent()).removeView(BannerHolder.pageBanner);
                        }
                        pageBannerRetryCount++;
                        if (pageBannerRetryCount == 1) {
                            loadPageBanner(getString(R.string.banner_medium_ad_page_retry_1));
                        } else if (pageBannerRetryCount == 2) {
                            loadPageBanner(getString(R.string.banner_medium_ad_page_retry_2));
                        }
                    } else {
                        pageBannerRetryCount = 0;
                    }
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Success resets the chain, so the next failure starts again at retry_1.
                    pageBannerRetryCount = 0;
                    if (BannerHolder.pageBanner != null) {
                        BannerHolder.pageBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Failure counter for the gift interstitial retry chain.
     */
    int giftAdRetryCount;

    /**
     * Keeps the gift icon hidden while loading, and shows it only once the ad has loaded. Failures
     * follow the same two-retry chain as the other ads, and the timing gate uses the time stored
     * when the ad opens.
     */
    private void loadGiftInterstitial(String adsId) {
        giftImage.setVisibility(View.GONE);
        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            // The gate reads the time saved by onAdOpened below.
            if (!PreferenceHelper.canShowAdsGift(getContext())) {
                DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                return;
            }
            BannerHolder.giftInterstitial = AdsHelper.createInterstitial(getContext(), adsId, new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    DebugLog.loge("\n---\nadsId: "+adsId+"\ntryToReloadInterstitialGift: "+giftAdRetryCount+"\n---");
                    if (giftAdRetryCount < 2) {
                        giftAdRetryCount++;
                        if (giftAdRetryCount == 1) {
                            loadGiftInterstitial(getString(R.string.interstitial_gift_retry1));
                        } else if (giftAdRetryCount == 2) {
                            loadGiftInterstitial(getString(R.string.interstitial_gift_retry2));
                        }
                    } else {
                        BannerHolder.giftInterstitial = null;
                        giftAdRetryCount = 0;
                        giftImage.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onAdLoaded() {
                    giftImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                }
            });
        }
    }

    private int opaRetryCount = 0;

    /**
     * Creates the medium banner placed in the exit dialog, with the same hide, detach and
     * two-retry pattern as the page banner.
     */
    private void loadDialogBanner(String adsId) {
        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            BannerHolder.dialogBanner = AdsHelper.createMediumBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (BannerHolder.dialogBanner != null) {
                        BannerHolder.dialogBanner.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: "+adsId+"\ntryToReloadBannerDialogQuitApp: "+dialogBannerRetryCount+"\n---");
                    if (dialogBannerRetryCount < 2) {
                        if (BannerHolder.dialogBanner != null && BannerHolder.dialogBanner.getParent() != null) {
                            ((ViewGroup) BannerHolder.dialogBanner.getParent()).removeView(BannerHolder.dialogBanner);
                        }
                        dialogBannerRetryCount++;
                        if (dialogBannerRetryCount == 1) {
                            loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_1));
                        } else if (dialogBannerRetryCount == 2) {
                            loadDialogBanner(getString(R.string.banner_medium_ad_dialog_retry_2));
                        }
                    } else {
                        dialogBannerRetryCount = 0;
                    }
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    dialogBannerRetryCount = 0;
                    if (BannerHolder.dialogBanner != null) {
                        BannerHolder.dialogBanner.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Creates the main banner with the same retry pattern, without a network check of its own; a
     * load also asks pages and detail fragments to show banners.
     */
    private void loadMainBanner(String adsId) {
        if (AppConfig.showAds) {
            BannerHolder.mainBanner = AdsHelper.createBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (BannerHolder.mainBanner != null) {
                        BannerHolder.mainBanner.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: "+adsId+"\ntryToReloadBannerAds: "+mainBannerRetryCount+"\n---");
                    if (mainBannerRetryCount < 2) {
                        if (BannerHolder.mainBanner != null && BannerHolder.mainBanner.getParent() != null) {
                            ((ViewGroup) BannerHolder.mainBanner.getParent()).removeView(BannerHolder.mainBanner);
                        }
                        mainBannerRetryCount++;
                        if (mainBannerRetryCount == 1) {
                            loadMainBanner(getString(R.string.banner_id_main_retry_1));
                        } else if (mainBannerRetryCount == 2) {
                            loadMainBanner(getString(R.string.banner_id_main_retry_2));
                        }
                    } else {
                        mainBannerRetryCount = 0;
                    }
                }
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mainBannerRetryCount = 0;
                    if (BannerHolder.mainBanner != null) {
                        BannerHolder.mainBanner.setVisibility(View.VISIBLE);
                    }
                    refreshFragments();
                }
            });
        }
    }

    /**
     * Sets the toolbar title, restarts the marquee delay and remembers the text for when a detail
     * screen closes.
     */
    public void updateTitle(String title) {
        titleView.setText(title);
        startMarquee();
        titleText = title;
    }

    /**
     * Starts one IP-based lookup at a time, returning at once while one is running, and does
     * nothing offline. The reply comes back through onSuccess or onError.
     */
    private void requestLocationByIp(boolean showProgressDialog) {
        if (locationIpRequest.isLocating()) {
            return;
        }
        if (AppUtils.isNetworkConnected(MainActivity.this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgressDialog) {
                showProgress(getString(R.string.alert_detecting_data));
            }
            locationIpRequest.detectLocation(getContext());
        }
    }

    public void setClickableViews(boolean isClick) {
        locationLayout.setClickable(isClick);
        titleLayout.setClickable(isClick);
    }

    /**
     * Reapplies the shared home background; the color argument is not read here.
     */
    public void refreshHeaderColor(int color) {
        boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
        AppUtils.applyBackground(MainActivity.this, R.color.blue_background_2,
                homeImage);
    }

    /**
     * Option 0 opens the place screen the same way the title tap does; option 1 jumps to the first
     * place page.
     */
    @Override
    public void onDrawerOption(int option) {
        switch (option) {
            case 0:
                if (AppUtils.isNetworkConnected(MainActivity.this)) {
                    Intent i = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(i, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;

            case 1:
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Puts the ad entry last in the given list, then copies it into the shared list and rebuilds
     * the pager, followed by the widget jump if one is set. A null list changes nothing.
     */
    public void updateAddresses(ArrayList<Address> addresses) {
        ensureAdView(addresses);
        if (addresses != null) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            setupViewPager();
            if (hasWidget) {
                selectAddressPage(widgetLocation);
            }
        }
    }

    public void setLocationLocked(boolean isLocked) {
        if (isLocked) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * Stores the page background that handleBackPress and setHomeBackground restore, then
     * reapplies the shared background.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundRes(int id) {
        this.backgroundRes = id;
        boolean isAutoChangeBg = preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
        AppUtils.applyBackground(MainActivity.this, R.color.blue_background_2,
                homeImage);
    }

    /**
     * Keeps one ad entry at the end of the list. The first ad entry found is moved to the end, or
     * a new one labelled with the advertisement string is appended. Example: [A, ad, B] becomes
     * [A, B, ad], and [] becomes [ad].
     */
    private void ensureAdView(ArrayList<Address> addresses) {
        try {
            Address adView = null;
            // A null argument gets a local list, so the caller's reference still sees nothing
            // appended.
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                // Only the first ad entry is moved; the loop stops there.
                if (address.isAdView()) {
                    addresses.remove(i);
                    adView = address;
                    break;
                }
            }

            if (adView != null) {
                addresses.add(adView);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void setNavIcon(Drawable d) {
        toolbar.setNavigationIcon(d);
    }

    /**
     * HOMEIMAGE BACKGROUND
     */
    public void setHomeBackground(boolean isSearchMode) {
        // Search mode uses its own picture; otherwise the stored page background is used, with bg1
        // when none is set.
        if (!isSearchMode) {
            if (backgroundRes != 0) {
                homeImage.setBackgroundResource(backgroundRes);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * A failed IP lookup, while the activity is alive, closes the progress dialog. If no stored
     * current address has geometry, it rebuilds the pager from the saved list and shows the error
     * message.
     */
    @Override
    public void onError(final RequestType requestType, int code,
                               final String message) {
        super.onError(requestType, code, message);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (isAlive) {
                dismissProgress();
                Type type = new TypeToken<Address>() {
                }.getType();
                Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                        type, getContext());
                if (address == null || address.getGeometry() == null) {
                    loadAddressFromPreference();
                    UtilsLib.showToast(this, message);
                }
            }

        }
    }

    /**
     * Asks for the overlay permission for the news feature. It returns early when news is off, the
     * permission is held, or the dialog is already up, and it turns news off after two cancels
     * when getLater is true.
     */
    public void showNewsPermissionDialog(boolean getLater) {
        if (!TodayNewsManager.isEnabled(getContext())) {
            return;
        }

        if (AppUtils.hasOverlayPermission(this)) {
            return;
        }

        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        // Example: after two cancels, a getLater call disables news instead of asking a third
        // time, while a call with getLater false still shows the dialog.
        if (isOverlayPermissionDenied() && getLater) {
            TodayNewsManager.setEnabled(getContext(), false);
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.title(R.string.lbl_today_weather_news);
            builder.content(R.string.lbl_description_today_weather_news_permission);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative((dialog, action) -> incrementOverlayCancelCount());
            builder.positiveText(R.string.lbl_grant);
            builder.onPositive((dialog, action) -> RuntimePermissions.requestOverlayPermission(this));
            newsDialog = builder.build();
            newsDialog.show();
        }
    }

    /**
     * Handles the IP lookup reply. It stores the current address with the city, country and
     * coordinates, marks current weather for update and reloads the places. It then updates the
     * pager and page jumps as locationReceiver does, and saves the country in GeoPlaceCache.
     */
    @Override
    public void onSuccess(final RequestType type, String result, String extra) {
        super.onSuccess(type, result, extra);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
                // Only a reply containing country_code is treated as a location.
                if (isAlive && result.contains("country_code")) {
                    locationImage.setVisibility(View.VISIBLE);
                    LocationNetwork location = parseLocationNetwork(result);
                    Address myAddress = ApplicationModules.getCurrentAddress(getContext());
                    if (myAddress == null){
                        myAddress = new Address();
                    }

                    try {
                        // The label joins city and country with a comma and no space, so Paris and
                        // France give "Paris,France".
                        myAddress.setFormatted_address(location.getCity() + "," + location.getCountry());
                        myAddress
                                .setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                        PreferenceHelper.saveObjectSPR(myAddress, "KEY_OBJECT_ADDRESS", getContext());
                    } catch (Exception e){
                        // If any field is missing, a stored label is kept and only an empty one
                        // becomes the current-location text, before the address is saved anyway.
                        if (myAddress.getFormatted_address() == null || myAddress.getFormatted_address().isEmpty()) {
                            myAddress.setFormatted_address(getString(R.string.txt_current_location));
                        }
                        PreferenceHelper.saveObjectSPR(myAddress, "KEY_OBJECT_ADDRESS", getContext());
                    }

                    // Flags the current-location weather as needing a refresh, so pages fetch data
                    // for the new coordinates.
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    List<Address> availableAddresses = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(availableAddresses);
                    ensureAdView(addresses);

                    dismissProgress();
                    if (pagerAdapter == null) {
                        setupViewPager();
                    } else {
                        pagerAdapter.notifyDataSetChanged();
                    }
                    if (pager != null) {
                        if (addresses.size() >= 2 && locationRequested) {
                            locationRequested = false;
                            pager.setCurrentItem(1);
                        }
                    }
                    // Rebinds page 1 so that it shows the new current location instead of cached
                    // content.
                    if (pager.getCurrentItem() == 1) {
                        pagerAdapter.bindFragmentAt(1);
                    }
                    if (hasWidget) {
                        selectAddressPage(widgetLocation);
                    }
                    GeoPlaceCache.saveCountry(this, location.getCountry());
                }
            }
        } catch (Exception ignore) {

        }

    }

    /**
     * A detail screen over the pager: the pager, the option bar and the place picker step aside
     * and the toolbar shows the back icon, until handleBackPress or onBack restores them.
     */
    public void showDetailMode() {
        // Also turns AppUtils detail mode on, which onStop and the back paths turn off again.
        pager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
        setLocationLocked(true);
        setNavIcon(getResources().getDrawable(R.drawable.ic_back));
        AppUtils.setDetailMode(MainActivity.this, true);
    }

    /**
     * Replaces whatever is in the fragment container; with addToBackStack, handleBackPress and
     * onBack can later pop it. Commit failures, for example after state has been saved, are
     * swallowed.
     */
    public void showFragment(androidx.fragment.app.Fragment fragment,
                             boolean addToBackStack) {
        try {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Reads the launch count stored under RateDialogActivity's preferences and returns true when
     * it exceeds the threshold; with a threshold of 2, a count of 3 returns true and a count of 2
     * returns false.
     */
    public static boolean shouldShowRateDialog(Context context, int numberOfLaunches) {
        int launch = context.getApplicationContext().getSharedPreferences(RateDialogActivity.PREFS_NAME, Activity.MODE_PRIVATE)
                .getInt(RateDialogActivity.KEY_COUNT, 0);
        return launch > numberOfLaunches;
    }
}
