/*
 * Connects a Flutter method call to Android's image sources. open picks the album or the camera,
 * asks for the matching runtime permission when it is missing, and starts a gallery or capture
 * activity for a result. The host activity must forward its permission and activity results to
 * onRequestPermissionsResult and onActivityResult, which either resume the flow or pass the chosen
 * image's Uri to the subclass's uploadImage. The pending MethodChannel.Result is kept in a field,
 * so a refusal, cancellation or failure answers Flutter with null. The camera's target file is
 * saved to and restored from the instance-state Bundle, so it survives the activity being
 * recreated while the camera runs.
 */
package com.miriza.nine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.content.Intent.createChooser;

public abstract class ImageUploader
{
    public interface ImageUploadHandler
    {
        void beforeUpload(String src);
        void uploadOK(String url);
        void uploadFAIL(String errmsg);
    }

    public static final String TAG = "com.miriza.nine.ImageUploader";

    /**
     * Request codes are shared by permission requests and activity results. SELECT_PICTURE serves
     * both the storage permission request and the gallery pick, while the camera uses
     * SELECT_CAMERA for its permission and REQUEST_CAMERA for the capture itself.
     */
    private static final int SELECT_PICTURE = 1000;
    private static final int SELECT_CAMERA = 1001;
    private static final int REQUEST_CAMERA = 1002;

    protected Activity activity;
    protected ImageUploadHandler callback;
    /**
     * The last pending Flutter reply. Each open call overwrites it, and sendResult(null) on it
     * reports a cancelled or failed pick.
     */
    protected MethodChannel.Result result;

    /**
     * The file the camera app writes into. It is set by openCamera and read when the
     * REQUEST_CAMERA result arrives, and it is kept under the "file" key across state saves.
     */
    private File captureFile;


    public ImageUploader(Activity activity, ImageUploadHandler callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Call this with the Bundle given to onCreate. A null Bundle, as on a fresh start, leaves
     * captureFile untouched.
     */
    public void restoreSavedInstanceState(Bundle state) {
        if (state != null) {
            captureFile = (File)state.getSerializable("file");
            Log.d(TAG, "onCreate restore:" + captureFile);
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        Log.d(TAG, "save state:" + captureFile);
        bundle.putSerializable("file", captureFile);
    }

    /**
     * Any type other than "album" or "camera" answers null at once. When the permission is
     * missing, the request is only started here, and the flow continues in
     * onRequestPermissionsResult under the same request code.
     */
    public void open(String type, MethodChannel.Result result) {
        this.result = result;

        if (type.equals("album")) {
            if (ActivityCompat.checkSelfPermission(activity, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{READ_EXTERNAL_STORAGE}, SELECT_PICTURE);
            } else if (!openGallery()) {
                sendResult(null);
            }
        } else if (type.equals("camera")) {
            if (ActivityCompat.checkSelfPermission(activity, CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{CAMERA}, SELECT_CAMERA);
            } else if (!openCamera()) {
                sendResult(null);
            }
        } else {
            sendResult(null);
        }
    }

    /**
     * Does nothing when no open call has stored a Result yet.
     */
    protected void sendResult(String result) {
        if (this.result != null) {
            this.result.success(result);
        }
    }
    /**
     * Receives a file Uri for a camera shot, or the gallery's content Uri for a picked image.
     */
    abstract void uploadImage(Uri fileUri);

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName /* prefix */, ".jpg" /* suffix */, storageDir /* directory */
        );
    }


    private boolean openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, this returns false and the caller replies
        // null.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                return false;
            }

            // Stored before the camera starts, so onActivityResult can find the output, even after
            // the state has been restored.
            this.captureFile = photoFile;
            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(activity, "com.miriza.nine.fileprovider", photoFile);
                Log.d(TAG, "photoURI:" + photoURI);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            else {
                Log.d(TAG, "captureFile:" + captureFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
            }
            activity.startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            return true;
        }
        return false;
    }

    /**
     * Always reports success, because startActivityForResult is all that is needed here. The
     * chooser lists the apps that handle ACTION_PICK on images.
     */
    private boolean openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(createChooser(intent, "Select File"), SELECT_PICTURE);
        return true;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        // grantResults can be empty when the request is interrupted. That case and a denial both
        // reply null and show a dialog built from the failure strings.
        switch (requestCode) {
            case SELECT_PICTURE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!openGallery()) {
                        sendResult(null);
                    }
                } else {
                    sendResult(null);
                    new MaterialDialog.Builder(activity).title(activity.getString(R.string.photo_gallery_failure))
                        .content(activity.getString(R.string.photo_gallery_failure_desc))
                        .negativeText(activity.getString(R.string.cancel))
                        .show();
                }
                return;
            }

            case SELECT_CAMERA:{
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!openCamera()) {
                        sendResult(null);
                    }
                } else {
                    sendResult(null);
                    new MaterialDialog.Builder(activity).title(activity.getString(R.string.photo_camera_failure))
                        .content(activity.getString(R.string.photo_camera_failure_desc))
                        .negativeText(activity.getString(R.string.cancel))
                        .show();
                }

            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, String.format("onActivityResult ImageUploader ------%d, %d", requestCode, resultCode));
        // Other request codes fall through both branches and are ignored, so results meant for
        // other handlers pass by untouched.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                // Runs after returning from the camera screen
                uploadImage(Uri.fromFile(captureFile));
                // Cleared so that a later state save does not carry a file that has already been
                // handed off.
                captureFile = null;
            } else {
                sendResult(null);
            }
        } else if (requestCode == SELECT_PICTURE) {
            if (resultCode == RESULT_OK) {
                // A gallery result carries the picked item's content Uri in data.
                uploadImage(data.getData());
            } else {
                sendResult(null);
            }
        }
    }
}
