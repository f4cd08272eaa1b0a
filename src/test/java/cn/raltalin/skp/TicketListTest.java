package cn.raltalin.skp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest {

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    /** Signs in as LoginActivity does: POST api/account/login, the answer kept by SessionManager (the cookie by Volley). */
    static void signIn() {
        final JSONObject[] answer = new JSONObject[1];
        VolleyManager.getJsonRequest(1, "api/account/login",
                new Parameter("id", TestSupport.PHONE, "password", TestSupport.PASSWORD, "from", "app"),
                response -> answer[0] = response, error -> { throw new AssertionError(error); });
        TestSupport.idleUntil(() -> answer[0] != null);
        SessionManager.saveUser(answer[0]);
    }

    /** The last MaterialDialog shown (the progress HUD is a dialog too). */
    static MaterialDialog lastMaterialDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MaterialDialog) return (MaterialDialog) shown.get(i);
        }
        return null;
    }

    static String content(MaterialDialog dialog) {
        return dialog.getContentView().getText().toString();
    }

    /** The RecyclerView of a tab: the pager lays its three pages side by side, in order. */
    RecyclerView list(int tab) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        pages.sort((a, b) -> a.getLeft() - b.getLeft());
        return (RecyclerView) pages.get(tab).findViewById(R.id.ticketList);
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    void waitForCount(int tab, int tickets) {
        TestSupport.idleUntil(() -> list(tab).getAdapter() != null && list(tab).getAdapter().getItemCount() == tickets + 1);
    }

    @Test
    public void doingTabPagesRefreshesAndOpensATicket() throws Exception {
        waitForCount(1, 10);
        RecyclerView doing = list(1);
        assertEquals("工单·进行中", main.getTitle().toString());
        assertEquals("GD202611260005", text(doing, 0, R.id.textNo));
        assertEquals("已接单", text(doing, 0, R.id.textStatus));

        doing.scrollBy(0, 100000);
        waitForCount(1, 12);
        doing.scrollToPosition(12);
        TestSupport.idleUntil(() -> doing.findViewHolderForAdapterPosition(12) != null);
        assertEquals(View.VISIBLE, doing.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.text_no_more).getVisibility());

        JsonObject change = new JsonObject();
        change.addProperty("content", "已改的描述");
        TestSupport.backend().update("ticket", "t05", change);
        doing.scrollToPosition(0);
        // the pull gesture ends in the layout's OnRefreshListener (its spinner animation needs drawing)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(doing.getParent())).onRefresh();
        TestSupport.idleUntil(() -> doing.getAdapter().getItemCount() == 11
                && doing.findViewHolderForAdapterPosition(0) != null
                && "已改的描述".equals(text(doing, 0, R.id.textContent)));

        doing.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ticket_card).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TicketActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t05", next.getStringExtra("id"));
    }

    @Test
    public void otherTabsListTheirTickets() {
        waitForCount(1, 10);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.ticket_tabs);
        tabs.getTabAt(0).select();
        waitForCount(0, 3);
        assertEquals("工单·未接单", main.getTitle().toString());
        assertEquals("GD202611280002", text(list(0), 0, R.id.textNo));
        assertEquals("待接单", text(list(0), 0, R.id.textStatus));

        tabs.getTabAt(2).select();
        waitForCount(2, 3);
        RecyclerView done = list(2);
        assertEquals("GD202611150018", text(done, 0, R.id.textNo));
        // t18 has no payment, t17 (credit) has one
        assertEquals(View.GONE, done.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageDollar).getVisibility());
        assertEquals(View.VISIBLE, done.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageDollar).getVisibility());
    }

    @Test
    public void noticeMenuShowsTheNotices() {
        waitForCount(1, 10);
        shadowOf(main).clickMenuItem(R.id.action_notice);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());

        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) notices.findViewById(R.id.noticeList);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("本周六上午9点至11点一期停水检修，请提前安排工单。", text(list, 0, R.id.textNotice));
        assertEquals("王芳", text(list, 0, R.id.textNoticeBy));
    }
}
