/*
 * Shows a full-screen WebView that opens the configured home page and follows a link only when its
 * URL begins with an entry of an allow list built in onCreate, with the home page as the list's
 * first entry. The WebViewClient held in a field receives every navigation and load event. Most of
 * its callbacks only log through logBrowserAction, using truncate to shorten long URLs.
 * shouldOverrideUrlLoading enforces the list, and onReceivedError recovers from failures of the
 * main page. A failed host lookup shows a bundled offline page that loadHtmlData reads, that is
 * filled with the home URL and that is kept as Base64 in errors, so the resource is read once per
 * activity.
 */
package br.com.brabedor.a25b.view;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.DataBaseStorage;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.controller.TouchableVewController;
import br.com.brabedor.a25b.databinding.ActivityHtmlpageBinding;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class HtmlPageActivity extends AppCompatActivity {
    public static final String TAG = HtmlPageActivity.class.getSimpleName();
    private ActivityHtmlpageBinding binding;
    private DataBaseStorage db;
    private WebView mainContainer;
    private PlayerConfiguration pc;
    private TouchableVewController tc;
    /**
     * Allow list of URL prefixes. Index 0 is always the home page because onCreate adds it before
     * the configured permissions, and onReceivedError relies on that to return home.
     */
    private final List<String> firewall = new ArrayList<>();
    /**
     * Base64-encoded offline pages keyed by raw resource id, filled on demand by onReceivedError.
     */
    private final LinkedHashMap<Integer, String> errors = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        binding = ActivityHtmlpageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        mainContainer = binding.htmlPageContainer;
        WebSettings websettings = mainContainer.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setAllowContentAccess(true);
        websettings.setLoadWithOverviewMode(true);
        // The client must be installed before the loadUrl at the end of onCreate, or the first
        // page load would miss the error handling and logging below.
        mainContainer.setWebViewClient(webViewClient);
        // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them only
        // briefly before they hide again.
        mainContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        db = DataBaseStorage.getInstance(this);
        db.open();

        pc = PlayerConfiguration.getInstance(this);
        // Because home is also the first allow-list entry, links that start with it are always
        // followed.
        String home = pc.getDefaultSystemPageUrl();
        // SO PERMITE O ACESSO A URLs LISTADAS NO FIREWALL
        firewall.add(home);
        Set<String> accepts = pc.getFirewallPermissions();
        // Each configured permission is appended after home; a duplicate only adds a prefix that
        // already matches.
        for (String accept : accepts) {
            firewall.add(accept);
        }

        // LIMPA AS PAGINAS DE ERRO ARMZENADAS
        errors.clear();

        // CARREGA A PAGINA PRINCIPAL
        mainContainer.loadUrl(home);

        tc = new TouchableVewController(this, pc, mainContainer);
        tc.hide();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The field initializer runs before onCreate, so the client exists when onCreate installs it;
     * its callbacks read firewall and errors of this same activity.
     */
    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logBrowserAction(String.format("onPageStarted URL: %s", truncate(url)));
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The default answer is only logged. The method makes its own decision and returns
            // true on every path, so the WebView never follows a link by itself.
            boolean override = super.shouldOverrideUrlLoading(view, request);
            String url = request.getUrl().toString();
            String origin = view.getOriginalUrl();
            logBrowserAction(String.format("shouldOverrideUrlLoading FROM: %s, TO: %s, OVERRIDE: %s", truncate(origin), truncate(url), override));
            // Prefix match in list order: an entry equal to the home URL lets through pages
            // beneath it and also any URL that merely begins with the same characters. An allowed
            // URL is loaded explicitly, since returning true cancels the WebView's own navigation.
            for (String rq : firewall) {
                if (url.startsWith(rq)) {
                    view.loadUrl(url);
                    return true;
                }
            }
            // A blocked link is only logged; the current page stays on screen.
            Log.i(TAG, "Acesso ao recurso não é permitido");
            return true;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            logBrowserAction(String.format("onPageFinished URL: %s", truncate(url)));
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            logBrowserAction(String.format("onLoadResource URL: %s", truncate(url)));
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            logBrowserAction(String.format("onPageCommitVisible URL: %s", truncate(url)));
        }


        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            super.onReceivedError(view, request, error);
            String url = request.getUrl().toString();
            Log.e(TAG, String.format("onReceivedError URL: %s, CODE: %d, ERRO: %s", truncate(url), error.getErrorCode(), error.getDescription()));
            // An error of a page's image, script or frame leaves the page as it is.
            if (!request.isForMainFrame()) {
                return;
            }
            // An unsupported scheme takes the kiosk back to the home page.
            if (error.getErrorCode() == ERROR_UNSUPPORTED_SCHEME) {
                // O ERRO AO ACESSAR UMA PAGINA REMOTA, JA QUE SO FICA NESSE PORTAL, TENTA RECARREGAR ELA
                view.loadUrl(firewall.get(0));
            }
            // A failed host lookup is the usual result of having no network.
            if (error.getErrorCode() == ERROR_HOST_LOOKUP) {
                // SE E UM ERRO DE CONECCAO, CARREGA UMA PAGINA PADRAO ARMAZENADA LOCALMENTE
                String encodedHtml = errors.get(R.raw.page_offline);
                // The first host-lookup failure builds the page: the {url} placeholder in the raw
                // HTML becomes the home URL, and the text is Base64-encoded without padding and
                // stored. Later failures reuse the stored string.
                if (encodedHtml == null) {
                    String unencodedHtml = loadHtmlData(R.raw.page_offline, "OFFLINE_PAGE");
                    unencodedHtml = unencodedHtml.replace("{url}", firewall.get(0));
                    encodedHtml = Base64.encodeToString(unencodedHtml.getBytes(), Base64.NO_PADDING);
                    errors.put(R.raw.page_offline, encodedHtml);
                }
                // With the base64 encoding, characters such as '#' and '%' in the raw HTML are not
                // read as URL syntax.
                view.loadData(encodedHtml, "text/html", "base64");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            String url = request.getUrl().toString();
            // HTTP error statuses are only logged; the server's own error response is still
            // displayed.
            logBrowserAction(String.format("onReceivedHttpError URL: %s, CODE: %s, ERROR: %s", truncate(url), errorResponse.getStatusCode(), errorResponse));
        }


        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            super.onFormResubmission(view, dontResend, resend);
            logBrowserAction(String.format("onFormResubmission MESSAGES: %s, %s", dontResend, resend));
        }


        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            logBrowserAction(String.format("doUpdateVisitedHistory URL: %s, RELOADED: %s", truncate(url), isReload));
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling cancels the request, so a page with a certificate error does
            // not load; this only adds a log line.
            super.onReceivedSslError(view, handler, error);
            logBrowserAction(String.format("onReceivedSslError HANDLER: %s, ERROR: %s", handler, error));
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            // The default handling cancels the request, so no client certificate is sent.
            super.onReceivedClientCertRequest(view, request);
            logBrowserAction(String.format("onReceivedClientCertRequest URL: %s", request.toString()));
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The default handling cancels the request, so pages needing HTTP authentication are
            // not shown.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
            logBrowserAction(String.format("onReceivedHttpAuthRequest HOST: %s, HANDLER: %s, REALM: %s", host, handler, realm));
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // The default decision is returned, so the WebView itself still receives key events.
            boolean b = super.shouldOverrideKeyEvent(view, event);
            logBrowserAction(String.format("shouldOverrideKeyEvent OVERRIDE: %s, KEYEVENT: %s", b, event));
            return b;
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
            logBrowserAction(String.format("onUnhandledKeyEvent KEYEVENT: %s", event));
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            logBrowserAction(String.format("onScaleChanged Escala de %f para %f", oldScale, newScale));

        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
            logBrowserAction(String.format("onReceivedLoginRequest REALM: %s, ACCOUNT: %s, ARGS: %s", realm, account, args));
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The default result is returned unchanged, which leaves the platform's handling of a
            // lost renderer in effect.
            boolean b = super.onRenderProcessGone(view, detail);
            logBrowserAction(String.format("onRenderProcessGone GONE: %s, DETAIL: %s", b, detail));
            return b;
        }

        @Override
        public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
            super.onSafeBrowsingHit(view, request, threatType, callback);
            logBrowserAction(String.format("onSafeBrowsingHit URL: %s, THREAT: %d, CALLBACK: %s", request.getUrl().toString(), threatType, callback));
        }
    };

    /**
     * Shared outlet for all callback logging, at info level under TAG.
     */
    public void logBrowserAction(String text) {
        Log.i(TAG, text);
    }

    /**
     * Shortens URLs for logging: a URL longer than 100 characters is cut to its first 21
     * characters, and a shorter or null one is returned unchanged.
     */
    private String truncate(String url) {
        if (url != null && url.length() > 100) {
            return url.substring(0, 21);
        }
        return url;
    }

    /**
     * Reads a raw resource into a String in 1024-char chunks using the default charset; name only
     * labels the log line. Any exception is printed and the text read so far is returned, so a
     * failed read gives a partial or empty page rather than null. The stream is closed in finally
     * either way.
     */
    private String loadHtmlData(int htmlFile, String name) {
        Log.d(TAG, String.format("Carregando pagina estática do arquivo: %s", name));
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        InputStream is = getApplicationContext().getResources().openRawResource(htmlFile);
        try {
            Reader reader = new InputStreamReader(is);
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return writer.toString();
    }
}
