/*
 * Keeps the device's local programme schedule in step with a remote platform by polling on the
 * main looper. A Runnable, reposted every configured number of minutes, logs the device in
 * (registering it when login answers unauthorized) and fetches its schedules. For each schedule
 * that no bound client already presents, it either writes the schedule's descriptor through
 * JSONPlatformClient or hands the file to a storage service for download. Bound clients share
 * state with the poll only through the binder: they switch polling on and off and supply the
 * current presentation list and a media blacklist, which the next poll reads.
 */
package br.com.brabedor.a25b.controller;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformService extends Service {
    private static final String TAG = PlatformService.class.getSimpleName();
    private static final String ERROR = "error";
    /**
     * Status in a failed login's detail field that makes requestDeviceToken fall back to
     * registering the device.
     */
    private static final Integer DEVICE_UNAUTHORIZED = 401;
    private DeviceConfiguration dc;
    private PlatformServiceBinder mBinder;
    /**
     * Schedules from the latest successful fetch; kept when a fetch fails or the device is
     * disabled, so the poll loop then walks the previous list.
     */
    private final ArrayList<ScheduledTrackFile> scheduledPrograms = new ArrayList<>();
    private PlayerConfiguration pc;
    private final Handler processHandler = new Handler(Looper.getMainLooper());
    private Runnable serviceTask;
    /**
     * Session token; the empty literal means no session, and setting it back to that forces a
     * fresh login on the next poll.
     */
    private String token = "";

    @Override
    public void onCreate() {
        super.onCreate();
        DataBaseStorage.getInstance(this);
        pc = PlayerConfiguration.getInstance(this);
        dc = pc.getDeviceConfiguration();
        mBinder = new PlatformServiceBinder();
        startTaskService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each run reposts itself, so removing the pending callback is what ends the polling
        // cycle.
        processHandler.removeCallbacks(serviceTask);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, String.format("Received start id %d : %s", startId, intent));
        // Not sticky: if the system kills the process, the service is not recreated without a new
        // start intent; polling begins in onCreate.
        return Service.START_NOT_STICKY;
    }

    private void startTaskService() {
        serviceTask = new Runnable() {
            @Override
            public void run() {
                // Nothing is fetched until a client has called start on the binder and the
                // configuration reports connectivity, but the task still reposts itself below.
                if (mBinder.active && pc.isOnline()) {
                    try {
                        // Reuses the held token or obtains a new one; any failure gives the empty
                        // literal, which skips the rest of this poll.
                        token = requestDeviceToken();
                        if (token != "") {
                            reloadScheduledPrograms();
                            for (ScheduledTrackFile sp : scheduledPrograms) {
                                // Only schedules whose programme no presented event shares are
                                // handled.
                                if (checkProgramChange(sp)) {
                                    // A present file of the expected size, or with no size given,
                                    // needs only its descriptor written; otherwise download is
                                    // tried, and download does nothing if any file of that name
                                    // already exists.
                                    if (checkFileSizeChange(sp)) {
                                        JSONPlatformClient.updateConfigurationTrackFile(sp, false);
                                    } else {
                                        download(sp);
                                    }
                                }
                            }
                            // Runs after the fresh list is loaded, so dropped events are compared
                            // against the new schedules.
                            cleanSchedulePrograms();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()), e);
                    }
                }
                // Reposted whatever the outcome, even after an exception; a frequency of 5 gives 5
                // * 60 * 1000 = 300000 ms between polls, and the first poll below also waits one
                // full period.
                processHandler.postDelayed(serviceTask, dc.getFrequency() * 60 * 1000);
            }
        };

        processHandler.postDelayed(serviceTask, dc.getFrequency() * 60 * 1000);
    }

    /**
     * For each presented event whose name is missing from the fetched schedules and whose finish
     * time is still ahead, calls updateConfigurationTrackFile with the flag true; events already
     * finished are left alone. Matching here is by name, while checkProgramChange matches by
     * programme.
     */
    private void cleanSchedulePrograms() throws JSONException, IOException {
        if (mBinder != null && mBinder.presentationEventList != null) {
            for (ScheduledTrackFile pe : mBinder.presentationEventList) {
                boolean found = false;
                for (ScheduledTrackFile scheduledProgram : scheduledPrograms) {
                    if (pe.getName().equals(scheduledProgram.getName())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Date now = new Date();
                    if (now.before(pe.getFinish())) {
                        JSONPlatformClient.updateConfigurationTrackFile(pe, true);
                    }
                }
            }

        }
    }


    /**
     * Returns a held token unchanged. Otherwise logs in; a login error with detail 401 leads to
     * registration and its token, while any other login error leaves the result empty. A response
     * lacking the error flag or token makes getBoolean or getString throw, and the catch returns
     * the empty literal.
     */
    private String requestDeviceToken() {
        String result = token;
        try {
            if (token == "") {
                JSONObject loginResponse = loginDevice();
                if (loginResponse.getBoolean(ERROR)) {
                    int status = loginResponse.getInt("detail");
                    if (status == DEVICE_UNAUTHORIZED) {
                        JSONObject registerResponse = registerDevice();
                        if (!registerResponse.getBoolean(ERROR)) {
                            result = registerResponse.getString("token");
                        }
                    }
                } else {
                    result = loginResponse.getString("token");
                }
            }
        } catch (Exception e) {
            result = "";
        }
        return result;

    }

    /**
     * Posts the device's identity fields and password to the register service; on success copies
     * the returned device object into the device configuration, otherwise logs message and detail.
     * The same result object is returned, including after an exception is passed to
     * registerFatalException.
     */
    private JSONObject registerDevice() throws JSONException {
        Log.d(TAG, String.format("Registrando o Device: %s", dc.getNumber()));
        JSONObject result = new JSONObject();
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("number", dc.getNumber());
            jobject.put("name", dc.getName());
            jobject.put("code", dc.getCode());
            jobject.put("mei", dc.getImei());
            jobject.put("apn", dc.getApn());
            jobject.put("description", dc.getDescription());
            jobject.put("password", dc.getPassword());
            String serviceName = pc.getApiEndpoint().getDeviceRegisterService();
            URL endpoint = new URL(pc.getApiEndpoint().getService(serviceName));
            result = JSONPlatformClient.post(endpoint, jobject, token, dc.getTimeout());
            if (!result.getBoolean(ERROR)) {
                JSONObject deviceData = result.getJSONObject("device");
                JSONPlatformClient.updateDeviceConfiguration(dc, deviceData);
            } else {
                Log.e(TAG, String.format("%s. %s", result.getString("message"), result.getString("detail")));
            }

        } catch (Exception e) {
            JSONPlatformClient.registerFatalException(result, "Erro ao efetuar login do dispositivo", e);
        }
        return result;
    }


    /**
     * Same flow as registerDevice against the login service, sending only the device number and
     * password.
     */
    private JSONObject loginDevice() throws JSONException {
        Log.d(TAG, String.format("Efetuando o login do Device: %s", dc.getNumber()));
        JSONObject result = new JSONObject();
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("login", dc.getNumber());
            jobject.put("password", dc.getPassword());
            String serviceName = pc.getApiEndpoint().getDeviceLoginService();
            URL endpoint = new URL(pc.getApiEndpoint().getService(serviceName));
            result = JSONPlatformClient.post(endpoint, jobject, token, dc.getTimeout());
            if (!result.getBoolean(ERROR)) {
                JSONObject deviceData = result.getJSONObject("device");
                JSONPlatformClient.updateDeviceConfiguration(dc, deviceData);
            } else {
                Log.e(TAG, String.format("%s. %s", result.getString("message"), result.getString("detail")));
            }

        } catch (Exception e) {
            JSONPlatformClient.registerFatalException(result, "Erro ao efetuar login do dispositivo", e);
        }
        return result;
    }

    /**
     * Serializes each blacklisted media's name, size, frame rate and bitrate; an entry that fails
     * is logged and left out while the others are kept.
     */
    private JSONArray getBlacklist() {
        JSONArray jsonblklist = new JSONArray();
        for (LocalMedia lm : mBinder.blackList) {
            try {
                JSONObject jsonlm = new JSONObject();
                jsonlm.put("name", lm.getName());
                jsonlm.put("width", lm.getWidth());
                jsonlm.put("height", lm.getHeight());
                jsonlm.put("fps", lm.getFps());
                jsonlm.put("bitrate", lm.getBitrate());
                jsonblklist.put(jsonlm);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return jsonblklist;
    }

    /**
     * Unlike login and register, success here means the response has no error key at all, not a
     * false error flag.
     */
    private JSONObject programDevice() throws JSONException {
        JSONObject result = new JSONObject();
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("login", dc.getNumber());
            jobject.put("password", dc.getPassword());
            jobject.put("blacklist", getBlacklist());
            String serviceName = pc.getApiEndpoint().getDeviceProgramsService();
            URL endpoint = new URL(pc.getApiEndpoint().getService(serviceName));
            result = JSONPlatformClient.post(endpoint, jobject, token, dc.getTimeout());
            if (!result.has(ERROR)) {
                JSONObject deviceData = result.getJSONObject("device");
                JSONPlatformClient.updateDeviceConfiguration(dc, deviceData);
            } else {
                Log.e(TAG, String.format("%s. %s", result.getString("message"), result.getString("detail")));
            }
        } catch (Exception e) {
            JSONPlatformClient.registerFatalException(result, "Erro ao recuperar os programas do dispositivo", e);
        }
        return result;
    }


    /**
     * True when no presented event has the same programme, i.e. the schedule is not yet being
     * shown; before any list is supplied, every schedule counts as new.
     */
    private boolean checkProgramChange(ScheduledTrackFile scheduledTrackFile) {
        if (mBinder != null && mBinder.presentationEventList != null) {
            for (ScheduledTrackFile stf : mBinder.presentationEventList) {
                if (stf.getProgram().equals(scheduledTrackFile.getProgram())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An existing file with no declared size, or whose length is the declared size, reports a
     * change, so the caller only writes its descriptor. A missing file, or one of another length,
     * reports none, which leads the caller to download.
     */
    private boolean checkFileSizeChange(ScheduledTrackFile scheduledTrackFile) {
        String fileName = String.format("%s/%s", pc.getLocalFilesRepository(), scheduledTrackFile.getName());
        File file = new File(fileName);
        if (file.exists()) {
            if (scheduledTrackFile.getSize() > 0) {
                long fileLength = file.length();
                long expectedSize = scheduledTrackFile.getSize();
                // For example, a declared size of 1048576 with a file of that length gives true;
                // one byte short gives false.
                return fileLength == expectedSize;
            }
            return true;
        }
        return false;
    }


    /**
     * The schedule list is replaced only when the call succeeds and the device is both enabled and
     * active.
     */
    private void reloadScheduledPrograms() {
        Log.d(TAG, "Verificando nova programação remota para o Device: " + dc.getNumber());
        try {
            JSONObject response = programDevice();
            // programDevice answers a failure with an error response rather than throwing: it
            // ends the session too, so the next poll logs in again.
            if (response.has(ERROR)) {
                token = "";
            }
            if (!response.has(ERROR) && dc.isEnabled() && dc.isActive()) {
                JSONArray schedules = response.getJSONArray("schedules");
                // Cleared just before parsing, so a failure part way through leaves only the
                // schedules read so far, and the catch also drops the token.
                scheduledPrograms.clear();
                Log.i(TAG, String.format("%d Programa(s) encontrado(s) para o dispositivo %s", schedules.length(), dc.getNumber()));
                for (int i = 0; i < schedules.length(); i++) {
                    JSONObject scheduleData = schedules.getJSONObject(i);
                    ScheduledTrackFile sp = JSONPlatformClient.loadScheduledTrackFile(scheduleData, false);
                    scheduledPrograms.add(sp);
                }
            }
        } catch (Exception e) {
            token = "";
            Log.e(TAG, "Não foi possível acessar Serviços da plataforma");
        }
    }

    /**
     * Only acts when no file exists at the target path; it passes the object key, operation,
     * target file and schedule to the storage service, which does the transfer, so this returns at
     * once.
     */
    private void download(ScheduledTrackFile scheduledTrackFile) {
        File file = new File(String.format("%s/%s", pc.getLocalFilesRepository(), scheduledTrackFile.getName()));
        if (!file.exists()) {
            String key = scheduledTrackFile.getTarget();
            Intent intent = new Intent(this, AWSS3StorageService.class);
            intent.putExtra("key", key);
            intent.putExtra("transferOperation", "download");
            intent.putExtra("file", file);
            intent.putExtra("scheduleTrackFile", scheduledTrackFile);
            startService(intent);
        }

    }

    /**
     * Given to clients in onBind; its setters keep the caller's list references as given, so later
     * changes to those lists are seen by the next poll.
     */
    private class PlatformServiceBinder extends Binder implements IPlatformService {

        /**
         * False until start is called, so polls do no work before a client switches them on.
         */
        private boolean active = false;
        private ArrayList<ScheduledTrackFile> presentationEventList;
        private ArrayList<LocalMedia> blackList;

        @Override
        public void setPresentationEventList(ArrayList<ScheduledTrackFile> presentationEventList) {
            this.presentationEventList = presentationEventList;
        }

        @Override
        public void setBlacklist(ArrayList<LocalMedia> blacklist) {
            blackList = blacklist;
        }

        @Override
        public void start() {
            active = true;

        }

        @Override
        public void stop() {
            active = false;
        }
    }
}
