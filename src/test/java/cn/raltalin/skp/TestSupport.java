package cn.raltalin.skp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.raltalin.skp.stub.Backend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tests' one shared helper: the backend stand-in on the app's server_url port with fresh seed data,
 * and waiting for Volley's answers (its network threads are real; it delivers on the main looper, which in
 * Robolectric's PAUSED mode runs only when the test idles it).
 *
 * <pre>
 * &#64;BeforeClass public static void startBackend() throws Exception { TestSupport.startBackend(); }
 * &#64;AfterClass public static void stopBackend() { TestSupport.stopBackend(); }
 * ...
 * TestSupport.idleUntil(() -&gt; activity.isFinishing());
 * </pre>
 */
public final class TestSupport {

    /** The seeded engineer who signs in. */
    public static final String PHONE = "13800138000";
    public static final String PASSWORD = "123456";
    /** The port of the app's server_url (http://localhost:8080/). */
    public static final int PORT = 8080;
    public static final long TIMEOUT_MILLIS = 10000;

    private static Backend backend;

    private TestSupport() {
    }

    /** Starts the backend stand-in with a fresh copy of the seed data (a running one is stopped first). */
    public static Backend startBackend() throws Exception {
        stopBackend();
        backend = Backend.start(PORT);
        return backend;
    }

    public static void stopBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** The running backend stand-in (to look into its store, or to end its sessions). */
    public static Backend backend() {
        return backend;
    }

    /**
     * Call from each test class's @After: runs what the test left queued (ButterKnife re-enables clicks with a posted
     * Runnable) and drops the EventBus subscribers of this test's Application and screens, so that they do not answer
     * the next test's events.
     */
    public static void afterEach() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Idles the main looper until the condition holds; fails after TIMEOUT_MILLIS. */
    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, TIMEOUT_MILLIS);
    }

    /**
     * Idles the main looper until the condition holds; fails after the timeout. The looper's clock moves on
     * with the real time waited, so delayed posts run too.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + timeoutMillis;
        looper.idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
            looper.idleFor(Duration.ofMillis(10));
        }
    }
}
