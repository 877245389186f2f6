/*
 * Keeps the screen immersive and turns taps into a hidden code that opens settings. Each click
 * hides the system bars and the action bar; the first click also starts a three-second window.
 * When the window ends, the raw x,y of every touch-down since the last check go to pc.activeKey,
 * which decides whether SettingsActivity opens, and then the sequence is cleared. onTouch returns
 * false, so the click still fires for the same tap, whose position is already recorded.
 */
package br.com.brabedor.a25b.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.brabedor.a25b.view.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class TouchableVewController implements View.OnTouchListener , View.OnClickListener {
    public final static String TAG = TouchableVewController.class.getSimpleName();

    private final PlayerConfiguration pc;
    private final Context context;
    private final View mainContainer;

    private boolean mTouched;
    private final boolean mVisible;
    /**
     * Time window for capturing the touch sequence before it is checked and cleared.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Uses the looper of the constructing thread, so the controller must be built on a thread that
     * has one, such as the UI thread.
     */
    private final Handler mHideHandler = new Handler(Looper.myLooper());

    /**
     * Holds x and y in turn, so taps at (100,200) and (300,400) give [100, 200, 300, 400].
     */
    private final List<Integer> key = new ArrayList<>();
    private final Runnable mCleanKeyRunnable = new Runnable() {
        @Override
        public void run() {
            cleanKey();
        }
    };

    public TouchableVewController(Context context , PlayerConfiguration pc , View mainContainer) {

        this.context = context;
        this.pc = pc;

        this.mainContainer = mainContainer;

        // Set up the user interaction to hide the system UI and capture the touch key.
        this.mainContainer.setOnClickListener(this);
        this.mainContainer.setOnTouchListener(this);

        this.mTouched = false;
        this.mVisible = false;
    }

    private void toggle() {
        if (!mTouched)
            captureKey();

    }

    public void hide() {
        // Hide UI first

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mainContainer.getWindowInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        } else {
            mainContainer.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // The context must be an AppCompatActivity, or this cast throws.
        AppCompatActivity activity = (AppCompatActivity) context;
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

    }

    private void cleanKey(){
        Log.i(TAG, key.toString());

        if(pc.activeKey(key)) {
            Context ct = this.context.getApplicationContext();

            // Built with the application context but started from the given context, which onClick
            // has already used as an activity through hide.
            Intent isettings = new Intent(ct, SettingsActivity.class);

            context.startActivity(isettings);
        }

        key.clear();

        // Resetting the flag lets the next click open a new capture window.
        mTouched = false;

        mHideHandler.removeCallbacks(mCleanKeyRunnable);
    }

    private void captureKey() {
        mTouched = true;
        mHideHandler.postDelayed(mCleanKeyRunnable , AUTO_HIDE_DELAY_MILLIS);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN :

                key.add((int) motionEvent.getRawX());
                key.add((int) motionEvent.getRawY());

                break;

            default:
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        hide();
        toggle();
    }
}
