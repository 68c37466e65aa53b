/*
 * Shows a captured bitmap, saves it to a working file, and on request copies that file into a
 * public Pictures subfolder and registers it with MediaStore. setSource() must run first, because
 * showBitmap() writes to the path it stores and the save uses its activity for the content
 * resolver, broadcast and toast. The cancel button and the circle button each post their work to
 * the main thread after 50 ms. Cancel reports 0 to the ResultListener, and a successful save
 * reports 1.
 */
package com.brivilin.magnifier;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;

public class ViewTakeResult extends RelativeLayout {
    private Activity activity;
    private LibZoomImageView photoView;
    private RelativeLayout rootView;
    private ResultListener resultListener = null;
    private String savePath;

    public ViewTakeResult(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        activity = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_take_result, this, true);

        rootView = findViewById(R.id.rootView);
        rootView.setClickable(true);

        photoView = findViewById(R.id.photo);

        ViewBarTool barTool = findViewById(R.id.toolBar);
        barTool.setRootColor(0xFFFFFF);
        barTool.setButtonImage(0, R.drawable.ic_title_cancel);
        barTool.setButtonVisible(1, false);
        barTool.setButtonVisible(2, false);
        barTool.setButtonPadding(0, 5);
        barTool.setTitleTextSize(DisplayConfig.textMaxSize);
        barTool.setSubTextSize(DisplayConfig.textMinSize);
        barTool.setTitleText("");
        barTool.setBottomLineVisible(false);
        barTool.setOnNotify(new ViewBarTool.ButtonListener() {
            @Override
            public void onButtonClick(View view, int button) {
                // Only button 0, the cancel icon, reacts; the report is delayed 50 ms on the main
                // looper rather than sent from inside the click.
                if (button == 0) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> notifyResult(), 50);
                }
            }

            @Override
            public void onButtonLongClick(View view, int button) {

            }

            private void notifyResult() {
                if (resultListener != null) {
                    resultListener.onResult(0);
                }
            }
        });

        ViewBtnCircle btnSave = findViewById(R.id.btnSave);
        btnSave.setItemSize(60);
        btnSave.setIconMargin(3);
        btnSave.setIconPadding(12);
        btnSave.setItem(0, R.drawable.icb_action_picture, null);
        btnSave.setIconBackground(R.drawable.shape_circle_white);
        // Every notification from the circle button starts a save, whether it is a click or a long
        // click, since onCircleNotify ignores its arguments.
        btnSave.setOnNotifyViewBtnCircle((view, button, title, longClick) -> onCircleNotify(view, button, title, longClick));
    }

    private void onCircleNotify(View view, int button, String title, boolean longClick) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::finishSave, 50);
    }

    /**
     * Reports 1 directly, without saving anything.
     */
    public void notifyCompleted() {
        if (resultListener != null) {
            resultListener.onResult(1);
        }
    }

    public void setSource(Activity fromActivity, String filePath) {
        activity = fromActivity;
        savePath = filePath;
    }

    public void setBgColor(int color) {
        rootView.setBackgroundColor(color);
    }

    public void showBitmap(Bitmap bitmap) {
        // The bitmap is written to savePath before it is displayed, so this is the file that
        // saveToGallery() later copies.
        BitmapUtil.saveBitmap(bitmap, savePath, 100);

        photoView.setImageBitmap(bitmap);
    }

    /**
     * The toast is shown and the listener gets 1 only once the copy succeeded; a failed save
     * leaves the result on screen.
     */
    void finishSave() {
        // saveToGallery() may already have shown the same message when its MediaStore insert
        // succeeded; because ToastUtil reuses one Toast, this call sets the text again and shows
        // it again.
        if (saveToGallery("Capture")) {
            ToastUtil.showToast(activity, DisplayConfig.getString(activity, R.string.mesg_save_gallery), 0, 0);

            if (resultListener != null) {
                resultListener.onResult(1);
            }
        }
    }

    // 사진을 갤러리에 저장하고 알림 호출
    // Returns true once the file is copied into the Pictures folder.
    public boolean saveToGallery(String fileName) {
        // The stored file is named from the time, as mg_yyyyMMdd_HHmmss.jpg, while fileName only
        // fills the MediaStore title and display name.
        String name = FileUtil.makeFileName("mg_", ".jpg");
        String targetPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + "Magnifer";
        // Checking existence first matters because makeDirs() returns false for a folder that
        // already exists, which would end the save here.
        if (FileUtil.fileExists(targetPath) == false) {
            if (FileUtil.makeDirs(targetPath) == false) {
                // If the folder cannot be created, the method returns false with no toast and no
                // MediaStore row.
                return false;
            }
        }

        File file = new File(targetPath, name);
        boolean copied = FileUtil.copyFile(savePath, file.getPath()) == 1;
        if (copied) {
            // Needs the activity from setSource(); the MediaStore row and the broadcast are
            // attempted only after a successful copy.
            ContentResolver resolver = activity.getContentResolver();

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            if (resolver != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.DESCRIPTION, "imagnifier");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // DATE_TAKEN is filled only on Android Q and later; the DATA column carries
                    // the absolute path of the copied file.
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                }
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());

                Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if (url != null) {
                    Uri item = resolver.insert(url, values);
                    // The scan broadcast and toast follow only a non-null insert result, while the
                    // return value reflects only the copy, so a failed insert still returns true.
                    if (item != null) {
                        System.out.println("savePhotoGallery::Path=" + item.getPath());

                        // 갱신된 정보를 방송하고 화면에 토스트로 저장이 되었음을 알린다.
                        intent.setData(Uri.fromFile(file));
                        activity.sendBroadcast(intent);
                        ToastUtil.showToast(activity, DisplayConfig.getString(activity, R.string.mesg_save_gallery), 0, 0);
                    }
                }
            }
        }
        return copied;
    }

    public void setOnNotifyViewTakeResult(ResultListener listener) {
        resultListener = listener;
    }

    public interface ResultListener {
        public void onResult(int result);
    }
}
