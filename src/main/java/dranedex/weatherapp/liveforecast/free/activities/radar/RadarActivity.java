/*
 * Shows a weather radar map for one location in a WebView, under a title bar with the address and
 * the chosen layer type, plus a layer drop-down menu, a reload button and a banner ad that is
 * retried on failure. onCreate reads the saved radar type and the location from the Intent, starts
 * the presenter (which calls showAddress back), requests the banner and loads the map page. Each
 * page load hides the WebView behind a progress overlay and starts a 90-second timeout. When the
 * page finishes, injected JavaScript trims the page and applies the current layer and unit; the
 * timeout is then cancelled and the view revealed. Menu choices and reloads send JavaScript to the
 * loaded page through changeLayer, and the fields radarType, latitude, longitude, handler and
 * pageLoaded are shared by these paths.
 */
package dranedex.weatherapp.liveforecast.free.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import dranedex.weatherapp.liveforecast.free.AppConfig;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.radar.menu.RadarDropMenu;
import dranedex.weatherapp.liveforecast.free.activities.BaseActivity;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.AppSettings;
import dranedex.weatherapp.liveforecast.free.models.radar.RadarType;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.utils.radar.RadarUrlUtils;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

public class RadarActivity extends BaseActivity implements RadarView {

    /**
     * True while the menu content is attached to frDropMenuRadar; toggleDropMenu flips it, and a
     * layer selection clears it.
     */
    private boolean dropMenuOpen = false;
    private String addressName;
    /**
     * Reset on every page start and set by the first finish after it, so the overlay is hidden
     * once per load.
     */
    private boolean pageLoaded = false;
    /**
     * Stays 0 when the Intent carries no ADDRESS_NAME, so the map then centres on 0,0.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Replaced in onCreate by the saved type; read again on every page finish and on reload to
     * pick the layer.
     */
    private String radarType = RadarUrlUtils.DEFAULT_RADAR_TYPE;

    private RadarPresenter presenter;
    private Context context;

    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;

    private Handler handler;
    private RadarDropMenu dropMenuView;

    /**
     * Posted by scheduleTimeout and removed when a page finishes or the screen is destroyed; it
     * stops the load and hides the progress overlay.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Click target of the back button, wired in RadarActivity_ViewBinding.
     */
    void onBack() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Must follow setContentView so that the views exist; every view field used below is
        // filled here.
        ButterKnife.bind(RadarActivity.this);

        context = RadarActivity.this;
        // Read before the page loads so that the first onPageFinished applies this type.
        radarType = PreferenceHelper.getRadarType(context);
        // Runs before the presenter is built because the presenter takes addressName and the
        // coordinates.
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        // The view is attached before start, since start calls getView().showAddress.
        presenter.attachView(this);
        presenter.start();

        setupAds();
        loadRadarWebView();

        tvTypeRadar.setText(RadarUrlUtils.getRadarTypeTitle(context, radarType));
    }

    /**
     * Đọc thông tin vị trí từ Intent
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Coordinates are read only when ADDRESS_NAME is present; a missing lat or lng extra falls
        // back to 0.
        if (extras != null && extras.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
        }
    }

    @Override
    protected void onDestroy() {
        // The banner made with this screen's context is not kept past it.
        BannerHolder.bannerView = null;
        // Steps run in order inside one try; handler is still null if no page ever started, so the
        // last call then throws and is swallowed.
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
            webViewRadar.destroy();
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Re-centres the already loaded map through JavaScript instead of reloading the page, so no
     * progress overlay is shown.
     */
    void onReload() {
        setLocation(latitude, longitude);
    }

    /**
     * Hiển thị hoặc ẩn menu thả xuống
     */
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    void onShowGift() {
        return;
    }



    /**
     * Load layout quảng cáo Admob vào LinearLayout
     */
    public void setupAds() {
        // The gift button is hidden; the first banner uses the retry_0 id.
        btnRadarGift.setVisibility(View.GONE);
        loadBannerAd(getString(R.string.banner_radar_retry_0));
    }

    /**
     * Load banner quảng cáo kết nối admod
     *
     * @param adsId id quảng cáo cần load
     */
    private void loadBannerAd(final String adsId) {
        if (AppConfig.showAds) {
            BannerHolder.bannerView = AdsHelper.createBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (BannerHolder.bannerView != null) {
                        BannerHolder.bannerView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsradar: " + retryCount + "\n---");
                    if (retryCount >= 2) {
                        retryCount = 0;
                        return;
                    }
                    // The failed banner is detached from its parent before the next call replaces
                    // the static reference.
                    if (BannerHolder.bannerView != null && BannerHolder.bannerView.getParent() != null) {
                        ((ViewGroup) BannerHolder.bannerView.getParent()).removeView(BannerHolder.bannerView);
                    }
                    retryCount++;

                    if (retryCount == 1) {
                        loadBannerAd(getString(R.string.banner_radar_retry_1));
                    } else if (retryCount == 2) {
                        loadBannerAd(getString(R.string.banner_radar_retry_2));
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    retryCount = 0;
                    if (BannerHolder.bannerView != null) {
                        BannerHolder.bannerView.setVisibility(View.VISIBLE);
                    }
                    AdsHelper.addAdView(llAdsRadar, BannerHolder.bannerView);
                }
            });
        }
    }


    /**
     * Shared by the whole retry chain in loadBannerAd, so it counts across the recursive calls.
     */
    int retryCount = 0;

    /**
     * Load web view radar
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarWebView() {

        // For lat 21.5 and lon 105.8 the query part becomes "21.5,105.8,8", with 8 as the starting
        // zoom.
        double lat = this.latitude;
        double lon = this.longitude;
        RadarUrlUtils.toOverlayKey(this.radarType);
        RadarUrlUtils.applyOverlay(getContext(), this.radarType);
        String url = "https://embed.windy.com/?" + lat + "," + lon + ",8";
        // Needed because layer, unit and position changes are all sent as javascript: URLs that
        // call the page's W object.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        Log.d("sasa", url);
        webViewRadar.loadUrl(url);

        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // A progress of 45 shows as "45%".
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The script makes the page transparent and sets its background colour. After 2500
                // ms it hides the note, promo, logo and open-in-app elements if they exist, then
                // sets opacity back to 1.
                view.loadUrl("javascript:(function() { document.body.style.opacity ='0';document.body.style.backgroundColor ='#17adf5'; setTimeout(function(){var note = document.getElementById('note-message');if(note){note.style.display='none'}; var promoter = document.querySelector('#windy-app-promo'); if(promoter) {promoter.style.display='none'}; var logo = document.querySelector('#logo'); if(logo){logo.style.display='none';}var element = document.querySelector('#open-in-app'); if(element) {element.style.display='none';} document.body.style.opacity='1'; }, 2500);   })()");
                // The loaded page shows its own default layer until it is told the chosen type.
                changeLayer(radarType);
                try {
                    // Normally already made by scheduleTimeout in onPageStarted; created here only
                    // if it is missing.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.removeCallbacks(timeoutRunnable);
                } catch (Exception ignored) {
                }
                // The first finished load after a start hides the overlay and shows the WebView
                // here. The 0 ms post defers that to the next pass of the message loop.
                if (!pageLoaded) {
                    pageLoaded = true;
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page is hidden while loading so the progress overlay covers it until this
                // load finishes. This also restarts the timeout.
                pageLoaded = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                scheduleTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors are only logged; the overlay stays until the page finishes or the timeout
                // fires.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

    }

    /**
     * Đổi loại bản đồ đang hiển thị
     *
     * @param radarType loại cần chuyển đổi
     */
    void changeLayer(String radarType) {
        StringBuilder query = new StringBuilder();
        query.append("W.store.set('overlay', '");
        query.append(RadarUrlUtils.toOverlayKey(radarType));
        query.append("')");
        webViewRadar.loadUrl("javascript:" + query.toString());

        DebugLog.loge("changeLayer\n" + query.toString());

        changeMetric(radarType);
    }

    void changeMetric(String radarType) {
        // An empty metric means that type needs no unit change, so no script is sent; otherwise,
        // for key k and metric m, the call is W.overlays.k.setMetric('m').
        String measureType = RadarUrlUtils.getMetric(getContext(), radarType);
        if (measureType.isEmpty()) {
            return;
        }
        StringBuilder query = new StringBuilder();
        query.append("W.overlays." + RadarUrlUtils.toOverlayKey(radarType) + ".setMetric('");
        query.append(measureType);
        query.append("')");
        webViewRadar.loadUrl("javascript:" + query.toString());
        DebugLog.loge("changeMetric:\n" + query.toString());
    }

    /**
     * Stops loading and hides the progress view if the page
     * has not finished loading within 90 seconds.
     */
    private void scheduleTimeout() {
        // The Handler is created on first use, on the thread that runs the WebView callbacks.
        if (handler == null) {
            handler = new Handler();
        }
        // Removing before posting leaves at most one pending copy of this runnable, so each new
        // page start restarts the full delay.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 90000);
    }

    /**
     * Ẩn menu thả xuống
     */
    private void hideDropMenu() {
        // The menu view is removed rather than hidden, so every opening builds a fresh
        // RadarDropMenu.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Hiển thị menu thả xuống
     */
    private void showDropMenu() {
        // Thêm nội dung drop menu
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // This activity is passed as the listener, so a choice in the menu comes back through
            // onRadarTypeSelected.
            dropMenuView = new RadarDropMenu(getContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    /**
     * Xử lý khi click vào nút mở menu thả xuống
     */
    private void toggleDropMenu() {
        // Opening needs a network connection; closing is always allowed.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        // Điều chỉnh layout menu thả
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // The flag is cleared along with hiding the menu, so the next tap on the icon opens it
        // again.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        // Thu gọn drop menu
        hideDropMenu();

        // Stored so that later page finishes and reloads apply the new type too.
        this.radarType = radarType.type;

        // Chuyển bản đồ sang loại mới được chọn
        changeLayer(this.radarType);

    }

    /**
     * Settings sent by the presenter's start are not used by this screen.
     */
    @Override
    public void showSettings(AppSettings settings) {

    }

    @Override
    public void showAddress(String address) {
        tvAddressRadar.setText(address);
        // The type title is read from the saved preference, the same source onCreate used.
        tvTypeRadar.setText(RadarUrlUtils.getRadarTypeTitle(context, PreferenceHelper.getRadarType(context)));
    }

    /**
     * Coordinates are stored for later reloads, the map is moved with W.map.setView at zoom 8
     * (10.5, 106.7 gives W.map.setView([10.5,106.7],8)), and then the current layer is applied
     * again. Exceptions are printed and not rethrown.
     */
    public void setLocation(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            webViewRadar.loadUrl(new StringBuilder()
                    .append("javascript:")
                    .append("W.map.setView([" + latitude + "," + longitude + "],8)")
                    .toString());
            changeLayer(this.radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
