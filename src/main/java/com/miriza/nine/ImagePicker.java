package com.miriza.nine;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the picked or captured image into the app's cache folder and answers the pending
 * Flutter call with that file's path, which the Dart side can read.
 */
public class ImagePicker extends ImageUploader
{
    public ImagePicker(Activity activity) {
        super(activity, null);
    }

    @Override
    void uploadImage(Uri fileUri) {
        File file = null;
        try (InputStream in = activity.getContentResolver().openInputStream(fileUri)) {
            file = File.createTempFile("picked_", ".jpg", activity.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Copy failed: " + fileUri, e);
            if (file != null) {
                file.delete();
            }
            sendResult(null);
            return;
        }
        sendResult(file.getAbsolutePath());
    }
}
