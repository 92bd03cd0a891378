/*
 * Tests MainActivity's screen: the game URL it loads and the WebView settings, the environment
 * checks that finish it with a toast, how its WebViewClient routes links and serves certain images
 * from assets, and how its WebChromeClient hands a picked image to the page. Links, intercepts and
 * the file chooser are exercised by calling the clients directly, while Host collects intents that
 * leave the app.
 */
package com.norvedex.laodeng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final Host host = new Host();


    // ─── Game screen ───

    @Test
    public void theGameScreenLoadsTheGameWithATimestamp() throws Exception {
        MainActivity main = host.main();
        assertFalse(main.isFinishing());
        // The URL must end in a t parameter of digits.
        assertTrue(Host.web(main).getLastLoadedUrl().matches("https://game\\.example/shentou/index\\.html\\?t=\\d+"));
        assertTrue(((WebView) main.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
                ((WebView) main.findViewById(R.id.webview)).getSettings().getMixedContentMode());
    }

    @Test
    public void anEmulatorOrACloneAppFinishesWithAToast() throws Exception {
        // The hardware name alone makes start-up finish. The WebView is never inflated, so
        // findViewById returns null.
        ShadowBuild.setHardware("ranchu");
        MainActivity emulator = host.main();
        assertTrue(emulator.isFinishing());
        assertEquals("检测到异常环境，无法使用", ShadowToast.getTextOfLatestToast());
        assertNull("the game is not shown", emulator.findViewById(R.id.webview));

        // Clears the hardware so that only the installed package can trigger the finish.
        ShadowBuild.reset();
        PackageInfo cloneApp = new PackageInfo();
        cloneApp.packageName = "com.qihoo.magic";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cloneApp);
        assertTrue(host.main().isFinishing());
    }

    @Test
    public void aVpnFinishesWithItsOwnToast() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Gives the active network a VPN transport. That alone finishes the screen, with its own
        // toast.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertTrue(host.main().isFinishing());
        assertEquals("检测到 VPN/代理，请关闭后再使用", ShadowToast.getTextOfLatestToast());
    }

    // ─── Routing ───

    @Test
    public void alipayIntentAndOtherSitesLeaveTheWebViewAndGamePagesLoadInIt() throws Exception {
        MainActivity main = host.main();
        WebView web = main.findViewById(R.id.webview);
        WebViewClient client = Host.web(main).getWebViewClient();

        // True means the WebView does not load the link. The run(0) lets Host move the started
        // intents, which have no component, into outside.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "alipay://pay"));
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        host.run(0);
        assertEquals(3, host.outside.size());
        assertEquals(Uri.parse("alipays://platformapi/startapp?appId=1"), host.outside.get(0).getData());
        assertEquals(Intent.ACTION_VIEW, host.outside.get(1).getAction());
        Intent parsed = host.outside.get(2);
        // The intent: URL becomes an Intent with the scheme it names, the BROWSABLE category and
        // no explicit component.
        assertEquals("zxing", parsed.getScheme());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(parsed.getComponent());
        assertTrue(Host.web(main).getLastLoadedUrl().startsWith("https://game.example/"));

        // No app handles it: the failure is caught and the link still does not load here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://x/#Intent;scheme=nothing;end"));
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://%zz#Intent;end"));
        assertTrue(Host.web(main).getLastLoadedUrl().startsWith("https://game.example/"));

        // A link on the game's own host also returns true, but the client loads it into the
        // WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://game.example/shop.html"));
        assertEquals("https://game.example/shop.html", Host.web(main).getLastLoadedUrl());
        // A link to another host returns true and is not loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        assertEquals("other sites do not load here", "https://game.example/shop.html", Host.web(main).getLastLoadedUrl());
    }

    /**
     * A minimal GET request that only carries the URL, with no headers and not for the main frame.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void mysteryAndSeedImagesComeFromAssetsWhenThere() throws Exception {
        MainActivity main = host.main();
        WebView web = main.findViewById(R.id.webview);
        WebViewClient client = Host.web(main).getWebViewClient();

        // A .png under comp/jianti/mystery is served from assets as image/png with an
        // Access-Control-Allow-Origin of *. The test asset's body is "PNG".
        WebResourceResponse hit = client.shouldInterceptRequest(web,
                request("https://cdn.example/comp/jianti/mystery/seed.png"));
        assertEquals("image/png", hit.getMimeType());
        assertEquals("*", hit.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("PNG", new String(hit.getData().readAllBytes()));

        // When the asset file is missing, null is returned and the WebView fetches the image
        // itself.
        assertNull("a miss goes to the network",
                client.shouldInterceptRequest(web, request("https://cdn.example/comp/jianti/zhongzi/none.png")));
        // Another folder or a non-png file is not intercepted either.
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.example/comp/other/seed.png")));
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.example/comp/jianti/mystery/seed.jpg")));
    }

    // ─── File input ───

    @Test
    public void theFileChooserPicksAnImageAndHandsItToThePageOnce() throws Exception {
        MainActivity main = host.main();
        WebView web = main.findViewById(R.id.webview);
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        ValueCallback<Uri[]> firstCallback = first::add;
        // The chooser returns true. Opening a second one hands null to the first callback exactly
        // once.
        assertTrue(Host.web(main).getWebChromeClient().onShowFileChooser(web, firstCallback, null));
        assertTrue(Host.web(main).getWebChromeClient().onShowFileChooser(web, second::add, null));
        assertEquals("the earlier chooser is cancelled", 1, first.size());
        assertNull(first.get(0));

        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, picker.requestCode);
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().setData(image));
        // The result is delivered twice, but the callback receives the picked image only once.
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[]{image}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        Host.web(main).getWebChromeClient().onShowFileChooser(web, cancelled::add, null);
        // A cancelled pick hands null to the waiting callback.
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }
}
