package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.choose;
import static cn.raltalin.skp.TestSupport.lastMaterialDialog;
import static cn.raltalin.skp.TestSupport.startNext;
import static cn.raltalin.skp.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketAddTest {

    TicketAddActivity add;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_add_ticket);
        add = startNext(main, TicketAddActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    void type(int id, String text) {
        ((EditText) add.findViewById(id)).setText(text);
    }

    /** Taps a selector field (they open their dialog on touch up) and picks the item in the dialog that shows. */
    void pick(int field, String... items) {
        // Selector fields open on touch up, so a plain performClick would not show the dialog.
        touch(add.findViewById(field));
        for (String item : items) {
            // Items may arrive from the backend after the dialog shows, so this waits for a
            // showing dialog with items.
            TestSupport.idleUntil(() -> lastMaterialDialog() != null && lastMaterialDialog().isShowing()
                    && lastMaterialDialog().getItems() != null && lastMaterialDialog().getItems().size() > 0);
            MaterialDialog dialog = lastMaterialDialog();
            choose(dialog, item);
            // lastMaterialDialog still returns a dismissed dialog, so waiting for this one to
            // close keeps the next iteration from choosing in it again.
            TestSupport.idleUntil(() -> !dialog.isShowing());
        }
        if (field == R.id.project_area_sel) { // then the project's units and fix types load
            TestSupport.idleUntil(() -> add.mSelUnits != null && !add.mSelFixTypeGroupMap.isEmpty());
        }
    }

    /**
     * Closes the hint before the next field is filled.
     */
    void expectHint(String hint) {
        TestSupport.expectHint(add, R.id.btn_submit, hint);
        lastMaterialDialog().dismiss();
    }

    @Test
    public void addsATicketWaitingForTheEngineer() {
        type(R.id.customer_input, "周杰");
        type(R.id.phone_input, "13900139009");
        // Two levels, project then area; the field then shows 阳光花园二期.
        pick(R.id.project_area_sel, "阳光花园", "二期");
        pick(R.id.unit_sel, "阳光花园二期5栋");
        type(R.id.room_input, "5-301");
        pick(R.id.fix_type_sel, "门窗维修", "窗户");
        assertEquals("阳光花园二期", ((EditText) add.findViewById(R.id.project_area_sel)).getText().toString());
        assertEquals("门窗维修 - 窗户", ((EditText) add.findViewById(R.id.fix_type_sel)).getText().toString());
        type(R.id.content_input, "阳台窗户关不上");
        add.findViewById(R.id.btn_submit).performClick();
        TestSupport.idleUntil(add::isFinishing);

        JsonObject t = TestSupport.backend().find("ticket", "content", "阳台窗户关不上");
        assertEquals("TS01", t.get("status").getAsString());
        assertEquals("s1", t.get("main_engineer").getAsString());
        assertEquals("u121", t.get("unit").getAsString());
        assertEquals("ft22", t.get("fix_type").getAsString());
        // The address joins the unit's name and the room: 阳光花园二期5栋 + 5-301.
        assertEquals("阳光花园二期5栋5-301", t.get("address").getAsString());
    }

    /**
     * After the area is picked, the next hint asks for the repair type, so unit and room are not
     * asked for before it.
     */
    @Test
    public void missingFieldsAreAskedForInTurn() {
        expectHint("请输入联系人");
        type(R.id.customer_input, "周杰");
        expectHint("请输入联系电话");
        type(R.id.phone_input, "13900139009");
        expectHint("请选择项目区域");
        pick(R.id.project_area_sel, "阳光花园", "一期");
        expectHint("请选择维修类型");
        pick(R.id.fix_type_sel, "水电维修", "给排水");
        expectHint("请输入故障描述");
    }
}
