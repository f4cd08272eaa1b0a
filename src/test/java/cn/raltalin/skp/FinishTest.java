/*
 * Robolectric tests for the ticket finish screen, the repair info input screen and the photo
 * picker, run against the backend that TestSupport starts, with a user signed in before each test.
 * Each test opens a screen and answers its list dialogs through listDialog and choose. It then
 * submits through submitAndWait and checks both the reloaded ticket detail rows and the records
 * the backend holds. The detail field is set by startFinish or open and stays alive behind the
 * finish screen, so checks made after a submit read its rows once it reloads. The photo helpers
 * answer the system picker with a JPEG written to the cache directory and returned as a file Uri.
 */
package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.amount;
import static cn.raltalin.skp.TestSupport.choose;
import static cn.raltalin.skp.TestSupport.clickNode;
import static cn.raltalin.skp.TestSupport.content;
import static cn.raltalin.skp.TestSupport.expectHint;
import static cn.raltalin.skp.TestSupport.findText;
import static cn.raltalin.skp.TestSupport.items;
import static cn.raltalin.skp.TestSupport.lastMaterialDialog;
import static cn.raltalin.skp.TestSupport.open;
import static cn.raltalin.skp.TestSupport.rows;
import static cn.raltalin.skp.TestSupport.startNext;
import static cn.raltalin.skp.TestSupport.stored;
import static cn.raltalin.skp.TestSupport.title;
import static cn.raltalin.skp.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.raltalin.skp.components.photopicker.HackyViewPager;
import cn.raltalin.skp.components.photopicker.ImagePreviewActivity;
import cn.raltalin.skp.components.photopicker.PhotoPickerView;
import cn.raltalin.skp.process.TicketFinishActivity;
import cn.raltalin.skp.stub.Backend;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FinishTest {

    /**
     * The ticket detail opened by startFinish, or by open in the photo test; the finish tests read
     * its rows after the finish screen has closed, so it must be set before those checks.
     */
    TicketActivity detail;

    @Before
    public void setUp() throws Exception {
        // The backend is started before signIn, so the sign-in step runs with the backend already
        // up.
        TestSupport.startBackend();
        TestSupport.signIn();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    /** Opens the ticket's detail, taps 结单 and starts the finish screen it asks for. */
    TicketFinishActivity startFinish(String ticket) {
        // Kept in the field because the tests assert on this same detail screen after the finish
        // screen closes.
        detail = open(ticket);
        detail.findViewById(R.id.btn_id_finish).performClick();
        // The finish screen is built from what the detail asked to start, through
        // TestSupport.startNext, rather than from a hand-made intent.
        return startNext(detail, TicketFinishActivity.class);
    }

    /** Repeats the action until it shows a list dialog with items (what it lists may still be loading). */
    static MaterialDialog listDialog(Runnable action) {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // hands the kept dialog back out.
        MaterialDialog[] shown = new MaterialDialog[1];
        TestSupport.idleUntil(() -> {
            // Compared by identity with the dialog present before the action, so an older dialog
            // is never taken for a new one; a null or unchanged result means nothing new was shown
            // yet and idleUntil retries.
            MaterialDialog before = lastMaterialDialog();
            action.run();
            MaterialDialog d = lastMaterialDialog();
            if (d == before || d == null) return false;
            // A dialog with no items has a list that is still loading, so it is dismissed and the
            // next try opens a fresh one; e.g. a first tap shows an empty list, it is closed, a
            // second tap shows the loaded two-item list, and that one is kept.
            if (d.getItems() != null && !d.getItems().isEmpty()) shown[0] = d;
            else d.dismiss();
            return shown[0] != null;
        });
        // When idleUntil returns because its condition held, this is the kept dialog, since the
        // condition only turns true once shown[0] is set.
        return shown[0];
    }

    /**
     * Finds a cell in one row of a repeated input group by its view tag, such as "name" or
     * "count"; row counts from 0 and the cast expects the tagged view to be an EditText.
     */
    static EditText cell(ViewGroup rows, int row, String tag) {
        return (EditText) rows.getChildAt(row).findViewWithTag(tag);
    }

    /**
     * Waits for the charge type list to load, then picks the entry whose text is type; any dialog
     * that choice opens is left for the caller to read through lastMaterialDialog.
     */
    static void chargeBy(TicketFinishActivity finish, String type) {
        choose(listDialog(() -> touch(finish.findViewById(R.id.charge_type_sel))), type);
    }

    /**
     * Waiting on isFinishing ties the test to the finish screen closing, not to a fixed delay, so
     * callers read results only after the screen has gone.
     */
    static void submitAndWait(TicketFinishActivity finish) {
        finish.findViewById(R.id.btn_id_cooperate).performClick();
        TestSupport.idleUntil(finish::isFinishing);
    }

    /** Answers the picker as answerPicker does and waits for the upload. */
    static void pickPhoto(Activity screen, PhotoPickerView photos) {
        // The count is taken before answering, so the wait below ends on exactly one new image,
        // the one uploaded from this pick.
        int before = photos.getImageList().size();
        answerPicker(screen, photos);
        TestSupport.idleUntil(() -> photos.getImageList().size() == before + 1);
    }

    /** Taps the photo list's add tile and answers the image picker with a JPEG. */
    static void answerPicker(Activity screen, PhotoPickerView photos) {
        // The code takes the add tile to be the last child of the photo list's last row, so it is
        // found wherever filled rows have pushed it.
        ViewGroup lastRow = (ViewGroup) photos.getChildAt(photos.getChildCount() - 1);
        lastRow.getChildAt(lastRow.getChildCount() - 1).performClick();
        // The tap must have started an activity for result with ACTION_PICK; that pending request
        // is the one answered below.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file sits in the screen's cache directory and goes back as a file Uri, the
        // form a gallery pick returns as data.
        File picked = new File(screen.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(Backend.picture(7));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Delivering RESULT_OK with the Uri as data reaches the screen's onActivityResult;
        // pickPhoto then waits for the upload this starts.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Taps a photo tile and starts the preview it asks for. */
    static ImagePreviewActivity preview(Activity screen, PhotoPickerView photos, int index) {
        ((ViewGroup) photos.getChildAt(0)).getChildAt(index).performClick();
        // The index counts tiles in the first row only, so this reaches just that row's photos.
        return startNext(screen, ImagePreviewActivity.class);
    }

    @Test
    public void finishingWithAPartAndCashMakesTheTicketDone() {
        TicketFinishActivity finish = startFinish("t13");
        // The service item group starts with one row, whose name cell opens the item list.
        ViewGroup items = (ViewGroup) finish.findViewById(R.id.fix_type3_group);
        // touch, not performClick, opens the list from the name cell, and listDialog retries until
        // the list has loaded.
        MaterialDialog itemDialog = listDialog(() -> touch(cell(items, 0, "name")));
        assertEquals(Arrays.asList("更换灯管", "更换开关插座"), items(itemDialog));
        choose(itemDialog, "更换灯管");
        // Choosing an item fills that row's count cell with 1.
        assertEquals("1", cell(items, 0, "count").getText().toString());

        ViewGroup parts = (ViewGroup) finish.findViewById(R.id.part_group);
        MaterialDialog stores = listDialog(() -> touch(cell(parts, 0, "name")));
        assertEquals(Arrays.asList("一期分仓", "二期分仓"), items(stores));
        choose(stores, "一期分仓");
        // Picking a store opens the part tree dialog only after it loads, so the test waits for
        // that dialog's title before reading it.
        TestSupport.idleUntil(() -> "请选择备品".equals(title(lastMaterialDialog())));
        MaterialDialog pick = lastMaterialDialog();
        View tree = pick.getCustomView();
        // Each click opens one level of the tree, from the top category down to the part; the
        // part's selector is then found in the parent of its row text.
        for (String node : new String[]{"电气类", "照明器材", "灯管", "LED灯管"}) clickNode(tree, node);
        ((ViewGroup) findText(tree, "LED灯管T8 1.2米    数量：5").getParent()).findViewById(R.id.node_selector).performClick();
        pick.getActionButton(DialogAction.POSITIVE).performClick();
        // The part name cell joins the part name and its model in parentheses.
        assertEquals("LED灯管(LED灯管T8 1.2米)", cell(parts, 0, "name").getText().toString());
        cell(parts, 0, "count").setText("2");

        // Payment goes in before the costs and the detail text; nothing is checked until the
        // submit.
        chargeBy(finish, "现金");
        ((EditText) finish.findViewById(R.id.labor_cost)).setText("80");
        ((EditText) finish.findViewById(R.id.materiel_cost)).setText("40");
        ((EditText) finish.findViewById(R.id.detail_input)).setText("更换灯管");
        // The submit goes through here with one item, one part, a charge type and both costs
        // filled.
        submitAndWait(finish);

        // the detail still open behind reloads on the refresh event
        TestSupport.idleUntil(() -> "已完工".equals(rows(detail).get("状态")));
        assertEquals("现金", rows(detail).get("收费方式"));
        assertEquals("陈明", rows(detail).get("支付方"));
        // The fee row lists labor 80 and material 40 as doubles, then their total, 80 + 40 =
        // 120.0.
        assertEquals("人工费：80.0\n材料费：40.0\n总费用：120.0", rows(detail).get("收费明细"));
        // The part row is the name cell text, two spaces, then the count entered, 2.
        assertEquals("LED灯管(LED灯管T8 1.2米)  2", rows(detail).get("备品信息"));
        assertEquals("更换灯管(1次)\n", rows(detail).get("服务细则"));
        // The tree showed 数量：5 for this part; taking the 2 used leaves 3 in the stock count that
        // amount reports.
        assertEquals(3, amount("s1", "st1", "m11111"));
        assertEquals(20, stored("t13").get("time").getAsInt());
    }

    @Test
    public void bornSwitchAddsAFollowUpTicketAndTheDetailMovesToIt() {
        TicketFinishActivity finish = startFinish("t08");
        // For t08 the charge type area is hidden, so this finish goes through without a payment
        // choice.
        assertEquals(View.GONE, finish.findViewById(R.id.charge_type_area).getVisibility());
        ViewGroup items = (ViewGroup) finish.findViewById(R.id.fix_type3_group);
        choose(listDialog(() -> touch(cell(items, 0, "name"))), "更换水龙头");

        // Turning the born switch on shows the follow-up fields, and the submit then refuses until
        // they are filled.
        finish.findViewById(R.id.born_switch).performClick();
        assertEquals(View.VISIBLE, finish.findViewById(R.id.born_area).getVisibility());
        expectHint(finish, R.id.btn_id_cooperate, "请输入加单信息");
        // The second-level list below only makes sense after a group is chosen here.
        MaterialDialog groups = listDialog(() -> finish.findViewById(R.id.born_type).performClick());
        assertEquals(Arrays.asList("水电维修", "门窗维修"), items(groups));
        choose(groups, "门窗维修");
        choose(listDialog(() -> finish.findViewById(R.id.born_type2).performClick()), "门锁");
        ((EditText) finish.findViewById(R.id.born_desc)).setText("门锁也坏了");
        submitAndWait(finish);

        // The new ticket's id is the first entry of the original ticket's related list; the link
        // is then checked the other way too.
        String born = stored("t08").getAsJsonArray("related").get(0).getAsString();
        assertEquals("TS40", stored("t08").get("status").getAsString());
        // The detail moves to the new ticket, so its description row shows the text entered here
        // and its status row is the new ticket's.
        TestSupport.idleUntil(() -> "门锁也坏了".equals(rows(detail).get("故障描述")));
        assertEquals("待接单", rows(detail).get("状态"));
        // The type row joins group and subtype with " - " and ends in four spaces.
        assertEquals("门窗维修 - 门锁    ", rows(detail).get("维修类型"));
        assertEquals("t08", stored(born).getAsJsonArray("related").get(0).getAsString());
        // The follow-up ticket is assigned to the same engineer, s1.
        assertEquals("s1", stored(born).get("main_engineer").getAsString());
    }

    @Test
    public void finishRefusesWhatItNamesThenTakesACreditAgency() {
        TicketFinishActivity finish = startFinish("t14");
        // This first refusal comes while no item is chosen yet.
        expectHint(finish, R.id.btn_id_cooperate, "请选择服务细则");

        ViewGroup items = (ViewGroup) finish.findViewById(R.id.fix_type3_group);
        choose(listDialog(() -> touch(cell(items, 0, "name"))), "更换门锁");
        // A second row with the same item makes the submit name the duplicate.
        finish.findViewById(R.id.btn_add_fix_type3).performClick();
        choose(listDialog(() -> touch(cell(items, 1, "name"))), "更换门锁");
        expectHint(finish, R.id.btn_id_cooperate, "服务细则有重复项");
        // Deleting the second row clears the duplicate, so the next refusal moves on to the
        // missing payment choice.
        items.getChildAt(1).findViewWithTag("delete").performClick();
        expectHint(finish, R.id.btn_id_cooperate, "请选择支付方式");

        // WeChat: the costs first, then the pay code picture from the backend, shown through Glide
        chargeBy(finish, "微信");
        // With no labor cost yet, choosing 微信 shows the cost error instead of the pay code dialog.
        assertEquals("请正确填写费用明细", content(lastMaterialDialog()));
        EditText labor = (EditText) finish.findViewById(R.id.labor_cost);
        labor.setText("150");
        // Once labor is 150, the same choice opens the pay code dialog.
        chargeBy(finish, "微信");
        TestSupport.idleUntil(() -> "打开微信扫一扫支付".equals(title(lastMaterialDialog())));
        ImageView code = (ImageView) lastMaterialDialog().getCustomView().findViewById(R.id.qrcode);
        // The code image loads asynchronously, so the wait ends once the ImageView has a drawable.
        TestSupport.idleUntil(() -> code.getDrawable() != null);
        // A file record with this name must now be present in the backend.
        assertNotNull(TestSupport.backend().find("file", "name", "wxpay_GD202611190014.jpg"));

        // credit agency: a wrong password is refused and asked again
        chargeBy(finish, "挂账");
        MaterialDialog password = lastMaterialDialog();
        assertEquals("请输入挂账机构密码", title(password));
        password.getInputEditText().setText("666666");
        password.getActionButton(DialogAction.POSITIVE).performClick();
        // The refusal dialog replaces the password dialog, and while it stands the submit also
        // refuses with the password hint.
        TestSupport.idleUntil(() -> "密码输入有误".equals(content(lastMaterialDialog())));
        MaterialDialog again = lastMaterialDialog();
        expectHint(finish, R.id.btn_id_cooperate, "请输入正确的挂账机构密码");
        // Its positive button brings the password dialog back for a second try.
        again.getActionButton(DialogAction.POSITIVE).performClick();
        password = lastMaterialDialog();
        password.getInputEditText().setText("888888");
        password.getActionButton(DialogAction.POSITIVE).performClick();
        TextView agency = (TextView) finish.findViewById(R.id.credit_unit_tv);
        // A correct password fills the agency name on the screen.
        TestSupport.idleUntil(() -> "阳光花园业主委员会".equals(agency.getText().toString()));

        // Clearing labor after the agency is chosen still blocks the submit, so the cost check
        // also runs at submit time, not only when a charge type is chosen.
        labor.setText("");
        expectHint(finish, R.id.btn_id_cooperate, "请正确填写费用明细");
        labor.setText("200");
        submitAndWait(finish);
        TestSupport.idleUntil(() -> "已完工".equals(rows(detail).get("状态")));
        assertEquals("挂账", rows(detail).get("收费方式"));
        assertEquals("阳光花园业主委员会", rows(detail).get("支付方"));
        // The stored ticket keeps the agency's id, ca1.
        assertEquals("ca1", stored("t14").get("credit_agency").getAsString());
    }

    @Test
    public void photoIsPickedUploadedAndPreviewedAndDetailPhotosAreShownOnly() {
        // The input screen is opened with a fix_type extra, ft12, the same one every repair info
        // test uses.
        TicketInputActivity input = Robolectric.buildActivity(TicketInputActivity.class,
                new Intent().putExtra("fix_type", "ft12")).setup().get();
        PhotoPickerView photos = (PhotoPickerView) input.findViewById(R.id.photo_list);
        pickPhoto(input, photos);
        // The id held by the picker is the backend file id, so the file record can be looked up
        // with it.
        String id = photos.getImageList().get(0).getImgId();
        assertEquals("image/jpeg", Backend.str(TestSupport.backend().get("file", id), "type"));
        // After the upload, the first tile is an ImageView showing the photo.
        assertTrue(((ViewGroup) photos.getChildAt(0)).getChildAt(0) instanceof ImageView);

        ImagePreviewActivity shown = preview(input, photos, 0);
        HackyViewPager pager = (HackyViewPager) shown.findViewById(R.id.view_pager);
        // One page, for the one photo picked.
        assertEquals(1, pager.getAdapter().getCount());

        // a ticket's photos in its detail: shown only, the preview pages through them
        detail = open("t01");
        PhotoPickerView shownOnly = (PhotoPickerView) detail.findViewById(R.id.image_list);
        // The preview below counts 2 photos, and the first row has 2 children, so the detail shows
        // no add tile.
        assertEquals(2, ((ViewGroup) shownOnly.getChildAt(0)).getChildCount());
        // Tapping the tile at index 1 opens the preview on that page; the toast reads page plus 1
        // over the count, 2/2.
        shown = preview(detail, shownOnly, 1);
        pager = (HackyViewPager) shown.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", ShadowToast.getTextOfLatestToast());
        // Turning to page 0 changes the toast to 1/2.
        pager.setCurrentItem(0);
        assertEquals("1/2", ShadowToast.getTextOfLatestToast());

        // turned or restored by the system: its pages come back with their photos
        shown = Robolectric.buildActivity(ImagePreviewActivity.class, shown.getIntent()).setup().recreate().get();
        assertEquals(2, ((HackyViewPager) shown.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void repairInfoTakesAnEmptyPickAndAnEmptyUploadAnswer() {
        TicketInputActivity input = Robolectric.buildActivity(TicketInputActivity.class,
                new Intent().putExtra("fix_type", "ft12")).setup().get();
        // Confirming the item list with nothing chosen leaves the field empty.
        EditText item = (EditText) input.findViewById(R.id.fix_type3_sel);
        listDialog(() -> touch(item)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("", item.getText().toString());

        // Routing the upload endpoint to an empty array answer makes the upload fail.
        TestSupport.backend().route("api/file/add", req -> TestSupport.backend().ok(new JsonArray()));
        PhotoPickerView photos = (PhotoPickerView) input.findViewById(R.id.photo_list);
        answerPicker(input, photos);
        TestSupport.idleUntil(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // The failed upload leaves the list without any image.
        assertEquals(0, photos.getImageList().size());
    }

    @Test
    public void repairInfoDraftIsKeptAndShownAgain() {
        // The same intent is reused for the second screen, which must then show the saved draft.
        Intent intent = new Intent().putExtra("fix_type", "ft12");
        TicketInputActivity input = Robolectric.buildActivity(TicketInputActivity.class, intent).setup().get();
        ((EditText) input.findViewById(R.id.number_input)).setText("GD202611200013");
        ((EditText) input.findViewById(R.id.detail_input)).setText("换了开关");
        choose(listDialog(() -> touch(input.findViewById(R.id.fix_type3_sel))), "更换开关插座");
        ViewGroup parts = (ViewGroup) input.findViewById(R.id.part_group);
        cell(parts, 0, "name").setText("五孔插座");
        cell(parts, 0, "count").setText("2");
        PhotoPickerView photos = (PhotoPickerView) input.findViewById(R.id.photo_list);
        pickPhoto(input, photos);
        String photo = photos.getImageList().get(0).getImgId();
        // The screen closes at once on save, with no waiting on the backend.
        input.findViewById(R.id.btn_id_save_info).performClick();
        assertTrue(input.isFinishing());

        TicketInputActivity again = Robolectric.buildActivity(TicketInputActivity.class, intent).setup().get();
        EditText item = (EditText) again.findViewById(R.id.fix_type3_sel);
        // The item field is filled after loading, so this wait comes before the checks on the
        // other fields.
        TestSupport.idleUntil(() -> "更换开关插座".equals(item.getText().toString()));
        assertEquals("GD202611200013", ((EditText) again.findViewById(R.id.number_input)).getText().toString());
        assertEquals("换了开关", ((EditText) again.findViewById(R.id.detail_input)).getText().toString());
        ViewGroup partsAgain = (ViewGroup) again.findViewById(R.id.part_group);
        assertEquals("五孔插座", cell(partsAgain, 0, "name").getText().toString());
        assertEquals("2", cell(partsAgain, 0, "count").getText().toString());
        PhotoPickerView photosAgain = (PhotoPickerView) again.findViewById(R.id.photo_list);
        // The photo comes back with the same backend file id, not as a new upload.
        assertEquals(photo, photosAgain.getImageList().get(0).getImgId());
    }
}
