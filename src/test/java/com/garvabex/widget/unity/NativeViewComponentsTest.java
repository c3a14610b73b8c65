/*
 * Robolectric tests that drive the Unity-facing interface classes for the image viewer, common
 * dialog and drag line through string ids and JSON payloads, then find the views those calls
 * create in the activity and check layout, visibility, text and callbacks. Each test gets a fresh
 * activity from UnityHost, and Glide is torn down afterwards so image loads of one test cannot
 * finish in the next. The call order the interfaces expect is init, setData, an optional callback,
 * show, then hide and destroy. After destroy the view is gone, and a later show on the same id
 * creates nothing. Native graphics mode makes saved PNGs and sameAs comparisons work on real
 * pixels.
 */
package com.garvabex.widget.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.garvabex.widget.R;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.common.CommonDialogView;
import com.garvabex.widget.common.DragLineView;
import com.garvabex.widget.image.PictureLookView;
import com.garvabex.widget.unity.common.CommonDialogInterface;
import com.garvabex.widget.unity.common.DragLineViewInterface;
import com.garvabex.widget.unity.common.NativeDialogCallback;
import com.garvabex.widget.unity.image.ImageViewInterface;
import com.garvabex.widget.util.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeViewComponentsTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        activity = UnityHost.start();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Writes a solid red PNG of the given size into the cache directory and returns its path; the
     * size is what the tests later read back from the photo's layout params, so a 40x30 file shows
     * up as width 40 and height 30.
     */
    private String imageFile(String name, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        String path = new File(activity.getCacheDir(), name).getPath();
        ImageUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG, 100, true);
        return path;
    }

    /**
     * Builds the viewer payload, e.g. images(1, "p", "q") gives {"index":1,"imageList":["p","q"]};
     * paths are pasted in unescaped, so they must hold no quote or backslash.
     */
    private static String images(int index, String... paths) {
        return "{\"index\":" + index + ",\"imageList\":[\"" + String.join("\",\"", paths) + "\"]}";
    }

    @Test
    public void imageViewerShowsStepsAndFallsBack() {
        String small = imageFile("a.png", 40, 30);
        String wide = imageFile("b.png", 60, 20);
        ImageViewInterface viewer = new ImageViewInterface(activity);
        viewer.init("img", -1, -1);
        viewer.setData("img", images(1, small, wide));
        viewer.show("img");
        PictureLookView view = UnityHost.find(activity, PictureLookView.class);
        ImageView photo = view.findViewById(R.id.iv_prompt_photo);
        View pre = view.findViewById(R.id.iv_pre_image);
        View next = view.findViewById(R.id.iv_next_image);
        // Index 1 picks the 60x20 image; loading is asynchronous, hence the wait. On the last
        // image only the previous arrow is visible, and the next arrow is INVISIBLE rather than
        // GONE, so it keeps its space.
        UnityHost.waitFor(() -> photo.getLayoutParams().width == 60);
        assertEquals(20, photo.getLayoutParams().height);
        assertEquals(View.VISIBLE, pre.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        // Stepping back to index 0 loads the 40x30 image and swaps which arrow is visible.
        pre.performClick();
        UnityHost.waitFor(() -> photo.getLayoutParams().width == 40);
        assertEquals(View.INVISIBLE, pre.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // An index past the end shows the first image.
        viewer.setData("img", images(5, wide, small));
        // With two images, index 5 falls back to index 0, which here is the 60-wide one.
        UnityHost.waitFor(() -> photo.getLayoutParams().width == 60);

        // A path to a file that does not exist makes the photo show the load-error mipmap,
        // compared by pixels with sameAs because the drawable is a different instance.
        viewer.setData("img", images(0, new File(activity.getCacheDir(), "missing.png").getPath()));
        Bitmap error = ((BitmapDrawable) activity.getDrawable(R.mipmap.w_pic_load_error)).getBitmap();
        UnityHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(error));

        // hide keeps the view in the activity but GONE; only destroy removes it.
        viewer.hide("img");
        assertFalse(view.isShow());
        assertEquals(View.GONE, view.getVisibility());
        viewer.destroy("img");
        assertNull(UnityHost.find(activity, PictureLookView.class));
    }

    @Test
    public void imageViewerKeepsTheNewerImageWhenAnOlderOneLoadsLate() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(80, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        // Delaying the headers by 500 ms makes the first, remote image answer after the local
        // second image has already been shown.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray()))
                .setHeadersDelay(500, TimeUnit.MILLISECONDS));
        server.start();
        try {
            ImageViewInterface viewer = new ImageViewInterface(activity);
            viewer.init("img", -1, -1);
            viewer.setData("img", images(0, server.url("/slow.png").toString(), imageFile("a.png", 40, 30)));
            viewer.show("img");
            PictureLookView view = UnityHost.find(activity, PictureLookView.class);
            ImageView photo = view.findViewById(R.id.iv_prompt_photo);
            // Waiting for the request makes sure the slow load is really in flight before the
            // viewer is moved to the second image.
            assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
            view.findViewById(R.id.iv_next_image).performClick();
            UnityHost.waitFor(() -> photo.getLayoutParams().width == 40);
            // The first image's answer comes after the second is shown, and is not shown over it.
            long end = System.currentTimeMillis() + 4000;
            // For 4 s, well past the 500 ms delay, the main looper keeps running and every pass
            // checks that the width is still the second image's 40.
            while (System.currentTimeMillis() < end) {
                UnityHost.idle();
                assertEquals(40, photo.getLayoutParams().width);
                Thread.sleep(20);
            }
        } finally {
            // Shut down in finally so a failed assertion does not leave the server's port open for
            // later tests.
            server.shutdown();
        }
    }

    /**
     * Records the dialog callbacks in the order they arrive, so tests can check both count and
     * order.
     */
    private static class DialogCalls implements NativeDialogCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onCancel() {
            calls.add("cancel");
        }

        @Override
        public void onConfirm() {
            calls.add("confirm");
        }
    }

    @Test
    public void dialogButtonsReachUnityAndClose() {
        CommonDialogInterface dialogs = new CommonDialogInterface(activity);
        DialogCalls callback = new DialogCalls();
        dialogs.init("dlg", -1, -1);
        // showCloseIcon true makes the close icon visible, and strongButton true makes the confirm
        // text bold.
        dialogs.setData("dlg", "{\"title\":\"提示\",\"content\":\"确定退出?\",\"cancelText\":\"取消\","
                + "\"confirmText\":\"确定\",\"showCloseIcon\":true,\"strongButton\":true}");
        dialogs.setNativeViewCallback("dlg", callback);
        dialogs.show("dlg");
        CommonDialogView view = UnityHost.find(activity, CommonDialogView.class);
        assertTrue(view.isShown());
        assertEquals("提示", ((TextView) view.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("确定退出?", ((TextView) view.findViewById(R.id.tv_dialog_content)).getText().toString());
        assertEquals("取消", ((TextView) view.findViewById(R.id.tv_dialog_cancel)).getText().toString());
        TextView confirm = view.findViewById(R.id.tv_dialog_confirm);
        assertEquals("确定", confirm.getText().toString());
        assertTrue(confirm.getTypeface().isBold());
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_dialog_close).getVisibility());

        // One confirm click reports exactly once and hides the dialog; the later show reuses the
        // same view object.
        confirm.performClick();
        assertEquals(Arrays.asList("confirm"), callback.calls);
        assertFalse(view.isShow());

        dialogs.show("dlg");
        view.findViewById(R.id.tv_dialog_cancel).performClick();
        assertEquals(Arrays.asList("confirm", "cancel"), callback.calls);
        assertFalse(view.isShow());
    }

    @Test
    public void dialogBadShowCloseIconKeepsTheKeysBeforeIt() {
        CommonDialogInterface dialogs = new CommonDialogInterface(activity);
        dialogs.init("dlg", -1, -1);
        // showCloseIcon has a string where a boolean is expected: title, which comes before it, is
        // still applied, while strongButton, which comes after it, is not.
        dialogs.setData("dlg", "{\"title\":\"T\",\"showCloseIcon\":\"yes\",\"strongButton\":true}");
        dialogs.show("dlg");
        CommonDialogView view = UnityHost.find(activity, CommonDialogView.class);
        assertEquals("T", ((TextView) view.findViewById(R.id.tv_dialog_title)).getText().toString());
        Typeface typeface = ((TextView) view.findViewById(R.id.tv_dialog_confirm)).getTypeface();
        // The typeface may be null, and a null typeface also counts as not bold here.
        assertFalse(typeface != null && typeface.isBold());
    }

    /**
     * Recreated by each showDragLine call, so every test reads only its own drag reports.
     */
    private List<String> dragEvents;

    /**
     * Shows a 12-wide line at x 400, y 100 and records each report as "id,type,x,y"; idling first
     * lets layout run before the touches arrive.
     */
    private DragLineView showDragLine(String type) {
        DragLineViewInterface lines = new DragLineViewInterface(activity);
        dragEvents = new ArrayList<>();
        lines.init("line", 400, 0);
        lines.setData("line", "{\"type\":\"" + type + "\",\"x\":400,\"y\":100,\"width\":12,\"height\":-1}");
        lines.setDragLineListener("line", (id, t, x, y) -> dragEvents.add(id + "," + t + "," + x + "," + y));
        lines.show("line");
        UnityHost.idle();
        return UnityHost.find(activity, DragLineView.class);
    }

    @Test
    public void dragLineColumnMovesHorizontallyAndReports() {
        // The down at x 405 lands on the 12-wide line at 400. The two moves each go +50 in x, but
        // only the second one's offset shows in the report, so x ends at 450, and y stays at 100
        // although the finger went 40 lower.
        showDragLine("column");
        UnityHost.touch(activity, MotionEvent.ACTION_DOWN, 405, 300);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 455, 300);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 505, 340);
        UnityHost.touch(activity, MotionEvent.ACTION_UP, 505, 340);
        assertEquals("line,column,450,100", dragEvents.get(dragEvents.size() - 1));
    }

    @Test
    public void dragLineRowMovesVertically() {
        // Same trace along y: only the second +50 counts, giving y 150 and a child top of 150,
        // while x stays at 400 although the finger went 50 to the right.
        DragLineView view = showDragLine("row");
        UnityHost.touch(activity, MotionEvent.ACTION_DOWN, 405, 300);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 405, 350);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 455, 400);
        UnityHost.touch(activity, MotionEvent.ACTION_UP, 455, 400);
        assertEquals("line,row,400,150", dragEvents.get(dragEvents.size() - 1));
        assertEquals(150, view.getChildAt(0).getTop());
    }

    @Test
    public void commonCallsReachTheViewAndUnknownIdsDoNothing() {
        CommonDialogInterface dialogs = new CommonDialogInterface(activity);
        dialogs.init("dlg", -1, -1);
        dialogs.setData("dlg", "{\"title\":\"T\"}");
        dialogs.show("dlg");
        dialogs.setPosition("dlg", 10, 20);
        dialogs.setScale("dlg", 0.5f);
        UnityHost.idle();
        CommonDialogView view = UnityHost.find(activity, CommonDialogView.class);
        View title = view.findViewById(R.id.tv_dialog_title);
        // The title's third ancestor is the content panel that setPosition and setScale move.
        View content = (View) title.getParent().getParent().getParent();
        assertEquals(10, content.getLeft());
        assertEquals(20, content.getTop());
        assertEquals(0.5f, content.getScaleX(), 0f);

        // The content keeps a tap for itself until it is made transparent.
        assertTrue(UnityHost.touch(activity, MotionEvent.ACTION_DOWN, 15, 25));
        dialogs.setTransparent("dlg", true);
        assertFalse(UnityHost.touch(activity, MotionEvent.ACTION_DOWN, 15, 25));

        dialogs.setEnableDrag("dlg", true);
        // As with the drag line, only the second move's offset (+50, +50) is applied, moving the
        // content from 10,20 to 60,70.
        UnityHost.touch(activity, MotionEvent.ACTION_DOWN, 15, 25);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 65, 25);
        UnityHost.touch(activity, MotionEvent.ACTION_MOVE, 115, 75);
        UnityHost.touch(activity, MotionEvent.ACTION_UP, 115, 75);
        assertEquals(60, content.getLeft());
        assertEquals(70, content.getTop());

        // Calls on an id that was never initialised do nothing, and leave the "dlg" view and its
        // title untouched.
        dialogs.show("nope");
        dialogs.setData("nope", "{\"title\":\"X\"}");
        dialogs.destroy("nope");
        assertEquals("T", ((TextView) title).getText().toString());

        dialogs.hide("dlg");
        assertFalse(view.isShow());
        dialogs.destroy("dlg");
        assertNull(UnityHost.find(activity, CommonDialogView.class));
        // After destroy the id is unknown, so show creates no new dialog.
        dialogs.show("dlg");
        assertNull(UnityHost.find(activity, CommonDialogView.class));
    }
}
