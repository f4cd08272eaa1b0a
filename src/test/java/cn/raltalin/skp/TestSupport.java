package cn.raltalin.skp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.SimpleList;
import cn.raltalin.skp.stub.Backend;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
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
 * Below them, the helpers the test classes share: signing in, screens, dialogs, views and the stand-in's store.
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
        // The port is fixed, so a backend still running must release it before a new one binds;
        // this also gives each test the seed data again.
        stopBackend();
        backend = Backend.start(PORT);
        return backend;
    }

    /**
     * A second call does nothing, since the field is cleared.
     */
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
        // Runs what the test left queued while its screens are still registered, so that work
        // lands in this test and not the next.
        shadowOf(Looper.getMainLooper()).idle();
        // EventBus keeps its default bus in this private static field; clearing it makes the next
        // getDefault() build a new bus with no subscribers. The lookup fails if the library
        // renames the field.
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
        // The deadline is wall-clock time, because Volley's network threads run in real time and
        // not on the looper's clock.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Idling once before the first check lets answers that are already queued count. A
        // condition that already holds makes the whole call one idle, which the tests use as "run
        // what is queued".
        looper.idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            try {
                // The sleep gives Volley's threads time to answer; idleFor then moves the looper's
                // clock by the same 10 ms, so postDelayed work comes due.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the wait is failed.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
            looper.idleFor(Duration.ofMillis(10));
        }
    }

    /** Signs in as LoginActivity does: POST api/account/login, the answer kept by SessionManager (the cookie by Volley). */
    public static void signIn() {
        // A one-element array, because the lambda can only capture effectively final locals.
        final JSONObject[] answer = new JSONObject[1];
        // Method 1 is Volley's Request.Method.POST. The error listener throws on the main looper
        // during idleUntil, so a failed sign-in fails the test.
        VolleyManager.getJsonRequest(1, "api/account/login",
                new Parameter("id", PHONE, "password", PASSWORD, "from", "app"),
                response -> answer[0] = response, error -> { throw new AssertionError(error); });
        idleUntil(() -> answer[0] != null);
        SessionManager.saveUser(answer[0]);
    }

    /** Expects the next activity started from the screen to be the given one, and starts it. */
    public static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        // This takes the next started intent off the queue. With none it is null, and the next
        // line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built with the same intent, so the extras it was started with reach it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens TicketActivity as the list's card does and waits for the detail. */
    public static TicketActivity open(String id) {
        Intent intent = new Intent().putExtra("id", id);
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class, intent).setup().get();
        // The footer panel is in the layout only once the detail is shown, so its presence counts
        // as "loaded".
        idleUntil(() -> activity.findViewById(R.id.btn_panel) != null);
        return activity;
    }

    /** The ticket detail's rows, in order. */
    public static List<SimpleList.Pair> pairs(TicketActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.ticket_list_detail);
        List<SimpleList.Pair> pairs = new ArrayList<>();
        // Footer views sit at the end of the adapter and are left out. Counting from 0 assumes the
        // list has no header views.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            pairs.add((SimpleList.Pair) list.getAdapter().getItem(i));
        }
        return pairs;
    }

    /** The ticket detail's rows, name to value. */
    public static Map<String, String> rows(TicketActivity activity) {
        // LinkedHashMap keeps the rows in order. A repeated name keeps its first place but takes
        // the later value.
        Map<String, String> rows = new LinkedHashMap<>();
        for (SimpleList.Pair pair : pairs(activity)) {
            rows.put(pair.getName(), pair.getValue());
        }
        return rows;
    }

    /** The last MaterialDialog shown (the progress HUD is a dialog too). */
    public static MaterialDialog lastMaterialDialog() {
        // Robolectric's shown list keeps a dialog after it is dismissed, so callers that need a
        // live one check isShowing. The result is null when no MaterialDialog was shown in this
        // test.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MaterialDialog) return (MaterialDialog) shown.get(i);
        }
        return null;
    }

    public static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    public static String title(MaterialDialog dialog) {
        return dialog.getTitleView().getText().toString();
    }

    /** The items of a list dialog, as texts. */
    public static List<String> items(MaterialDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence c : dialog.getItems()) items.add(c.toString());
        return items;
    }

    /** Picks the item in the list dialog and presses 确定. */
    public static void choose(MaterialDialog dialog, String item) {
        // Asserting first makes a missing item fail here, instead of selecting index -1.
        assertTrue(items(dialog).contains(item));
        dialog.setSelectedIndex(items(dialog).indexOf(item));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work the positive button posted.
        idleUntil(() -> true);
    }

    /** Taps submit and expects the hint dialog (nothing sent). */
    public static void expectHint(Activity screen, int submit, String hint) {
        click(screen.findViewById(submit));
        assertEquals(hint, content(lastMaterialDialog()));
        // A screen that is not finishing means the submit stopped at the hint.
        assertFalse(screen.isFinishing());
    }

    public static void click(View v) {
        v.performClick();
        // Runs the posted Runnable that re-enables clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view with a touch (the selector fields open their dialog on touch up). */
    public static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and fall at (1,1) inside the view, so they make one complete
        // tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The pull gesture ends in the layout's OnRefreshListener (its spinner animation needs drawing). */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The listener is private in SwipeRefreshLayout. Calling it directly skips the spinner, so
        // isRefreshing is not set by this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The text of a TextView of the screen ("" while it is not there). */
    public static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** The text of a TextView in a list row that is laid out. */
    public static String text(RecyclerView list, int position, int id) {
        // A row that is not laid out has no view holder, and this throws NullPointerException.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    public static TextView findText(View v, String text) {
        // Depth-first in child order, on an exact text match; the first match wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a materiel tree node (the node's view is the nearest clickable parent of its text). */
    public static void clickNode(View tree, String text) {
        View v = findText(tree, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        click(v);
    }

    /** A ticket as the backend stand-in keeps it. */
    public static JsonObject stored(String id) {
        return backend.get("ticket", id);
    }

    /** The amount of a materiel in a store (its fromStore, or none) as the backend stand-in keeps it. */
    public static int amount(String storeId, String fromStore, String materielId) {
        // A null fromStore matches only records without one. The first match wins, and 0 is
        // returned when nothing matches.
        for (JsonObject s : backend.all("storage")) {
            if (s.get("storeId").getAsString().equals(storeId) && s.get("materielId").getAsString().equals(materielId)
                    && (fromStore == null ? !s.has("fromStore") : fromStore.equals(s.get("fromStore").getAsString()))) {
                return s.get("amount").getAsInt();
            }
        }
        return 0;
    }
}
