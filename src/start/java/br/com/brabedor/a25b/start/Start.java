package br.com.brabedor.a25b.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the app with Robolectric as its device, the way a user starts it: the launcher activity of
 * the manifest, then whatever the app itself starts. It plays the system's part only: it creates
 * the services that the app binds or starts and hands their binders to the app's connections,
 * launches the activities that the app starts, finishes the ones that finish, and runs the main
 * looper in step with real time. The app's log goes to stdout.
 *
 * Start SECONDS [--media=DIR] [--android-id=ID] [--video=NAME:WIDTHxHEIGHT:BITRATE ...] [key=value ...] [user input ...]
 *   key=value: written to the default SharedPreferences (true/false as booleans, whole numbers as
 *   ints, urlfirewall as a comma-separated set, anything else as a string);
 *   --media: a folder whose files are copied into the Midias folder of external storage;
 *   --android-id: the device's Settings.Secure.ANDROID_ID;
 *   --video: the size and bitrate that the device's MediaMetadataRetriever reports for a video of
 *   Midias (the device also has an H.264 decoder, so that the player can play videos).
 * The user's input, each at a second of the run, on the screen shown then:
 *   --tap=S:NAME     taps the view whose id name or text is NAME;
 *   --touch=S:X,Y    touches the screen at X,Y;
 *   --swipe=S:X1,Y1,X2,Y2  drags a finger from X1,Y1 to X2,Y2 in 200 ms;
 *   --back=S         presses back;
 *   --launch=S       starts the app again from its launcher icon;
 *   --link=S:URL     follows a link to URL in the WebView shown (its engine asks the app's
 *                    WebViewClient shouldOverrideUrlLoading, and loads URL if the client lets it);
 *   --web-error=S:CODE  the WebView's engine reports error CODE (WebViewClient.ERROR_*, e.g. -2
 *                    host lookup, -10 unsupported scheme) for its current page.
 * The WebView's engine (WebEngine) fetches each page that the app loads (http and https for real,
 * loadData's data as given) and reports it to the app's WebViewClient, as a browser does.
 * The device's PDF engine (PdfEngine) opens a PDF and reads its pages' count and sizes, but draws
 * no page: Robolectric has no PDF renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.SystemContext.class, Start.WebEngine.class, Start.PdfEngine.class})
public class Start {

    private static final String TAG = "Start";
    private static final String ARGS = "start.args";
    // One instance per component for the whole run, as the system keeps one; startId counts starts
    // across all services, starting at 1.
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static int startId;

    public static void main(String[] args) {
        // JUnitCore creates the test itself, so the arguments reach it through a property, one per
        // line, which also keeps spaces inside them.
        System.setProperty(ARGS, String.join("\n", args));
        System.setProperty("robolectric.logging", "stdout");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> args = Arrays.asList(System.getProperty(ARGS).split("\n"));
        long seconds = Long.parseLong(args.get(0));
        List<String[]> input = new ArrayList<>();
        String androidId = "5f1c0a25b0d3e7a9";
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String arg : args.subList(1, args.size())) {
            // Split at the first '=' only, so a value may contain '='.
            String[] kv = arg.split("=", 2);
            if (kv[0].equals("--media")) {
                File midias = new File(Environment.getExternalStorageDirectory(), "Midias");
                midias.mkdirs();
                for (File f : new File(kv[1]).listFiles()) {
                    Files.copy(f.toPath(), new File(midias, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (kv[0].equals("--tap") || kv[0].equals("--touch") || kv[0].equals("--swipe") || kv[0].equals("--back")
                    || kv[0].equals("--launch") || kv[0].equals("--link") || kv[0].equals("--web-error")) {
                String[] at = kv[1].split(":", 2);
                input.add(new String[]{at[0], kv[0], at.length > 1 ? at[1] : ""});
            } else if (kv[0].equals("--android-id")) {
                androidId = kv[1];
            } else if (kv[0].equals("--video")) {
                videoMetadata(kv[1]);
            } else if (kv[0].equals("urlfirewall")) {
                settings.putStringSet(kv[0], new LinkedHashSet<>(Arrays.asList(kv[1].split(","))));
            } else if (kv[1].equals("true") || kv[1].equals("false")) {
                settings.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv[1].matches("-?\\d+")) {
                settings.putInt(kv[0], Integer.parseInt(kv[1]));
            } else {
                settings.putString(kv[0], kv[1]);
            }
        }
        // commit writes synchronously, so the settings are in place before the launcher activity
        // reads them.
        settings.commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // The kiosk's user grants what the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        videoDecoder();
        // An activity that nothing on the device handles fails to start, as on a device.
        shadowOf(app).checkActivities(true);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<ActivityController<?>> stack = new ArrayDeque<>();
        launch(launcher, stack);

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long begin = System.currentTimeMillis();
        long last = begin;
        long end = last + seconds * 1000;
        // Each step sleeps about 20 ms and then advances the main looper by the real time that
        // passed, so posted delays run in real time.
        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(now - last));
            last = now;
            // A copy, so due events can be removed while the list is walked. Events due in the
            // same step run in argument order.
            for (String[] event : new ArrayList<>(input)) {
                // Nothing is delivered while the stack is empty; an event whose second has passed
                // is delivered at the first step that has an activity.
                if (now - begin >= Double.parseDouble(event[0]) * 1000 && !stack.isEmpty()) {
                    input.remove(event);
                    userInput(event[1], event[2], stack.peek().get(), launcher, stack);
                }
            }
            List<ActivityController<?>> finished = new ArrayList<>();
            // A finishing activity is paused now and only stopped and destroyed after the next one
            // is shown, which is the system's order.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                ActivityController<?> done = stack.pop();
                done.pause();
                finished.add(done);
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            Intent started;
            // Activities that the app started during this step, including from user input or from
            // the activity just resumed.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                launch(started, stack);
            }
            for (ActivityController<?> done : finished) {
                done.stop().destroy();
            }
        }
        Log.i(TAG, "Fim da execução");
    }

    private static void userInput(String kind, String value, Activity top, Intent launcher,
                                  Deque<ActivityController<?>> stack) throws ClassNotFoundException {
        Log.i(TAG, String.format("Usuário: %s %s em %s", kind, value, top.getClass().getSimpleName()));
        View root = top.getWindow().getDecorView();
        if (kind.equals("--tap")) {
            // An id name wins. Otherwise the first shown TextView whose text equals NAME exactly
            // is taken.
            int id = top.getResources().getIdentifier(value, "id", top.getPackageName());
            View view = id != 0 ? root.findViewById(id) : find(root, v -> v instanceof TextView && v.isShown()
                    && value.equals(((TextView) v).getText().toString()));
            // Climbs to the nearest clickable ancestor, as a touch on a label inside a clickable
            // row reaches the row.
            while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view == null) {
                Log.w(TAG, "Nada para tocar: " + value);
            } else if (!view.isEnabled()) {
                Log.w(TAG, "Desativado, o toque não age: " + value);
            } else {
                // A click only; no touch events are dispatched for a tap.
                view.performClick();
            }
        } else if (kind.equals("--touch")) {
            String[] xy = value.split(",");
            long time = SystemClock.uptimeMillis();
            float x = Float.parseFloat(xy[0]);
            float y = Float.parseFloat(xy[1]);
            // Down and up at the same point, 50 ms apart.
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else if (kind.equals("--swipe")) {
            float[] p = new float[4];
            String[] xy = value.split(",");
            for (int i = 0; i < 4; i++) {
                p[i] = Float.parseFloat(xy[i]);
            }
            long time = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
            // Ten steps of 20 ms make 200 ms, and the tenth is the UP. From 0,0 to 100,0 the moves
            // are at x 10 to 90 and the up is at 100.
            for (int i = 1; i <= 10; i++) {
                root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                        p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10, 0));
            }
        } else if (kind.equals("--back")) {
            // Called directly; no key event is dispatched.
            top.onBackPressed();
        } else if (kind.equals("--link") || kind.equals("--web-error")) {
            WebView web = (WebView) find(root, v -> v instanceof WebView);
            WebViewClient client = web == null ? null : shadowOf(web).getWebViewClient();
            if (client == null) {
                Log.w(TAG, "Nenhuma WebView com cliente na tela");
            } else if (kind.equals("--web-error")) {
                WebEngine.error(web, client, web.getUrl(), Integer.parseInt(value));
            } else if (!client.shouldOverrideUrlLoading(web, WebEngine.request(value))) {
                web.loadUrl(value);
            }
        } else {
            // Only --launch is left at this point.
            launch(launcher, stack);
        }
    }

    /** The first view of the tree under view (itself included) that matches. */
    private static View find(View view, Predicate<View> match) {
        // Depth first, parent before children.
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void launch(Intent intent, Deque<ActivityController<?>> stack) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // An intent that nothing handles has already failed in the app's startActivity.
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        Log.i(TAG, "Iniciando " + component.getClassName());
        // The previous activity is paused before the new one is created and resumed, and it is
        // stopped only after that, in the system's order.
        ActivityController<?> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        // setComponent gives the activity its intent with the component already resolved.
        stack.push(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
        if (previous != null) {
            previous.stop();
        }
    }

    /** The device's H.264 decoder, which hands each frame on as it is (Robolectric has no codecs). */
    private static void videoDecoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel[] levels = new CodecProfileLevel[3];
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            // Baseline, Main and High profiles, each at level 5.2.
            levels[i].level = CodecProfileLevel.AVCLevel52;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(levels).setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        // 250,000-byte input and output buffers. The codec copies each input buffer to its output.
        ShadowMediaCodec.addDecoder("device.avc.decoder", new ShadowMediaCodec.CodecConfig(250_000, 250_000, (in, out) -> out.put(in)));
    }

    /** What the device reports of a video of Midias: NAME:WIDTHxHEIGHT:BITRATE. */
    private static void videoMetadata(String spec) {
        // "clip.mp4:1920x1080:8000000" gives width 1920, height 1080 and bitrate 8000000 for
        // Midias/clip.mp4.
        String[] v = spec.split(":");
        String[] size = v[1].split("x");
        String path = new File(new File(Environment.getExternalStorageDirectory(), "Midias"), v[0]).getPath();
        // Keyed by the full path, so only a retriever given exactly this path reports the values.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, v[2]);
    }

    /** The app's own service for the intent, created on first use as the system does. */
    private static Service service(Intent intent) {
        Service service = services.get(intent.getComponent());
        if (service == null) {
            try {
                String name = intent.getComponent().getClassName();
                Log.i(TAG, "Criando o serviço " + name);
                // Created before onCreate runs, which may itself start another service.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).get();
                services.put(intent.getComponent(), service);
                service.onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    /** The system's side of bindService and startService for the app's own services. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SystemContext extends ShadowContextImpl {

        @Override
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // The service's binder is registered for this intent before super runs, so super hands
            // it to the connection. The service is created at its first bind.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service(intent).onBind(intent));
            return super.bindService(intent, connection, flags);
        }

        /** An unbind ends the binding only: the system calls onServiceDisconnected when a service dies. */
        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
        }

        @Override
        @Implementation
        protected ComponentName startService(Intent intent) {
            Service service = service(intent);
            int id = ++startId;
            // Posted to the main looper, so onStartCommand runs after the app's startService
            // returns, as on a device.
            new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, id));
            return intent.getComponent();
        }
    }

    /**
     * The WebView engine's part: each page that the app loads is fetched (http and https over the
     * network, loadData's data as given) after the app's call returns, and reported to the app's
     * WebViewClient with onPageStarted and onPageFinished, or onReceivedError when it fails.
     */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        @RealObject
        private WebView web;

        @Override
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // super records the URL, so getUrl reports the page being loaded.
            super.loadUrl(url, headers);
            // Posted, so the client hears about the page only after the app's call returns.
            new Handler(Looper.getMainLooper()).post(() -> open(url, null));
        }

        @Override
        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            super.loadData(data, mimeType, encoding);
            // The page text is decoded, but the data: URL reported to the client keeps the data as
            // the app gave it.
            String page = "base64".equals(encoding)
                    ? new String(android.util.Base64.decode(data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8) : data;
            new Handler(Looper.getMainLooper()).post(() -> open("data:" + mimeType + ("base64".equals(encoding) ? ";base64," : ",") + data, page));
        }

        private void open(String url, String page) {
            WebViewClient client = getWebViewClient();
            if (client == null) {
                return;
            }
            client.onPageStarted(web, url, null);
            String scheme = Uri.parse(url).getScheme();
            // A loaded URL with another scheme, such as file:, is started and then fails with
            // ERROR_UNSUPPORTED_SCHEME.
            if (page == null && !"http".equals(scheme) && !"https".equals(scheme)) {
                error(web, client, url, WebViewClient.ERROR_UNSUPPORTED_SCHEME);
                return;
            }
            try {
                if (page == null) {
                    // The fetch blocks the main thread for up to 5 s each to connect and to read;
                    // the next step's idleFor then catches the looper up by that time.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    int status = connection.getResponseCode();
                    // An HTTP error status still finishes the page with its error body; only
                    // network failures reach onReceivedError.
                    try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    Log.i(TAG, String.format("Motor web: HTTP %d de %s", status, url));
                }
            } catch (UnknownHostException e) {
                error(web, client, url, WebViewClient.ERROR_HOST_LOOKUP);
                return;
            } catch (IOException e) {
                error(web, client, url, WebViewClient.ERROR_CONNECT);
                return;
            }
            // The title and the links are only logged.
            Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(page);
            List<String> links = new ArrayList<>();
            for (Matcher href = Pattern.compile("(?i)href=\"([^\"]*)\"").matcher(page); href.find(); ) {
                links.add(href.group(1));
            }
            Log.i(TAG, String.format("Motor web: página \"%s\" mostrada, links: %s",
                    title.find() ? title.group(1).trim() : "", links));
            client.onPageFinished(web, url);
        }

        static void error(WebView web, WebViewClient client, String url, int code) {
            Log.i(TAG, String.format("Motor web: erro %d em %s", code, url));
            // The request is for the main frame, so clients that ignore subresource errors still
            // act on this one.
            client.onReceivedError(web, request(url), new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return code;
                }

                @Override
                public CharSequence getDescription() {
                    return "net::ERR " + code;
                }
            });
        }

        /** A request for URL in the main frame, as a user's gesture makes it. */
        static WebResourceRequest request(String url) {
            return new WebResourceRequest() {
                public Uri getUrl() {
                    return Uri.parse(url);
                }

                public boolean isForMainFrame() {
                    return true;
                }

                public boolean isRedirect() {
                    return false;
                }

                public boolean hasGesture() {
                    return true;
                }

                public String getMethod() {
                    return "GET";
                }

                public Map<String, String> getRequestHeaders() {
                    return new HashMap<>();
                }
            };
        }
    }

    /**
     * The device's PDF engine behind android.graphics.pdf.PdfRenderer (pdfium, which Robolectric
     * lacks): it opens the document and reads the count and the MediaBox sizes of its pages (pages
     * in compressed object streams are not found), but draws nothing: the pages stay blank.
     */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfEngine {
        /**
         * The last number stops at ']' as well as at whitespace, so "[0 0 612 792]" matches.
         */
        private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+([^\\s\\]]+)");
        private final List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            // The descriptor stays the caller's: PdfRenderer closes it.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!pdf.startsWith("%PDF-")) {
                throw new IOException("file not in PDF format or corrupted");
            }
            // The first MediaBox in the file, in whatever object it is, is used for any page that
            // has none of its own.
            Matcher inherited = BOX.matcher(pdf);
            boolean box = inherited.find();
            for (String object : pdf.split("endobj")) {
                // The lookahead keeps /Pages from counting as a page.
                if (Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(object).find()) {
                    Matcher own = BOX.matcher(object);
                    Matcher m = own.find() ? own : box ? inherited : null;
                    if (m == null) {
                        throw new IOException("page without MediaBox");
                    }
                    // Width is x2 - x1 and height is y2 - y1: [0 0 612 792] gives 612 x 792.
                    pages.add(new int[]{size(m, 3) - size(m, 1), size(m, 4) - size(m, 2)});
                }
            }
            if (pages.isEmpty()) {
                throw new IOException("no page found");
            }
            Log.i(TAG, String.format("Motor PDF: %d página(s) de %d x %d pt, sem desenho", pages.size(), pages.get(0)[0], pages.get(0)[1]));
        }

        private static int size(Matcher box, int group) {
            // Rounded to whole points: 595.276 gives 595.
            return (int) Math.round(Double.parseDouble(box.group(group)));
        }

        @Implementation
        protected int getNumPages() {
            return pages.size();
        }

        @Implementation
        protected int getPageWidth(int page) {
            return pages.get(page)[0];
        }

        @Implementation
        protected int getPageHeight(int page) {
            return pages.get(page)[1];
        }

        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        /**
         * The bitmap is left as the caller gave it.
         */
        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) {
        }
    }
}
