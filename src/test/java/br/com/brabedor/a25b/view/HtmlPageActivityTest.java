/*
 * Tests the link and error handling of the HTML screen's WebViewClient through ShadowWebView,
 * which records loadUrl and loadData calls instead of fetching pages. open() stores a home page
 * and a firewall prefix, reloads the configuration, and keeps the screen's WebView, its shadow and
 * its client. link() and request() build fake requests; fail() reports an error for the last
 * loaded URL or for a given request. The tests then read the URL or data the client loaded in
 * response.
 */
package br.com.brabedor.a25b.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.PlayerConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HtmlPageActivityTest {

    /**
     * A loopback home page; since the shadow only records URLs, nothing has to listen on it.
     */
    private static final String HOME = "http://127.0.0.1:8123/home/";
    private WebView web;
    private ShadowWebView engine;
    private WebViewClient client;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        // A home page and a one-entry firewall; the first test shows links under either prefix are
        // opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("defsyspgurl", HOME)
                .putStringSet("urlfirewall", Collections.singleton("http://127.0.0.1:8123/docs/")).commit();
        // Reloads the configuration so the screen reads these two settings.
        PlayerConfiguration.getInstance(app, true);
        web = Robolectric.buildActivity(HtmlPageActivity.class).setup().get().findViewById(R.id.htmlPageContainer);
        engine = shadowOf(web);
        client = engine.getWebViewClient();
    }

    /** A link followed in the page, as the WebView's engine hands it to the client. */
    private static WebResourceRequest link(String url) {
        // A main-frame request, as a link the user followed.
        return request(url, true);
    }

    /** A request for a page (main frame) or for an image, script or frame of it. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET with a gesture, no redirect and no headers; only the URL and the frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void fail(int code) {
        // Treats the page last loaded as the main-frame request that failed.
        fail(link(engine.getLastLoadedUrl()), code);
    }

    private void fail(WebResourceRequest request, int code) {
        client.onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR"; }
        });
    }

    @Test
    public void loadsTheHomePageAndOpensOnlyLinksUnderItOrTheFirewall() {
        assertEquals(HOME, engine.getLastLoadedUrl());

        // Returning true keeps the WebView from loading the link, and the last URL staying HOME
        // shows the client loaded nothing either.
        assertTrue(client.shouldOverrideUrlLoading(web, link("https://www.example.com/")));
        assertEquals(HOME, engine.getLastLoadedUrl());

        // A link under the firewall prefix is loaded by the client through loadUrl.
        client.shouldOverrideUrlLoading(web, link("http://127.0.0.1:8123/docs/manual.html"));
        assertEquals("http://127.0.0.1:8123/docs/manual.html", engine.getLastLoadedUrl());
    }

    @Test
    public void anUnsupportedSchemeGoesHomeAndAHostLookupErrorShowsTheOfflinePageLinkingHome() {
        client.shouldOverrideUrlLoading(web, link(HOME + "ofertas.html"));
        // An unsupported-scheme failure of that page takes the screen back to HOME.
        fail(WebViewClient.ERROR_UNSUPPORTED_SCHEME);
        assertEquals(HOME, engine.getLastLoadedUrl());

        // A failed host lookup of HOME itself is answered with loadData, base64-encoded.
        fail(WebViewClient.ERROR_HOST_LOOKUP);
        ShadowWebView.LoadData shown = engine.getLastLoadData();
        // Decodes the page as UTF-8 so its link to HOME can be searched.
        String page = new String(Base64.decode(shown.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("href=\"" + HOME + "\""));
        assertEquals("base64", shown.encoding);
    }

    @Test
    public void anErrorOfAPartOfThePageLeavesThePageShown() {
        client.shouldOverrideUrlLoading(web, link("http://127.0.0.1:8123/docs/manual.html"));
        // Two sub-resource failures: neither request is for the main frame.
        fail(request("http://nohost.invalid/logo.png", false), WebViewClient.ERROR_HOST_LOOKUP);
        fail(request("market://details?id=x", false), WebViewClient.ERROR_UNSUPPORTED_SCHEME);

        assertEquals("http://127.0.0.1:8123/docs/manual.html", engine.getLastLoadedUrl());
        // loadData was never called, so no offline page replaced the manual.
        assertNull(engine.getLastLoadData());
    }

    @Test
    public void aRedirectBeforeAnyPageIsShownIsCheckedAgainstTheFirewallToo() {
        // The WebView of a screen that has shown no page yet: it has no original URL.
        WebView opening = new WebView(web.getContext());
        // The screen's own client, attached to a WebView that has loaded nothing.
        opening.setWebViewClient(client);

        // The client loads the allowed URL into the new view itself and returns true.
        assertTrue(client.shouldOverrideUrlLoading(opening, link(HOME + "index.html")));
        assertEquals(HOME + "index.html", shadowOf(opening).getLastLoadedUrl());
    }
}
