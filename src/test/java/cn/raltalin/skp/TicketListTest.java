/*
 * Robolectric tests for MainActivity's three ticket tabs and for the notice screen, all loaded
 * from the TestSupport backend. Tests find each tab's RecyclerView through the pager and wait
 * until its adapter holds the expected ticket count plus one footer row. They then check cards,
 * paging, pull-to-refresh and opening a ticket. The last test blocks the list endpoints on a
 * latch, so their failures arrive only after the screens are destroyed, and checks that no error
 * dialog appears. Only that test joins EventBus, to collect TabPin events.
 */
package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.pullToRefresh;
import static cn.raltalin.skp.TestSupport.startNext;
import static cn.raltalin.skp.TestSupport.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.stub.Backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest {

    MainActivity main;
    /**
     * Records isPin() from each TabPin event. It is filled only after the last test registers this
     * class with EventBus.
     */
    final List<Boolean> pins = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn();
        // The activity opens on tab 1, the in-progress list, which every test waits on first.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    @Subscribe
    public void onTabPin(MessageEvents.TabPin event) {
        pins.add(event.isPin());
    }

    /** The RecyclerView of a tab: the pager lays its three pages side by side, in order. */
    RecyclerView list(int tab) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        pages.sort((a, b) -> a.getLeft() - b.getLeft());
        return (RecyclerView) pages.get(tab).findViewById(R.id.ticketList);
    }

    void waitForCount(int tab, int tickets) {
        // The adapter has one row after the tickets, the footer that carries the no-more text, so
        // 10 tickets give 11 items. The null check covers the time before the list has an adapter.
        TestSupport.idleUntil(() -> list(tab).getAdapter() != null && list(tab).getAdapter().getItemCount() == tickets + 1);
    }

    @Test
    public void doingTabPagesRefreshesAndOpensATicket() throws Exception {
        waitForCount(1, 10);
        RecyclerView doing = list(1);
        assertEquals("工单·进行中", main.getTitle().toString());
        assertEquals("GD202611260005", text(doing, 0, R.id.textNo));
        assertEquals("已接单", text(doing, 0, R.id.textStatus));

        // Scrolling far past the end loads the next page, so 10 tickets become 12. The footer at
        // position 12 then shows its no-more text.
        doing.scrollBy(0, 100000);
        waitForCount(1, 12);
        doing.scrollToPosition(12);
        TestSupport.idleUntil(() -> doing.findViewHolderForAdapterPosition(12) != null);
        assertEquals(View.VISIBLE, doing.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.text_no_more).getVisibility());

        JsonObject change = new JsonObject();
        change.addProperty("content", "已改的描述");
        TestSupport.backend().update("ticket", "t05", change);
        doing.scrollToPosition(0);
        // The SwipeRefreshLayout is the list's direct parent. A refresh reloads only the first
        // page, so the count drops back to 11 and the card at position 0 carries the edited
        // content.
        pullToRefresh((SwipeRefreshLayout) doing.getParent());
        TestSupport.idleUntil(() -> doing.getAdapter().getItemCount() == 11
                && doing.findViewHolderForAdapterPosition(0) != null
                && "已改的描述".equals(text(doing, 0, R.id.textContent)));

        // Tapping a card opens TicketActivity with the ticket id in the "id" extra. The ticket at
        // position 0 is t05.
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
        // Selecting tab 0 loads its list and changes the title.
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
        // The notice menu item starts NoticeActivity, which the test then runs itself so that its
        // list can be read.
        shadowOf(main).clickMenuItem(R.id.action_notice);
        NoticeActivity notices = startNext(main, NoticeActivity.class);
        RecyclerView list = (RecyclerView) notices.findViewById(R.id.noticeList);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("本周六上午9点至11点一期停水检修，请提前安排工单。", text(list, 0, R.id.textNotice));
        assertEquals("王芳", text(list, 0, R.id.textNoticeBy));
    }

    @Test
    public void aListThatFailsAfterItsScreenIsClosedShowsNoError() {
        waitForCount(1, 10);
        CountDownLatch closed = new CountDownLatch(1);
        // Each request on these routes waits on the latch until both screens are destroyed and
        // then throws, so each failure reaches code whose screen is gone.
        Backend.Handler failing = req -> {
            closed.await();
            throw new IllegalStateException("后台出错");
        };
        TestSupport.backend().route("api/ticket/list", failing);
        TestSupport.backend().route("api/notice/list", failing);
        // Registered only now, so pins collects only the events posted from here on.
        EventBus.getDefault().register(this);

        ActivityController<MainActivity> tickets = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<NoticeActivity> notices = Robolectric.buildActivity(NoticeActivity.class).setup();
        SwipeRefreshLayout noticePull = (SwipeRefreshLayout) notices.get().findViewById(R.id.pullRefresh);
        for (ActivityController<?> screen : asList(tickets, notices)) {
            // finish() comes before the lifecycle runs down, so each screen is both finishing and
            // destroyed when the failures arrive.
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        // Releases the blocked requests only after both screens are gone.
        closed.countDown();
        // A false pin and a stopped notice refresh show that both failures were handled. The null
        // dialog shows that neither failure was reported to the user.
        TestSupport.idleUntil(() -> pins.contains(false) && !noticePull.isRefreshing());
        assertNull(TestSupport.lastMaterialDialog());
    }
}
