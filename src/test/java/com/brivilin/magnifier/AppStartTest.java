package com.brivilin.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start in its host: the launcher activity from the package manager, the permissions
 * allowed as a user would, the splash, then the viewer with the live preview. Each screen it
 * passes is written to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        Host.freshProcess();
        Host.backCamera(true);
    }

    /** Starts the launcher activity, allows its permissions and returns the intent it starts. */
    static Intent launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        ActivityInfo info = Host.app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        Activity startup = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main.setClassName(info.packageName, info.name))
                .setup().get();
        Host.snapshot(startup, "1-startup");
        Host.idle(10);
        ShadowActivity.PermissionsRequest answered = null;
        while (shadowOf(startup).getLastRequestedPermission() != answered) {
            answered = Host.answerPermissions(startup, true);
        }
        Host.idle(1500);
        for (int i = 0; i < 500 && !startup.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(startup.isFinishing());
        return shadowOf(startup).getNextStartedActivity();
    }

    @Test
    public void startEndsInTheViewerWithTheLivePreview() throws Exception {
        Intent next = launch();
        assertEquals(ActivityMagicViewer.class.getName(), next.getComponent().getClassName());

        ActivityMagicViewer viewer = Robolectric.buildActivity(ActivityMagicViewer.class, next).setup().get();
        Host.startSurface(viewer);
        Host.snapshot(viewer, "2-viewer");

        assertNotNull(Host.camera(viewer));
        assertTrue(shadowOf(Host.camera(viewer)).isPreviewing());
    }
}
