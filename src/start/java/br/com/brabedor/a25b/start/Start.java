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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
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

/**
 * Runs the app with Robolectric as its device, the way a user starts it: the launcher activity of
 * the manifest, then whatever the app itself starts. It plays the system's part only: it creates
 * the services that the app binds or starts and hands their binders to the app's connections,
 * launches the activities that the app starts, finishes the ones that finish, and runs the main
 * looper in step with real time. The app's log goes to stdout.
 *
 * Start SECONDS [--media=DIR] [--android-id=ID] [key=value ...]
 *   key=value: written to the default SharedPreferences (true/false as booleans, whole numbers as
 *   ints, urlfirewall as a comma-separated set, anything else as a string);
 *   --media: a folder whose files are copied into the Midias folder of external storage;
 *   --android-id: the device's Settings.Secure.ANDROID_ID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.SystemContext.class)
public class Start {

    private static final String TAG = "Start";
    private static final String ARGS = "start.args";
    private static final Map<ComponentName, Service> services = new HashMap<>();
    private static int startId;

    public static void main(String[] args) {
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
        String androidId = "5f1c0a25b0d3e7a9";
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String arg : args.subList(1, args.size())) {
            String[] kv = arg.split("=", 2);
            if (kv[0].equals("--media")) {
                File midias = new File(Environment.getExternalStorageDirectory(), "Midias");
                midias.mkdirs();
                for (File f : new File(kv[1]).listFiles()) {
                    Files.copy(f.toPath(), new File(midias, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (kv[0].equals("--android-id")) {
                androidId = kv[1];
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
        settings.commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // The kiosk's user grants what the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        Deque<ActivityController<?>> stack = new ArrayDeque<>();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), stack);

        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.currentTimeMillis();
        long end = last + seconds * 1000;
        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(now - last));
            last = now;
            List<ActivityController<?>> finished = new ArrayList<>();
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                ActivityController<?> done = stack.pop();
                done.pause();
                finished.add(done);
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                launch(started, stack);
            }
            for (ActivityController<?> done : finished) {
                done.stop().destroy();
            }
        }
        Log.i(TAG, "Fim da execução");
    }

    private static void launch(Intent intent, Deque<ActivityController<?>> stack) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null) {
            Log.w(TAG, "Nenhuma atividade atende " + intent);
            return;
        }
        Log.i(TAG, "Iniciando " + component.getClassName());
        ActivityController<?> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent.setComponent(component)).setup());
        if (previous != null) {
            previous.stop();
        }
    }

    /** The app's own service for the intent, created on first use as the system does. */
    private static Service service(Intent intent) {
        return services.computeIfAbsent(intent.getComponent(), component -> {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                Log.i(TAG, "Criando o serviço " + component.getClassName());
                return Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The system's side of bindService and startService for the app's own services. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SystemContext extends ShadowContextImpl {

        @Override
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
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
            new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, id));
            return intent.getComponent();
        }
    }
}
