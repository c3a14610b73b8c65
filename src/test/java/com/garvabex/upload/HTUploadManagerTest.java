/*
 * Uploads files through the HTUploadManager singleton to a LocalServer and checks the listener's
 * answer. setUp loads the English text table, registers user 10001 with token "tok" on the server
 * and gives the manager the same pair, since the singleton keeps them between tests. Successes are
 * confirmed by downloading the returned URL and comparing bytes; failures by error code and
 * message.
 */
package com.garvabex.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvabex.localserver.LocalServer;
import com.garvabex.widget.UnityHost;
import com.garvabex.widget.ViewTextManage;
import com.garvabex.widget.im.IMUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class HTUploadManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton, so setUp must reset user and token each time; the refused-token
     * test changes the token.
     */
    private final HTUploadManager uploads = HTUploadManager.getInstance();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Loads the English texts, so error messages resolve to the English string asserted below.
        ViewTextManage.getInstance().setDefaultTextContent(IMUtils.readTextContent(app, "w_view_text_en.json"));
        server = LocalServer.start();
        server.addUser("10001", "tok");
        uploads.updateUserId("10001");
        uploads.setToken("tok");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** {tag, url or code, message} from the listener. */
    private Object[] upload(String tag, String dir, String path) {
        // Layout is {tag, url or error code, message}. Each callback writes out[0] last because
        // waitFor polls out[0], so the other slots are filled by the time the wait ends.
        Object[] out = new Object[3];
        uploads.upload(app, tag, dir, path, new SimpleUploadListener() {
            @Override
            public void onSuccess(String key, String url) {
                out[1] = url;
                out[0] = key;
            }

            @Override
            public void onError(String key, int code, String msg) {
                out[1] = code;
                out[2] = msg;
                out[0] = key;
            }
        });
        UnityHost.waitFor(() -> out[0] != null);
        return out;
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Content varies with the name's length, so two files differ and a byte compare
            // catches swaps or truncation. For "photo.jpg" (9 chars) the bytes start 9, 40, 71.
            bytes[i] = (byte) (i * 31 + name.length());
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void uploadedFilesAreServedBackAtTheirUrl() throws Exception {
        String[][] jobs = {{"1", "im/images", "photo.jpg"}, {"2", "im/audio", "voice.m4a"}};
        for (String[] job : jobs) {
            File file = file(job[2], 20_000);
            Object[] out = upload(job[0], job[1], file.getPath());
            assertEquals(job[0], out[0]);
            String url = (String) out[1];
            // The URL must be served by this server and contain "<dir>/10001/", that is, the
            // upload folder followed by the user id.
            assertTrue(url, url.startsWith(server.url("/")) && url.contains(job[1] + "/10001/"));
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                // Fetches the URL with a plain client and requires the exact bytes that were
                // written.
                assertArrayEquals(java.nio.file.Files.readAllBytes(file.toPath()), response.body().bytes());
            }
        }
    }

    @Test
    public void missingFileAndRefusedTokenGiveOnError() throws Exception {
        Object[] missing = upload("3", "im/images", new File(app.getCacheDir(), "none.jpg").getPath());
        // A path that was never written gives the manager's file-not-found code.
        assertEquals(HTUploadManager.ERROR_FILE_NOT_FOUND, missing[1]);

        // The server only knows "tok" for user 10001, so this token is refused with code 3401 and
        // the English message loaded in setUp.
        uploads.setToken("expired");
        Object[] refused = upload("4", "im/images", file("photo.jpg", 100).getPath());
        assertEquals("4", refused[0]);
        assertEquals(3401, refused[1]);
        assertEquals("Login expired, please log in again", refused[2]);
    }
}
