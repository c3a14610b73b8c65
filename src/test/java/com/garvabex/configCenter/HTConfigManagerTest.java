/*
 * Tests the config center client against a local server. Published JSON is fetched after init and
 * read back per key through rate buckets. A failed fetch is retried after the request interval,
 * and a second start with the server down answers from stored values. setUp empties the shared
 * manager map so every test gets a new manager, and start() performs the same init sequence as the
 * Bluetooth facades.
 */
package com.garvabex.configCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.garvabex.localserver.LocalServer;
import com.garvabex.widget.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HTConfigManagerTest {
    /** "polygene" + "lubricants" hashes to Integer.MIN_VALUE, whose bucket is 48. */
    private static final String CONFIG = "{\"bluetooth\":{\"rate\":[\"0-99\"],\"all\":true,\"userIds\":\"1,2\"},"
            + "\"edge\":{\"random\":\"lubricants\",\"rate\":[\"48-48\"],\"on\":1},"
            + "\"none\":{\"rate\":[\"100-100\"],\"all\":true}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        AbsConfigManager.INSTANCE_MAP.clear();
        server = LocalServer.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** What the Bluetooth facades do on init. */
    private HTConfigManager start() {
        SDKConfig config = new SDKConfig("app1");
        // This device id is the first half of the hash noted above. Together with edge's random
        // value it lands in bucket 48, which edge's 48-48 range admits.
        config.setDeviceId(app, "polygene");
        // 5000 ms between fetches: the retry test sees no second fetch after 4000 ms and one after
        // 5000 ms.
        config.setRequestInterval(5000);
        HTConfigManager.initConfigCenter(app, config);
        HTConfigManager.getInstance().enablePullRemote();
        return HTConfigManager.getInstance();
    }

    private static void waitForRetry() {
        // Waits until the main looper's next task lies in the future, which here means the failed
        // fetch has scheduled its retry.
        UnityHost.waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis());
    }

    @Test
    public void fetchedConfigAnswersThroughRateBuckets() {
        // Before any init or fetch, the given default comes back.
        assertEquals(false, HTConfigManager.getInstance().getRealConfig("bluetooth", "all", false));
        server.configCenter.publish("app1", "android", CONFIG);
        HTConfigManager manager = start();
        UnityHost.waitFor(() -> manager.getRealConfig("bluetooth", "all") != null);

        // getRealConfig returns the raw value, while getConfig applies the rate buckets.
        // Bluetooth's 0-99 range admits this device and none's 100-100 range does not. So
        // getConfig("none") is false and the three-argument form gives "off", even though the raw
        // all value is true.
        assertEquals(true, manager.getRealConfig("bluetooth", "all", false));
        assertEquals("1,2", manager.getConfig("bluetooth", "userIds"));
        assertTrue(manager.getConfig("edge"));
        assertFalse(manager.getConfig("none"));
        assertEquals("off", manager.getConfig("none", "all", "off"));
        assertEquals(true, manager.getRealConfig("none", "all", false));
    }

    @Test
    public void failedFetchRetriesAfterTheInterval() {
        HTConfigManager manager = start();
        waitForRetry();
        // Nothing is published yet, so the first fetch fails after exactly one request.
        assertEquals(1, server.configCenter.fetches());
        server.configCenter.publish("app1", "android", CONFIG);

        // 4000 ms of looper time falls short of the 5000 ms interval, so there is no second fetch;
        // the next 1000 ms reaches it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1, server.configCenter.fetches());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        UnityHost.waitFor(() -> manager.getRealConfig("bluetooth", "all") != null);
        assertEquals(2, server.configCenter.fetches());
    }

    @Test
    public void secondStartWithTheServerDownAnswersFromTheCache() throws Exception {
        server.configCenter.publish("app1", "android", CONFIG);
        HTConfigManager first = start();
        UnityHost.waitFor(() -> first.getRealConfig("bluetooth", "all") != null);
        // With the server stopped and the map cleared, the next start builds a new manager that
        // cannot fetch. Its answers can only come from what the first run stored.
        server.stop();
        AbsConfigManager.INSTANCE_MAP.clear();

        HTConfigManager second = start();
        assertNotSame(first, second);
        assertEquals(true, second.getRealConfig("bluetooth", "all", false));
        // Even after the failed fetch has scheduled its retry, the stored config still answers
        // getConfig.
        waitForRetry();
        assertTrue(second.getConfig("bluetooth"));
    }
}
