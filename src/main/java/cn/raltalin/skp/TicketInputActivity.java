/*
 * Edits a ticket's repair details kept in SharedData: number, description, photos, parts and a
 * child fix type. onCreate reads the parent fix type from the "fix_type" extra, then initViews
 * fills the views from saved SharedData keys and requests the child fix types from the server. The
 * response sets mFixTypeList and, when the saved "fix_type3" id matches an item, mFixTypeIndex.
 * Touching the fix-type field opens a picker over that list, and the save button writes every
 * value back under the same keys before finishing, so the keys read in initViews and written in
 * onClick must match.
 */
package cn.raltalin.skp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.components.photopicker.ImgSrc;
import cn.raltalin.skp.components.photopicker.PartsInputView;
import cn.raltalin.skp.components.photopicker.PhotoPickerView;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModFixType;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Dialog;
import cn.raltalin.skp.sdk.util.SharedData;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketInputActivity extends AppCompatActivity {

    @BindView(R.id.photo_list)
    PhotoPickerView photoList;
    @BindView(R.id.btn_add)
    Button btnAdd;
    @BindView(R.id.number_input)
    EditText numberInput;
    @BindView(R.id.detail_input)
    EditText detailInput;
    @BindView(R.id.btn_id_save_info)
    Button btnIdSaveInfo;
    @BindView(R.id.part_group)
    PartsInputView partGroup;
    @BindView(R.id.fix_type3_sel)
    EditText fixType3Sel;

    private String mFixType;
    /**
     * -1 means no fix type is chosen; it stays -1 until the server list matches the saved id or
     * the user picks an item, and saving writes fix_type3 only when it is above -1.
     */
    private int mFixTypeIndex = -1;
    /**
     * Null until the fix-type request succeeds; the touch listener checks for null and empty
     * before it opens the picker.
     */
    private List<ModFixType> mFixTypeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_input);
        // bind must run after setContentView so the ids exist, and before initViews, which uses
        // the bound fields.
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("维修信息");
        // Parent id for the fix-type query; getStringExtra gives null when the launcher did not
        // set it.
        this.mFixType = this.getIntent().getStringExtra("fix_type");
        initViews();
    }

    public void initViews(){
        SharedData sd = SharedData.getInstance();
        String number = sd.get("ticket_number");
        if(number != null){
            numberInput.setText(number);
        }
        String detail = sd.get("ticket_detail");
        if(detail != null){
            detailInput.setText(detail);
        }
        // A previous save stores the image list as an object; when it is absent, the picker starts
        // from an empty array so build still gets a list.
        ArrayList<ImgSrc> imgList = (ArrayList<ImgSrc>)sd.getObject("ticket_images");
        if(imgList!=null){
            photoList.build(this, imgList);
        } else{
            photoList.build(this, ImgSrc.listFromImgIdArray(new String[]{}));
        }
        try{
            // Parts are stored as JSON array text; if the text cannot be parsed, the exception is
            // only printed and partGroup.init is skipped.
            String ticketMaterial = sd.get("ticket_materiel");
            if(ticketMaterial != null){
                partGroup.init(new JSONArray(ticketMaterial));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        // Read before the request so the callback, which runs later, can match the saved id; it is
        // final because the anonymous listener captures it.
        final String fixType3Id = sd.get("fix_type3");
        // The non-cancellable progress indicator blocks the screen until one of the two callbacks
        // dismisses it.
        final KProgressHUD hud = KProgressHUD.create(TicketInputActivity.this)
                .setCancellable(false).show();
        // The query nests the parent fix type id under "parent" inside "condition".
        Parameter p = new Parameter("condition", new Parameter("parent",this.mFixType));
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/fix_type/list", p, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModFixType> obj = GsonParser.fromJson(response, ModFixType.getListTypeToken());
                // When the parsed result carries an error, a load-failed dialog is shown and
                // mFixTypeList stays null, so the picker never opens.
                if(obj.getError() == null) {
                    mFixTypeList = obj.getData().getItems();
                    int idx = 0;
                    // Linear search for the saved id: with items [a, b, c] and saved id b, idx
                    // becomes 1, the field shows b's name and the loop stops; with no match,
                    // mFixTypeIndex stays -1.
                    for(ModFixType item:mFixTypeList){
                        if(fixType3Id != null && fixType3Id.equals(item.get_id())){
                            mFixTypeIndex = idx;
                            fixType3Sel.setText(item.getName());
                            break;
                        }
                        idx++;
                    }
                }else{
                    new MaterialDialog.Builder(TicketInputActivity.this)
                            .content(getText(R.string.load_failed)).positiveText("关闭").show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                // On a network failure it also posts TabPin(false) on the default EventBus before
                // it shows the error dialog.
                EventBus.getDefault().post(new MessageEvents.TabPin(false));
                new MaterialDialog.Builder(TicketInputActivity.this)
                        .title("错误").content(R.string.request_failed)
                        .positiveText(R.string.close)
                        .show();
            }
        });
        // The touch listener is installed at once, but it does nothing until the response fills
        // mFixTypeList.
        bindEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the photo picker; other result codes are ignored here.
        if (resultCode == RESULT_OK) {
            photoList.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick({R.id.btn_add, R.id.btn_id_save_info, R.id.fix_type3_sel})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                partGroup.addRow(this);
                break;
            case R.id.btn_id_save_info:
                // Values are saved exactly as entered, even when empty, so the next initViews
                // restores these strings.
                SharedData.getInstance().push("ticket_number", numberInput.getText().toString());
                SharedData.getInstance().push("ticket_detail", detailInput.getText().toString());
                SharedData.getInstance().push("ticket_images", photoList.getImageList());
                // Skipped when nothing was chosen, which leaves any fix_type3 from an earlier save
                // in place.
                if(this.mFixTypeIndex > -1){
                    SharedData.getInstance().push("fix_type3", this.mFixTypeList.get(this.mFixTypeIndex).get_id());
                }
                try {
                    // If collecting the parts throws, the earlier keys are already saved and the
                    // screen still finishes.
                    SharedData.getInstance().push("ticket_materiel", partGroup.pickParts().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
                break;
        }
    }

    public void bindEvent() {
        fixType3Sel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP, so one tap opens one dialog; returning false lets the
                // EditText handle the touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && mFixTypeList != null
                        && mFixTypeList.size() > 0) {
                    showFixTypeDialog();
                }
                return false;
            }
        });
    }

    public void showFixTypeDialog() {
        final List<String> items = new ArrayList<String>();
        for (ModFixType fixType : mFixTypeList) {
            items.add(fixType.getName());
        }
        // mFixTypeIndex preselects the current choice (-1 for none); items follows mFixTypeList
        // order, so the picked index maps to the same ModFixType on save.
        Dialog.showSelectDialog(this, "请选择服务细则", items, mFixTypeIndex, null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                int idx = dialog.getSelectedIndex();
                // A -1 index means the dialog was confirmed with nothing selected, so the previous
                // choice is kept.
                if (idx != -1) {
                    mFixTypeIndex = idx;
                    fixType3Sel.setText(items.get(idx));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            finish();
            return true;//don't call super.
        }
        return super.onOptionsItemSelected(item);
    }
}
