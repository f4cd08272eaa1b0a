/*
 * Robolectric tests for the ticket detail screen (TicketActivity), run against the TestSupport
 * backend. Each test opens one seeded ticket and reads its detail rows and visible footer buttons.
 * It then drives an operation through its button and confirmation dialog and waits until the
 * status row changes. The test class is registered on the default EventBus, so each
 * TicketListRefresh the screen posts lands in events and tests can count how many operations went
 * through. Backend records are changed directly to simulate edits made elsewhere before a refresh
 * or an operation.
 */
package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.content;
import static cn.raltalin.skp.TestSupport.lastMaterialDialog;
import static cn.raltalin.skp.TestSupport.open;
import static cn.raltalin.skp.TestSupport.pairs;
import static cn.raltalin.skp.TestSupport.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.sdk.ui.SimpleList;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketDetailTest {

    TicketActivity activity;
    /**
     * Holds each TicketListRefresh seen during one test, one entry per operation that went
     * through; tests assert its size after each operation.
     */
    final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn();
        // Registered after the backend and sign-in are ready, so that onListRefresh receives the
        // refresh events the detail screen posts.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    @Subscribe
    public void onListRefresh(MessageEvents.TicketListRefresh event) {
        events.add(event);
    }

    /**
     * Returns the visible footer buttons in the fixed order of the array, so assertions compare
     * ordered lists. Ids are resolved by name as btn_id_<op>, and each one must be a view in the
     * activity: a missing one leaves findViewById with null and the visibility call throws.
     */
    static List<String> buttons(TicketActivity activity) {
        List<String> shown = new ArrayList<>();
        for (String op : new String[]{"accept", "refuse", "arrive", "hang_up", "continue", "reverse", "cooperate", "finish"}) {
            int id = activity.getResources().getIdentifier("btn_id_" + op, "id", activity.getPackageName());
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) shown.add(op);
        }
        return shown;
    }

    /**
     * Polls until the row labelled 状态 (status) reads the given text, because an operation
     * completes asynchronously after its click.
     */
    void waitForStatus(String status) {
        TestSupport.idleUntil(() -> status.equals(rows(activity).get("状态")));
    }

    @Test
    public void detailShowsTheRowsAndOpensDialMapEquipmentAndRepository() {
        activity = open("t17");
        Map<String, String> rows = rows(activity);
        assertEquals("GD202611120017", rows.get("工单号"));
        assertEquals("已完工", rows.get("状态"));
        assertEquals("阳光花园一期", rows.get("项目区域"));
        assertEquals("水电维修 - 电路照明    ", rows.get("维修类型"));
        assertEquals("更换灯管(2次)\n更换开关插座(1次)\n", rows.get("服务细则"));
        assertEquals("阳光花园业主委员会", rows.get("支付方"));
        assertEquals("LED灯管T8 1.2米  2", rows.get("备品信息"));
        // An empty list: a finished ticket offers no footer operation.
        assertEquals(new ArrayList<String>(), buttons(activity));

        ListView list = (ListView) activity.findViewById(R.id.ticket_list_detail);
        List<String> withIcon = new ArrayList<>();
        for (SimpleList.Pair pair : pairs(activity)) {
            if (pair.getBitmap() != null) withIcon.add(pair.getName());
        }
        // Only these four rows carry an icon, in this order. They sit at list positions 4, 6, 7
        // and 8, which the clicks below use.
        assertEquals(asList("联系电话", "地址", "设备档案", "维修类型"), withIcon);
        // Position 4 is the phone row: it starts a dial intent carrying the contact number, not a
        // call.
        list.performItemClick(null, 4, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900139001", dial.getDataString());
        list.performItemClick(null, 6, 0);
        // The address row starts an intent whose data holds coordinates 0,0 and a query made of
        // the project area followed by the unit address.
        assertEquals("0,0?q=阳光花园一期1栋1-101", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
        list.performItemClick(null, 7, 0);
        Intent equipment = shadowOf(activity).getNextStartedActivity();
        assertEquals(EquipmentActivity.class.getName(), equipment.getComponent().getClassName());
        assertEquals("阳光花园一期", equipment.getStringExtra("projectAreaName"));
        assertEquals("阳光花园一期1栋", equipment.getStringExtra("unitAddress"));
        assertEquals("ft12", equipment.getStringExtra("fixType"));
        // The repair-type row passes only the group, "水电维修", which is the part of "水电维修 - 电路照明"
        // before the separator.
        list.performItemClick(null, 8, 0);
        Intent repository = shadowOf(activity).getNextStartedActivity();
        assertEquals(RepositoryActivity.class.getName(), repository.getComponent().getClassName());
        assertEquals("水电维修", repository.getStringExtra("fixTypeGroupName"));

        JsonObject change = new JsonObject();
        change.addProperty("customer", "陈明先生");
        // The backend record changes without the screen being told, so only the refresh menu item
        // should bring in the new contact name.
        TestSupport.backend().update("ticket", "t17", change);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestSupport.idleUntil(() -> "陈明先生".equals(rows(activity).get("联系人")));
    }

    @Test
    public void acceptThenArriveMoveTheTicketOn() {
        activity = open("t01");
        assertEquals(asList("accept", "refuse"), buttons(activity));
        // Accepting needs no confirmation dialog, unlike arrive and continue below.
        activity.findViewById(R.id.btn_id_accept).performClick();
        waitForStatus("已接单");
        assertEquals(asList("arrive", "hang_up", "reverse", "cooperate"), buttons(activity));
        assertEquals(1, events.size());

        activity.findViewById(R.id.btn_id_arrive).performClick();
        TestSupport.idleUntil(() -> true);
        assertEquals("确认已上门?", content(lastMaterialDialog()));
        lastMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForStatus("已上门");
        assertEquals(asList("hang_up", "reverse", "cooperate", "finish"), buttons(activity));
        // After arrival the charge area becomes visible, along with the finish button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.charge_area).getVisibility());
        // Two operations have gone through, so there are two refresh events.
        assertEquals(2, events.size());
    }

    @Test
    public void continueResumesTheHungUpStatus() {
        activity = open("t11");
        assertEquals("等待备件", rows(activity).get("挂单理由"));
        activity.findViewById(R.id.btn_id_continue).performClick();
        TestSupport.idleUntil(() -> true);
        assertEquals("确认恢复?", content(lastMaterialDialog()));
        lastMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForStatus("已上门");
        // Resuming removes the hang-up reason row altogether rather than leaving it blank.
        assertFalse(rows(activity).containsKey("挂单理由"));
        assertEquals(1, events.size());
    }

    @Test
    public void quoteTakesAPriceAndRefusesABadOne() {
        activity = open("t08");
        ((Switch) activity.findViewById(R.id.charge_switch)).setChecked(true);
        TestSupport.idleUntil(() -> true);
        MaterialDialog charge = lastMaterialDialog();
        ((EditText) charge.getCustomView().findViewById(R.id.et_charge_amount)).setText(".");
        charge.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
        assertEquals("请填写正确的价格", content(lastMaterialDialog()));

        // After the refusal, tapping the charge amount area opens the price dialog again.
        activity.findViewById(R.id.charge_amount_area).performClick();
        TestSupport.idleUntil(() -> true);
        charge = lastMaterialDialog();
        ((EditText) charge.getCustomView().findViewById(R.id.et_charge_amount)).setText("88.5");
        ((EditText) charge.getCustomView().findViewById(R.id.et_charge_comment)).setText("更换阀芯");
        charge.getActionButton(DialogAction.POSITIVE).performClick();
        waitForStatus("已报价");
        assertEquals("88.5", ((TextView) activity.findViewById(R.id.tv_charge_amount)).getText().toString());
        // The comment does not appear on screen, so it is checked in the stored backend record
        // under price_memo.
        assertEquals("更换阀芯", TestSupport.backend().get("ticket", "t08").get("price_memo").getAsString());
    }

    @Test
    public void anOperationTheStatusNoLongerAllowsIsRefused() {
        activity = open("t02");
        JsonObject change = new JsonObject();
        change.addProperty("status", "TS05");
        TestSupport.backend().update("ticket", "t02", change); // accepted elsewhere meanwhile
        activity.findViewById(R.id.btn_id_accept).performClick();
        TestSupport.idleUntil(() -> lastMaterialDialog() != null);
        // The refusal names the current status, so TS05 shows as 已接单 (accepted).
        assertEquals("工单状态为已接单，不能接单", content(lastMaterialDialog()));
        // A refused operation posts no refresh event.
        assertEquals(0, events.size());
    }

    @Test
    public void detailViewMadeAgainStillListensForRefresh() {
        activity = open("t17");
        Fragment current = activity.getFragmentManager().findFragmentById(R.id.main);
        // Detach followed by attach rebuilds the view of the same fragment instance. commitNow
        // runs each step synchronously, so the registration check below sees the rebuilt state.
        activity.getFragmentManager().beginTransaction().detach(current).commitNow();
        activity.getFragmentManager().beginTransaction().attach(current).commitNow();
        assertTrue(EventBus.getDefault().isRegistered(current));
    }
}
