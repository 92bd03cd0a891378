/*
 * Robolectric tests that drive the app's ad flows through a shared Host, which steps the main
 * looper in 100 ms slices and starts any activity the app asks for: SDK start-up, the splash ad
 * with its frequency rules and watchdogs, the reward video, interstitial limits and cool-down, and
 * the banner refresh. Counters and dates live in the "ad_freq" preferences. Tests seed them before
 * a launch and read them back afterwards. Effects on the page are checked through the last
 * JavaScript the WebView evaluated. Private fields are read or replaced by reflection to reach SDK
 * listeners or to stand in a network that never answers.
 */
package com.norvedex.laodeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;

import com.g.gysdk.GYManager;
import com.g.gysdk.GyConfig;
import com.tosin.sdk.loadAd.bannerAd.BannerListener;
import com.tosin.sdk.loadAd.interstitial.InterstitialListener;
import com.tosin.sdk.loadAd.model.AdError;
import com.tosin.sdk.loadAd.rewardvideo.RewardVideoAd;
import com.tosin.sdk.loadAd.rewardvideo.RewardVideoListener;
import com.tosin.sdk.loadAd.rewardvideo.config.RewardVideoConfig;
import com.tosin.sdk.loadAd.splash.SplashAd;
import com.tosin.sdk.loadAd.splash.SplashListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Assertions use startsWith with this prefix, so any script that follows the reset in the same
     * evaluation does not matter.
     */
    private static final String RESET_JS = "javascript:_this._harvestAfterAd=null;";
    /**
     * JUnit makes a new test instance per test method, so each test gets its own Host, with an
     * empty started list and the download and FileProvider caches that Host's constructor clears.
     */
    private final Host host = new Host();
    /**
     * Robolectric builds the manifest's application, and these tests rely on it being App.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. The keys the tests touch are splash_date, splash_count,
     * splash_last_time, date, interstitial_count, inter_close_count and inter_cooldown_start.
     */
    private final SharedPreferences freq = app.getSharedPreferences("ad_freq", 0);


    /**
     * Returns null while the WebView has evaluated nothing yet, which the polling test relies on.
     */
    private static String lastJs(MainActivity main) {
        return Host.web(main).getLastEvaluatedJavascript();
    }

    // ─── App start ───

    @Test
    public void sdkSuccessRunsTheQueuedCallbackOnceAndLaterOnesAtOnce() throws Exception {
        // The array lets both lambdas change a counter: slot 0 counts the callback queued before
        // the SDK is ready, slot 1 counts the one set afterwards.
        int[] runs = new int[2];
        app.setOnSdkReadyCallback(() -> runs[0]++);
        assertFalse(app.isSdkReady());
        // Idling the main looper once is enough for the SDK start-up to finish and run the queued
        // callback.
        host.run(0);
        assertTrue(app.isSdkReady());
        assertEquals(1, runs[0]);
        // With the SDK ready, setting a callback runs it synchronously, before any looper step.
        app.setOnSdkReadyCallback(() -> runs[1]++);
        assertEquals("runs at once once the SDK is ready", 1, runs[1]);
        // Another second of looper time must not run the first callback a second time.
        host.run(1000);
        assertEquals(1, runs[0]);
        // Start-up must have done the pre-login and logged under the GYSDK tag.
        assertNotNull("the GY pre-login ran", GYManager.getInstance().getPreLoginResult());
        assertFalse(ShadowLog.getLogsForTag("GYSDK").isEmpty());
    }

    @Test
    public void aThrowableFromTheGySdkDoesNotStopTheStart() throws Exception {
        // Throws an Error, not an Exception, so start-up passes only if it catches Throwable
        // around the init.
        GYManager broken = new GYManager() {
            @Override
            public void init(GyConfig config) {
                throw new NoClassDefFoundError("gysdk");
            }
        };
        GYManager saved = GYManager.getInstance();
        // Swaps the singleton through its static "instance" field. The finally block puts the real
        // one back, so later tests in the same process are unaffected.
        ReflectionHelpers.setStaticField(GYManager.class, "instance", broken);
        try {
            // Runs the application's onCreate again by hand so that start-up meets the broken
            // manager.
            app.onCreate();
            host.run(0);
            assertTrue(app.isSdkReady());
            assertSame(app, App.getInstance());
            // The failure is logged under GYSDK with the exact message "init exception".
            assertTrue(ShadowLog.getLogsForTag("GYSDK").stream().anyMatch(l -> l.msg.equals("init exception")));
        } finally {
            ReflectionHelpers.setStaticField(GYManager.class, "instance", saved);
        }
    }

    // ─── Splash ───

    private SplashActivity splash() throws Exception {
        // The cast holds only if the launcher activity resolved from the manifest is
        // SplashActivity.
        return (SplashActivity) host.launch();
    }

    /**
     * The started list only grows, so finished MainActivity instances still count: this counts
     * starts, not live screens.
     */
    private int mainStarts() {
        return (int) host.started.stream().filter(c -> c.get() instanceof MainActivity).count();
    }

    @Test
    public void aStartWithinThreeMinutesSkipsTheAdAndGoesOnAfter500ms() throws Exception {
        // Lets the SDK finish first, so the splash does not take the waiting-for-SDK path.
        host.run(0);
        // Seeds one show today, 60 s ago, inside the three-minute window. The date uses the
        // default DateFormat, the same text the app must compare against.
        freq.edit().putString("splash_date", DateFormat.getDateInstance().format(new Date()))
                .putInt("splash_count", 1).putLong("splash_last_time", System.currentTimeMillis() - 60_000).apply();
        SplashActivity splash = splash();
        // No start at 400 ms but one by 600 ms puts the skip delay between those two times.
        host.run(400);
        assertEquals(0, mainStarts());
        host.run(200);
        assertEquals(1, mainStarts());
        // A skipped ad leaves splashAd null and does not bump the daily count.
        assertNull("no ad was loaded", Host.field(splash, "splashAd"));
        assertEquals(1, freq.getInt("splash_count", 0));
    }

    @Test
    public void fiveShowsADayStopTheAdUntilTheDateChanges() throws Exception {
        host.run(0);
        // A last time of 1 ms after the epoch lies far in the past, so only the cap of five can
        // block the ad.
        freq.edit().putString("splash_date", DateFormat.getDateInstance().format(new Date()))
                .putInt("splash_count", 5).putLong("splash_last_time", 1).apply();
        SplashActivity first = splash();
        host.run(1000);
        assertNull(Host.field(first, "splashAd"));

        // Any stored date that differs from today's text counts as a new day. The count restarts
        // and the new show makes it 1.
        freq.edit().putString("splash_date", "yesterday").apply();
        SplashActivity second = splash();
        host.run(1000);
        assertNotNull(Host.field(second, "splashAd"));
        assertEquals(1, freq.getInt("splash_count", 0));
    }

    @Test
    public void aFailedLoadOrShowGoesStraightToMainOnce() throws Exception {
        // Launched before the SDK is ready. The run(0) below lets start-up finish and the splash
        // build its ad.
        SplashActivity splash = splash();
        host.run(0);
        // Pulls the SDK ad's private listener so that callbacks can be fired by hand.
        SplashListener listener = (SplashListener) Host.field(Host.field(splash, "splashAd"), "listener");
        listener.onShowFail("render error");
        host.run(0);
        assertEquals(1, mainStarts());
        // Whatever fires later, MainActivity is not started again.
        listener.onLoadFail(new AdError(-1, "no fill"));
        listener.onDismiss();
        // A later load failure, a dismiss and 20 s of watchdog time must still leave MainActivity
        // started only once.
        host.run(20000);
        assertEquals(1, mainStarts());
    }

    @Test
    public void watchdogsEndTheSplashWhenTheSdkStaysSilent() throws Exception {
        // Waiting for the SDK: 15 s.
        host.run(0);
        // Forces the SDK back to not ready after start-up, so the splash sits in its wait-for-SDK
        // state.
        ReflectionHelpers.setField(app, "sdkReady", false);
        splash();
        // No start at 14.9 s and one by 15.1 s brackets the 15 s wait.
        host.run(14900);
        assertEquals(0, mainStarts());
        host.run(200);
        assertEquals(1, mainStarts());

        // Loading: 10 s. The SDK turns ready; the load never answers.
        freq.edit().clear().apply();
        // The preferences were cleared above so that the frequency rules cannot skip this second
        // splash.
        SplashActivity loading = splash();
        ((Runnable) Host.field(app, "onSdkReadyCallback")).run();
        ((SplashAd) Host.field(loading, "splashAd")).destory();
        // Running the stored ready callback started the load, and destory was called on the ad, so
        // no answer arrives. The start lands between 9.9 s and 10.1 s, making it the second
        // overall.
        host.run(9900);
        assertEquals(1, mainStarts());
        host.run(200);
        assertEquals(2, mainStarts());

        // Showing: 8 s after the ad is shown, when it never dismisses.
        ReflectionHelpers.setField(app, "sdkReady", true);
        // sdkReady was set back to true above, so this splash goes straight to loading.
        freq.edit().clear().apply();
        SplashActivity showing = splash();
        // Lets the ad load and show. Calling destory afterwards means no dismiss ever comes, and
        // the show watchdog fires between 7.9 s and 8.1 s.
        host.run(0);
        ((SplashAd) Host.field(showing, "splashAd")).destory();
        host.run(7900);
        assertEquals(2, mainStarts());
        host.run(200);
        assertEquals(3, mainStarts());
    }

    // ─── Reward video ───

    @Test
    public void aWatchedRewardVideoClaimsTheReward() throws Exception {
        // host.main runs start-up on the looper, so by now the reward video is preloaded.
        MainActivity main = host.main();
        assertEquals(true, Host.call(main, "isRewardAdReady"));
        // The argument comes back as the argument of adClaimReward in the page script.
        Host.call(main, "showRewardAd", 3);
        host.run(0);
        assertEquals("javascript:_this.adClaimReward(3)", lastJs(main));
        // Claiming immediately loads the next video, so a second show needs no wait.
        assertEquals("the next one is preloaded", true, Host.call(main, "isRewardAdReady"));

        Host.call(main, "showRewardAd", 7);
        host.run(0);
        assertEquals("javascript:_this.adClaimReward(7)", lastJs(main));
        // The claim script stays last until 1.4 s. By 1.6 s a script containing
        // adRenderFirstChargeAdBtn follows it.
        host.run(1400);
        assertEquals("javascript:_this.adClaimReward(7)", lastJs(main));
        host.run(200);
        assertTrue(lastJs(main).contains("_this.adRenderFirstChargeAdBtn()"));
    }

    @Test
    public void aCloseWithoutRewardOrAShowErrorResetsThePage() throws Exception {
        MainActivity main = host.main();
        // The SDK ad's private listener, fired by hand to play a close or an error.
        RewardVideoListener listener = (RewardVideoListener) Host.field(Host.field(main, "rewardVideoAd"), "listener");
        // Sets the reward type as if the page had called showRewardAd(2).
        ReflectionHelpers.setField(main, "pendingRewardType", 2);
        listener.onADShow();
        // A close with no reward callback before it must toast, reset the page and claim nothing.
        listener.onAdClose();
        assertEquals("未完整观看广告，无法领取奖励", ShadowToast.getTextOfLatestToast());
        assertTrue(lastJs(main).startsWith(RESET_JS));
        assertFalse(lastJs(main).contains("adClaimReward"));

        ((android.webkit.WebView) main.findViewById(R.id.webview)).evaluateJavascript("", null);
        // Evaluating an empty script first made the last script "", so the reset seen next must
        // come from the show error itself.
        listener.onADShowError("video broken");
        assertTrue(lastJs(main).startsWith(RESET_JS));
        // A show error also marks the video as not ready.
        assertEquals(false, Host.call(main, "isRewardAdReady"));
        assertFailTipShown(main);
    }

    @Test
    public void withNoReadyAdItLoadsPollsAndGivesUpAfter24Polls() throws Exception {
        MainActivity main = host.main();
        // A network that never fills: loads go unanswered.
        RewardVideoAd silent = new RewardVideoAd(main, new RewardVideoConfig.Builder().build()) {
            @Override
            public void loadRewardVideo(RewardVideoListener listener) {
            }
        };
        ReflectionHelpers.setField(main, "rewardVideoAd", silent);
        // Marking the video as not ready forces showRewardAd onto its load-and-poll path.
        ReflectionHelpers.setField(main, "rewardReady", false);
        Host.call(main, "showRewardAd", 1);
        assertEquals(false, Host.call(main, "isRewardAdReady"));
        // No script at all until 11.9 s. By 12.1 s the page is reset and the failure tip is
        // visible.
        host.run(11900);
        assertNull(lastJs(main));
        host.run(200);
        assertTrue(lastJs(main).startsWith(RESET_JS));
        assertFailTipShown(main);
    }

    @Test
    public void anAdThatLoadsWhilePollingIsShown() throws Exception {
        MainActivity main = host.main();
        // The real ad is kept, so the load that starts while polling answers through the test SDK.
        RewardVideoAd real = (RewardVideoAd) Host.field(main, "rewardVideoAd");
        ReflectionHelpers.setField(main, "rewardReady", false);
        Host.call(main, "showRewardAd", 4);
        // Within 600 ms the load answers and the poll shows the ad. The ad object is the same one,
        // not a replacement.
        host.run(600);
        assertSame(real, Host.field(main, "rewardVideoAd"));
        assertEquals("javascript:_this.adClaimReward(4)", lastJs(main));
    }

    private static void assertFailTipShown(MainActivity main) throws Exception {
        android.widget.TextView tip = (android.widget.TextView) Host.field(main, "adFailTip");
        assertEquals("抱歉，广告加载失败", tip.getText().toString());
        assertEquals(View.VISIBLE, tip.getVisibility());
    }

    // ─── Interstitial ───

    private int shownToday() {
        // Read straight from the preferences, so it reflects only what the app saved.
        return freq.getInt("interstitial_count", 0);
    }

    /** Lets time pass for the interstitial rules, which read the wall clock. */
    private void pass(MainActivity main, long millis) throws Exception {
        // Moving the last show time back by millis has the same effect as millis passing on the
        // wall clock. The cool-down start, when set (above 0), is moved back by the same amount.
        ReflectionHelpers.setField(main, "lastInterstitialTime", (long) Host.field(main, "lastInterstitialTime") - millis);
        long coolDown = freq.getLong("inter_cooldown_start", 0);
        if (coolDown > 0) freq.edit().putLong("inter_cooldown_start", coolDown - millis).apply();
    }

    @Test
    public void anInterstitialIsShownWhenLoadedAndAfterTheGap() throws Exception {
        MainActivity main = host.main();
        // The looper run lets the loaded ad show and the daily count rise to 1.
        Host.call(main, "showInterstitialAd");
        host.run(0);
        assertEquals(1, shownToday());
        // 59 s is short of the 60 s gap, while 59 s plus 1.1 s makes 60.1 s, past it.
        pass(main, 59_000);
        Host.call(main, "showInterstitialAd");
        host.run(0);
        assertEquals("60 s have not passed", 1, shownToday());
        pass(main, 1_100);
        Host.call(main, "showInterstitialAd");
        host.run(0);
        assertEquals(2, shownToday());
    }

    @Test
    public void tenADayThenNoneUntilTheDateChanges() throws Exception {
        host.run(0);
        // The interstitial day is stored under "date", apart from splash_date. A count of 10
        // blocks any show today.
        freq.edit().putString("date", DateFormat.getDateInstance().format(new Date()))
                .putInt("interstitial_count", 10).apply();
        MainActivity main = host.main();
        Host.call(main, "showInterstitialAd");
        host.run(0);
        assertEquals(10, shownToday());

        // With a stale date, starting MainActivity resets the count to 0 during start-up, before
        // any show.
        freq.edit().putString("date", "yesterday").apply();
        MainActivity next = host.main();
        assertEquals(0, shownToday());
        Host.call(next, "showInterstitialAd");
        host.run(0);
        assertEquals(1, shownToday());
    }

    /** The page asks for an interstitial that many times, a minute apart; the user closes each. */
    private void showAndClose(MainActivity main, int times) throws Exception {
        // Each round shows one ad and then moves the clock 61 s, past the 60 s gap. The close
        // count rises by one per round, so each ad ends in a close here.
        for (int i = 0; i < times; i++) {
            Host.call(main, "showInterstitialAd");
            host.run(0);
            pass(main, 61_000);
        }
    }

    @Test
    public void threeClosesInARowStartATwoHourCoolDownAndAClickResetsTheCount() throws Exception {
        MainActivity main = host.main();
        showAndClose(main, 2);
        assertEquals(2, freq.getInt("inter_close_count", 0));
        ((InterstitialListener) Host.field(Host.field(main, "interstitialAd"), "listener")).onADClick();
        // A click on the ad resets the run of closes to 0.
        assertEquals(0, freq.getInt("inter_close_count", 0));

        // Three closes in a row, after the reset, set the cool-down start. The daily total is 2 +
        // 3 = 5.
        showAndClose(main, 3);
        assertEquals(5, shownToday());
        assertTrue(freq.getLong("inter_cooldown_start", 0) > 0);
        Host.call(main, "showInterstitialAd");
        host.run(0);
        assertEquals("cooling down", 5, shownToday());
        // The last round had already moved the cool-down start back 61 s. Adding 2 h minus 61 s
        // puts it exactly two hours back, and the show is allowed again.
        pass(main, 2 * 60 * 60 * 1000 - 61_000);
        Host.call(main, "showInterstitialAd");
        host.run(0);
        assertEquals(6, shownToday());
    }

    @Test
    public void anInterstitialShowErrorShowsTheFailTip() throws Exception {
        MainActivity main = host.main();
        ((InterstitialListener) Host.field(Host.field(main, "interstitialAd"), "listener")).onShowError("broken");
        // A show error from the listener shows the failure tip and clears interstitialReady.
        assertFailTipShown(main);
        assertEquals(false, Host.field(main, "interstitialReady"));
        host.run(1600);
        // The tip hides again within 1.6 s.
        assertEquals(View.GONE, ((View) Host.field(main, "adFailTip")).getVisibility());
    }

    // ─── Banner ───

    @Test
    public void showBannerShowsAndRefreshesEvery30sUntilHidden() throws Exception {
        MainActivity main = host.main();
        // The wrapper holds the banner and its close button. The container holds only the ad view.
        FrameLayout wrapper = main.findViewById(R.id.banner_wrapper);
        FrameLayout container = main.findViewById(R.id.banner_container);
        assertEquals(View.GONE, wrapper.getVisibility());
        Host.call(main, "showBanner");
        host.run(0);
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertEquals(1, container.getChildCount());
        View first = container.getChildAt(0);
        // After 30 s the container still holds one child, but a new view has replaced the first.
        host.run(30_000);
        assertEquals(1, container.getChildCount());
        assertNotEquals("reloaded", first, container.getChildAt(0));

        Host.call(main, "hideBanner");
        assertEquals(View.GONE, wrapper.getVisibility());
        host.run(60_000);
        // After hideBanner the container is empty, and 60 s later no refresh has filled it again.
        assertEquals("no refresh after hiding", 0, container.getChildCount());

        Host.call(main, "showBanner");
        host.run(0);
        // The close button hides the banner and stops the refresh, just as hideBanner does.
        main.findViewById(R.id.banner_close).performClick();
        assertEquals(View.GONE, wrapper.getVisibility());
        host.run(60_000);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void aFailedBannerLoadHidesIt() throws Exception {
        MainActivity main = host.main();
        Host.call(main, "showBanner");
        host.run(0);
        ((BannerListener) Host.field(Host.field(main, "bannerAd"), "listener")).onLoadFail(new AdError(3, "no fill"));
        // A load failure hides the wrapper but keeps the 30 s refresh scheduled, and the refresh
        // shows the banner again.
        assertEquals(View.GONE, main.findViewById(R.id.banner_wrapper).getVisibility());
        host.run(30_000);
        assertEquals("the next refresh shows it again", View.VISIBLE, main.findViewById(R.id.banner_wrapper).getVisibility());
    }

    @Test
    public void showBannerBeforeTheBannerExistsDoesNothing() throws Exception {
        host.run(0);
        // Built outside Host, with no looper idle after resume, so bannerAd has not been set yet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertNull(Host.field(main, "bannerAd"));
        // With bannerAd null, showBanner must not throw and must leave the wrapper hidden.
        Host.call(main, "showBanner");
        assertEquals(View.GONE, main.findViewById(R.id.banner_wrapper).getVisibility());
    }
}
