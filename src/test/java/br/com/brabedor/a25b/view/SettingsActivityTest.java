/*
 * Tests the settings screen against the configuration that reads it. open() builds the screen,
 * clicks one entry of the main list, runs the main looper so the new fragment is committed, and
 * returns the fragment now in R.id.settings. One test changes two settings on a screen and reads
 * them back through a reloaded configuration. The other opens each screen and then reads the
 * defaults that showing the screens stored.
 */
package br.com.brabedor.a25b.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import br.com.brabedor.a25b.R;
import br.com.brabedor.a25b.controller.PlayerConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens a settings screen from the main list, as a tap on its entry does. */
    private static PreferenceFragmentCompat open(String screen) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The click queues the replacement of the main list by the chosen screen.
        main.findPreference(screen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again, because the container now holds the new fragment.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void aSettingChangedOnTheScreenIsWhatTheConfigurationReadsOnReload() {
        PreferenceFragmentCompat player = open("player_preferences");
        ((SeekBarPreference) player.findPreference("trans")).setValue(25);
        // The click toggles the switch from its default; the reloaded configuration must read it
        // as off.
        player.findPreference("modeAutomatic").performClick();

        PlayerConfiguration pc = PlayerConfiguration.getInstance(RuntimeEnvironment.getApplication(), true);
        assertEquals(25, pc.getDefaultTransitionSlideTimeSeconds());
        assertFalse(pc.isAutomatic());
    }

    @Test
    public void eachEntryOpensItsScreenWhoseKeysAreStoredWithTheTypesTheyAreReadWith() {
        // Each pair is an entry key of the main list and one key expected on the screen it opens.
        String[][] screens = {{"platform_preferences", "api3"}, {"player_preferences", "rfiles"},
                {"html_preferences", "defsyspgurl"}, {"pdf_preferences", "pdf"}, {"interact_preferences", "slid"}};
        for (String[] screen : screens) {
            assertNotNull(screen[0], open(screen[0]).findPreference(screen[1]));
        }

        // Showing the screens stored every default: a key stored with another type would throw here.
        PlayerConfiguration pc = PlayerConfiguration.getInstance(RuntimeEnvironment.getApplication(), true);
        // Reading the reload period and the endpoint through their getters would fail if a default
        // had been stored with a different type.
        assertEquals(60, (int) pc.getReloadLocalFilesSeconds());
        assertEquals("https://dataservice.example", pc.getApiEndpoint().getEndpoint());
    }
}
