/*
 * Robolectric tests for the four screens that change how a ticket is handled, each reached from a
 * detail footer button: refuse, hang up, reverse and cooperate. Each test opens a seeded ticket,
 * taps the button and runs the screen it starts. It first submits without the required input and
 * expects a hint, then fills the input in, submits and waits for the screen to finish. Results are
 * checked in the stored backend record. Where the detail screen stays open behind, they are also
 * checked in its rows once the refresh event has reloaded it.
 */
package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.expectHint;
import static cn.raltalin.skp.TestSupport.open;
import static cn.raltalin.skp.TestSupport.rows;
import static cn.raltalin.skp.TestSupport.startNext;
import static cn.raltalin.skp.TestSupport.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.view.ViewGroup;

import cn.raltalin.skp.process.TicketCooperateActivity;
import cn.raltalin.skp.process.TicketHungupActivity;
import cn.raltalin.skp.process.TicketRefuseActivity;
import cn.raltalin.skp.process.TicketReverseActivity;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketProcessTest {

    /**
     * The detail screen from start(), kept so tests can read its rows after the process screen
     * closes.
     */
    TicketActivity detail;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    /** Opens the ticket, taps the footer button and starts the screen it asks for. */
    <T extends Activity> T start(String ticket, int button, Class<T> screen) {
        detail = open(ticket);
        detail.findViewById(button).performClick();
        return startNext(detail, screen);
    }

    /**
     * Labels of a group's children, in child order. Each child must be a CompoundButton or the
     * cast throws.
     */
    static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((CompoundButton) group.getChildAt(i)).getText().toString());
        return texts;
    }

    /**
     * Clicks the child with the matching label. A label that is absent gives index -1, getChildAt
     * returns null and the click throws.
     */
    static void choose(ViewGroup group, String text) {
        ((CompoundButton) group.getChildAt(texts(group).indexOf(text))).performClick();
    }

    @Test
    public void refuseNeedsAReasonThenHandsTheTicketBack() {
        TicketRefuseActivity refuse = start("t01", R.id.btn_id_refuse, TicketRefuseActivity.class);
        RadioGroup reasons = (RadioGroup) refuse.findViewById(R.id.radio_group);
        assertEquals(Arrays.asList("不在服务范围", "工作量已饱和", "其他"), texts(reasons));
        expectHint(refuse, R.id.btn_id_refuse, "必须选择或输入拒单理由");
        choose(reasons, "其他");
        // Choosing 其他 (other) without typing any text still counts as no reason.
        expectHint(refuse, R.id.btn_id_refuse, "必须选择或输入拒单理由");

        choose(reasons, "工作量已饱和");
        refuse.findViewById(R.id.btn_id_refuse).performClick();
        TestSupport.idleUntil(refuse::isFinishing);
        // Refusing clears main_engineer to an empty string, which hands the ticket back.
        assertEquals("", stored("t01").get("main_engineer").getAsString());
    }

    @Test
    public void hangUpKeepsReasonAndRestartTime() {
        TicketHungupActivity hangUp = start("t04", R.id.btn_id_hang_up, TicketHungupActivity.class);
        RadioGroup reasons = (RadioGroup) hangUp.findViewById(R.id.radio_group);
        choose(reasons, "其他");
        ((EditText) hangUp.findViewById(R.id.other_input)).setText("等业主回复");
        // The reason is now complete, so the missing restart date is the next check that fails.
        expectHint(hangUp, R.id.btn_id_hang_up, "必须选择恢复时间");

        hangUp.findViewById(R.id.restart_time).performClick();
        TestSupport.idleUntil(() -> hangUp.getFragmentManager().findFragmentByTag("DatePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) hangUp.getFragmentManager().findFragmentByTag("DatePicker");
        // Months are zero-based here, so 11 means December and the field reads 2026-12-05.
        picker.onDayOfMonthSelected(2026, 11, 5);
        picker.notifyOnDateListener();
        assertEquals("2026-12-05", ((EditText) hangUp.findViewById(R.id.restart_time)).getText().toString());
        hangUp.findViewById(R.id.btn_id_hang_up).performClick();
        TestSupport.idleUntil(hangUp::isFinishing);

        // the detail still open behind reloads on the refresh event
        TestSupport.idleUntil(() -> "已挂起".equals(rows(detail).get("状态")));
        assertEquals("其他:等业主回复", rows(detail).get("挂单理由"));
        // Only the prefix is checked, so the exact day shown in the row is not pinned.
        assertTrue(rows(detail).get("恢复时间").startsWith("2026-12-0"));
        // The hang_up record keeps TS05, the status the ticket had before it was hung up.
        assertEquals("TS05", stored("t04").getAsJsonObject("hang_up").get("status").getAsString());
    }

    @Test
    public void reverseNeedsAReasonAndAnEngineerThenHandsItOn() {
        TicketReverseActivity reverse = start("t04", R.id.btn_id_reverse, TicketReverseActivity.class);
        RadioGroup users = (RadioGroup) reverse.findViewById(R.id.radio_group_user);
        // Engineers load asynchronously, so the test waits for both radio buttons to appear.
        TestSupport.idleUntil(() -> users.getChildCount() == 2);
        assertEquals(Arrays.asList("李强", "王芳"), texts(users));
        expectHint(reverse, R.id.btn_id_reverse, "必须选择或输入转单理由");
        choose((RadioGroup) reverse.findViewById(R.id.radio_group), "非本人专业");
        // The reason is checked before the engineer: once a reason is given, the hint moves on to
        // the missing engineer.
        expectHint(reverse, R.id.btn_id_reverse, "必须选择一位工程师作为转单对象");

        choose(users, "李强");
        reverse.findViewById(R.id.btn_id_reverse).performClick();
        TestSupport.idleUntil(reverse::isFinishing);
        // s2 is the stored id of the chosen engineer, 李强. Reversing also resets the status to
        // TS01, not yet accepted.
        assertEquals("s2", stored("t04").get("main_engineer").getAsString());
        assertEquals("TS01", stored("t04").get("status").getAsString());
    }

    @Test
    public void cooperateAddsTheChosenEngineers() {
        TicketCooperateActivity cooperate = start("t04", R.id.btn_id_cooperate, TicketCooperateActivity.class);
        ViewGroup users = (ViewGroup) cooperate.findViewById(R.id.checkbox_group_user);
        TestSupport.idleUntil(() -> users.getChildCount() == 2);
        choose((RadioGroup) cooperate.findViewById(R.id.radio_group), "需要专业协助");
        // With a reason chosen, the hint asks for at least one engineer.
        expectHint(cooperate, R.id.btn_id_cooperate, "必须至少选择选择一位工程师作为协同对象");

        choose(users, "王芳");
        cooperate.findViewById(R.id.btn_id_cooperate).performClick();
        TestSupport.idleUntil(cooperate::isFinishing);
        // Cooperating adds the engineer to the 协同工程师 row and leaves the status as accepted.
        TestSupport.idleUntil(() -> "王芳".equals(rows(detail).get("协同工程师")));
        assertEquals("已接单", rows(detail).get("状态"));
    }
}
