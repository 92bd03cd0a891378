/*
 * Hosts a web game in a full-screen WebView and connects it to native ads, payments, login and
 * update checks. onCreate first refuses to run on emulators, cloned installs or behind a VPN. It
 * then sets up the WebView, installs a JavaScript bridge and starts the update check and ad
 * preloads. Page scripts drive the native side through the bridge, and native code answers by
 * evaluating script against the page's `_this` object or `window` callbacks. One SharedPreferences
 * file holds the interstitial counters, the saved invite code and the pending payment order id, so
 * these survive restarts.
 */
package com.norvedex.laodeng;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tosin.sdk.loadAd.bannerAd.BannerAd;
import com.tosin.sdk.loadAd.bannerAd.BannerListener;
import com.tosin.sdk.loadAd.bannerAd.config.BannerConfig;
import com.tosin.sdk.loadAd.interstitial.InterstitialAd;
import com.tosin.sdk.loadAd.interstitial.InterstitialListener;
import com.tosin.sdk.loadAd.interstitial.config.InterstitialConfig;
import com.tosin.sdk.loadAd.model.AdError;
import com.tosin.sdk.loadAd.rewardvideo.RewardVideoAd;
import com.tosin.sdk.loadAd.rewardvideo.RewardVideoListener;
import com.tosin.sdk.loadAd.rewardvideo.config.RewardVideoConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "GameAd";
    private static final String GAME_URL = "https://game.example/shentou/index.html";

    private TextView adFailTip;
    /**
     * Used only for the failure tip's hide timer, so showAdFailTip can clear every pending message
     * on it without touching other delayed work.
     */
    private Handler adFailHandler = new Handler();

    private WebView webView;
    /**
     * Pending file-input callback from the page, held from onShowFileChooser until
     * onActivityResult with request 1001 completes it; a null value reports a cancel.
     */
    private ValueCallback<Uri[]> mFileCallback;
    private RewardVideoAd rewardVideoAd;
    /**
     * Set true only by the reward load callback and cleared on each new load, on show error and on
     * close; the ad is shown only while this is true.
     */
    private boolean rewardReady = false;
    /**
     * Reward type from the latest showRewardAd call, handed back to the page's adClaimReward when
     * a verified ad closes.
     */
    private int pendingRewardType = 0;

    // Alipay SDK — payment runs on a worker thread so the UI stays responsive
    private volatile boolean alipayPaying = false;
    private AppUpdateManager appUpdateManager;
    private SharedPreferences prefs;
    private InterstitialAd interstitialAd;
    /**
     * Becomes true when the SDK reports the reward condition or video completion. It is reset when
     * a reward is requested, when the ad starts showing and after it closes, so it only reflects
     * the current showing.
     */
    private boolean rewardVerified = false;
    private BannerAd bannerAd;
    private FrameLayout bannerContainer;
    private FrameLayout bannerWrapper;
    private TextView bannerClose;
    /**
     * The single live 30-second refresh loop; showBanner removes the old one before replacing it,
     * so loops do not stack.
     */
    private Runnable bannerRefreshRunnable;
    private boolean interstitialReady = false;
    /**
     * Kept only in memory, so the 60-second gap between interstitials starts fresh for each new
     * activity instance, unlike the daily count in prefs.
     */
    private long lastInterstitialTime = 0;
    private int interstitialCloseCount = 0;  // 连续关闭次数
    private long interstitialCooldownStart = 0;  // 开始冷却的时间（连续3次关闭触发）
    /**
     * Created during activity construction, so it posts to the main thread; both the banner
     * refresh loop and the reward-ad wait loop use it.
     */
    private Handler bannerHandler = new Handler();

    /**
     * Lazily adds a centred toast-like label to the content root once and reuses it on later
     * calls; runs on the UI thread, so callers on any thread may use it.
     */
    private void showAdFailTip() {
        runOnUiThread(() -> {
            FrameLayout root = findViewById(android.R.id.content);
            if (root == null) return;
            if (adFailTip == null) {
                adFailTip = new TextView(this);
                adFailTip.setText("抱歉，广告加载失败");
                adFailTip.setTextColor(0xFFFFFFFF);
                adFailTip.setTextSize(15f);
                // Padding is given in dp and scaled by density; at density 3.0 this gives 60 px
                // across and 36 px vertically.
                int horizontalPadding = (int) (20 * getResources().getDisplayMetrics().density);
                int verticalPadding = (int) (12 * getResources().getDisplayMetrics().density);
                adFailTip.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                bg.setColor(0xCC000000);
                bg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
                adFailTip.setBackground(bg);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                adFailTip.setLayoutParams(lp);
                root.addView(adFailTip);
            }
            adFailTip.setVisibility(View.VISIBLE);
            // Each call restarts the 1.5-second hide timer, so two failures 1 s apart keep the tip
            // visible for 2.5 s in total.
            adFailHandler.removeCallbacksAndMessages(null);
            adFailHandler.postDelayed(() -> {
                if (adFailTip != null) adFailTip.setVisibility(View.GONE);
            }, 1500);
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, which is why window setup comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, lets the full-screen layout extend into the display cutout
            // area.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // This one prefs file also holds the invite code and the pending payment order, not only
        // ad frequency data.
        prefs = getSharedPreferences("ad_freq", MODE_PRIVATE);
        // Daily reset runs only here, so the interstitial count rolls over on the first launch
        // after the date changes.
        resetDailyCountersIfNeeded();

        // 模拟器/多开检测
        if (isEmulatorOrClone()) {
            Toast.makeText(this, "检测到异常环境，无法使用", Toast.LENGTH_LONG).show();
            // finish plus return stops before any layout, WebView or ad setup, so none of those
            // fields exist in this case.
            finish();
            return;
        }
        if (isVpnActive()) {
            Toast.makeText(this, "检测到 VPN/代理，请关闭后再使用", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 在 setContentView 之前配置 CookieManager
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        bannerContainer = findViewById(R.id.banner_container);
        bannerWrapper = findViewById(R.id.banner_wrapper);
        // Banner close button
        bannerClose = findViewById(R.id.banner_close);
        // Closing also cancels the refresh loop, so the banner stays hidden until the page calls
        // showBanner again.
        bannerClose.setOnClickListener(v -> {
            if (bannerRefreshRunnable != null) bannerHandler.removeCallbacks(bannerRefreshRunnable);
            bannerContainer.removeAllViews();
            bannerWrapper.setVisibility(View.GONE);
        });

        // WebView Cookie 配置
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        // Third-party cookies are switched on for this specific WebView, after its view has been
        // looked up.
        cm.setAcceptThirdPartyCookies(webView, true);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        // Lets page audio and video start without a tap, which game sound needs.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Enable Chrome DevTools remote debugging via USB
        WebView.setWebContentsDebuggingEnabled(true);

        // Exposes the bridge to page scripts as window.NativeBridge. Bridge methods run on a
        // WebView background thread, which is why the UI work inside them is posted with
        // runOnUiThread.
        webView.addJavascriptInterface(new NativeBridge(), "NativeBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only URLs that end exactly in .png qualify, so an image URL carrying a query
                // string always goes to the network.
                if (url.endsWith(".png")) {
                    String assetPath = null;
                    if (url.contains("/comp/jianti/mystery/")) {
                        // Maps by file name only; for example, a request ending in
                        // /comp/jianti/mystery/a1.png is served from assets/mystery/a1.png.
                        assetPath = "mystery/" + url.substring(url.lastIndexOf('/') + 1);
                    } else if (url.contains("/comp/jianti/zhongzi/")) {
                        assetPath = "zhongzi/" + url.substring(url.lastIndexOf('/') + 1);
                    }
                    if (assetPath != null) {
                        try {
                            java.io.InputStream is = getAssets().open(assetPath);
                            Log.d("AssetIntercept", "HIT: " + assetPath);
                            android.webkit.WebResourceResponse resp = new android.webkit.WebResourceResponse("image/png", null, is);
                            Map<String, String> headers = new HashMap<>();
                            // The CORS header lets page scripts use the locally served image as if
                            // it came from any origin.
                            headers.put("Access-Control-Allow-Origin", "*");
                            resp.setResponseHeaders(headers);
                            return resp;
                        } catch (java.io.IOException e) {
                            // A missing asset is only logged; execution falls through to the
                            // default handling below, which loads the image from the network.
                            Log.w("AssetIntercept", "MISS(fallback net): " + assetPath);
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Returns true on every path, so the WebView never navigates by itself; same-host
            // pages are reloaded explicitly through loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open alipay:// links in Alipay app
                if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w("Alipay", "Alipay app not installed, staying in WebView");
                    }
                    // The link is consumed even when no app handles it, so the WebView never tries
                    // to load the custom scheme itself.
                    return true;
                }
                // intent:// scheme 打开外部 Activity
                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Adding BROWSABLE and clearing the component and selector means only
                        // activities that accept browser links can receive the parsed intent.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w("Intent", "Cannot handle intent scheme");
                    }
                    return true;
                }
                // The game's own pages load in the WebView, where the bridge is; other sites open outside it
                Uri target = Uri.parse(url);
                // A link leaves the WebView unless it is https on the game URL's host; for
                // example, http on the same host, or https on any other host, opens outside.
                if (!"https".equals(target.getScheme()) || !Uri.parse(GAME_URL).getHost().equals(target.getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (Exception e) {
                        Log.w("Intent", "No app opens " + url);
                    }
                    return true;
                }
                // Same-host https pages stay in this WebView, where the NativeBridge object is
                // available.
                view.loadUrl(url);
                return true;
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("GameJS", cm.sourceId() + ":" + cm.lineNumber() + " " + cm.message());
                // Returning true marks the message as handled after it is logged under GameJS.
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // WebView 会依赖当前回调完成 file input，再次打开前必须取消旧回调
                if (mFileCallback != null) mFileCallback.onReceiveValue(null);
                mFileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Request code 1001 is matched in onActivityResult, which delivers the chosen
                // image to mFileCallback.
                startActivityForResult(Intent.createChooser(intent, "选择图片"), 1001);
                return true;
            }
        });

        // ?t= 时间戳参数绕过 HTTP 缓存
        webView.loadUrl(GAME_URL + "?t=" + System.currentTimeMillis());

        // 版本检查
        appUpdateManager = new AppUpdateManager(this);
        // AppUpdateManager is also told about onResume and onDestroy further down.
        appUpdateManager.checkForUpdate();

        // 初始化广告
        initAds();
    }

    private void resetDailyCountersIfNeeded() {
        // The date uses the device locale's default format; any change in the formatted string
        // counts as a new day.
        String today = java.text.DateFormat.getDateInstance().format(new java.util.Date());
        String saved = prefs.getString("date", "");
        if (!today.equals(saved)) {
            // Only the daily interstitial count is zeroed; the close count and cooldown keys are
            // left alone.
            prefs.edit().putString("date", today).putInt("interstitial_count", 0).apply();
        }
    }

    // ─── 模拟器/多开检测 ─────────────────────────────
    private boolean isEmulatorOrClone() {
        // 模拟器检测
        if (Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("unknown") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK") ||
            Build.MANUFACTURER.contains("Genymotion") || Build.BRAND.startsWith("generic") ||
            Build.DEVICE.startsWith("generic") || "google_sdk".equals(Build.PRODUCT) ||
            Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu")) {
            // The first branch flags the device from build properties alone, before any installed
            // apps are checked.
            Log.w(TAG, "模拟器检测命中");
            return true;
        }
        // 多开检测：数据目录包含已知多开标识
        String dataDir = getApplicationInfo().dataDir;
        // Any install whose data directory path contains one of these substrings is treated as a
        // cloned copy.
        if (dataDir != null && (dataDir.contains("parallel") || dataDir.contains("dual") || dataDir.contains("clone") || dataDir.contains("multi"))) {
            Log.w(TAG, "多开检测命中: " + dataDir);
            return true;
        }
        // 多开检测：检查已知多开引擎应用是否安装
        String[] cloneApps = {"com.parallel.space", "com.lbe.parallel.intl",
            "com.excelliance.dualaid", "com.ludashi.dualspace",
            "com.qihoo.magic", "info.cloneapp.mochat.in.goast"};
        for (String pkg : cloneApps) {
            try {
                // getPackageInfo throws when the package is absent, so the ignored exception
                // simply means not installed, and the loop moves on.
                getPackageManager().getPackageInfo(pkg, 0);
                Log.w(TAG, "多开应用检测命中: " + pkg);
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    // ─── VPN / 代理检测 ─────────────────────────────
    private boolean isVpnActive() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // When the service is unavailable the device counts as no VPN, and the interface
            // fallback is skipped too.
            if (cm == null) return false;
            android.net.Network[] networks = cm.getAllNetworks();
            for (android.net.Network net : networks) {
                android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                // Any network carrying the VPN transport matches, not only the active one.
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                    Log.w(TAG, "VPN 检测命中");
                    return true;
                }
            }
            // 兜底：检测常见 VPN 网卡名
            java.util.Enumeration<java.net.NetworkInterface> ifaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                java.net.NetworkInterface iface = ifaces.nextElement();
                // Interfaces that are down are ignored, so leftover tunnel devices do not trigger
                // the check.
                if (!iface.isUp()) continue;
                String name = iface.getName();
                if (name != null && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec"))) {
                    Log.w(TAG, "VPN 网卡命中: " + name);
                    return true;
                }
            }
        } catch (Exception e) {
            // Any error while scanning gives false, so a failed check never blocks the app.
            Log.w(TAG, "VPN 检测异常", e);
        }
        return false;
    }

    // ─── 广告初始化 ──────────────────────────────

    private void initAds() {
        // Reward and interstitial ads are created and preloaded at once, while the banner waits
        // for layout.
        RewardVideoConfig rvConfig = new RewardVideoConfig.Builder()
                .codeId("YOUR_REWARD_VIDEO_CODE_ID")
                .build();
        rewardVideoAd = new RewardVideoAd(this, rvConfig);
        preloadRewardVideo();

        InterstitialConfig iConfig = new InterstitialConfig.Builder()
                .codeId("YOUR_INTERSTITIAL_CODE_ID")
                .build();
        interstitialAd = new InterstitialAd(this, iConfig);
        preloadInterstitial();

        // Posting to the container delays creation until after layout, when getWidth returns the
        // measured width.
        bannerContainer.post(() -> {
            int w = bannerContainer.getWidth();
            float density = getResources().getDisplayMetrics().density;
            // Converts pixels to dp; for example, 1080 px at density 3.0 gives 360 dp. A width of
            // 0 falls back to 280 dp.
            int widthDp = w > 0 ? Math.round(w / density) : 280;
            BannerConfig bConfig = new BannerConfig.Builder()
                    .codeId("YOUR_BANNER_CODE_ID")
                    .width(widthDp)
                    .build();
            bannerAd = new BannerAd(this, bConfig);
            Log.e(TAG, "Banner initialized codeId=YOUR_BANNER_CODE_ID, widthDp=" + widthDp);
        });
    }

    private void preloadRewardVideo() {
        // Cleared before each load so callers cannot show an ad until this load succeeds. A failed
        // load leaves it false, and nothing retries until the next request.
        rewardReady = false;
        rewardVideoAd.loadRewardVideo(new RewardVideoListener() {
            @Override
            public void onLoadSuccess() {
                Log.e(TAG, "激励视频加载成功");
                rewardReady = true;
            }
            @Override
            public void onLoadFail(AdError e) {
                Log.e(TAG, "激励视频加载失败");
            }
            @Override
            public void onRewardVerify() {
                Log.e(TAG, "激励条件达成, type=" + pendingRewardType);
                // Either this callback or onVideoComplete is enough to grant the reward on close.
                rewardVerified = true;
            }
            @Override
            public void onAdClose() {
                Log.e(TAG, "激励广告关闭, verified=" + rewardVerified + ", type=" + pendingRewardType);
                // Only a verified showing grants the reward; otherwise the page's pending
                // ad-follow-up fields are cleared so its state does not wait on an ad that gave
                // nothing.
                if (rewardVerified) {
                    final int rType = pendingRewardType;
                    runOnUiThread(() -> {
                        // The type captured before posting is passed to the page, because
                        // pendingRewardType may be overwritten by a new request before the UI
                        // thread runs.
                        webView.evaluateJavascript("javascript:_this.adClaimReward("+rType+")", null);
                        // 首充礼包：领取位移后渲染广告按钮到 DOM
                        if (rType == 7) {
                            // Type 7 also re-renders a page button 1.5 s after the claim; the call
                            // is guarded so it only runs if the page defines that function.
                            webView.postDelayed(() -> {
                                webView.evaluateJavascript("javascript:if(_this.adRenderFirstChargeAdBtn)_this.adRenderFirstChargeAdBtn()", null);
                            }, 1500);
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "未完整观看广告，无法领取奖励", Toast.LENGTH_SHORT).show();
                        webView.evaluateJavascript("javascript:_this._harvestAfterAd=null;_this._signAfterAd=null;_this._fcAdPending=false;_this._stealAfterAdTarget=null;_this._stealChecking=false;", null);
                    });
                }
                // After each close the flags are reset and the next ad is loaded, so a fresh one
                // is ready for the next request.
                rewardReady = false;
                rewardVerified = false;
                preloadRewardVideo();
            }
            @Override
            public void onVideoComplete() {
                Log.e(TAG, "视频播放完成");
                rewardVerified = true;
            }
            @Override
            public void onExposure() {}
            @Override
            public void onADShow() {
                // Verification is reset when a showing starts, so a reward left over from an
                // earlier showing cannot carry over.
                rewardVerified = false;
            }
            @Override
            public void onADShowError(String e) {
                // A show failure clears readiness, shows the failure tip and clears the same page
                // fields as an unrewarded close; no reload is started here.
                rewardReady = false;
                rewardVerified = false;
                showAdFailTip();
                runOnUiThread(() -> {
                    webView.evaluateJavascript("javascript:_this._harvestAfterAd=null;_this._signAfterAd=null;_this._fcAdPending=false;_this._stealAfterAdTarget=null;_this._stealChecking=false;", null);
                });
            }
            @Override
            public void onADClick() {}
        });
    }

    /**
     * Polls every 500 ms until the reward ad is ready. Attempts start at 0 and give up at retry
     * 24, that is 24 × 500 ms ≈ 12 s, then show the tip and clear the page's pending fields.
     */
    private void waitRewardReadyAndShow(final int retry) {
        if (rewardReady) {
            rewardVideoAd.showAd();
            return;
        }
        if (retry >= 24) { // ~12s
            showAdFailTip();
            webView.evaluateJavascript("javascript:_this._harvestAfterAd=null;_this._signAfterAd=null;_this._fcAdPending=false;_this._stealAfterAdTarget=null;_this._stealChecking=false;", null);
            return;
        }
        // Uses the banner handler, but hideBanner only removes its own runnable, so this wait loop
        // keeps running.
        bannerHandler.postDelayed(() -> waitRewardReadyAndShow(retry + 1), 500);
    }

    // ─── 插屏广告（带频控）─────────────────────────

    private void preloadInterstitial() {
        // Readiness is cleared first, so showInterstitialAd will not show until this load
        // succeeds.
        interstitialReady = false;
        interstitialAd.loadInterstitial(new InterstitialListener() {
            @Override
            public void onLoadSuccess() {
                Log.e("InterAd", "插屏加载成功");
                interstitialReady = true;
            }
            @Override
            public void onLoadFail(AdError e) {
                Log.e("InterAd", "插屏加载失败: code=" + (e != null ? e.getErrorCode() : "?") + ", msg=" + (e != null ? e.getErrorMsg() : "null"));
            }
            @Override
            public void onExposure() {}
            @Override
            public void onADClick() {
                // 点击视为有效交互，重置关闭计数
                prefs.edit().putInt("inter_close_count", 0).apply();
            }
            @Override
            public void onAdClose() {
                // 记录关闭：3次关闭后冷却2小时
                int closes = prefs.getInt("inter_close_count", 0);
                closes++;
                // Counts persisted closes; for example, the third close without a click stores the
                // cooldown start and resets the count to 0, while the first two just store 1 and
                // 2.
                if (closes >= 3) {
                    prefs.edit()
                        .putLong("inter_cooldown_start", System.currentTimeMillis())
                        .putInt("inter_close_count", 0)
                        .apply();
                    Log.e("InterAd", "插屏连续3次关闭，冷却2小时");
                } else {
                    prefs.edit().putInt("inter_close_count", closes).apply();
                    Log.e("InterAd", "插屏关闭 " + closes + "/3");
                }
                // Every close triggers a reload, so the next call can show without waiting.
                interstitialReady = false;
                preloadInterstitial();
            }
            @Override
            public void onShowError(String e) {
                interstitialReady = false;
                showAdFailTip();
            }
            @Override
            public void onShow() {}
        });
    }

    /**
     * Three limits apply in order: 60 s since the last show in this instance, 10 shows per day
     * from prefs, and 2 hours (7,200,000 ms) since a three-close cooldown began.
     */
    private boolean canShowInterstitial() {
        long now = System.currentTimeMillis();
        // 检查间隔
        if (lastInterstitialTime > 0 && now - lastInterstitialTime < 60 * 1000) {
            Log.e("InterAd", "限频:间隔不足60秒");
            return false;
        }
        if (prefs.getInt("interstitial_count", 0) >= 10) {
            Log.e("InterAd", "限频:每日10次已满");
            return false;
        }
        // 检查2小时冷却
        long cooldownStart = prefs.getLong("inter_cooldown_start", 0);
        // A cooldown start of 0 means no cooldown was ever recorded, so the check passes.
        if (cooldownStart > 0 && now - cooldownStart < 2 * 60 * 60 * 1000) {
            Log.e("InterAd", "限频:连续3次关闭冷却2小时中");
            return false;
        }
        return true;
    }

    /**
     * Counted when show is requested, not when the SDK confirms display, so a later show error
     * still uses up one of the 10 daily shows.
     */
    private void recordInterstitialShown() {
        lastInterstitialTime = System.currentTimeMillis();
        int count = prefs.getInt("interstitial_count", 0);
        prefs.edit().putInt("interstitial_count", count + 1).apply();
    }

    /**
     * The container is cleared first so each refresh replaces the previous banner instead of
     * stacking views.
     */
    private void loadAndShowBanner() {
        bannerContainer.removeAllViews();
        bannerAd.loadBanner(new BannerListener() {
            @Override
            public void onLoadSuccess() {
                bannerAd.showAd(bannerContainer);
                // The close button is brought to the front after the SDK adds its view, so the ad
                // does not cover it.
                bannerClose.bringToFront();
                bannerContainer.requestLayout();
            }

            @Override
            public void onLoadFail(AdError e) {
                // A failed load only hides the wrapper; if a refresh loop is running, its next
                // tick makes the wrapper visible again and retries.
                bannerWrapper.setVisibility(View.GONE);
            }
            @Override public void onADShowError(String e) { bannerWrapper.setVisibility(View.GONE); }
            @Override public void onADClick() {}
            @Override
            public void onADShow() {
                bannerClose.bringToFront();
            }
            @Override public void onAdClose() {
                bannerContainer.removeAllViews();
                bannerWrapper.setVisibility(View.GONE);
            }
        });
    }

    // ─── JS -> Java ──────────────────────────────

    private class NativeBridge {
        @JavascriptInterface
        public void showToast(String msg) {
            // Bridge calls arrive off the UI thread, so the toast is posted to it.
            runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
        }

        /**
         * Returns the saved invite code if it is 1 to 20 digits. Otherwise it tries to take one
         * from the clipboard's first item, and returns "" if neither works.
         */
        @JavascriptInterface
        public String getInviteCode() {
            final String key = "invite_code";
            String saved = prefs.getString(key, "");
            if (saved.matches("\\d{1,20}")) return saved;

            // 没有已保存的邀请码时才从剪贴板提取
            try {
                android.content.ClipboardManager cb = (android.content.ClipboardManager)
                    getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip() != null
                        && cb.getPrimaryClip().getItemCount() > 0) {
                    CharSequence raw = cb.getPrimaryClip().getItemAt(0).coerceToText(MainActivity.this);
                    String clip = raw == null ? "" : raw.toString();
                    // Accepts digits after LAODENG_INVITE= or after ?invite=, &invite=, ?id= or
                    // &id=; for example, text containing "?id=42&x" yields 42. Only the first
                    // match is used.
                    Matcher m = Pattern.compile("(?:LAODENG_INVITE=|[?&](?:invite|id)=)(\\d{1,20})").matcher(clip);
                    if (m.find()) {
                        String inviteId = m.group(1);
                        // The first code found is saved, so later clipboard contents are ignored
                        // until the page calls clearInviteCode.
                        prefs.edit().putString(key, inviteId).apply();
                        return inviteId;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "读取邀请码失败", e);
            }
            return "";
        }

        @JavascriptInterface
        public void clearInviteCode() {
            prefs.edit().remove("invite_code").apply();
        }

        @JavascriptInterface
        public String getDeviceId() {
            // Returns the platform's per-device ANDROID_ID string straight to the page.
            return android.provider.Settings.Secure.getString(
                getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        @JavascriptInterface
        public void showRewardAd(int rewardType) {
            Log.e(TAG, "showRewardAd called, type=" + rewardType + ", ready=" + rewardReady);
            // The type and reset are written before posting, so onAdClose reports the type of the
            // most recent request.
            pendingRewardType = rewardType;
            rewardVerified = false;
            runOnUiThread(() -> {
                if (rewardReady) {
                    rewardVideoAd.showAd();
                } else {
                    // 广告未就绪：立即触发加载并轮询等待
                    preloadRewardVideo();
                    waitRewardReadyAndShow(0);
                }
            });
        }

        @JavascriptInterface
        public void showInterstitialAd() {
            // canShowInterstitial is also evaluated here only for logging; the decision is made
            // again on the UI thread below.
            Log.e("InterAd", "JS调用showInterstitialAd, ready=" + interstitialReady + ", canShow=" + canShowInterstitial());
            runOnUiThread(() -> {
                // Both readiness and the frequency limits must pass; when the ad is ready but
                // limited, nothing happens and the loaded ad is kept.
                if (interstitialReady && canShowInterstitial()) {
                    Log.e("InterAd", "展示插屏");
                    interstitialAd.showAd();
                    // The shown time and daily count are updated right after the show request.
                    recordInterstitialShown();
                } else {
                    Log.e("InterAd", "不展示: ready=" + interstitialReady + " canShow=" + canShowInterstitial() + ", 重新预加载");
                    if (!interstitialReady) preloadInterstitial();
                }
            });
        }

        @JavascriptInterface
        public void showBanner() {
            runOnUiThread(() -> {
                if (bannerAd == null) return;
                bannerWrapper.setVisibility(View.VISIBLE);
                loadAndShowBanner();
                // 每 30s 刷新一次广告
                if (bannerRefreshRunnable != null) bannerHandler.removeCallbacks(bannerRefreshRunnable);
                // Each tick shows the wrapper again, reloads the banner and reschedules itself, so
                // the banner returns every 30 s even after a load failure, until it is cancelled.
                bannerRefreshRunnable = new Runnable() {
                    @Override public void run() {
                        bannerWrapper.setVisibility(View.VISIBLE);
                        loadAndShowBanner();
                        bannerHandler.postDelayed(this, 30_000);
                    }
                };
                // The first refresh is delayed 30 s because loadAndShowBanner has just run.
                bannerHandler.postDelayed(bannerRefreshRunnable, 30_000);
            });
        }

        /**
         * Cancels the refresh loop before clearing, so a queued tick cannot bring the banner back.
         */
        @JavascriptInterface
        public void hideBanner() {
            runOnUiThread(() -> {
                if (bannerRefreshRunnable != null) bannerHandler.removeCallbacks(bannerRefreshRunnable);
                bannerContainer.removeAllViews();
                bannerWrapper.setVisibility(View.GONE);
            });
        }

        @JavascriptInterface
        public boolean isRewardAdReady() {
            // Read from the bridge thread; it reflects the latest value set by the ad callbacks.
            return rewardReady;
        }

        @JavascriptInterface
        public boolean isNativeApp() { return true; }
        @JavascriptInterface
        public boolean supportsNativeUpdate() { return true; }
        @JavascriptInterface
        public long getAppVersionCode() { return AppUpdateManager.getCurrentVersionCode(MainActivity.this); }
        @JavascriptInterface
        public String getAppVersion() { return BuildConfig.VERSION_NAME; }

        @JavascriptInterface
        public boolean isEmulator() {
            // Runs the same checks as at startup, so the page can query the result again.
            return isEmulatorOrClone();
        }

        @JavascriptInterface
        public void alipayPay(final String orderInfo, final String orderId) {
            // Blank or missing arguments are rejected before any state changes, so the in-flight
            // flag and stored order stay as they were.
            if (orderInfo == null || orderInfo.trim().isEmpty() || orderId == null || orderId.trim().isEmpty()) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "支付订单无效", Toast.LENGTH_SHORT).show());
                return;
            }
            // Only one payment may run at a time; a second call while one is in flight just shows
            // a toast.
            if (alipayPaying) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "支付正在处理中", Toast.LENGTH_SHORT).show());
                return;
            }
            alipayPaying = true;
            // Persist the active order id
            prefs.edit().putString("pending_alipay_order", orderId).apply();
            // The order id is stored before paying, so the page can recover it through
            // getPendingAlipayOrder if it reloads mid-payment. payV2 blocks, so it runs on its own
            // named thread.
            new Thread(() -> {
                // The default status is returned when the SDK gives no result or throws.
                String resultStatus = "4000";
                try {
                    PayTask task = new PayTask(MainActivity.this);
                    Map<String, String> result = task.payV2(orderInfo, true);
                    if (result != null && result.get("resultStatus") != null) {
                        resultStatus = result.get("resultStatus");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "支付宝支付异常", e);
                } finally {
                    // The flag is cleared in finally, so a thrown payment still allows a new
                    // attempt.
                    alipayPaying = false;
                }
                final String finalStatus = resultStatus;
                runOnUiThread(() -> {
                    if (webView == null) return;
                    // JSONObject.quote turns both values into valid JS string literals, and the
                    // callback only runs if the page defines window.onAlipayResult.
                    String js = "window.onAlipayResult && window.onAlipayResult(" +
                        JSONObject.quote(finalStatus) + "," + JSONObject.quote(orderId) + ");";
                    webView.evaluateJavascript(js, null);
                });
            }, "alipay-pay").start();
        }

        @JavascriptInterface
        public String getPendingAlipayOrder() {
            return prefs.getString("pending_alipay_order", "");
        }

        @JavascriptInterface
        public void clearPendingAlipayOrder(String orderId) {
            String current = prefs.getString("pending_alipay_order", "");
            // Clears when the id is null or empty, or when it matches the stored one; a different
            // id leaves the stored order in place.
            if (orderId == null || orderId.isEmpty() || orderId.equals(current)) {
                prefs.edit().remove("pending_alipay_order").apply();
            }
        }

        @JavascriptInterface
        public void wxPay(final String appId, final String partnerId, final String prepayId,
                          final String packageValue, final String nonceStr,
                          final String timeStamp, final String sign) {
            runOnUiThread(() -> {
                try {
                    // A new API object is created and registered with the page-supplied appId on
                    // each call.
                    IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.this, appId, true);
                    api.registerApp(appId);
                    // The request is only built once the app check passes; otherwise the page gets
                    // no callback here.
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(MainActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    PayReq req = new PayReq();
                    req.appId = appId;
                    req.partnerId = partnerId;
                    req.prepayId = prepayId;
                    req.packageValue = packageValue;
                    req.nonceStr = nonceStr;
                    req.timeStamp = timeStamp;
                    req.sign = sign;
                    // sendReq only hands the request off; no payment result comes back through
                    // this method.
                    api.sendReq(req);
                } catch (Exception e) {
                    Log.e(TAG, "微信支付异常", e);
                    Toast.makeText(MainActivity.this, "微信支付异常", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void oneKeyLogin() {
            runOnUiThread(() -> {
                // The login screen's result is read in onActivityResult under request code 1002.
                Intent intent = new Intent(MainActivity.this, OneKeyLoginActivity.class);
                startActivityForResult(intent, 1002);
            });
        }

    }

    // ─── Activity 结果 ───────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1001 always completes and clears the file callback, passing null on cancel or when
        // no data came back, so the page's file input is released.
        if (requestCode == 1001 && mFileCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
            mFileCallback.onReceiveValue(results);
            mFileCallback = null;
        }
        // Code 1002 forwards the login token to the page only when the result is OK and the token
        // is non-empty.
        if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            String token = data.getStringExtra(OneKeyLoginActivity.EXTRA_TOKEN);
            String uid = data.getStringExtra(OneKeyLoginActivity.EXTRA_GYUID);
            if (token != null && !token.isEmpty()) {
                // Backslashes are escaped before quotes, because escaping quotes first would
                // double the backslash just added; for example, a'b becomes a\'b inside the
                // single-quoted JS literal.
                String safeToken = token.replace("\\", "\\\\").replace("'", "\\'");
                String safeUid = (uid != null ? uid : "").replace("\\", "\\\\").replace("'", "\\'");
                runOnUiThread(() -> webView.evaluateJavascript(
                    "javascript:if(_this.oneKeyLoginWithToken)"
                    + "_this.oneKeyLoginWithToken('" + safeToken + "','" + safeUid + "')",
                    null));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushes cookies to storage when leaving the foreground, so the web session outlasts the
        // process.
        android.webkit.CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appUpdateManager != null) {
            appUpdateManager.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the hidden navigation and status bars whenever focus returns, since the system
        // can drop these flags after other windows or user interaction.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back first walks the WebView's history and only falls through to the default handling,
        // which closes the activity, when there is no page to go back to.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The refresh loop is cancelled before the views it touches are torn down.
        if (bannerRefreshRunnable != null) bannerHandler.removeCallbacks(bannerRefreshRunnable);
        if (appUpdateManager != null) appUpdateManager.destroy();
        if (webView != null) webView.destroy();
        if (interstitialAd != null) interstitialAd.destory();
        super.onDestroy();
    }
}
