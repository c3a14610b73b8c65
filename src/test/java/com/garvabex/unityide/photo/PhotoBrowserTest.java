/*
 * Drives PhotoBrowser the way a user would and checks the image bytes it answers with. Each test
 * opens a browser with camera permission either granted or denied, clicks an entry in the chooser
 * dialog, and feeds a picker result into the activity's shadow. It then reads what the callback
 * recorded in calls. Entry 0 of the chooser starts a camera capture and entry 1 an album pick, and
 * each answer is a PhotoList of PNG bytes bounded by the 1024x1024 limit passed to
 * openPhotoBrowser.
 */
package com.garvabex.unityide.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.garvabex.unityide.models.PhotoList;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.util.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes Bitmap creation, PNG encoding and decoding do real pixel work, which
 * assertPng depends on to read back sizes and colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBrowserTest {
    private FragmentActivity activity;
    /**
     * Each callback invocation is appended as {success, result} in arrival order. The list is
     * shared by every open() in a test, so its size also proves that no open answered twice.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Kept so the permission test can forward permission results to the same instance that asked
     * for them.
     */
    private PhotoBrowser browser;

    @Before
    public void setUp() {
        activity = UnityHost.start();
    }

    @After
    public void tearDown() {
        // Resets Glide's singleton so no engine or cache carries over between tests.
        Glide.tearDown();
    }

    /**
     * The permission is set before the browser is built because openPhotoBrowser decides at once
     * between showing the chooser and requesting CAMERA.
     */
    private void open(boolean cameraGranted) {
        ShadowApplication app = shadowOf(activity.getApplication());
        if (cameraGranted) {
            app.grantPermissions(Manifest.permission.CAMERA);
        } else {
            app.denyPermissions(Manifest.permission.CAMERA);
        }
        browser = new PhotoBrowser(activity);
        browser.openPhotoBrowser(1024, 1024,
                (success, result) -> calls.add(new Object[]{success, result}));
        // Runs the posted work so the chooser dialog or permission request exists before the test
        // inspects it.
        UnityHost.idle();
    }

    /** Picks an entry of the chooser dialog; returns the request the picker started. */
    private Intent choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        UnityHost.idle();
        // Consumes the queued start; receiveResult later matches its answer to this same intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Writes a solid green PNG into the cache and returns a file Uri that the browser can open
     * like a picked image.
     */
    private Uri imageFile(String name, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        File file = new File(activity.getCacheDir(), name);
        ImageUtils.saveBitmap(bitmap, file.getPath(), Bitmap.CompressFormat.PNG, 100, true);
        return Uri.fromFile(file);
    }

    private PhotoList awaitPhotos() {
        // Decoding and scaling may finish off the main thread, so this polls; exactly one
        // successful answer is then required.
        UnityHost.waitFor(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        assertEquals(true, calls.get(0)[0]);
        return (PhotoList) calls.get(0)[1];
    }

    private static void assertPng(int width, int height, int color, byte[] bytes) {
        // Bytes 1 to 3 of the PNG signature are the ASCII letters "PNG", so this rejects any other
        // encoding.
        assertEquals("PNG", new String(bytes, 1, 3));
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        // The centre pixel checks the content survived, not only the size.
        assertEquals(color, bitmap.getPixel(width / 2, height / 2));
    }

    @Test
    public void albumPicksComeBackAsPngsWithinBounds() {
        open(true);
        Intent request = choose(1);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // Two items are returned as a multi-select. The 2048x1536 image is scaled by
        // min(1024/2048, 1024/1536) = 0.5 to 1024x768, keeping its aspect ratio. The 300x200 one
        // already fits and comes back unchanged, in the same order.
        ClipData picked = ClipData.newRawUri("", imageFile("big.png", 2048, 1536));
        picked.addItem(new ClipData.Item(imageFile("small.png", 300, 200)));
        Intent answer = new Intent();
        answer.setClipData(picked);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);

        PhotoList photos = awaitPhotos();
        assertEquals(2, photos.size());
        assertPng(1024, 768, Color.GREEN, photos.get(0));
        assertPng(300, 200, Color.GREEN, photos.get(1));
    }

    @Test
    public void cameraCaptureComesBackAsOnePng() {
        open(true);
        Intent request = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Bitmap capture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        capture.eraseColor(Color.BLUE);
        // The capture arrives as a Bitmap in the "data" extra; at 160x120 it is within bounds, so
        // it is encoded without resizing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", capture));

        PhotoList photos = awaitPhotos();
        assertEquals(1, photos.size());
        assertPng(160, 120, Color.BLUE, photos.get(0));
    }

    @Test
    public void dismissingTheDialogOrThePickerAnswersFalseOnce() {
        open(true);
        // Cancelling the chooser alone must answer; the second open appends to the same list.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        UnityHost.idle();
        assertEquals(1, calls.size());

        open(true);
        // A cancelled picker with no data intent must also answer, not hang.
        shadowOf(activity).receiveResult(choose(1), Activity.RESULT_CANCELED, null);
        UnityHost.idle();
        assertEquals(2, calls.size());
        for (Object[] call : calls) {
            assertArrayEquals(new Object[]{false, null}, call);
        }
    }

    @Test
    public void withoutCameraPermissionTheRequestIsMadeAndItsAnswerActedOn() {
        // Without the permission the browser asks for CAMERA with request code 1001 instead of
        // showing the chooser, and does not call back yet.
        open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(calls.isEmpty());

        // Granted: the forwarded answer opens the chooser.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow grant is set first, then the result is forwarded by hand, since the test must
        // deliver it to the browser itself.
        browser.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        UnityHost.idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_GET_CONTENT, choose(1).getAction());

        // Refused: the callback hears (false, null).
        open(false);
        // A fresh browser is asked and refused. The answer comes synchronously, with no idle
        // before the check. The earlier picker never got a result, which is why exactly one call
        // is present.
        browser.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, calls.size());
        assertArrayEquals(new Object[]{false, null}, calls.get(0));
    }
}
