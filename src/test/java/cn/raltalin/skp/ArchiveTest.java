package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.choose;
import static cn.raltalin.skp.TestSupport.click;
import static cn.raltalin.skp.TestSupport.content;
import static cn.raltalin.skp.TestSupport.lastMaterialDialog;
import static cn.raltalin.skp.TestSupport.pullToRefresh;
import static cn.raltalin.skp.TestSupport.text;
import static cn.raltalin.skp.TestSupport.title;
import static cn.raltalin.skp.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.raltalin.skp.components.dropdownmenu.DropdownButton;
import cn.raltalin.skp.components.dropdownmenu.DropdownListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Equipment archive, knowledge base, wage slip and the More tab. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Each test starts its own backend and signs in, so backend edits made by one test never reach
     * another.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    /**
     * Builds the screen and runs it through setup, so the test gets it already resumed.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Takes the next intent the screen asked to start. Each call consumes one, so a second call
     * sees the next request.
     */
    static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    static String lastMessage() {
        return content(lastMaterialDialog());
    }

    /** Picks the item in the select dialog that is showing and presses 确定. */
    static void pick(String item) {
        choose(lastMaterialDialog(), item);
    }

    /** Waits until the list holds that many rows (+ the footer when it has one) and row 0 shows the text. */
    static void waitForList(RecyclerView list, int rows, int id, String first) {
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(0) != null
                && first.equals(text(list, 0, id)));
    }

    static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    @Test
    public void moreTabOpensWagesRepositoryAndEquipment() {
        MainActivity main = open(MainActivity.class, null);
        click(main.findViewById(R.id.main_layout_more));
        // Runs the tab switch on the main looper before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("更多", main.getTitle().toString());
        int[] entries = {R.id.more_wages, R.id.more_repository, R.id.more_equipment};
        Class<?>[] screens = {WagesActivity.class, RepositoryActivity.class, EquipmentActivity.class};
        // Each click queues exactly one intent, and started() consumes it. Entries and screens
        // must therefore stay index-aligned.
        for (int i = 0; i < entries.length; i++) {
            click(main.findViewById(entries[i]));
            assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
        }
    }

    @Test
    public void equipmentListPagesRefreshesAndOpensACard() throws Exception {
        // The dates are built as "2026-11-0" + (i + 1), which works only up to 8 rows; i = 9 would
        // give "2026-11-010". Row 0 is 新风机7, the newest createAt.
        for (int i = 0; i < 8; i++) {
            TestSupport.backend().insert("equipment", json("{name:'新风机" + i + "',project:'p2',area:'a21',unit:'u211',"
                    + "room:'" + i + "',createAt:'2026-11-0" + (i + 1) + "T00:00:00.000Z'}"));
        }
        EquipmentActivity a = open(EquipmentActivity.class, null);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.equipmentList);
        waitForList(list, 11, R.id.textName, "新风机7");
        // Scrolling far past the end asks for the next page, and the count grows from 11 to 14.
        list.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 14);

        // The rename happens only in the backend, so only a reload can show it.
        JsonObject first = TestSupport.backend().find("equipment", "name", "新风机7");
        TestSupport.backend().update("equipment", first.get("_id").getAsString(), json("{name:'已改名'}"));
        list.scrollToPosition(0);
        // After the refresh the count drops from 14 back to 11, so the refresh reloads from the
        // first page instead of appending.
        pullToRefresh((SwipeRefreshLayout) a.findViewById(R.id.pullRefresh));
        waitForList(list, 11, R.id.textName, "已改名");
        // The card shows the project name 滨江大厦, not the stored id p2.
        assertEquals("滨江大厦", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textProject)).getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.equipment_card).performClick();
        // The card passes the backend _id as the "id" extra.
        assertEquals(first.get("_id").getAsString(), started(a).getStringExtra("id"));
    }

    @Test
    public void closedEquipmentListNoLongerListensForRefresh() {
        // No intent is given; only the lifecycle matters here.
        ActivityController<EquipmentActivity> screen = Robolectric.buildActivity(EquipmentActivity.class).setup();
        screen.pause().stop().destroy();
        // The bus would keep the destroyed screen and still deliver refresh events to it if it
        // stayed registered.
        assertFalse(EventBus.getDefault().isRegistered(screen.get()));
    }

    @Test
    public void equipmentFiltersNarrowTheList() {
        EquipmentActivity a = open(EquipmentActivity.class, null);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.equipmentList);
        waitForList(list, 6, R.id.textName, "生活水泵");

        // The project area is chosen in two dialogs, one after the other: project first, then
        // area.
        touch(a.findViewById(R.id.project_area_sel));
        pick("阳光花园");
        pick("一期");
        assertEquals("阳光花园一期", text(a, R.id.project_area_sel));
        click(a.findViewById(R.id.searchBtn));
        waitForList(list, 4, R.id.textName, "生活水泵");

        // The unit dialog lists only the chosen area's units, and they load after the area is
        // picked. Opening it earlier would offer nothing to pick.
        TestSupport.idleUntil(() -> a.mSelUnits != null && a.mSelUnits.size() == 2 && a.mSelectedProject != null);
        touch(a.findViewById(R.id.unit_sel));
        pick("阳光花园一期2栋");
        click(a.findViewById(R.id.searchBtn));
        waitForList(list, 2, R.id.textName, "单元门禁");

        // Filters add up. Only the unit is reset, so the project area stays applied with the fix
        // type.
        touch(a.findViewById(R.id.unit_sel));
        pick("全部");
        touch(a.findViewById(R.id.fix_type_sel));
        pick("水电维修");
        pick("电路照明");
        assertEquals("水电维修 - 电路照明", text(a, R.id.fix_type_sel));
        click(a.findViewById(R.id.searchBtn));
        waitForList(list, 2, R.id.textName, "楼道照明控制箱");

        // The room text is typed directly; the project area filter still applies.
        touch(a.findViewById(R.id.fix_type_sel));
        pick("全部");
        ((TextView) a.findViewById(R.id.room_number_text)).setText("B1");
        click(a.findViewById(R.id.searchBtn));
        waitForList(list, 2, R.id.textName, "生活水泵");
    }

    @Test
    public void equipmentDetailShowsAndSavesChanges() {
        EquipmentActivity a = open(EquipmentActivity.class, null);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.equipmentList);
        waitForList(list, 6, R.id.textName, "生活水泵");
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.equipment_card).performClick();

        // Robolectric only records the intent, so the detail screen is built from it here.
        EquipmentDetailActivity d = open(EquipmentDetailActivity.class, started(a));
        TestSupport.idleUntil(() -> "生活水泵".equals(text(d, R.id.equipment_name)));
        assertEquals("阳光花园一期", text(d, R.id.project_area_text));
        assertEquals("CR32-4", text(d, R.id.equipment_model));
        ((TextView) d.findViewById(R.id.equipment_name)).setText("生活水泵1号");
        ((TextView) d.findViewById(R.id.room_input)).setText("B1-02");
        click(d.findViewById(R.id.btn_save));

        // Saving finishes the detail. The stored address joins unit address and room: "阳光花园一期1栋" +
        // "B1-02".
        TestSupport.idleUntil(d::isFinishing);
        JsonObject e1 = TestSupport.backend().get("equipment", "e1");
        assertEquals("阳光花园一期1栋B1-02", e1.get("address").getAsString());
        // The list still open behind updates without any action from the test.
        waitForList(list, 6, R.id.textName, "生活水泵1号");
    }

    @Test
    public void equipmentAddedFromATicketTakesItsPlace() {
        // The ticket passes ids together with display strings; the detail shows the strings and
        // stores the ids.
        Intent fromTicket = new Intent().putExtra("customer", "孙浩").putExtra("phone", "13900139004")
                .putExtra("project", "p1").putExtra("area", "a11").putExtra("projectAreaName", "阳光花园一期")
                .putExtra("unit", "u111").putExtra("unitAddress", "阳光花园一期1栋").putExtra("room", "1-302")
                .putExtra("fixTypeGroup", "fg1").putExtra("fixType", "ft11").putExtra("fixTypeString", "水电维修 - 给排水");
        EquipmentActivity a = open(EquipmentActivity.class, fromTicket);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.equipmentList);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        a.findViewById(R.id.addEquipmentBtn).performClick();

        EquipmentDetailActivity d = open(EquipmentDetailActivity.class, started(a));
        assertEquals("孙浩", text(d, R.id.customer_name));
        assertEquals("阳光花园一期1栋", text(d, R.id.address_text));
        assertEquals("水电维修 - 给排水", text(d, R.id.fix_type_text));
        // Saving without a name is refused with a message, and nothing is stored.
        click(d.findViewById(R.id.btn_save));
        assertEquals("请输入设备名称", lastMessage());
        ((TextView) d.findViewById(R.id.equipment_name)).setText("洗手盆龙头");
        click(d.findViewById(R.id.btn_save));

        TestSupport.idleUntil(d::isFinishing);
        waitForList(list, 2, R.id.textName, "洗手盆龙头");
        // The row's address is unitAddress + room: "阳光花园一期1栋" + "1-302".
        assertEquals("阳光花园一期1栋1-302", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textAddress)).getText().toString());
        JsonObject added = TestSupport.backend().find("equipment", "name", "洗手盆龙头");
        // The fix type id and the customer phone are copied from the ticket extras, not typed in.
        assertEquals("ft11", added.get("fixType").getAsString());
        assertEquals("13900139004", added.get("customerPhone").getAsString());
    }

    @Test
    public void repositoryOpenedFromATicketPreselectsItsFixTypeAndFilters() {
        // Only names are passed. The level-1 value 设施设备 is still shown, worked out from them.
        Intent fromTicket = new Intent().putExtra("fixTypeGroupName", "水电维修").putExtra("fixTypeName", "给排水");
        RepositoryActivity r = open(RepositoryActivity.class, fromTicket);
        RecyclerView list = (RecyclerView) r.findViewById(R.id.lemmaList);
        waitForList(list, 3, R.id.textTitle, "下水道堵塞");
        assertEquals("故障处理", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textType)).getText().toString());
        assertEquals("设施设备", ((DropdownButton) r.findViewById(R.id.chooseDic1)).getText().toString());
        assertEquals("水电维修", ((DropdownButton) r.findViewById(R.id.chooseDic2)).getText().toString());
        assertEquals("给排水", ((DropdownButton) r.findViewById(R.id.chooseDic3)).getText().toString());

        r.findViewById(R.id.chooseDic3).performClick();
        DropdownListView dropdown = (DropdownListView) r.findViewById(R.id.dropdownDic3);
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        // The dropdown's entries are the children of its first child, and only TextViews among
        // them are entries.
        ViewGroup items = (ViewGroup) dropdown.getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof TextView && "电路照明".equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
            }
        }
        waitForList(list, 3, R.id.textTitle, "带电作业安全须知");

        r.findViewById(R.id.chooseDic1).performClick();
        ViewGroup level1 = (ViewGroup) ((DropdownListView) r.findViewById(R.id.dropdownDic1)).getChildAt(0);
        level1.getChildAt(level1.getChildCount() - 1).performClick(); // 公共服务
        waitForList(list, 2, R.id.textTitle, "公共区域地面清洁流程");
        // Changing level 1 clears the level-3 choice back to 请选择.
        assertEquals("请选择", ((DropdownButton) r.findViewById(R.id.chooseDic3)).getText().toString());
    }

    @Test
    public void repositoryPagesAndSearchesFromTheMenu() {
        // Dates in January sort after the seeded rows. These rows therefore land on the second
        // page, and row 0 stays the same. The "2026-01-0" + (i + 1) pattern allows at most 9 rows.
        for (int i = 0; i < 5; i++) {
            TestSupport.backend().insert("lemma", json("{title:'旧词条" + i + "',type:'LT02',solution:'见规范',"
                    + "dictionary:['d2','d21','d211'],public:'1',createAt:'2026-01-0" + (i + 1) + "T00:00:00.000Z'}"));
        }
        RepositoryActivity r = open(RepositoryActivity.class, null);
        RecyclerView list = (RecyclerView) r.findViewById(R.id.lemmaList);
        waitForList(list, 11, R.id.textTitle, "公共区域地面清洁流程");
        list.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 13);

        // The search item lives in the toolbar's ActionMenuView, which is found by walking the
        // window's views.
        MenuItem search = menuView(r.getWindow().getDecorView()).getMenu().findItem(R.id.action_repository_search);
        // The action view must be expanded before a query can be set. Passing true submits it.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("灯管", true);
        waitForList(list, 2, R.id.textTitle, "LED灯管不亮");
    }

    @Test
    public void addLemmaChecksItsClassificationAndRefreshesTheRepository() {
        RepositoryActivity r = open(RepositoryActivity.class, null);
        RecyclerView list = (RecyclerView) r.findViewById(R.id.lemmaList);
        waitForList(list, 8, R.id.textTitle, "公共区域地面清洁流程");
        r.findViewById(R.id.addLemmaBtn).performClick();

        AddLemmaActivity add = open(AddLemmaActivity.class, started(r));
        ((TextView) add.findViewById(R.id.etTitle)).setText("水泵漏水");
        ((TextView) add.findViewById(R.id.etSolution)).setText("更换机械密封。");
        // The checks run in a fixed order: level 1, then level 3 once level 2 is set, then the
        // project category.
        click(add.findViewById(R.id.btnSave));
        assertEquals("请选择一级分类", lastMessage());
        touch(add.findViewById(R.id.selDic1));
        pick("设施设备");
        touch(add.findViewById(R.id.selDic2));
        pick("水电维修");
        click(add.findViewById(R.id.btnSave));
        assertEquals("请选择三级分类", lastMessage());
        touch(add.findViewById(R.id.selDic3));
        pick("给排水");
        click(add.findViewById(R.id.btnSave));
        assertEquals("请选择项目分类", lastMessage());
        // The category list may still be loading, so the field is touched until a dialog with that
        // title shows. The title check tells it apart from the message dialog with the same text.
        TestSupport.idleUntil(() -> {
            touch(add.findViewById(R.id.selCategory));
            return "请选择项目分类".equals(title(lastMaterialDialog()));
        });
        pick("故障处理");

        // l8 is approved only in the backend, after the screen loaded. It can appear only if the
        // repository reloads.
        TestSupport.backend().update("lemma", "l8", json("{public:'1'}"));
        click(add.findViewById(R.id.btnSave));
        TestSupport.idleUntil(add::isFinishing);
        JsonObject added = TestSupport.backend().find("lemma", "title", "水泵漏水");
        // A new lemma is stored unapproved even though approved ones exist.
        assertEquals("0", added.get("public").getAsString());
        // The category 故障处理 is stored as its code LT01.
        assertEquals("LT01", added.get("type").getAsString());
        // The three classification levels are stored as ids in order, level 1 first.
        assertEquals("[\"d1\",\"d11\",\"d111\"]", added.get("dictionary").toString());
        // RefreshRepository reached the open repository: it reloaded (l8, approved meanwhile, is listed)
        waitForList(list, 9, R.id.textTitle, "待审批：水泵异响排查");
    }

    @Test
    public void wagesNeedBothDatesAndReportTheFinishedTickets() {
        WagesActivity w = open(WagesActivity.class, null);
        click(w.findViewById(R.id.searchBtn));
        assertEquals("请选择开始日期", lastMessage());
        // The month is given 1-based; chooseDate converts it.
        chooseDate(w, R.id.startDate, 2026, 11, 1);
        assertEquals("2026-11-01", text(w, R.id.startDate));
        click(w.findViewById(R.id.searchBtn));
        assertEquals("请选择结束日期", lastMessage());
        chooseDate(w, R.id.endDate, 2026, 11, 14);
        click(w.findViewById(R.id.searchBtn));

        RecyclerView list = (RecyclerView) w.findViewById(R.id.ticketList);
        // The range from 11-01 to 11-14 yields 2 tickets.
        waitForList(list, 2, R.id.ticketNO, "GD202611120017");
        // Repeated items are counted per ticket and shown as name(n次).
        assertEquals("更换灯管(2次), 更换开关插座(1次)", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fixType3Name)).getText().toString());
        assertEquals("2", text(w, R.id.ticketCount));
        assertEquals("0", text(w, R.id.cooperateTicketCount));
        assertEquals("100", text(w, R.id.totalTime));

        // Widening the end date to 11-30 adds one cooperate ticket, and the total time rises by
        // 30, from 100 to 130.
        chooseDate(w, R.id.endDate, 2026, 11, 30);
        click(w.findViewById(R.id.searchBtn));
        waitForList(list, 3, R.id.ticketNO, "GD202611150018");
        assertEquals("1", text(w, R.id.cooperateTicketCount));
        assertEquals("130", text(w, R.id.totalTime));
    }

    /**
     * Depth-first search. It returns null when the tree has no menu view, and findItem would then
     * throw.
     */
    static ActionMenuView menuView(View v) {
        if (v instanceof ActionMenuView) return (ActionMenuView) v;
        // The instanceof check stops the loop at leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ActionMenuView found = menuView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void chooseDate(Activity a, int field, int year, int month, int day) {
        click(a.findViewById(field));
        // The picker is looked up in the platform fragment manager under the tag "DatePicker"; the
        // screen must show it under that tag.
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("DatePicker");
        // The dialog takes a 0-based month: 11 becomes 10 for November. The day is set directly
        // instead of tapping the calendar.
        picker.onDayOfMonthSelected(year, month - 1, day);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        // Lets the OK result reach the field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
