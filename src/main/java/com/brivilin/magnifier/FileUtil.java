/*
 * Static file helpers: a stream copy that reports 1 or 0, a time-based file name, and existence
 * and directory checks that accept null.
 */
package com.brivilin.magnifier;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {
    // 파일을 복사한다.
    static public int copyFile(String srcFileName, String destFileName) {
        try (FileInputStream fis = new FileInputStream(srcFileName);
             FileOutputStream fos = new FileOutputStream(destFileName)) {
            int len;
            byte[] buffer = new byte[8192];
            // read() returns -1 only at end of stream, so the loop writes every chunk read. Any
            // IOException, including a missing source, ends the copy with 0, and
            // try-with-resources closes both streams.
            while ((len = fis.read(buffer, 0, buffer.length)) > -1) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return 1;
    }

    // 일자/시간으로 파일명을 만든다.
    static public String makeFileName(String prefix, String ext) {
        String fileName = "";
        if(prefix != null) {
            fileName = prefix;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // The pattern yyyy/MM/dd HH:mm:ss loses its slashes and colons and its space becomes an
        // underscore, so prefix mg_ and ext .jpg give mg_yyyyMMdd_HHmmss.jpg; two names made
        // within the same second are identical.
        String dateString = sdf.format(new Date(System.currentTimeMillis())).replace("/", "")
                .replace(":", "").replace(" ", "_");

        fileName += dateString;
        if(ext != null) {
            fileName += ext;
        }
        return fileName;
    }

    // 파일 존재 유무
    static public boolean fileExists(String path) {
        if (path == null) {
            return false;
        }

        File file = new File(path);
        return file.exists();
    }

    // 디렉토리를 생성한다.
    static public boolean makeDirs(String path) {
        boolean result = false;
        if (path == null) {
            return false;
        }

        File dir = new File(path);
        // An existing directory skips mkdirs(), so the method then returns false even though the
        // directory is there.
        if (dir.isDirectory() == false) {
            Log.i("UtilFile", "makePath:" + path);
            result = dir.mkdirs();
        }

        return result;
    }
}
