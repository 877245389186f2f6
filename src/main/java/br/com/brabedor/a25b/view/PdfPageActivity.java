/*
 * Shows the PDF files from the configured local folder in a full-screen activity. onCreate finds
 * the views, hides the system bars and the touch controls, reads the player configuration, builds
 * the list of accepted extensions and then calls load. load keeps files whose extension is in that
 * list, sorts them by name without extension, and passes each one in turn to the same
 * PdfRendererView, logging its status events.
 */
package br.com.brabedor.a25b.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.controller.TouchableVewController;
import br.com.brabedor.a25b.model.LocalMedia;

import com.rajat.pdfviewer.PdfRendererView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PdfPageActivity extends AppCompatActivity {


    public static final String TAG = PdfPageActivity.class.getSimpleName();

    private TouchableVewController touchableController;

    private PdfRendererView pdfView;
    private View pdfMainContainer;
    private PlayerConfiguration playerConfiguration;

    /**
     * Stays empty until onCreate fills it. While empty, the filter in load rejects every file.
     */
    private ArrayList<String> supportedExtensions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfpage);

        pdfView = findViewById(R.id.pdfView);
        pdfMainContainer = findViewById(R.id.pdfMainContainer);
        pdfMainContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The listener reads touchableController only when a click arrives, after onCreate has
        // assigned it below.
        pdfMainContainer.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View view) {
               // esconde todos
               touchableController.hide();
           }
        });

        playerConfiguration = PlayerConfiguration.getInstance(this);

        // Inicializador padrão de views com toques
        touchableController = new TouchableVewController(this, playerConfiguration, pdfMainContainer);
        touchableController.hide();

        // This must run after playerConfiguration is set, because it reads it, and before load,
        // whose filter reads supportedExtensions.
        supportedExtensions = getSupportedFileExtensions();
        load();
    }

    /**
     * Returns an empty list when interactive PDF is disabled, so load then finds no files at all.
     */
    private ArrayList<String> getSupportedFileExtensions() {

        ArrayList<String> result = new ArrayList<>();

        if(playerConfiguration.isAllowPdfInteractive()) {
            Collections.addAll(result, LocalMedia.PDF_EXTENSIONS);
        }

        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void load() {

        FilenameFilter filter = (dir, name) -> {
            try {
                // The regex removes the last dot and the characters after it. For example,
                // "Doc.v2.PDF" gives "Doc.v2" and the extension ".pdf". A name with no dot, or
                // ending in a dot, is left whole, which makes the extension "".
                String fileName = name.replaceFirst("[.][^.]+$", "");
                String extension = name.substring(fileName.length()).toLowerCase();

                // The extension keeps its leading dot and is compared with String.equals, so it
                // matches only list entries written exactly that way.
                return Arrays.stream(supportedExtensions.toArray()).anyMatch(
                        extension::equals
                );

            } catch (Exception e) {
                // Any failure while parsing the name excludes that file instead of stopping the
                // listing.
                return false;
            }
        };

        File localRepository = new File(playerConfiguration.getLocalFilesRepository());
        // listFiles returns null when the path is not a readable directory. Both blocks below
        // guard against that.
        File[] files = localRepository.listFiles(filter);
        if (files != null) {
            // Sorts by base name with case-sensitive compareTo, so "Z" comes before "a", and files
            // sharing a base name compare equal.
            Arrays.sort(files, (file1, file2) -> {
                try {
                    String fn1 = file1.getName().replaceFirst("[.][^.]+$", "");
                    String fn2 = file2.getName().replaceFirst("[.][^.]+$", "");
                    return fn1.compareTo(fn2);
                }catch(Exception ignored) {

                }
                return 0;
            });
        }

        if (files != null) {
            // Each pass replaces the status listener and calls initWithFile on the same pdfView.
            // An exception from one file is logged and the loop moves on to the next.
            for(int count=0;count<files.length;count++) {

                try {
                    File file = files[count];
                    Log.i(TAG, String.format("Lendo Arquivo %s", file.getName()));
                    pdfView.setStatusListener(new PdfRendererView.StatusCallBack() {
                        @Override
                        public void onPdfLoadStart() {
                            Log.i(TAG, String.format("Evento %s", "onPdfLoadStart"));
                        }

                        @Override
                        public void onPdfLoadProgress(int progress, long downloadedBytes, Long totalBytes) {
                            // totalBytes is a boxed Long. If it is null, %d prints "null" rather
                            // than throwing.
                            Log.i(TAG, String.format("Evento %s, %d, %d, %d", "onPdfLoadProgress", progress, downloadedBytes, totalBytes));
                        }

                        @Override
                        public void onPdfLoadSuccess(String absolutePath) {
                            Log.i(TAG, String.format("Evento %s, %s", "onPdfLoadSuccess", absolutePath));
                        }

                        @Override
                        public void onError(Throwable error) {
                            Log.i(TAG, String.format("Evento %s, %s", "onError", error.getMessage()));

                        }

                        @Override
                        public void onPageChanged(int currentPage, int totalPage) {
                            Log.i(TAG, String.format("Evento %s, %d, %d", "onPageChanged", currentPage,totalPage));

                        }
                    });
                    pdfView.initWithFile(file);
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so Log.e
                    // still receives a string.
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
