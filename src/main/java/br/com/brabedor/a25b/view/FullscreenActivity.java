/*
 * Entry screen that goes fullscreen, asks for storage, phone and network permissions, opens the
 * database and loads the player configuration, then picks a themed background for the orientation.
 * Each onStart calls switchActivity. In automatic mode it launches AutoplayActivity straight away.
 * Otherwise it wires the menu buttons, each enabled only if the configuration allows it, to open
 * the interactive, HTML, PDF, autoplay or settings screens or to request a reboot. onDestroy
 * closes the database that onCreate opened.
 */
package br.com.brabedor.a25b.view;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.DataBaseStorage;
import br.com.brabedor.a25b.controller.PlayerConfiguration;
import br.com.brabedor.a25b.databinding.ActivityFullscreenBinding;

public class FullscreenActivity extends AppCompatActivity {

    public static final String TAG = FullscreenActivity.class.getSimpleName();
    static String KEY = "layout";
    private static final String SHOW_FIRST = "";
    private static final boolean REVERSE = false;
    /**
     * Android echoes this request code back to onRequestPermissionsResult, so that callback can
     * tell this request apart.
     */
    private static final int ALL_PERMISSION_CODE = 1000;
    /**
     * Regular expression for names such as demo_3_intro: demo_, one or more digits, an underscore,
     * then anything.
     */
    private static final String LAYOUTS_MATCHES = "demo_\\d+_.*";
    private String layout_name;
    private MotionLayout mMotionLayout;
    private ConstraintLayout mainContainer;
    private PlayerConfiguration pc;
    private DataBaseStorage db;
    private ActivityFullscreenBinding binding;
    private int numImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lifts StrictMode's checks for this thread, so disk and network work on the
        // main thread is not flagged or penalised from here on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        binding = ActivityFullscreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        mainContainer = binding.mainContainer;

        mainContainer.setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE
                | SYSTEM_UI_FLAG_FULLSCREEN
                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // hide is called both here and in onPostCreate, so the bars are hidden again once the
        // window is set up.
        hide();

        // The permission request is asynchronous, so onCreate goes on to open the database without
        // waiting for the user's answer.
        checkPermissions();

        db = DataBaseStorage.getInstance(this);
        db.open();

        pc = PlayerConfiguration.getInstance(this, true);

        // With the white theme the layout's own background stays. Otherwise a horizontal or
        // vertical image is chosen to suit the orientation.
        if(!pc.isDefaultWhiteTheme()){

            if(pc.isLandOrientation()){
                mainContainer.setBackgroundResource(R.drawable.bg_h);
            }else {
                mainContainer.setBackgroundResource(R.drawable.bg_v);
            }
        }

    }

    @SuppressLint("NonConstantResourceId")
    private void switchActivity(FullscreenActivity fullscreenActivity) {

        if(pc.isAutomatic()) {

            Log.i(TAG, getString(R.string.msg_7));

            Intent iautoplay = new Intent(this, AutoplayActivity.class);

            // Starting autoplay leaves this activity on the back stack, where it is stopped rather
            // than finished.
            startActivity(iautoplay);

        }else {

            Button btnInteractive = binding.btni;
            // A disabled button ignores clicks, so a mode the configuration forbids cannot be
            // opened from here.
            btnInteractive.setEnabled(pc.isAllowSlideInteractive());
            btnInteractive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, getString(R.string.msg_6));

                    // Inside the anonymous listener, this is the listener, not a Context, so the
                    // activity passed in as fullscreenActivity supplies the Context for the
                    // Intent.
                    Intent iinter = new Intent(fullscreenActivity, InteractiveActivity.class);

                    startActivity(iinter);
                }
            });

            Button btnHtml = binding.btnh;
            btnHtml.setEnabled(pc.isAllowHTML5Interactive());
            btnHtml.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, getString(R.string.msg_8));

                    Intent ihtml = new Intent(fullscreenActivity, HtmlPageActivity.class);

                    startActivity(ihtml);
                }
            });

            Button btnPdf = binding.btnp;
            btnPdf.setEnabled(pc.isAllowPdfInteractive());
            btnPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, getString(R.string.msg_9));

                    Intent ipdf = new Intent(fullscreenActivity, PdfPageActivity.class);

                    startActivity(ipdf);
                }
            });

            Button btnAuto = binding.btna;
            btnAuto.setEnabled(pc.isAllowAutoPlay());
            btnAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i(TAG, getString(R.string.msg_7));

                    Intent iautoplay = new Intent(fullscreenActivity, AutoplayActivity.class);

                    startActivity(iautoplay);
                }
            });

            // No configuration flag gates settings or restart here, so their enabled state comes
            // from the layout.
            Button btnSettings = binding.btns;
            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent isettings = new Intent(fullscreenActivity, SettingsActivity.class);

                    startActivity(isettings);
                }
            });

            Button btnRestart = binding.btexit;
            btnRestart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // ACTION_REBOOT is a system-level intent; without system privileges no
                    // activity may handle it, and the failure is only logged.
                    Intent iRestart = new Intent(Intent.ACTION_REBOOT);

                    try {
                        startActivity(iRestart);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }
                }
            });

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        hide();
        // pc is set in onCreate, which always runs before onPostCreate, so it is non-null here.
        Log.i(TAG, String.format("Device: %s", pc.getDeviceConfiguration().getNumber()));
    }

    @Override
    protected void onDestroy() {
        // db is closed before super.onDestroy. The null check covers the case where db was never
        // assigned.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        switchActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void checkPermissions() {
        // One denied permission is enough to re-request the whole set of seven, and the system
        // only prompts for those still missing.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_DENIED ||
                checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //permission was not enabled
            String[] permission = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE,
            };
            //show popup to request permission
            requestPermissions(permission, ALL_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ALL_PERMISSION_CODE: {
                // Only the first result, for WRITE_EXTERNAL_STORAGE, decides which message is
                // logged. An empty result array, as when the request is interrupted, logs the
                // second message. Nothing else reacts to the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String msg = getString(R.string.msg_2);
                    Log.i(TAG, msg);
                } else {
                    Log.i(TAG, getString(R.string.msg_3));
                }
            }
            return;
        }
    }

    private void hide() {
        // Hide UI first
        if(mainContainer != null) {
            // API 30 (R) added WindowInsetsController. Older versions fall back to the same system
            // UI flags that onCreate sets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mainContainer.getWindowInsetsController()
                        .hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                mainContainer.setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE
                        | SYSTEM_UI_FLAG_FULLSCREEN
                        | SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }

        // The action bar is hidden separately because the system-bar calls above do not affect it.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

}
