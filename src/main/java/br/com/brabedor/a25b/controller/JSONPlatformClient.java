/*
 * Static helpers that talk to the platform over HTTP with JSON and convert between JSON and the
 * schedule model. post and get send a request with an optional bearer token and a timeout in
 * seconds. They return a JSONObject holding either the parsed body or error, message and detail
 * keys, so network and parse failures do not propagate. The load methods build ScheduledTrackFile
 * and PresentationEvent objects from platform JSON, and createJSONScheduledTrackFile does the
 * reverse. updateConfigurationTrackFile writes that JSON into the Midias folder, as the download
 * listener does after a completed transfer.
 */
package br.com.brabedor.a25b.controller;

import android.os.Environment;

import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.PresentationEvent;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONPlatformClient {

    public static JSONObject post(URL endpoint, JSONObject request, String token, int timeOut) throws JSONException {
        JSONObject response = new JSONObject();

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) endpoint.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpConnection.setRequestProperty("Accept", "application/json");
            // timeOut is in seconds: 15 becomes 15000 ms for both the connect and read limits.
            httpConnection.setReadTimeout(timeOut * 1000);
            httpConnection.setConnectTimeout(timeOut * 1000);
            httpConnection.setUseCaches(false);
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);

            // A null or empty token sends no Authorization header.
            if (token != null && !token.isEmpty()) {
                httpConnection.setRequestProperty("Authorization", String.format("Bearer %s", token));
            }

            PrintStream printStream = new PrintStream(httpConnection.getOutputStream());
            // println writes the JSON text followed by a line separator, using the PrintStream's
            // default charset.
            printStream.println(request.toString());
            httpConnection.connect();
            int responseCode = httpConnection.getResponseCode();
            InputStream responseStream;
            // Status codes of 400 and above are read from the error stream, so the platform's
            // error body can still be parsed as JSON.
            if (responseCode < 400) {
                responseStream = httpConnection.getInputStream();
            } else {
                responseStream = httpConnection.getErrorStream();
            }
            String result = readResponseFromStream(responseStream);
            // A 401 is replaced by a fixed "unauthorized" error with detail 401 whenever the token
            // is not the empty string, and that includes a null token. With an empty token, the
            // 401 body is parsed like any other.
            if (responseCode == 401 && !"".equals(token)) {
                response.put("error", true);
                response.put("message", "Requisição não autorizada. Token inválido.");
                response.put("detail", 401);
            } else {
                // An empty or non-object body throws JSONException. The catch below turns it into
                // a fatal error response.
                response = new JSONObject(result);
            }
            responseStream.close();
            httpConnection.disconnect();
        } catch (Exception e) {
            // Any failure, including timeouts and unreadable bodies, sets both error and fatal to
            // true and uses the exception message as detail.
            response.put("error", true);
            response.put("fatal", true);
            response.put("message", "Erro ao enviar POST para plataforma");
            response.put("detail", e.getMessage());
        }
        return response;
    }

    /**
     * Handles the response exactly as post does, but sends no request body and no content headers.
     */
    public static JSONObject get(URL endpoint, String token, int timeOut) throws JSONException {
        JSONObject response = new JSONObject();

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) endpoint.openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setReadTimeout(timeOut * 1000);
            httpConnection.setConnectTimeout(timeOut * 1000);

            if (token != null && !token.isEmpty()) {
                httpConnection.setRequestProperty("Authorization", String.format("Bearer %s", token));
            }

            httpConnection.connect();

            int responseCode = httpConnection.getResponseCode();
            InputStream responseStream;

            if (responseCode < 400) {
                responseStream = httpConnection.getInputStream();
            } else {
                responseStream = httpConnection.getErrorStream();
            }

            String result = readResponseFromStream(responseStream);

            if (responseCode == 401 && !"".equals(token)) {
                response.put("error", true);
                response.put("message", "Requisição não autorizada. Token inválido.");
                response.put("detail", 401);
            } else {
                response = new JSONObject(result);
            }
            responseStream.close();
            httpConnection.disconnect();
        } catch (Exception e) {
            response.put("error", true);
            response.put("fatal", true);
            response.put("message", "Erro ao enviar POST para plataforma");
            response.put("detail", e.getMessage());
        }
        return response;
    }

    public static ScheduledTrackFile loadScheduledTrackFile(JSONObject data, boolean localDatetime) throws JSONException, ParseException {

        // The trailing 'Z' is matched as literal text, not as a zone. A time of 12:00:00.000Z is
        // read as 12:00 UTC when localDatetime is false, and as 12:00 in the device's default zone
        // when it is true.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        if (!localDatetime) {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        // Every key is required: a missing key or a value of the wrong type throws JSONException,
        // and an unparseable date throws ParseException.
        String program = data.getString("program");
        Long playlist = data.getLong("playlist");
        Date start = df.parse(data.getString("start"));
        Date finish = df.parse(data.getString("finish"));
        Integer sequence = data.getInt("sequence");
        Integer duration = data.getInt("duration");
        String schedule = data.getString("schedule");
        Integer volume = data.getInt("volume");
        String name = data.getString("name");
        String type = data.getString("type");
        String target = data.getString("target");
        Long size = data.getLong("size");

        return new ScheduledTrackFile(program, playlist, start, finish, sequence, duration, schedule,
                volume, name, type, target, size);
    }

    public static PresentationEvent loadPresentationEvent(JSONObject data, LocalMedia localMedia) throws JSONException, ParseException {
        // No zone is set on this formatter, so start and finish are read in the device's default
        // zone regardless of the literal 'Z'.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        String program = data.getString("program");
        Long playlist = data.getLong("playlist");
        Date start = df.parse(data.getString("start"));
        Date finish = df.parse(data.getString("finish"));
        Integer duration = data.getInt("duration");
        String schedule = data.getString("schedule");
        Integer volume = data.getInt("volume");
        Integer sequence = data.getInt("sequence");

        // Passes a literal true alongside the supplied local media, and the sequence is the last
        // argument here.
        return new PresentationEvent(program, playlist, start, finish, duration, schedule, volume, true, localMedia, sequence);
    }

    public static void updateDeviceConfiguration(DeviceConfiguration deviceConfiguration, JSONObject deviceData) throws JSONException {

        // All four keys are read before change() runs, so a missing key throws without altering
        // the configuration.
        int frequency = deviceData.getInt("frequency");
        int timeout = deviceData.getInt("timeout");
        boolean enabled = deviceData.getBoolean("enabled");
        boolean active = deviceData.getBoolean("active");

        deviceConfiguration.change(frequency, timeout, enabled, active);
    }

    public static JSONObject createJSONScheduledTrackFile(ScheduledTrackFile scheduledTrackFile, boolean finalize)
            throws JSONException {
        // Formats in the device's default zone while still appending a literal 'Z'. Reading the
        // result with loadScheduledTrackFile and localDatetime true gives back the same clock
        // times.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        JSONObject track = new JSONObject();

        track.put("program", scheduledTrackFile.getProgram());
        track.put("playlist", scheduledTrackFile.getPlaylist());
        track.put("start", df.format(scheduledTrackFile.getStart()));
        track.put("finish", df.format(scheduledTrackFile.getFinish()));
        // With finalize true, the scheduled finish is overwritten by the current time.
        if (finalize) {
            track.put("finish", df.format(new Date()));
        }
        track.put("sequence", scheduledTrackFile.getSequence());
        track.put("duration", scheduledTrackFile.getDuration());
        track.put("schedule", scheduledTrackFile.getSchedule());
        track.put("volume", scheduledTrackFile.getVolume());
        track.put("name", scheduledTrackFile.getName());
        track.put("type", scheduledTrackFile.getType());
        track.put("target", scheduledTrackFile.getTarget());
        track.put("size", scheduledTrackFile.getSize());

        return track;
    }

    /**
     * Writes the track's data as "<name without extension>.json" into the Midias folder of external storage.
     */
    public static void updateConfigurationTrackFile(ScheduledTrackFile scheduledTrackFile, boolean finalize) throws JSONException, IOException {

        JSONObject track = JSONPlatformClient.createJSONScheduledTrackFile(scheduledTrackFile, finalize);

        // The regex strips only the last extension: "clip.v2.mp4" becomes "clip.v2", and a name
        // with no dot is kept whole.
        String fn = scheduledTrackFile.getName().replaceFirst("[.][^.]+$", "");
        String repo = String.format("%s/%s", Environment.getExternalStorageDirectory().toString(), "Midias");
        File cfgFile = new File(String.format("%s/%s.json", repo, fn));

        // Canonical paths resolve ".." and symbolic links. A name such as "../x.mp4", which would
        // land outside Midias, is therefore rejected with IOException before any file is opened.
        String repoPath = new File(repo).getCanonicalPath() + File.separator;
        if (!cfgFile.getCanonicalPath().startsWith(repoPath)) {
            throw new IOException(String.format("Nome de arquivo inválido: %s", scheduledTrackFile.getName()));
        }

        // An existing descriptor is overwritten; the stream is closed even if the write fails.
        FileOutputStream fos = new FileOutputStream(cfgFile);
        try {
            // The JSON is indented by four spaces and encoded with the platform default charset.
            String pretty = track.toString(4);
            fos.write(pretty.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Fills a response with the same error, fatal, message and detail keys that post and get use
     * for exceptions, so callers can check every failure the same way.
     */
    public static void registerFatalException(JSONObject response, String detailErrorMessage, Exception e) throws JSONException {
        response.put("error", true);
        response.put("fatal", true);
        response.put("message", detailErrorMessage);
        response.put("detail", e.getMessage());
    }

    /**
     * Lines are joined without separators. Any read failure, including a null error stream,
     * returns an empty string, and the callers then fail to parse it as JSON.
     */
    private static String readResponseFromStream(InputStream responseStream) {
        StringBuffer buffer = new StringBuffer();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream));
            String linha;
            while ((linha = bufferedReader.readLine()) != null) {
                buffer.append(linha);
            }
            bufferedReader.close();
        } catch (Exception e) {
            buffer = new StringBuffer();
        }
        return buffer.toString();
    }
}
