/*
 * Builds the local playlist from the media files in the configured repository, rebuilds it on a
 * timer, and hands it to clients through a binder. onCreate reads the configuration and fixes the
 * accepted extensions. It then creates the binder around the service's own two lists, loads once,
 * and schedules reloads on the main looper. Each reload clears both lists and rescans the folder,
 * then adds the opening logo, one event per file without JSON and one per unexpired JSON schedule,
 * and sorts by sequence. Bound clients hold the same list objects, so they see every reload in
 * place, and the blacklist lives in the binder across reloads.
 */
package br.com.brabedor.a25b.controller;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.PresentationEvent;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import com.amazonaws.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ScheduleFileService extends Service {


    public final static String TAG = ScheduleFileService.class.getSimpleName();

    private DataBaseStorage db;
    private PlayerConfiguration pc;

    /**
     * Bound to the main looper, so every scheduled reload, including the folder scan and the
     * metadata reads, runs on the UI thread.
     */
    private final Handler processHandler = new Handler(Looper.getMainLooper());

    private ScheduleFileBinder mBinder;

    /**
     * Cleared and refilled in place and never reassigned, because the binder keeps these same
     * references and hands them to clients.
     */
    private final ArrayList<PresentationEvent> presentationEventList = new ArrayList<>();
    private final ArrayList<ScheduledTrackFile> scheduledTrackFileList = new ArrayList<>();
    /**
     * Replaced on every reload; each key maps to its companion JSON text, or to an empty string
     * when none was read.
     */
    private LinkedHashMap<LocalMedia ,  String> localMediaList = new LinkedHashMap<>();
    private ArrayList<String> supportedExtensions = new ArrayList<>();

    private Runnable serviceTask;

    @Override
    public void onCreate() {
        super.onCreate();

        this.db = DataBaseStorage.getInstance(this);
        this.pc = PlayerConfiguration.getInstance(this);
        // Computed once here, so a change to the video or image allow flags only takes effect when
        // the service is created again.
        this.supportedExtensions = getSupportedFileExtensions();

        // Must exist before startTaskService, because the first scan already reads the blacklist
        // and may add to it.
        this.mBinder =  new ScheduleFileBinder(presentationEventList , scheduledTrackFileList);

        startTaskService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending reload so that the self-reposting task stops together with the
        // service.
        processHandler.removeCallbacks(serviceTask);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // it is started again; the playlist is reached through onBind.
        return START_NOT_STICKY;
    }

    private void startTaskService(){

        // The first load runs synchronously, so the binder already holds a playlist when onCreate
        // returns.
        loadProgramations();

        serviceTask = new Runnable() {
            @Override
            public void run() {
                loadProgramations();

                // The interval is read again on each run, so a changed reload period applies from
                // the next schedule on.
                processHandler.postDelayed(this ,  pc.getReloadLocalFilesSeconds() * 1000);
            }
        };

        processHandler.postDelayed(serviceTask , pc.getReloadLocalFilesSeconds() * 1000);

    }

    /**
     * The add order below matters because the final sort keeps ties in insertion order: opening
     * logo, then static files, then dynamic files.
     */
    private void loadProgramations(){
        Log.i(TAG, "Lendo arquivos do repositório de mídias");

        this.presentationEventList.clear();
        this.scheduledTrackFileList.clear();
        this.localMediaList = loadLocalMediaFiles();

        // Carrega a programação de abertura
        loadOpenningProgramation();

        //Carrega a programação Estática através nomenclatura dos arquivos
        loadLocalStaticProgramation(localMediaList);

        //Carrega os dados de programação dos arquivos JSON do repositório
        loadDynamicProgramation(this.localMediaList);

        //Executa o sort da Lista de programação
        sortPresentationEventList();

    }

    /**
     * Returns the media that pass the extension filter, the blacklist and the format check, in
     * base-name order, each mapped to its JSON text. A failure for one file only skips that file,
     * and a failure around the scan returns whatever was gathered so far.
     */
    private LinkedHashMap<LocalMedia, String> loadLocalMediaFiles(){

        LinkedHashMap<LocalMedia , String> localMedias = new LinkedHashMap<>();


        try{
            File localRepository = new File(pc.getLocalFilesRepository());

            FilenameFilter filter = (dir , filename) -> {
                try{
                    // Strips only the last extension. "Clip.Final.MP4" gives "Clip.Final", so ext
                    // is ".mp4", lowercased and keeping its dot; a name with no dot gives an empty
                    // ext.
                    String f = filename.replaceFirst("[.][^.]+$", "");
                    String ext = filename.substring(f.length()).toLowerCase();

                    return Arrays.stream(supportedExtensions.toArray()).anyMatch(t -> ext.equals(t));

                }catch (Exception ex){
                }
                return false;
            };

            File[] files = localRepository.listFiles(filter);

            // Compares base names only, so "a.mp4" and "a.jpg" are equal and, the object sort
            // being stable, keep the order listFiles returned.
            Arrays.sort(files, (f1 , f2)-> {
                        try{

                            String f1s = f1.getName().replaceFirst("[.][^.]+$", "");
                            String f2s = f2.getName().replaceFirst("[.][^.]+$", "");

                            return f1s.compareTo(f2s);

                        }catch (Exception ex){
                        }

                        return 0;
                    }
            );

            if(files != null)
                for(int i = 0 ; i < files.length ; i++) {
                    String name = files[i].getName();

                    boolean inBlackList = false;

                    try{

                        for(LocalMedia lm : this.mBinder.getBlackList()) {
                            // Matches by file name only; because the blacklist outlives each
                            // reload, a refused name stays excluded for as long as the service
                            // lives.
                            if(lm.getName().equals(name)) {
                                inBlackList = true;
                                Log.w(TAG, String.format("Arquivo %s encontrado na Blacklist.", name));
                                break;
                            }
                        }

                        if(!inBlackList) {
                            // The id is the one-based position after sorting, so the same file can
                            // get a different id when other files are added or removed.
                            LocalMedia localMedia = new LocalMedia(i + 1, pc.getLocalFilesRepository(), name, false);

                            //Verifica se as dimensões do arquivo são suportadas
                            if (isValidFileFormat(localMedia, files[i])) {

                                String jsonConfig = getJsonConfiguration(name);

                                localMedias.put(localMedia, jsonConfig);

                            }
                        }

                    }catch (Exception ex){
                        Log.e(TAG , ex.getMessage());
                    }

                }


        }catch(Exception ex){
            Log.e(TAG, ex.getMessage());
        }

        return localMedias;
    }

    /**
     * Reads an image's size by decoding the bitmap, and a video's size, bitrate and capture frame
     * rate from its metadata, stores them on the media, then accepts it or blacklists it. A value
     * that does not parse as a number throws into the outer catch, which returns false without
     * blacklisting.
     */
    private boolean isValidFileFormat(LocalMedia localMedia , File file){
        String width = null;
        String height = null;
        String bitrate = null;
        String fps = null;

        try {

            if (localMedia.isImage()) {
                try {
                    // A file that cannot be decoded gives a null bitmap; the resulting exception
                    // is logged and the sizes stay null, which leads to blacklisting below.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    height = String.valueOf(bitmap.getHeight());
                    width = String.valueOf(bitmap.getWidth());

                } catch (Exception ex) {
                    Log.d(TAG, String.format("Não foi possível verificar a resolução do arquivo %s", file.getName()));
                }
            }

            if (localMedia.isVideo()) {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(file.getPath());

                    Log.w(TAG, metaRetriever.toString());

                    width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    bitrate = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    fps = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                } finally {
                    // Frees the retriever's native decoder resources on every reload.
                    metaRetriever.release();
                }
            }

            Log.d(TAG, String.format("Verificando Formato de %s: width: %s, height: %s, bitrate: %s, FPS: %s", file.getName(), width, height, bitrate, fps));

            // Set before the decision, so even a blacklisted media carries the measured values.
            localMedia.setFps(fps);
            localMedia.setWidth(width);
            localMedia.setHeight(height);
            localMedia.setBitrate(bitrate);

            // A missing width or height, or a media that is neither image nor video, falls through
            // to the blacklist.
            if (width != null && height != null) {

                if (localMedia.isVideo()) {
                    // Both sides must be at most 1920, so 3840x1080 is refused.
                    if (Long.parseLong(width) <= 1920L && Long.parseLong(height) <= 1920L) {

                        if (bitrate != null) {
                            // The limit is 12,100,000 bits per second, a little above 12 Mbps; a
                            // missing bitrate is accepted, a higher one blacklists the file.
                            if (Long.parseLong(bitrate) <= 12100000L) {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }

                } else if (localMedia.isImage()) {
                    // Images may be up to 3200 on each side, so 4000x3000 is refused.
                    if (Long.parseLong(width) <= 3200L && Long.parseLong(height) <= 3200L) {

                        return true;
                    }
                }

            }

            this.mBinder.addToBlackList(localMedia);
            Log.d(TAG, String.format("Arquivo %s inválido e foi ignorado", file.getName()));

        } catch (Exception ex) {
            Log.e(TAG, String.format("Arquivo %s inválido: %s", file.getName(), ex.getMessage()));

        }
        return false;

    }

    /**
     * Looks for a file with the same base name and a .json extension in the repository, so
     * "clip.mp4" gives "clip.json"; no such file, or any error, gives an empty string.
     */
    private String getJsonConfiguration(String filename){

        String data = "";

        try{
            String jsonFileName = filename.replaceFirst("[.][^.]+$", ".json");
            String jsonFilePathname = String.format("%s/%s", pc.getLocalFilesRepository(), jsonFileName);
            File json = new File(jsonFilePathname);
            if(json.exists()){

                data = loadJsonData(json);
            }

        }catch (Exception ex){
            Log.e(TAG, ex.getMessage());
        }

        return data;
    }

    /**
     * Reads the whole file with the platform default charset; after a read error it returns
     * whatever text was read before it, possibly nothing.
     */
    private String loadJsonData(File jsonFile){
        Log.d(TAG, String.format("Carregando configurações do arquivo: %s", jsonFile.getName()));

        FileInputStream is = null;

        Writer writer = new StringWriter();
        char[] buffer = new char[1024];

        try {

            is = new FileInputStream(jsonFile);
            Reader reader = new InputStreamReader(is);
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return writer.toString();

    }

    /**
     * With both allow flags off the list is empty, no file passes the filter, and each reload
     * holds only the opening logo.
     */
    private ArrayList<String> getSupportedFileExtensions(){

        ArrayList<String> arrayList = new ArrayList<String>();

        if(pc.isAllowPlayVideoFiles()) {
            Collections.addAll(arrayList, LocalMedia.VIDEO_EXTENSIONS);
        }

        if(pc.isAllowPlayImageFiles()) {
            Collections.addAll(arrayList, LocalMedia.IMAGE_EXTENSIONS);
        }

        return arrayList;
    }



    private void loadOpenningProgramation(){
        Log.d(TAG , "Carregando programação de abertura");

        LocalMedia localMedia = createOpenningLogoMedia();

        PresentationEvent event = createPresentationEvent(localMedia);

        this.presentationEventList.add(event);
    }

    /**
     * The white theme always uses one logo; otherwise the orientation picks one of the other two.
     * The name is the raw resource id as text, and the id -1 sets it apart from repository files,
     * whose ids start at 1.
     */
    private LocalMedia createOpenningLogoMedia(){
        String path = pc.getLocalResorcesRepository();

        //IDs de recurso da logo de abertura
        String name = String.valueOf(R.raw.dtotens);

        if(!pc.isDefaultWhiteTheme()){
            if(pc.isLandOrientation()){
                name = String.valueOf(R.raw.htotens);
            }
            else{
                name = String.valueOf(R.raw.vtotens);
            }

        }

        return new LocalMedia(-1, path , name , true);
    }

    /**
     * Images get the default slide time and volume 0, videos the default volume and duration 0,
     * anything else zeros for both. The playlist number is the list size plus one, so the opening
     * logo gets 1 and the static files follow in scan order.
     */
    private PresentationEvent createPresentationEvent(LocalMedia localMedia){

        Integer duration = 0;
        Integer volume = 0;

        if(localMedia.isImage()){
            duration = pc.getDefaultTransitionSlideTimeSeconds();
        }

        if(localMedia.isVideo()){
            volume = pc.getDefaultVideoVolumeLevel();
        }

        Long playlist = Long.valueOf(this.presentationEventList.size() + 1);

        String key = "";

        try{
            String keyof = String .format("%s/%s",localMedia.getPath() , localMedia.getName());
            // The key is the Base64 MD5 of "path/name", so the same file gets the same key on
            // every reload; if hashing fails, the key stays empty.
            key = Md5Utils.md5AsBase64(keyof.getBytes());

        } catch (Exception ex) {
            Log.e(TAG , ex.getMessage());
        }

        String schedule = "*;*;*;*;*";

        // Every event built here starts now, has no end date and uses the same fixed schedule
        // string.
        return new PresentationEvent(key, playlist , new Date() , null  , duration , schedule, volume , false , localMedia  , 0 );
    }

    private void loadLocalStaticProgramation(LinkedHashMap<LocalMedia , String> localMedias){
        Log.d(TAG, "Carregando programação estática");

        Set<Map.Entry<LocalMedia , String>> mediasList = localMedias.entrySet();

        Iterator<Map.Entry<LocalMedia , String>> iterator = mediasList.iterator();

        // One start time is shared by all the static events of a pass.
        Date start = new Date();

        int count = 0;

        while (iterator.hasNext()) {
            Map.Entry<LocalMedia , String> entry = iterator.next();

            // An empty companion file counts as no JSON, like a missing one.
            if(entry.getValue().isEmpty()){

                PresentationEvent event = createPresentationEvent(entry.getKey());

                event.setStart(start);

                this.presentationEventList.add(event);

                count++;
            }


        }

        Log.i(TAG, String.format("Programação estática carregada. %d arquivo(s) encontrado(s)" , count));
    }

    /**
     * Turns each JSON companion into an event and a track file through JSONPlatformClient, and
     * keeps both only while now is before the track's finish date, so the two lists grow in step.
     * A JSON that fails to parse or load is logged and skipped; the static pass also skipped it,
     * so that file plays in neither.
     */
    private void loadDynamicProgramation(LinkedHashMap<LocalMedia , String> localMedias){
        Log.d( TAG, "Carregando programação dinâmica" );

        Set<Map.Entry<LocalMedia , String>> mediasList = localMedias.entrySet();

        Iterator<Map.Entry<LocalMedia , String>> iterator = mediasList.iterator();

        int count = 0;
        while (iterator.hasNext()) {
            Map.Entry<LocalMedia , String> entry = iterator.next();

            if(!entry.getValue().isEmpty()){
                try {

                    JSONObject jsonData = new JSONObject(entry.getValue());

                    LocalMedia localMedia = entry.getKey();

                    PresentationEvent event = JSONPlatformClient.loadPresentationEvent(jsonData, localMedia);

                    ScheduledTrackFile scheduledTrackFile = JSONPlatformClient.loadScheduledTrackFile(jsonData, true);

                    Date today = new Date();

                    if(today.before(scheduledTrackFile.getFinish()) ){

                        this.scheduledTrackFileList.add(scheduledTrackFile);

                        this.presentationEventList.add(event);

                        count++;
                    }
                    else{
                        Log.d( TAG, String.format("Arquivo %s expirado" , scheduledTrackFile.getName()) );
                    }

                } catch (Exception ex) {
                    Log.e(TAG , ex.getMessage()); //erro em loadDynamicProgramation
                }

            }
        }

        Log.i( TAG , String.format("Programação dinâmica carregada: %d Arquivo(s) encontrado(s)" , count) );
    }

    /**
     * Orders by sequence number with a stable sort, so equal numbers keep their insertion order.
     * If the comparison throws, the error is only logged.
     */
    private void sortPresentationEventList(){

        try {
            // compare by sequence number

            Comparator<PresentationEvent> compareBysequence = Comparator.comparing(PresentationEvent::getSequence);

            this.presentationEventList.sort(compareBysequence);

        } catch (Exception ex) {
            Log.e(TAG , ex.getMessage());
        }

    }

    /**
     * Hands clients the service's live lists rather than copies, so reading them after a reload
     * shows the new contents. The blacklist is created here once and kept for the binder's whole
     * life.
     */
    public class ScheduleFileBinder extends Binder implements IScheduleFileService {

        private final ArrayList<PresentationEvent> presentationEventList;
        private final ArrayList<ScheduledTrackFile> scheduledTrackFileList;
        private final ArrayList<LocalMedia> blackList;

        private boolean active = false;

        public ScheduleFileBinder(ArrayList<PresentationEvent> pel , ArrayList<ScheduledTrackFile> scheduledTrackFileList) {
            this.active = true;
            this.presentationEventList = pel;
            this.scheduledTrackFileList = scheduledTrackFileList;
            this.blackList = new ArrayList<LocalMedia>();
        }


        @Override
        public void start() {
            this.active = true;
        }

        @Override
        public ArrayList<PresentationEvent> getPresentationEventList() {
            return this.presentationEventList;
        }

        @Override
        public ArrayList<ScheduledTrackFile> getScheduledTrackFileList() {
            return this.scheduledTrackFileList;
        }

        @Override
        public ArrayList<LocalMedia> getBlackList() {
            return this.blackList;
        }

        /**
         * The file also leaves the playlist at once, not only from the next reload on, so that a
         * file that failed to play is not played again on the next start.
         */
        @Override
        public void addToBlackList(LocalMedia localMedia) {
            this.blackList.add(localMedia);
            // Removes every event whose media has the same name, repeats included.
            this.presentationEventList.removeIf(pe -> pe.getLocalMedia().getName().equals(localMedia.getName()));
        }
    }
}
