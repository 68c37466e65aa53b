/*
 * Opens ActivityConfig from the viewer's gear button as a result request and taps preference rows
 * through the settings ListView, as a user would. The params field is the back camera's parameter
 * set, read to see which focus mode the viewer chose. Robolectric does not return results by
 * itself, so each test hands the settings result back to the viewer with receiveResult; only then
 * does the viewer apply the changed switches. A second test checks the version row, the About
 * screen it opens and how About closes.
 */
package com.brivilin.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Settings opened from the viewer's gear, and the About screen opened from its version row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Returned by readyForViewer; the asserts read the viewer's focus choice from it.
     */
    private Camera.Parameters params;

    @Before
    public void setUp() {
        params = Host.readyForViewer();
    }

    /** Taps the row of the settings list that shows the given preference. */
    private static void tapRow(ActivityConfig config, String key) {
        // The preference fragment sits in content_frame; its ListView rows are the adapter items
        // the loop below compares.
        PreferenceFragment fragment = (PreferenceFragment) config.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int row = 0; row < list.getCount(); row++) {
            // Rows are matched by identity with the Preference object, since the list's items are
            // the preferences themselves.
            if (list.getItemAtPosition(row) == preference) {
                // A click with no view still reaches the list's item click handler, which toggles
                // a switch preference or runs the row's action.
                list.performItemClick(null, row, row);
                return;
            }
        }
        // A preference that is hidden or missing from the list fails the test here instead of
        // being silently skipped.
        throw new AssertionError(key + " is not listed");
    }

    private static ActivityConfig openSettings(ActivityMagicViewer viewer) {
        // A debounced click on the gear, the toolbar's button2.
        Host.click(viewer.findViewById(R.id.toolBar).findViewById(R.id.button2));
        ShadowActivity.IntentForResult opened = shadowOf(viewer).getNextStartedActivityForResult();
        // The viewer opens settings with request code 4001; the result it later receives is
        // matched against this request.
        assertEquals(4001, opened.requestCode);
        ActivityConfig config = Robolectric.buildActivity(ActivityConfig.class, opened.intent).setup().get();
        // Lets the settings screen finish building its preference list before rows are tapped.
        Host.idle(10);
        return config;
    }

    @Test
    public void switchesAreKeptAndTheFocusModeFollowsThemBackInTheViewer() {
        ActivityMagicViewer viewer = Robolectric.buildActivity(ActivityMagicViewer.class).setup().get();
        Host.startSurface(viewer);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Defaults on first start: auto focus on and speech start off, which gives
        // continuous-picture focus.
        assertTrue(prefs.getBoolean("BKEY_USE_FOCUS_AUTO", false));
        assertFalse(prefs.getBoolean("BKEY_USE_SPEECH_START", true));
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());

        ActivityConfig config = openSettings(viewer);
        tapRow(config, "BKEY_USE_FOCUS_AUTO");
        tapRow(config, "BKEY_USE_SPEECH_START");
        // Each tap flips the stored boolean at once; speech start is tapped twice, so it ends
        // where it began.
        assertFalse(prefs.getBoolean("BKEY_USE_FOCUS_AUTO", true));
        assertTrue(prefs.getBoolean("BKEY_USE_SPEECH_START", false));
        tapRow(config, "BKEY_USE_SPEECH_START");
        assertFalse(prefs.getBoolean("BKEY_USE_SPEECH_START", true));

        // The toolbar's button0 closes settings.
        Host.click(config.findViewById(R.id.toolBar).findViewById(R.id.button0));
        assertTrue(config.isFinishing());
        // The result is cancelled and carries no data, yet the viewer still applies the
        // switched-off auto focus, so it reads the preferences again whatever the result code.
        shadowOf(viewer).receiveResult(config.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());

        // Switching auto focus back on and returning the result restores continuous-picture focus.
        tapRow(openSettings(viewer), "BKEY_USE_FOCUS_AUTO");
        shadowOf(viewer).receiveResult(config.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
    }

    @Test
    public void versionRowOpensAboutWhichClosesWithOk() {
        ActivityConfig config = Robolectric.buildActivity(ActivityConfig.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) config.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference version = fragment.findPreference("TKEY_APP_VERSION");
        // The version row shows the app name as its title and a summary that begins with the build
        // version line.
        assertEquals("돋보기", version.getTitle().toString());
        assertTrue(version.getSummary().toString().startsWith("Build version 1.0\n"));

        tapRow(config, "TKEY_APP_VERSION");
        // Tapping the version row starts ActivityAbout as a plain start, not a result request.
        Intent opened = shadowOf(config).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), opened.getComponent().getClassName());

        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, opened).setup().get();
        // Lets About's delayed setup run before its views are used.
        Host.idle(500);
        // A long press on the capture item shows that item's description as a toast.
        about.findViewById(R.id.m_actionCap).findViewById(R.id.item).performLongClick();
        assertEquals("카메라로 촬영합니다.", ShadowToast.getTextOfLatestToast());
        Host.click(about.findViewById(R.id.topBar).findViewById(R.id.button0));
        assertTrue(about.isFinishing());
        // Closing About with the top bar's button0 sets RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
    }
}
