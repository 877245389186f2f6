/*
 * Hosts preference screens in the R.id.settings container, starting from main_preferences. When a
 * preference asks to open a fragment, onPreferenceStartFragment looks up the xml resource named by
 * its key and swaps in a new SettingsFragment, recorded on the back stack under that key. Each
 * fragment keeps its screen's resource id in its arguments under SCREEN.
 */
package br.com.brabedor.a25b.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import br.com.brabedor.a25b.R;

/**
 * Settings screen: main_preferences lists the other preference screens; each entry opens the
 * screen whose XML has the entry's key as its name. Changes apply when the launcher starts again.
 */
public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private static final String SCREEN = "screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // After recreation the fragment manager restores the shown fragment, so adding one again
        // would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings, SettingsFragment.of(R.xml.main_preferences))
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // getIdentifier returns 0 when no xml resource has the key's name.
        int screen = getResources().getIdentifier(pref.getKey(), "xml", getPackageName());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, SettingsFragment.of(screen))
                .addToBackStack(pref.getKey())
                .commit();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * The id travels in the arguments, which a recreated fragment gets back, so it inflates
         * the same screen.
         */
        static SettingsFragment of(int screen) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putInt(SCREEN, screen);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(requireArguments().getInt(SCREEN), rootKey);
        }
    }
}
