/*
 * Shows one equipment record for editing, or a form prefilled from ticket data for adding a new
 * one, and saves it to the server. onCreate picks the mode from the "id" extra. With the extra,
 * loadData fetches the record and fills the fields; without it, the "ticketInfo" map fills the
 * customer and location fields. onClick checks the name, then posts to the update or add endpoint
 * according to the same mode, and on success broadcasts a list refresh and closes. equipmentId and
 * mTicketInfoMap carry the mode between these steps.
 */
package cn.raltalin.skp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModEquipment;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 设备详情: 带"id"时查看并修改, 带"ticketInfo"时新增
 */
public class EquipmentDetailActivity extends AppCompatActivity {

    @BindView(R.id.equipment_name)
    EditText equipmentName;
    @BindView(R.id.equipment_model)
    EditText equipmentModel;
    @BindView(R.id.equipment_serial_number)
    EditText equipmentSerialNumber;
    @BindView(R.id.customer_name)
    EditText customerName;
    @BindView(R.id.customer_phone)
    EditText customerPhone;
    @BindView(R.id.project_area_text)
    TextView projectAreaText;
    @BindView(R.id.address_text)
    TextView addressText;
    @BindView(R.id.room_input)
    EditText roomInput;
    @BindView(R.id.fix_type_text)
    TextView fixTypeText;
    @BindView(R.id.btn_save)
    Button btnSave;

    /**
     * Non-null only in edit mode; onCreate sets it once from the "id" extra, and onClick uses it
     * to choose between update and add.
     */
    String equipmentId;
    /**
     * Used only in add mode, where onCreate makes it non-null (an empty map when the extra is
     * missing); in edit mode it stays null, and onClick reads it only on the add branch.
     */
    Map<String, String> mTicketInfoMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_detail);
        // Must come after setContentView, because binding looks the fields up in the layout just
        // inflated; the views used below are null before this call.
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        equipmentId = getIntent().getStringExtra("id");
        if (equipmentId != null) {
            setTitle("设备详情");
            loadData();
        } else {
            setTitle("新增设备");
            // The cast is unchecked, and the extra is expected to be a serializable map of
            // strings. A missing key yields null from get, which setText shows as empty text.
            mTicketInfoMap = (Map<String, String>) getIntent().getSerializableExtra("ticketInfo");
            if (mTicketInfoMap == null) {
                mTicketInfoMap = new HashMap<>();
            }
            // Fills the contact and location texts; the location ids (project, area, unit, fix
            // type) are not shown, but onClick reads them back from the same map when saving.
            customerName.setText(mTicketInfoMap.get("customer"));
            customerPhone.setText(mTicketInfoMap.get("phone"));
            projectAreaText.setText(mTicketInfoMap.get("projectAreaName"));
            addressText.setText(mTicketInfoMap.get("unitAddress"));
            roomInput.setText(mTicketInfoMap.get("room"));
            fixTypeText.setText(mTicketInfoMap.get("fixTypeString"));
        }
    }

    /**
     * Fetches the record by equipmentId with a gzip GET and copies its fields into the form. A
     * non-cancellable progress HUD blocks input until one of the two callbacks dismisses it.
     */
    private void loadData() {
        final KProgressHUD hud = KProgressHUD.create(this).setCancellable(false).show();
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/equipment/get", new Parameter("id", equipmentId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModEquipment> result = GsonParser.fromJson(response, ModEquipment.getTypeToken());
                // A missing detail is treated like a server error, so the fields keep what they
                // held and only a load-failed dialog appears.
                if (result.getError() != null || result.getDetail() == null) {
                    new MaterialDialog.Builder(EquipmentDetailActivity.this)
                            .content(getText(R.string.load_failed))
                            .positiveText("关闭")
                            .show();
                } else {
                    ModEquipment equipment = result.getDetail();
                    equipmentName.setText(equipment.getName());
                    equipmentModel.setText(equipment.getModel());
                    equipmentSerialNumber.setText(equipment.getSerialNumber());
                    customerName.setText(equipment.getCustomerName());
                    customerPhone.setText(equipment.getCustomerPhone());
                    // Project and area names are joined with no separator, and defaultString turns
                    // a null part into an empty string; project "A" with area null shows "A", not
                    // "Anull".
                    projectAreaText.setText(StringUtils.defaultString(equipment.getProjectName()) + StringUtils.defaultString(equipment.getAreaName()));
                    addressText.setText(equipment.getAddress());
                    roomInput.setText(equipment.getRoom());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                new MaterialDialog.Builder(EquipmentDetailActivity.this)
                        .title("错误")
                        .content(R.string.request_failed)
                        .positiveText(R.string.close)
                        .show();
            }
        });
    }

    /**
     * Only the name is required; isBlank rejects empty or whitespace-only text and returns before
     * any request is made.
     */
    @OnClick(R.id.btn_save)
    public void onClick() {
        if (StringUtils.isBlank(equipmentName.getText())) {
            new MaterialDialog.Builder(this).title("提示").content("请输入设备名称").positiveText("确定").show();
            return;
        }
        // Text fields are sent as typed, without trimming; the project, address and fix type texts
        // are display only and are not sent from the views.
        Parameter param = new Parameter(
                "name", equipmentName.getText().toString(),
                "model", equipmentModel.getText().toString(),
                "serialNumber", equipmentSerialNumber.getText().toString(),
                "customerName", customerName.getText().toString(),
                "customerPhone", customerPhone.getText().toString(),
                "room", roomInput.getText().toString());
        String path;
        // In edit mode the id identifies the record to update, and no location ids are added to
        // the parameters.
        if (equipmentId != null) {
            path = "api/equipment/update";
            param.put("id", equipmentId);
        } else {
            path = "api/equipment/add";
            // defaultString sends an empty string for any key missing from the ticket map, so each
            // of these five parameters is always present.
            param.put("project", StringUtils.defaultString(mTicketInfoMap.get("project")));
            param.put("area", StringUtils.defaultString(mTicketInfoMap.get("area")));
            param.put("unit", StringUtils.defaultString(mTicketInfoMap.get("unit")));
            param.put("fixTypeGroup", StringUtils.defaultString(mTicketInfoMap.get("fixTypeGroup")));
            param.put("fixType", StringUtils.defaultString(mTicketInfoMap.get("fixType")));
        }

        final KProgressHUD hud = KProgressHUD.create(this).setCancellable(false).show();
        VolleyManager.getJsonRequest(Request.Method.POST, path, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModEquipment> result = GsonParser.fromJson(response, ModEquipment.getTypeToken());
                // Unlike loading, success here only needs the error to be absent; the detail in
                // the response is not read.
                if (result.getError() != null) {
                    new MaterialDialog.Builder(EquipmentDetailActivity.this).title("错误").content(result.getError().getMessage()).positiveText(R.string.close).show();
                } else {
                    Toast.makeText(EquipmentDetailActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    // Posts a refresh event so any subscriber showing the equipment list can
                    // reload; it is sent before finish closes this screen.
                    EventBus.getDefault().post(new MessageEvents.RefreshEquipmentList());
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                new MaterialDialog.Builder(EquipmentDetailActivity.this).title("错误").content(R.string.request_failed).positiveText(R.string.close).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns to
        // the previous screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
