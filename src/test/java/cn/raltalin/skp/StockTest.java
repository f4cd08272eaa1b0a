package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.amount;
import static cn.raltalin.skp.TestSupport.clickNode;
import static cn.raltalin.skp.TestSupport.content;
import static cn.raltalin.skp.TestSupport.findText;
import static cn.raltalin.skp.TestSupport.lastMaterialDialog;
import static cn.raltalin.skp.TestSupport.pullToRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stock tab: my materiel, the receive / return lists, confirm / cancel a receipt, a new application. */
@RunWith(RobolectricTestRunner.class)
public class StockTest {

    /**
     * The screen opened in setUp, already on the stock tab;
     * confirmMovesTheReceiptToMeAndASecondConfirmIsRefused opens a second one beside it.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn();
        main = openStock();
    }

    /**
     * Runs the work the test left queued and drops the EventBus default instance, so this test's
     * screens do not answer the next test's events.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    /**
     * The tab layout is there only after the click's work has run on the looper, so this waits for
     * R.id.tabs rather than reading it straight away.
     */
    static MainActivity openStock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_layout_stock).performClick();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.tabs) != null);
        return activity;
    }

    /**
     * Tab index 1 is the receive list; the seed data holds four receive applications, so the list
     * is ready when it reaches four rows.
     */
    static RecyclerView receiveList(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.receiveMaterielList);
        waitForCount(list, 4);
        return list;
    }

    /**
     * The adapter reports one item more than there are rows, so four rows mean getItemCount() ==
     * 5. Row 0 must also have a view holder, which row() and text() need.
     */
    static void waitForCount(RecyclerView list, int count) {
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count + 1
                && list.findViewHolderForAdapterPosition(0) != null);
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so this
     * scrolls first and then idles until the layout pass has bound the row.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView inside the row; any other view type fails the cast.
     */
    static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** The texts of the TextViews under the view, in order. */
    static List<String> texts(View v, List<String> into) {
        // Depth first, in child order: a view's own text comes before its children's, so each
        // group name precedes its materiel rows.
        if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Every group must already be expanded. The flattened list reads store name, then each
     * materiel's name followed by its amount, e.g. 一期分仓 holds three materiels and 二期分仓 one.
     */
    @Test
    public void myMaterielIsGroupedByStore() {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.myMaterielList);
        TestSupport.idleUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals("库存管理", main.getTitle().toString());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            assertTrue(list.isGroupExpanded(g));
            texts(adapter.getGroupView(g, true, null, list), rows);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) texts(adapter.getChildView(g, c, false, null, list), rows);
        }
        assertEquals("[一期分仓, LED灯管T8 1.2米, 5, 九牧单冷龙头, 2, 公牛五孔插座86型, 3, 二期分仓, 王力C级锁芯, 2]",
                rows.toString());
    }

    @Test
    public void receiveAndReturnListsShowStatusesPageAndRefresh() throws Exception {
        RecyclerView receive = receiveList(main);
        assertEquals("SQ202611220002", text(receive, 0, R.id.no));
        assertEquals("一期分仓", text(receive, 0, R.id.store));
        assertEquals("2026-11-22", text(receive, 0, R.id.createAt));
        assertEquals("潜水艇三角阀    数量：2", text(receive, 0, R.id.materiel));
        // Seed rows 0–3 carry these four statuses; only the 待入库 row (index 1) shows its
        // confirm/cancel area, the others keep it INVISIBLE.
        String[] statuses = {"待审批", "待入库", "已入库", "被驳回"};
        for (int i = 0; i < 4; i++) {
            assertEquals(statuses[i], text(receive, i, R.id.status));
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE,
                    row(receive, i).findViewById(R.id.operationArea).getVisibility());
        }

        // Eight more receive applications (type '1') for store st1, dated 2026-10-11 to
        // 2026-10-18, all older than the seed rows, so they sort after them.
        for (int i = 1; i <= 8; i++) {
            TestSupport.backend().insert("application", new JsonParser().parse("{no:'SQ20261010000" + i
                    + "',type:'1',status:'0',store:'s1',to:'st1',toName:'一期分仓',materiel:[],createAt:'2026-10-1"
                    + i + "T01:00:00.000Z'}").getAsJsonObject());
        }
        // Brings position 0 back into view before the refresh.
        row(receive, 0);
        // The refresh listener is called directly, since the spinner animation would need drawing.
        pullToRefresh((SwipeRefreshLayout) receive.getParent());
        // Twelve applications now exist but only ten rows come back, so the list loads a page of
        // ten; scrolling to the end loads the rest, giving 12 rows + 1 = 13 items.
        waitForCount(receive, 10);
        receive.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> receive.getAdapter().getItemCount() == 13);
        // Newest first: the four seed rows, then the 18th down to the 11th of October, so position
        // 11 is the application dated 10-11, SQ202610100001.
        assertEquals("SQ202610100001", text(receive, 11, R.id.no));

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab index 2 is the return list, seeded with two applications.
        RecyclerView returns = (RecyclerView) main.findViewById(R.id.returnMaterielList);
        waitForCount(returns, 2);
        assertEquals("待审批", text(returns, 0, R.id.status));
        assertEquals("已出库", text(returns, 1, R.id.status));
        assertEquals("九牧单冷龙头    数量：1", text(returns, 1, R.id.materiel));
    }

    /**
     * Both screens load the list before either confirms, so the second keeps a stale 待入库 row whose
     * confirm button is still live.
     */
    @Test
    public void confirmMovesTheReceiptToMeAndASecondConfirmIsRefused() {
        RecyclerView receive = receiveList(main);
        MainActivity other = openStock();
        RecyclerView stale = receiveList(other);

        row(receive, 1).findViewById(R.id.confirmBtn).performClick();
        MaterialDialog ask = lastMaterialDialog();
        assertEquals("确定要确认入库吗？", content(ask));
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idleUntil(() -> "已入库".equals(text(receive, 1, R.id.status)));
        assertEquals(View.INVISIBLE,
                row(receive, 1).findViewById(R.id.operationArea).getVisibility());
        // The receipt raises store s1's stock from st1: m11111 goes from 5 (unchanged in
        // cancelCancelsTheReceipt) to 15, and st1's own m11111 stock stands at 90.
        assertEquals(15, amount("s1", "st1", "m11111"));
        assertEquals(8, amount("s1", "st1", "m11211"));
        assertEquals(90, amount("st1", null, "m11111"));

        row(stale, 1).findViewById(R.id.confirmBtn).performClick();
        lastMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idleUntil(() -> content(lastMaterialDialog()).equals("已确认，不能重复确认"));
        assertEquals(15, amount("s1", "st1", "m11111"));
    }

    /**
     * Cancelling marks the entry_out_storage record eo1 with status "2" and leaves the stock of
     * m11111 at 5.
     */
    @Test
    public void cancelCancelsTheReceipt() {
        RecyclerView receive = receiveList(main);
        row(receive, 1).findViewById(R.id.cancelBtn).performClick();
        MaterialDialog ask = lastMaterialDialog();
        assertEquals("确定要取消入库吗？", content(ask));
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idleUntil(() -> "取消入库".equals(text(receive, 1, R.id.status)));
        assertEquals("2", TestSupport.backend().get("entry_out_storage", "eo1").get("status").getAsString());
        assertEquals(5, amount("s1", "st1", "m11111"));
    }

    @Test
    public void newReceiveApplicationIsListed() {
        RecyclerView receive = receiveList(main);
        main.findViewById(R.id.createReceiveApplyBtn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // type 1 marks a receive application.
        assertEquals(1, next.getIntExtra("type", 0));
        StockApplyActivity apply = Robolectric.buildActivity(StockApplyActivity.class, next).setup().get();
        assertEquals("领料申请", apply.getTitle().toString());

        apply.findViewById(R.id.btn_submit).performClick();
        // Submitting before any materiel is picked only shows a hint.
        assertEquals("请选择物料", content(lastMaterialDialog()));

        // The store picker needs both stores loaded before it opens.
        TestSupport.idleUntil(() -> apply.mStoreList.size() == 2);
        apply.findViewById(R.id.store_sel).performClick();
        MaterialDialog stores = lastMaterialDialog();
        stores.setSelectedIndex(0);
        stores.getActionButton(DialogAction.POSITIVE).performClick();
        // Picking a store loads its materiel info, which the add-materiel dialog needs.
        TestSupport.idleUntil(() -> apply.mMaterielInfo != null);

        apply.findViewById(R.id.btn_add_materiel).performClick();
        MaterialDialog pick = lastMaterialDialog();
        View tree = pick.getCustomView();
        // Each click opens one level of the materiel tree; the leaf's text carries its stock, 100.
        for (String node : new String[]{"电气类", "照明器材", "灯管", "LED灯管"}) clickNode(tree, node);
        ViewGroup leaf = (ViewGroup) findText(tree, "LED灯管T8 1.2米    数量：100").getParent();
        leaf.findViewById(R.id.node_selector).performClick();
        pick.getActionButton(DialogAction.POSITIVE).performClick();
        LinearLayout rows = (LinearLayout) apply.findViewById(R.id.materiel_group);
        assertEquals(1, rows.getChildCount());

        apply.findViewById(R.id.btn_submit).performClick();
        // A picked materiel without an amount is refused by name.
        assertEquals("请填写LED灯管(LED灯管T8 1.2米)的数量", content(lastMaterialDialog()));

        ((EditText) rows.getChildAt(0).findViewById(R.id.materiel_amount)).setText("3");
        // Runs queued work once so the typed amount is in place before submitting.
        TestSupport.idleUntil(() -> true);
        apply.findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil(apply::isFinishing);
        // The new application tops main's receive list, now five rows.
        waitForCount(receive, 5);
        assertEquals("待审批", text(receive, 0, R.id.status));
        assertEquals("一期分仓", text(receive, 0, R.id.store));
        assertEquals("LED灯管(LED灯管T8 1.2米)    数量：3", text(receive, 0, R.id.materiel));
        assertTrue(text(receive, 0, R.id.no).startsWith("SQ"));
    }

    /**
     * Detaching and attaching makes the stock view get created a second time; after the fragment
     * is removed it must no longer be registered on EventBus.
     */
    @Test
    public void stockViewMadeAgainOrLeftListensOnceOrNoMore() {
        Fragment stock = main.getFragmentManager().findFragmentById(R.id.main_layout_content);
        main.getFragmentManager().beginTransaction().detach(stock).commitNow();
        main.getFragmentManager().beginTransaction().attach(stock).commitNow();
        TestSupport.idleUntil(() -> main.findViewById(R.id.myMaterielList) != null
                && ((ExpandableListView) main.findViewById(R.id.myMaterielList)).getExpandableListAdapter() != null);
        main.getFragmentManager().beginTransaction().remove(stock).commitNow();
        assertFalse(EventBus.getDefault().isRegistered(stock));
    }
}
