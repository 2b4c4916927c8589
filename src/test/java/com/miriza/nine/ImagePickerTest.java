/*
 * Checks the "camera" method. The album path asks for storage permission, then copies the picked
 * content into the cache and answers its path. The camera path hands an installed camera app a
 * FileProvider uri and answers the path of the copied shot, and the capture file survives a
 * recreated activity. Cancelling, unreadable content, an unknown type and a denied permission each
 * answer null; a denial also shows a dialog.
 */
package com.miriza.nine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * The content need not be a real image, because the tests compare only the copied bytes.
     */
    private static final byte[] IMAGE = "not really a jpeg".getBytes(StandardCharsets.UTF_8);
    private Dart dart;

    @Before
    public void launch() throws Exception {
        // FileProvider keeps its roots in a static cache, and each test has other folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The cache is cleared before launching, so the activity's FileProvider uses this test's
        // folders.
        dart = new Dart();
    }

    private static Map<String, Object> type(String type) {
        return Dart.map("type", type);
    }

    private void installCamera() {
        // Granting CAMERA skips the permission prompt, so the capture intent starts at once.
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dart.installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
    }

    /** Plays the camera app: writes the shot into the file that the app handed it. */
    private void shoot() throws Exception {
        // The app should have created exactly one file in the external pictures folder before
        // launching the camera; writing IMAGE into it acts as the shot.
        File[] shots = dart.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, shots.length);
        Files.write(shots[0].toPath(), IMAGE);
    }

    @Test
    public void albumAsksForThePermissionThenAnswersTheCopiedImagesPath() throws Exception {
        // With the permission not yet granted, the call first requests READ_EXTERNAL_STORAGE and
        // waits for the answer.
        AtomicReference<Object> answer = dart.send("camera", type("album"));
        ShadowActivity.PermissionsRequest asked = shadowOf(dart.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The started intent wraps the ACTION_PICK intent in EXTRA_INTENT.
        Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        // Registering the stream makes openInputStream on this uri return IMAGE.
        shadowOf(dart.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(IMAGE));
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // The answer is a path to a new file directly inside the cache folder, holding the same
        // bytes.
        File copy = new File((String) answer.get());
        assertEquals(dart.activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(IMAGE, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cameraWritesThroughTheFileProviderAndAnswersThePath() throws Exception {
        installCamera();
        AtomicReference<Object> answer = dart.send("camera", type("camera"));
        ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The camera gets a content uri under the app's own FileProvider authority, not a file
        // path.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.miriza.nine.fileprovider", output.getAuthority());
        shoot();

        // The OK result carries no data, so the app must read the file it created itself.
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertArrayEquals(IMAGE, Files.readAllBytes(new File((String) answer.get()).toPath()));
    }

    @Test
    public void captureFileSurvivesARecreatedActivity() throws Exception {
        installCamera();
        dart.send("camera", type("camera"));
        shoot();
        // recreate replaces the activity, yet the new one must still find the file the camera
        // wrote.
        dart.controller.recreate();
        // The result goes straight to the recreated instance.
        dart.controller.get().onActivityResult(1002, Activity.RESULT_OK, null);

        // Only files with the picked_ prefix count, and finding exactly one shows that the shot
        // was copied once.
        File[] copies = dart.activity.getCacheDir().listFiles((dir, name) -> name.startsWith("picked_"));
        assertEquals(1, copies.length);
        assertArrayEquals(IMAGE, Files.readAllBytes(copies[0].toPath()));
    }

    @Test
    public void cancelUnreadableImageDenialAndOtherTypesAnswerNull() {
        // With storage access already granted, the album pick starts without asking.
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AtomicReference<Object> answer = dart.send("camera", type("album"));
        ShadowActivity.IntentForResult started = shadowOf(dart.activity).getNextStartedActivityForResult();
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer.get());

        answer = dart.send("camera", type("album"));
        started = shadowOf(dart.activity).getNextStartedActivityForResult();
        Uri unreadable = Uri.parse("content://com.example.gallery/images/8");
        // No stream is registered for this uri, so opening it fails and the answer is null.
        shadowOf(dart.activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(unreadable));
        assertNull(answer.get());

        // A type other than album or camera answers null right away.
        assertNull(dart.call("camera", type("video")));

        answer = dart.send("camera", type("camera"));
        // CAMERA was not granted in this test, so the call waits on the permission request.
        assertSame(Dart.NO_ANSWER, answer.get());
        ShadowActivity.PermissionsRequest asked = shadowOf(dart.activity).getLastRequestedPermission();
        dart.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial answers null and also shows a dialog that points to Settings.
        assertNull(answer.get());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("No access to the camera", dialog.getTitleView().getText().toString());
        assertEquals("Allow access to the camera in Settings to take a picture.",
                dialog.getContentView().getText().toString());
    }
}
