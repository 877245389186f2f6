/*
 * Keeps one process-wide SQLite helper for the database named "tdsp". It records finished media
 * playbacks as tickets and failed playbacks as errors. The table DDL and table names come from
 * string resources. open() must run before connection() or close(), because both use the
 * connection field that open() sets, and connection() reopens the writable database if it was
 * closed since. Each register method turns a PlaybackRegister into one row: start and finish
 * timestamps, device number, whole-second duration, file name, remote flag, program and playlist.
 */
package br.com.brabedor.a25b.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.PlaybackRegister;
import br.com.brabedor.a25b.model.PresentationEvent;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DataBaseStorage extends SQLiteOpenHelper {

    private static final String TAG = DataBaseStorage.class.getSimpleName();
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls build only one
     * helper.
     */
    private static DataBaseStorage sInstance;
    private static final int TDSP_MDB_VERSION = 1;
    /**
     * Day-first timestamp format used for the START and FINISH columns.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Formats durations in seconds with no decimals. The constructor sets HALF_UP, so 2.5 s
     * becomes "3" and 2.4 s becomes "2".
     */
    private static final DecimalFormat df = new DecimalFormat("0");
    private SQLiteDatabase connection;
    private final List<RemoteServer> remoteServers = new ArrayList<>();
    private final Context context;


    private DataBaseStorage(Context context) {
        super(context, "tdsp", null, TDSP_MDB_VERSION);
        this.context = context;
        DataBaseStorage.df.setRoundingMode(RoundingMode.HALF_UP);
    }

    public synchronized static DataBaseStorage getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to a shorter-lived context.
            sInstance = new DataBaseStorage(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i(TAG, "Criando Banco de Dados TDSP");
        db.execSQL(this.context.getResources().getString(R.string.CREATE_TICKETS));
        db.execSQL(this.context.getResources().getString(R.string.CREATE_ERRORS));

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Atualizando Banco de Dados TDSP");
        // An upgrade drops both tables before recreating them, so ticket and error rows stored
        // under the old version are lost.
        db.execSQL(this.context.getResources().getString(R.string.DROP_TICKETS));
        db.execSQL(this.context.getResources().getString(R.string.DROP_ERRORS));
        this.onCreate(db);
    }

    public void open() {
        this.connection = this.getWritableDatabase();
    }

    @Override
    public void close() {
        this.connection.close();
    }

    public SQLiteDatabase connection() {
        // Reopens the database when it has been closed. This depends on open() having set the
        // connection first, otherwise the field is null here.
        if (!this.connection.isOpen()) {
            this.connection = this.getWritableDatabase();
        }
        return connection;
    }


    public void registerTicket(PlaybackRegister playbackRegister, DeviceConfiguration dc) {

        PresentationEvent pe = playbackRegister.getPresentationEvent();
        LocalMedia media = pe.getLocalMedia();

        String fn = media.getName();
        // Example: a playback from 10:00:00.000 to 10:00:02.600 lasts 2600 ms, which is 2.6 s.
        // That is formatted as "3", and TIME stores 3.
        long time = playbackRegister.getFinish().getTime() - playbackRegister.getStart().getTime();
        String tm = DataBaseStorage.df.format((double) time / 1000);
        String sdt = DataBaseStorage.sdf.format(playbackRegister.getStart());
        String fdt = DataBaseStorage.sdf.format(playbackRegister.getFinish());

        Log.i(TAG, String.format("Registrando execução da mídia: %s, em %s por %s Segundos", fn, sdt, tm));

        ContentValues values = new ContentValues();
        values.put("START", sdt);
        values.put("FINISH", fdt);
        values.put("DEVICE", dc.getNumber());
        // TIME is parsed back from the rounded string, so the column holds whole seconds, and a
        // finish before the start gives a negative value.
        values.put("TIME", Long.valueOf(tm));
        values.put("FILE", fn);
        values.put("TYPE", pe.isRemote());
        values.put("PROGRAM", pe.getProgram());
        values.put("PLAYLIST", pe.getPlaylist());

        this.connection().insert(this.context.getResources().getString(R.string.TICKETS), null, values);
    }

    /**
     * Builds the same row as registerTicket and adds the ERROR text. The row is inserted into the
     * table named by the ERRORS string resource.
     */
    public void registerError(PlaybackRegister playbackRegister, DeviceConfiguration dc, String error) {

        PresentationEvent pe = playbackRegister.getPresentationEvent();
        LocalMedia media = pe.getLocalMedia();

        String fn = media.getName();
        long time = playbackRegister.getFinish().getTime() - playbackRegister.getStart().getTime();
        String tm = DataBaseStorage.df.format((double) time / 1000);
        String sdt = DataBaseStorage.sdf.format(playbackRegister.getStart());
        String fdt = DataBaseStorage.sdf.format(playbackRegister.getFinish());

        Log.i(TAG, String.format("Registrando erro de execução da mídia: %s, em %s por %s Segundos", fn, sdt, tm));

        ContentValues values = new ContentValues();
        values.put("START", sdt);
        values.put("FINISH", fdt);
        values.put("DEVICE", dc.getNumber());
        values.put("TIME", Long.valueOf(tm));
        values.put("FILE", fn);
        values.put("TYPE", pe.isRemote());
        values.put("PROGRAM", pe.getProgram());
        values.put("PLAYLIST", pe.getPlaylist());
        values.put("ERROR", error);
        // Like a ticket, an error reopens a connection that was closed in the meantime.
        this.connection().insert(this.context.getResources().getString(R.string.ERRORS), null, values);
    }

}
