/*
 * Tests the startup path: the splash hands over to the magnifier viewer and bumps a stored run
 * counter, and the startup screen asks first for storage and then for camera permission. A refusal
 * or cancelled request shows a dialog whose Retry asks again and whose Close finishes the screen.
 * Two small checks cover the text-size helper and the settings table.
 */
package com.brivilin.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The start: splash, run count, and the permission dialogs with Retry and Close. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Before
    public void setUp() {
        Host.freshProcess();
        // Passing true gives a back camera with the flash feature, which the viewer tests rely on
        // when they expect the flash button.
        Host.backCamera(true);
    }

    @Test
    public void splashOpensTheViewerAndCountsTheRuns() throws Exception {
        assertEquals(ActivityMagicViewer.class.getName(), AppStartTest.launch().getComponent().getClassName());
        // The default of -1 tells an unwritten counter apart from a real one; the first launch
        // must store 1 and the second 2.
        assertEquals(1, new SysConfig(Host.app()).getConf("RUN_COUNT", -1));
        AppStartTest.launch();
        assertEquals(2, new SysConfig(Host.app()).getConf("RUN_COUNT", -1));
    }

    /** Refuses the request the startup screen made last and returns the dialog that follows. */
    private static Dialog refuse(ActivityStartup startup, int requestCode) {
        // The refusal must answer the request code the caller expects, so a request for the wrong
        // permission fails here.
        assertEquals(requestCode, Host.answerPermissions(startup, false).requestCode);
        return ShadowDialog.getLatestDialog();
    }

    private static void checkRefusal(ActivityStartup startup, int requestCode, int message) {
        Dialog dialog = refuse(startup, requestCode);
        // Non-breaking spaces in the dialog text become plain spaces so it can match the string
        // resource.
        assertEquals(startup.getString(message), ((TextView) dialog.findViewById(R.id.mesgText)).getText().toString()
                .replace('\u00A0', ' '));
        // Taking the last request before pressing Retry lets assertNotSame prove that Retry sent a
        // new request.
        ShadowActivity.PermissionsRequest first = shadowOf(startup).getLastRequestedPermission();
        Host.click(dialog.findViewById(R.id.yesBtn));
        assertEquals(startup.getString(R.string.btn_retry), ((TextView) dialog.findViewById(R.id.yesBtn)).getText());
        assertNotSame(first, shadowOf(startup).getLastRequestedPermission());
        assertFalse(startup.isFinishing());

        // The second refusal opens a new dialog; pressing its No button must finish the startup
        // screen.
        Host.click(refuse(startup, requestCode).findViewById(R.id.noBtn));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void refusedStorageAsksAgainOnRetryAndEndsOnClose() {
        ActivityStartup startup = Robolectric.buildActivity(ActivityStartup.class).setup().get();
        // Idling lets the permission request that the startup screen posted actually run.
        Host.idle(10);
        checkRefusal(startup, 1600, R.string.mesg_permission_storage);
    }

    @Test
    public void refusedCameraAsksAgainOnRetryAndEndsOnClose() {
        // With storage already granted, the first request made is the camera one, with code 1500.
        Host.grant(PermissionUtil.STORAGE_PERMISSIONS);
        ActivityStartup startup = Robolectric.buildActivity(ActivityStartup.class).setup().get();
        Host.idle(10);
        checkRefusal(startup, 1500, R.string.mesg_permission_camera);
    }

    @Test
    public void aCancelledRequestCountsAsRefused() {
        ActivityStartup startup = Robolectric.buildActivity(ActivityStartup.class).setup().get();
        Host.idle(10);
        // Sends RESULT_CANCELED for the same permissions intent, as if the request were dismissed
        // without an answer; the storage dialog must still appear.
        shadowOf(startup).receiveResult(startup.getPackageManager().buildRequestPermissionsIntent(
                shadowOf(startup).getLastRequestedPermission().requestedPermissions), Activity.RESULT_CANCELED, null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.mesgText);
        assertEquals(startup.getString(R.string.mesg_permission_storage), message.getText().toString().replace('\u00A0', ' '));
    }

    @Test
    public void textSizeGrowthStopsAtTheCapEvenForAnEmptyText() throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // Runs on its own thread with a 20-second limit, so growth that never stops fails the test
        // instead of hanging it; 30 is the size the growth may not pass.
        assertEquals(30, (int) thread.submit(() -> ScreenUtil.fitTextSize(Host.app(), 18, 100, "")).get(20, TimeUnit.SECONDS));
        thread.shutdown();
    }

    @Test
    public void aSettingIsInsertedOnceThenUpdated() {
        SysConfig config = new SysConfig(Host.app());
        // The apostrophe checks that a key with a quote still works in the SQL, and writing it
        // twice must update the row, not add another.
        config.setConf("KEY'S", 3);
        config.setConf("KEY'S", 4);
        assertEquals(4, config.getConf("KEY'S", -1));
        // COUNT(*) over the whole table equals 1 only because nothing else in this test writes a
        // setting.
        try (Cursor rows = DatabaseManager.getInstance(Host.app()).query("SELECT COUNT(*) FROM TBL_SYS_CONF")) {
            rows.moveToFirst();
            assertEquals(1, rows.getInt(0));
        }
    }
}
