/*
 * Tests the launcher screen. In manual mode it shows its buttons, enabled by stored flags, and
 * waits for a tap. With no mode stored it opens the autoplay screen at once. Every permission the
 * package requests is granted before each test.
 */
package br.com.brabedor.a25b.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceManager;

import br.com.brabedor.a25b.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() throws Exception {
        // Grants exactly the permissions the package declares, read from its PackageInfo.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @Test
    public void manualModeShowsTheButtonsEnabledByTheirFlagsAndOpensAutoplay() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("modeAutomatic", false).putBoolean("slid", false).putBoolean("html", true)
                .putBoolean("pdf", false).putBoolean("play", true).commit();

        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();

        // The buttons and their expected enabled states pair by index; all six must be visible.
        int[] buttons = {R.id.btni, R.id.btnh, R.id.btnp, R.id.btna, R.id.btns, R.id.btexit};
        boolean[] enabled = {false, true, false, true, true, true};
        for (int i = 0; i < buttons.length; i++) {
            Button button = activity.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(enabled[i], button.isEnabled());
        }
        // Manual mode starts no activity on its own.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Tapping btna must open the autoplay screen.
        activity.findViewById(R.id.btna).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoplayActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theRestartButtonOnADeviceWithNoRebootScreenLeavesTheLauncherRunning() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("modeAutomatic", false).commit();
        // From here, starting an activity that resolves to nothing throws, as on a device without
        // that screen.
        shadowOf(app).checkActivities(true);
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();

        activity.findViewById(R.id.btexit).performClick();
        // The launcher is still running after the tap.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void automaticModeGoesStraightToAutoplay() {
        // No preference is written, so the mode the screen reads is its default.
        Robolectric.buildActivity(FullscreenActivity.class).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoplayActivity.class.getName(), started.getComponent().getClassName());
        // Exactly one activity is started.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }
}
