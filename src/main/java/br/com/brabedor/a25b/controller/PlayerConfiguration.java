/*
 * Builds a snapshot of the player's settings from the app's default shared preferences, with a
 * built-in default for every key, and shares one instance through getInstance. Construction also
 * has side effects: it creates the local media folder if it is absent, writes the device id and
 * firmware string back to preferences, and reads system settings and telephony data to fill a
 * DeviceConfiguration. loadServers builds the four RemoteServer entries first, because the default
 * firewall set is derived from their endpoints. getAppEndpoint and getApiEndpoint later choose
 * among those servers by configured id, switching between two id pairs on the ssl flag.
 */
package br.com.brabedor.a25b.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import br.com.brabedor.a25b.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PlayerConfiguration implements Serializable {
    public static final String TAG = PlayerConfiguration.class.getSimpleName();
    public static final String MIDIAS_FOLDER_NAME = "Midias";

    /**
     * Format pattern filled with the package name to give the base URI for resources bundled
     * inside the app.
     */
    private static final String RESOURCES_FOLDER_NAME = "android.resource://%s";

    /**
     * Cached instance handed out by getInstance; it is replaced only on a reload request or while
     * it is still null.
     */
    private static PlayerConfiguration sInstance = null;

    /**
     * Holds the application context rather than the caller's, so the long-lived cached instance
     * does not keep an Activity alive.
     */
    private final Context context;

    private final String localFilesRepository;
    private final String localResorcesRepository;

    private final boolean automatic;
    private final boolean landOrientation;
    private final boolean defaultWhiteTheme;

    private final boolean allowSlideInteractive;
    private final boolean allowHTML5Interactive;
    private final boolean allowPdfInteractive;

    private final boolean allowAutoPlay;

    private final Integer reloadLocalFilesSeconds;

    private final boolean showTransitionsController;

    private final boolean online;
    private final boolean onTelemetry;

    private final List<RemoteServer> remoteServers;
    private final boolean usessl;

    /**
     * Matched against RemoteServer.getId: the first pair is used when ssl is on and the second
     * when it is off. The defaults 1 to 4 equal the ids that loadServers assigns.
     */
    private final Integer apiEndpointId1;
    private final Integer appEndpointId1;
    private final Integer apiEndpointId2;
    private final Integer appEndpointId2;

    private final String defaultSystemPageUrl;
    private final String custoUserPageUrl;

    private final Set<String> firewallPermissions;

    private final boolean allowPlayVideoFiles;
    private final boolean allowPlayImageFiles;

    private final boolean registerTickets;

    private final boolean coloredVideoBackground;

    private final Integer defaultVideoVolumeLevel;
    private final int defaultTransitionSlideTimeSeconds;

    private final int defaultVideoBackgroundColor;

    private final DeviceConfiguration dc;

    public PlayerConfiguration(final Context context) {
        this.context = context.getApplicationContext();

        // Media root is the external storage directory followed by the Midias folder, for example
        // <external>/Midias.
        this.localFilesRepository = String.format("%s/%s", Environment.getExternalStorageDirectory().toString(), MIDIAS_FOLDER_NAME);
        this.localResorcesRepository = String.format(RESOURCES_FOLDER_NAME, this.context.getPackageName());

        // Creates the folder and any missing parent folders on first use.
        File repositoryFolder = new File(this.localFilesRepository);
        if (!repositoryFolder.exists()) {
            repositoryFolder.mkdirs();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Each read supplies its own default, so a fresh install works with no saved settings.
        this.automatic = preferences.getBoolean("modeAutomatic", true);
        this.landOrientation = preferences.getBoolean("landOri", false);
        this.defaultWhiteTheme = preferences.getBoolean("dwtheme", true);

        this.allowSlideInteractive = preferences.getBoolean("slid", true);
        this.allowHTML5Interactive = preferences.getBoolean("html", true);
        this.allowPdfInteractive = preferences.getBoolean("pdf", true);
        this.allowAutoPlay = preferences.getBoolean("play", true);

        this.reloadLocalFilesSeconds = preferences.getInt("rfiles", 60);

        this.showTransitionsController = preferences.getBoolean("stcontrollers", false);
        this.online = preferences.getBoolean("online", true);
        this.onTelemetry = preferences.getBoolean("telem", true);

        // Servers must be loaded before the firewall default below, which is built from their
        // endpoints.
        remoteServers = loadServers(preferences);
        this.usessl = preferences.getBoolean("ssl", true);
        this.apiEndpointId1 = preferences.getInt("api1", 1);
        this.appEndpointId1 = preferences.getInt("app2", 2);
        this.apiEndpointId2 = preferences.getInt("api3", 3);
        this.appEndpointId2 = preferences.getInt("app4", 4);

        this.defaultSystemPageUrl = preferences.getString("defsyspgurl", "https://homepage.example/");
        this.custoUserPageUrl     = preferences.getString("custusrpgurl", "");

        // LinkedHashSet keeps list order, so the default set holds the primary data, primary site,
        // secondary data and secondary site endpoints in that order.
        Set<String> defaultFirewall = new LinkedHashSet<>();
        for (RemoteServer rs : remoteServers) {
            defaultFirewall.add(rs.getEndpoint());
        }

        // A stored set is used whenever the key exists; the endpoint-derived set applies only when
        // nothing was ever saved under it.
        this.firewallPermissions  = preferences.getStringSet("urlfirewall", defaultFirewall);

        this.allowPlayVideoFiles = preferences.getBoolean("allowvf", true);
        this.allowPlayImageFiles = preferences.getBoolean("allowif", true);

        this.registerTickets = preferences.getBoolean("tickets", true);

        this.coloredVideoBackground = preferences.getBoolean("coloredVideobg", false);

        this.defaultVideoVolumeLevel = preferences.getInt("voll", 100);

        this.defaultTransitionSlideTimeSeconds = preferences.getInt("trans", 10);

        this.defaultVideoBackgroundColor = preferences.getInt("videoBgColor", Color.WHITE);

        // These Settings lookups return null when the setting is absent on the device.
        String name      = Settings.Global.getString(this.context.getContentResolver(), Settings.Global.DEVICE_NAME  );
        String number    = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String firmware  = this.context.getResources().getString(R.string.player_firmware_version);

        // Publishes the device id and firmware version to preferences; commit writes synchronously
        // on the calling thread, so every new instance rewrites these two keys before the
        // constructor returns.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("devicenumberid", number);
        edit.putString("firmwareid", firmware);
        edit.commit();

        String imei = "";
        String apn  = "";

        // Telephony access can throw, for example without the phone-state permission; the catch
        // only logs, leaving imei and apn at their initial values so construction still completes.
        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager != null) {
                imei = tManager.getDeviceId();
                apn  = tManager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            Log.i(TAG, context.getString(R.string.msg_0));
        }

        dc = new DeviceConfiguration(name, number, imei, apn, firmware);
    }

    /**
     * Returns the cached instance and builds it only on the first call.
     */
    public synchronized static PlayerConfiguration getInstance(final Context context) {
        return getInstance(context, false);
    }

    /**
     * Passing reload as true rereads every preference and replaces the shared instance, while
     * holders of the old instance keep its final values. Synchronizing on the class stops two
     * concurrent first calls from building two instances.
     */
    public synchronized static PlayerConfiguration getInstance(final Context context, final boolean reload) {
        if (reload || sInstance == null) {
            sInstance = new PlayerConfiguration(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Each base URL is a scheme joined to a host read from preferences: the primary entries always
     * get https and the secondary ones always get http, whatever the ssl flag says. Ids 1 to 4
     * follow list order, with type 1 for the data services and type 0 for the sites.
     */
    private List<RemoteServer> loadServers(final SharedPreferences preferences) {
        List<RemoteServer> remoteServers = new ArrayList<>();
        try {
            String httpsPrefix = "https";
            String httpPrefix = "http";
            String primaryapi    = String.format("%s://%s", httpsPrefix, preferences.getString("primaryapi",    "dataservice.example"));
            String primaryapp    = String.format("%s://%s", httpsPrefix, preferences.getString("primaryapp",    "site.example"));
            String sencodaryapi  = String.format("%s://%s", httpPrefix, preferences.getString("sencodaryapi",  "192.168.0.6:3001"));
            String sencodaryapp  = String.format("%s://%s", httpPrefix, preferences.getString("sencodaryapp",  "192.168.0.6:3000"));

            remoteServers.add(new RemoteServer(1, 1, "Serviço de dados Primário da Plataforma",    primaryapi));
            remoteServers.add(new RemoteServer(2, 0, "Site Primário da Plataforma",                primaryapp));
            remoteServers.add(new RemoteServer(3, 1, "Serviço de dados Secundário da Plataforma",  sencodaryapi));
            remoteServers.add(new RemoteServer(4, 0, "Site Secundário da Plaforma",                sencodaryapp));
        } catch (Exception e) {
            throw e;
        }

        return remoteServers;
    }

    /**
     * With default ids, ssl on selects id 2, the primary site, and ssl off selects id 4. An id
     * that matches no server falls back to the first list entry.
     */
    public RemoteServer getAppEndpoint() {
        Integer appEndpointId = appEndpointId1;
        if (!usessl) {
            appEndpointId = appEndpointId2;
        }

        // equals compares Integer values, which matters because == on boxed Integers compares
        // references and can fail outside the small-value cache.
        for (RemoteServer rs : remoteServers) {
            if (rs.getId().equals(appEndpointId)) {
                return rs;
            }
        }

        return remoteServers.get(0);
    }

    /**
     * Same selection for the data service: with default ids, ssl on selects id 1 and ssl off
     * selects id 3; an unmatched id falls back to the entry at index 1.
     */
    public RemoteServer getApiEndpoint() {
        Integer apiEndpointId = apiEndpointId1;
        if (!usessl) {
            apiEndpointId = apiEndpointId2;
        }

        for (RemoteServer rs : remoteServers) {
            if (rs.getId().equals(apiEndpointId)) {
                return rs;
            }
        }

        return remoteServers.get(1);
    }

    /**
     * Decides by length alone: a list of exactly eight elements returns true, whatever the values.
     */
    public boolean activeKey(final List<Integer> key) {
        return key.size() == 8;
    }

    public DeviceConfiguration getDeviceConfiguration() {
        return dc;
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes what the endpoint
     * lookups see.
     */
    public List<RemoteServer> getRemoteServers() {
        return remoteServers;
    }

    public String getCustoUserPageUrl() {
        return custoUserPageUrl;
    }

    public String getDefaultSystemPageUrl() {
        return defaultSystemPageUrl;
    }

    public boolean isColoredVideoBackground() {
        return coloredVideoBackground;
    }

    /**
     * Either the stored preference set or the set of the four server endpoints.
     */
    public Set<String> getFirewallPermissions() {
        return firewallPermissions;
    }

    public boolean isAutomatic() {
        return this.automatic;
    }

    public boolean isAllowPdfInteractive() {
        return this.allowPdfInteractive;
    }

    public boolean isAllowHTML5Interactive() {
        return this.allowHTML5Interactive;
    }

    public boolean isAllowSlideInteractive() {
        return this.allowSlideInteractive;
    }

    public boolean isAllowAutoPlay() {
        return this.allowAutoPlay;
    }

    public boolean isAllowPlayVideoFiles() {
        return this.allowPlayVideoFiles;
    }

    public boolean isAllowPlayImageFiles() {
        return this.allowPlayImageFiles;
    }

    public Integer getDefaultVideoVolumeLevel() {
        return this.defaultVideoVolumeLevel;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isOnTelemetry() {
        return onTelemetry;
    }

    public boolean isRegisterTickets() {
        return this.registerTickets;
    }

    public boolean isShowTransitionsController() {
        return this.showTransitionsController;
    }

    public boolean isLandOrientation() {
        return landOrientation;
    }

    public Integer getReloadLocalFilesSeconds() {
        return reloadLocalFilesSeconds;
    }

    public String getLocalFilesRepository() {
        return localFilesRepository;
    }

    public String getLocalResorcesRepository() {
        return localResorcesRepository;
    }

    public boolean isDefaultWhiteTheme() {
        return defaultWhiteTheme;
    }

    public int getDefaultTransitionSlideTimeSeconds() {
        return defaultTransitionSlideTimeSeconds;
    }

    /**
     * Packed ARGB color int, Color.WHITE unless a value was stored.
     */
    public int getDefaultVideoBackgroundColor() {
        return defaultVideoBackgroundColor;
    }
}
