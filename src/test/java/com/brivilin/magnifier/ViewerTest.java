/*
 * Tests the magnifier screen by driving ActivityMagicViewer under Robolectric with the camera
 * parameters from Host.readyForViewer. That same parameter object is read after each action to see
 * what the viewer set: preview size, zoom, flash, focus areas and focus mode. Captures are made by
 * pressing the capture button and then feeding a synthetic NV21 preview frame, which the result
 * view shows, lets the user zoom and can save to the public pictures folder. Every controller that
 * startViewer opens is kept in a list so that tearDown can pause, stop and destroy it.
 */
package com.brivilin.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The magnifier screen: preview, zoom, flash, capture, result view, save, focus, exit, orientation. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * The same Camera.Parameters the viewer changes, so assertions read them directly after each
     * action.
     */
    private Camera.Parameters params;
    /**
     * Controllers still open; a test that closes one itself must remove it here so tearDown does
     * not close it twice.
     */
    private final List<ActivityController<ActivityMagicViewer>> started = new ArrayList<>();

    @Before
    public void setUp() {
        params = Host.readyForViewer();
    }

    @After
    public void tearDown() {
        for (ActivityController<ActivityMagicViewer> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private ActivityMagicViewer startViewer() {
        // setup() runs create, start and resume; the surface is then started so the camera preview
        // begins.
        ActivityController<ActivityMagicViewer> controller = Robolectric.buildActivity(ActivityMagicViewer.class).setup();
        started.add(controller);
        Host.startSurface(controller.get());
        return controller.get();
    }

    private static View button(Activity viewer, int id) {
        // Each toolbar control wraps a clickable child with the id item, which is what the tests
        // click.
        return viewer.findViewById(id).findViewById(R.id.item);
    }

    private static int centerPixel(ImageView view) {
        // Only the center pixel is compared, which is enough to tell the flash icon's on and off
        // images apart.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void previewPicksTheScreenRatioAndItsLargestSizeAndDrawsTheMargins() {
        ActivityMagicViewer viewer = startViewer();

        Camera.Size size = params.getPreviewSize();
        // A 1920x1080 landscape preview fills the portrait frame of 1080x1920, since the display
        // orientation is 90.
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
        View frame = viewer.findViewById(R.id.viewFrame);
        assertEquals(1080, frame.getWidth());
        assertEquals(1920, frame.getHeight());
        assertTrue(shadowOf(Host.camera(viewer)).isPreviewing());
        assertEquals(90, shadowOf(Host.camera(viewer)).getDisplayOrientation());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals(Host.MAX_ZOOM / 2, params.getZoom());
        int[] fps = new int[2];
        params.getPreviewFpsRange(fps);
        // Camera frame rates are given as frames per second times 1000, so 30000 is 30 fps.
        assertEquals(30000, fps[0]);
        assertEquals(android.graphics.ImageFormat.NV21, params.getPreviewFormat());
        assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, params.getWhiteBalance());
        assertEquals(-1, params.getExposureCompensation());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());

        View overlay = ReflectionHelpers.getField(viewer, "focusView");
        // Draws the focus overlay into a bitmap: the corner at (20,20) and the bottom at
        // (540,1900) are black margin, and the center at (540,960) stays see-through.
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        assertEquals(Color.BLACK, drawn.getPixel(20, 20));
        assertEquals(Color.BLACK, drawn.getPixel(540, 1900));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(540, 960));
    }

    @Test
    public void cameraWithoutPreviewSizesShowsTheToastAndFinishesWithTheResult() {
        // Removing the key leaves the camera with no preview sizes, which must lead to the toast
        // and a finished screen.
        params.remove("preview-size-values");
        ActivityMagicViewer viewer = Robolectric.buildActivity(ActivityMagicViewer.class).setup().get();
        Host.idle(20);

        assertEquals(viewer.getString(R.string.mesg_device_camera2), ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void seekBarSetsTheZoomAndTheNextStartKeepsIt() {
        ActivityMagicViewer viewer = startViewer();
        ((SeekBar) viewer.findViewById(R.id.seekBar1)).setProgress(70);

        // Progress 70 on the 0–100 bar is stored as zoom 21 in this camera's range, and the bar
        // position is also saved under <ZOOM_POS>.
        assertEquals(21, params.getZoom());
        assertEquals(70, new SysConfig(viewer).getConf("<ZOOM_POS>", -1));

        // Closes the first viewer and takes it out of the list so that tearDown does not destroy
        // it again.
        started.remove(0).pause().stop().destroy();
        // Setting the zoom to 0 first means that 21 after the restart can only come from the saved
        // bar position.
        params.setZoom(0);
        ActivityMagicViewer next = startViewer();
        assertEquals(70, ((SeekBar) next.findViewById(R.id.seekBar1)).getProgress());
        assertEquals(21, params.getZoom());
    }

    @Test
    public void flashButtonTogglesTheTorch() {
        ActivityMagicViewer viewer = startViewer();
        ImageView icon = viewer.findViewById(R.id.btnFlash).findViewById(R.id.icon);
        int offIcon = centerPixel(icon);

        Host.click(button(viewer, R.id.btnFlash));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        assertEquals(viewer.getString(R.string.mesg_flash_turn_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offIcon, centerPixel(icon));

        Host.click(button(viewer, R.id.btnFlash));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals(offIcon, centerPixel(icon));
    }

    @Test
    public void withoutTheFlashFeatureTheButtonIsHidden() {
        Host.backCamera(false);
        ActivityMagicViewer viewer = startViewer();
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.btnFlash).getVisibility());
    }

    /** A 1920x1080 NV21 frame: dark on the left half, bright on the right, grey chroma. */
    static byte[] frame() {
        // NV21 stores a full-size luma plane of width*height bytes followed by interleaved chroma
        // at a quarter of that, so 1920*1080*3/2 = 3110400 bytes.
        byte[] nv21 = new byte[1920 * 1080 * 3 / 2];
        for (int y = 0; y < 1080; y++) {
            for (int x = 0; x < 1920; x++) {
                // Luma 16 (black) for x below 960 and 235 (white) above, so the two halves differ
                // clearly after any turn.
                nv21[y * 1920 + x] = (byte) (x < 960 ? 16 : 235);
            }
        }
        // Chroma 128 is neutral, so the picture has no color and red can stand for brightness.
        java.util.Arrays.fill(nv21, 1920 * 1080, nv21.length, (byte) 128);
        return nv21;
    }

    /** Presses the capture button and feeds the next preview frame; returns the result view. */
    static View capture(ActivityMagicViewer viewer) {
        Host.click(button(viewer, R.id.btnCapture));
        // The capture uses the next preview frame, so the synthetic frame is fed right after the
        // press and idling lets it be processed.
        shadowOf(Host.camera(viewer)).invokePreviewCallback(frame());
        Host.idle(100);
        return viewer.findViewById(R.id.takeResult);
    }

    @Test
    public void captureShowsTheTurnedFrameThatZoomsAndSavesToPictures() throws Exception {
        ActivityMagicViewer viewer = startViewer();
        View result = capture(viewer);
        assertEquals(View.VISIBLE, result.getVisibility());

        ImageView photo = result.findViewById(R.id.photo);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The landscape frame is turned to portrait, 1080x1920, so its dark left half ends up at
        // the top (red below 40 at y=200) and its bright right half at the bottom (above 215 at
        // y=1700).
        assertEquals(1080, shown.getWidth());
        assertEquals(1920, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(540, 200)) < 40);
        assertTrue(Color.red(shown.getPixel(540, 1700)) > 215);
        // The capture is also written as a JPEG under Temp in the app's files directory; the saved
        // copy is later compared byte for byte with it.
        File temp = new File(viewer.getFilesDir(), "Temp/cap.jpg.tmp");
        assertTrue(temp.length() > 0);

        Matrix fit = new Matrix(photo.getImageMatrix());
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 900));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 400; at[0].y = 900; at[1].x = 500; at[1].y = 900;
        long now = SystemClock.uptimeMillis();
        // The pointer index 1 is shifted into the action bits, so this is a second finger going
        // down at (500,900), 100 px from the first.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[1].x = 700;
        // Moving the second finger to 700 spreads the fingers from 100 to 300 px apart, and the
        // image matrix must change from the fitted one.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertNotEquals(fit, photo.getImageMatrix());
        at[0].x = 300; at[1].x = 600;
        // Both fingers move left while staying 300 px apart; the matrix must still differ from the
        // fitted one.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        Matrix pinched = new Matrix(photo.getImageMatrix());
        assertNotEquals(fit, pinched);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 900));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 900));
        // After the fingers lift and one presses again, the test expects the image back at its
        // fitted matrix.
        assertEquals(fit, photo.getImageMatrix());

        // Registers a test media provider under the MediaStore authority so that the row the save
        // inserts can be read back.
        Host.LegacyMediaStore media = Robolectric.setupContentProvider(Host.LegacyMediaStore.class, MediaStore.AUTHORITY);
        Host.click(result.findViewById(R.id.btnSave).findViewById(R.id.item));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magnifer").listFiles();
        assertEquals(1, saved.length);
        // The saved name is mg_, eight digits, an underscore, six digits and .jpg, in the Magnifer
        // folder under Pictures.
        assertTrue(saved[0].getName().matches("mg_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(temp.toPath()), Files.readAllBytes(saved[0].toPath())));
        assertEquals(saved[0].getPath(), media.rows.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertEquals(viewer.getString(R.string.mesg_save_gallery), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, result.getVisibility());
    }

    @Test
    public void aFailedSaveShowsNoSuccessAndKeepsTheResult() throws Exception {
        ActivityMagicViewer viewer = startViewer();
        View result = capture(viewer);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named Magnifer takes the place of the folder the save needs, so saving has
        // to fail.
        assertTrue(new File(pictures, "Magnifer").createNewFile());

        Host.click(result.findViewById(R.id.btnSave).findViewById(R.id.item));
        assertNotEquals(viewer.getString(R.string.mesg_save_gallery), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, result.getVisibility());
    }

    @Test
    public void pausingWhileTheCaptureIsShownKeepsItsBitmap() throws Exception {
        ActivityMagicViewer viewer = startViewer();
        ImageView photo = capture(viewer).findViewById(R.id.photo);
        // Gets the preview's background thread from its task field so the test can wait for it
        // after pausing.
        Thread focusTask = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer, "cameraPreview"), "task");

        started.get(0).pause();
        // Waits up to a second for that thread before resuming, so the resume does not overlap
        // work that is still running from the pause.
        focusTask.join(1000);
        Host.idle(20);
        started.get(0).resume();
        Host.idle(20);
        assertFalse(((BitmapDrawable) photo.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void dragsToEitherSideReportTheirSide() {
        SlideImageView view = new SlideImageView(Host.app(), null);
        List<Boolean> slides = new ArrayList<>();
        view.setOnSlideNotify(slides::add);
        for (float to : new float[]{700, 300}) {
            // Each drag starts at x=500 and moves 200 px right and then 200 px left, with only 10
            // px of vertical drift.
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 500));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to, 510));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, to, 510));
        }
        // A drag to the right is reported as true and a drag to the left as false, in the order
        // they happened.
        assertEquals(java.util.Arrays.asList(true, false), slides);
    }

    @Test
    public void cancelAndBackLeaveTheResultWithoutSaving() {
        ActivityMagicViewer viewer = startViewer();
        View result = capture(viewer);
        // In the result view, button0 of its toolbar closes the result without saving.
        Host.click(result.findViewById(R.id.toolBar).findViewById(R.id.button0));
        assertEquals(View.GONE, result.getVisibility());

        capture(viewer);
        assertEquals(View.VISIBLE, result.getVisibility());
        // Back while a result is shown closes only the result; the viewer keeps running and no
        // pictures folder is created.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle(100);
        assertEquals(View.GONE, result.getVisibility());
        assertFalse(viewer.isFinishing());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Magnifer").exists());
    }

    @Test
    public void tapInsideTheFrameFocusesThereAndTheModeComesBack() {
        ActivityMagicViewer viewer = startViewer();
        SurfaceView surface = ReflectionHelpers.getField(viewer, "cameraPreview");
        Camera camera = Host.camera(viewer);

        // (20,20) is in the black margin outside the frame, so no autofocus may be requested.
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 600));
        // Focus areas use the camera's -1000 to 1000 coordinate range; a tap at (300,600) must
        // give this rectangle.
        assertEquals(new Rect(-469, -612, -282, -278), params.getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // While a tap focus is running, the mode is AUTO and the focusing flag is set; the
        // autofocus callback brings back continuous focus and clears the flag.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
        assertTrue(ReflectionHelpers.<Boolean>getField(viewer, "focusing"));

        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        assertFalse(ReflectionHelpers.<Boolean>getField(viewer, "focusing"));
    }

    @Test
    public void cancelAndBackFinishWithTheSavePath() {
        ActivityMagicViewer viewer = startViewer();
        // Here button0 is on the viewer's own toolbar, not the result's, so it leaves the viewer.
        Host.click(viewer.findViewById(R.id.toolBar).findViewById(R.id.button0));
        assertExitResult(viewer);

        ActivityMagicViewer second = startViewer();
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertExitResult(second);
    }

    private static void assertExitResult(ActivityMagicViewer viewer) {
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent data = shadowOf(viewer).getResultIntent();
        // The result names the temporary capture file, whether or not a capture was made.
        assertTrue(data.getStringExtra("SAVE_PATH").endsWith("/files/Temp/cap.jpg.tmp"));
        // The default of true makes a missing AUTO_CAPTURE extra fail, so the extra must be
        // present and false.
        assertFalse(data.getBooleanExtra("AUTO_CAPTURE", true));
    }

    /** Gravity as the accelerometer reports it with the device turned by the given degrees. */
    private static android.hardware.SensorEvent reading(Sensor accelerometer, int degrees) {
        // At 0 degrees gravity is (0, 9.8), upright portrait; at 270 it is about (9.8, 0), on its
        // side.
        double angle = Math.toRadians(degrees);
        return SensorEventBuilder.newBuilder(accelerometer,
                new float[]{(float) (-9.8 * Math.sin(angle)), (float) (9.8 * Math.cos(angle)), 0}).build();
    }

    @Test
    public void landscapeReadingsTurnTheIconsAndPortraitTurnsThemBack() {
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityMagicViewer viewer = startViewer();
        View icon = viewer.findViewById(R.id.btnCapture).findViewById(R.id.icon);

        // Sends the readings for 270 to 274 degrees, all on the same side, after which the capture
        // icon and a toolbar button must stand at 90 degrees.
        for (int degrees = 270; degrees < 275; degrees++) {
            shadowOf(sensors).sendSensorEventToListeners(reading(accelerometer, degrees));
        }
        assertEquals(90f, icon.getRotation(), 0f);
        assertEquals(90f, viewer.findViewById(R.id.toolBar).findViewById(R.id.button2).getRotation(), 0f);

        // Readings from 0 to 4 degrees are upright again, and the icon must return to 0.
        for (int degrees = 0; degrees < 5; degrees++) {
            shadowOf(sensors).sendSensorEventToListeners(reading(accelerometer, degrees));
        }
        assertEquals(0f, icon.getRotation(), 0f);
    }

    @Test
    public void onATieTheFirstRatioListedWins() {
        // Replaces the preview sizes with two entries; the first listed, 800x500, has to be
        // chosen.
        params.set("preview-size-values", "800x500,1280x640");
        startViewer();
        assertEquals(800, params.getPreviewSize().width);
    }

    @Test
    public void voiceZoomStepsStayWithinTheCameraRange() {
        ActivityMagicViewer viewer = startViewer();
        SeekBar seekBar = viewer.findViewById(R.id.seekBar1);

        seekBar.setProgress(100);
        // A zoom step up at the top of the bar must leave the zoom at MAX_ZOOM and the bar at 100.
        ReflectionHelpers.callInstanceMethod(viewer, "zoomStep", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(Host.MAX_ZOOM, params.getZoom());
        assertEquals(100, seekBar.getProgress());

        seekBar.setProgress(0);
        // A zoom step down at the bottom must stay at zoom 0 and bar 0.
        ReflectionHelpers.callInstanceMethod(viewer, "zoomStep", ReflectionHelpers.ClassParameter.from(boolean.class, false));
        assertEquals(0, params.getZoom());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void focusAreasAreClampedToTheCameraRange() {
        ActivityMagicViewer viewer = startViewer();
        Object preview = ReflectionHelpers.getField(viewer, "cameraPreview");
        ReflectionHelpers.ClassParameter size = ReflectionHelpers.ClassParameter.from(Point.class, new Point(1080, 1920));
        // calcRect is given a 90-degree orientation, a tap at (10,10) and a 1080x1920 view; near
        // the top-left the area is clamped to -1000 on both edges.
        Rect topLeft = ReflectionHelpers.callInstanceMethod(preview, "calcRect",
                ReflectionHelpers.ClassParameter.from(int.class, 90), ReflectionHelpers.ClassParameter.from(int.class, 10),
                ReflectionHelpers.ClassParameter.from(int.class, 10), size);
        assertEquals(new Rect(-1000, -1000, -896, -815), topLeft);
        // A tap near the bottom-right corner (1075,1915) must keep the far edges at 998, inside
        // the range.
        Rect bottomRight = ReflectionHelpers.callInstanceMethod(preview, "calcRect",
                ReflectionHelpers.ClassParameter.from(int.class, 90), ReflectionHelpers.ClassParameter.from(int.class, 1075),
                ReflectionHelpers.ClassParameter.from(int.class, 1915), size);
        assertEquals(998, bottomRight.right);
        assertEquals(998, bottomRight.bottom);
    }
}
