package com.brivilin.magnifier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part for the start and the tests: a fresh process, a back camera on ShadowCamera set
 * up as a real one reports itself, the surface callbacks that the host does not call, and PNGs.
 */
public final class Host {
    static final int MAX_ZOOM = 30;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each test is a new process: the app's process-wide singletons start empty. */
    static void freshProcess() {
        Object db = ReflectionHelpers.getStaticField(DatabaseManager.class, "instance");
        if (db != null) {
            ((android.database.sqlite.SQLiteDatabase) ReflectionHelpers.getField(db, "database")).close();
        }
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(StoragePaths.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(PreferenceHelper.class, "prefs", null);
        ReflectionHelpers.setStaticField(DisplayConfig.class, "cacheDir", null);
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
    }

    /** A fresh process with a back camera and the start's permissions allowed; returns the camera's parameters. */
    static Camera.Parameters readyForViewer() {
        freshProcess();
        Camera.Parameters params = backCamera(true);
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return params;
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** A back camera with two preview ratios, fps ranges, auto/continuous/macro focus, torch and zoom. */
    static Camera.Parameters backCamera(boolean flash) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.Parameters params = camera.getParameters();
        params.set("preview-size-values", "640x480,1280x720,1920x1080");
        params.set("preview-fps-range-values", "(15000,30000),(30000,30000),(7500,30000)");
        params.set("focus-mode-values", "auto,continuous-picture,macro");
        params.set("flash-mode-values", "off,torch");
        params.set("flash-mode", "off");
        params.set("whitebalance-values", "auto,daylight");
        params.set("auto-exposure-lock-supported", "true");
        params.set("zoom-supported", "true");
        params.set("max-zoom", MAX_ZOOM);
        params.set("zoom", 0);
        camera.release();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        return params;
    }

    /**
     * Answers the activity's last permission request as the user would tap Allow or Deny: the
     * permission controller's result comes back through the activity's result dispatch.
     */
    static ShadowActivity.PermissionsRequest answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            grant(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(
                request.requestedPermissions), Activity.RESULT_OK, answer);
        return request;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Creates and sizes the viewer's camera surface as a device would. */
    static void startSurface(Activity viewer) {
        idle(20);
        FrameLayout frame = viewer.findViewById(R.id.viewFrame);
        SurfaceView surface = (SurfaceView) frame.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, frame.getWidth(), frame.getHeight());
        }
        idle(20);
    }

    /** A tap as the user makes it: the debounce window of the app's buttons has passed. */
    static void click(View view) {
        idle(500);
        view.performClick();
        idle(100);
    }

    static Camera camera(Activity viewer) {
        return ReflectionHelpers.getField(viewer, "camera");
    }

    /** A content provider that answers only what its subclass serves. */
    public abstract static class ServingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Stand-in for the device's MediaStore as an app that targets API 28 sees it (legacy storage,
     * rows that carry the file's path): it keeps the rows inserted. Robolectric's own media
     * provider refuses that path, as for apps on scoped storage.
     */
    public static class LegacyMediaStore extends ServingProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static void snapshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
