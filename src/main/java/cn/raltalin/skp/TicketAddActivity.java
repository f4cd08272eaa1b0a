/*
 * Collects a new repair ticket and posts it to the server. The user picks a project, then an area,
 * then a unit, then a two-level fix type through chained selection dialogs; each choice stores an
 * id in a string field and writes a label into its input. Picking a project resets every later
 * choice, builds the area list locally and requests the project detail, which supplies the fix
 * type groups. The unit list is requested once an area is picked. onClick checks the required
 * texts and ids, posts the ticket, and on success broadcasts a ticket-list refresh and closes.
 */
package cn.raltalin.skp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModProject;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.model.ModTicket;
import cn.raltalin.skp.model.ModUnit;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Dialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 新增工单
 */
public class TicketAddActivity extends AppCompatActivity {

    @BindView(R.id.customer_input)
    EditText customerInput;
    @BindView(R.id.phone_input)
    EditText phoneInput;
    @BindView(R.id.project_area_sel)
    EditText projectAreaSel;
    @BindView(R.id.unit_sel)
    EditText unitSel;
    @BindView(R.id.room_input)
    EditText roomInput;
    @BindView(R.id.fix_type_sel)
    EditText fixTypeSel;
    @BindView(R.id.content_input)
    EditText contentInput;
    @BindView(R.id.btn_submit)
    Button btnSubmit;

    /**
     * The logged-in staff member and the stored options; both are read once in onCreate and passed
     * to every EquipmentActivity map helper.
     */
    ModStaff user;
    JSONObject options;
    /**
     * Selection maps from display label to id: dialogs list the keys, and the chosen label is
     * looked up to get its id.
     */
    Map<String, String> mSelProjectMap = new HashMap<>();
    Map<String, String> mSelAreaMap = new HashMap<>();
    Map<String, String> mSelFixTypeGroupMap = new HashMap<>();
    Map<String, String> mSelFixTypeMap = new HashMap<>();
    /**
     * Units for the chosen project and area, filled by fetchUnitData. It is set to null when the
     * project changes, which keeps the unit dialog from opening until a new list arrives.
     */
    List<ModUnit> mSelUnits = new ArrayList<>();
    /**
     * The project detail from fetchFixTypeData. It is null until that response arrives, and while
     * it is null the fix type map is built without a project fix type list.
     */
    ModProject mSelectedProject;
    /**
     * An empty string means "not chosen". onClick checks the project, area and both fix type ids
     * against "", while unitId may stay empty and is sent as it is.
     */
    String projectId = "";
    String areaId = "";
    String unitId = "";
    String fixTypeGroupId = "";
    String fixTypeId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_add);
        setTitle("新增工单");
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        user = SessionManager.getModUser(ModStaff.getTypeToken());
        options = SessionManager.getUserOption();
        // Fills mSelProjectMap from the user and options; the first dialog lists its keys.
        EquipmentActivity.initProjectMap(user, options, mSelProjectMap);
        bindEvent();
    }

    /**
     * Touch listeners open the dialogs when the finger lifts. Returning false leaves the event to
     * the EditText, so its normal touch handling still runs.
     */
    public void bindEvent() {
        projectAreaSel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showProjectDialog();
                }
                return false;
            }
        });
        unitSel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The unit dialog opens only after a non-empty unit list has loaded, which means a
                // project and an area were picked and fetchUnitData succeeded.
                if (event.getAction() == MotionEvent.ACTION_UP && mSelUnits != null && mSelUnits.size() > 0) {
                    showUnitDialog();
                }
                return false;
            }
        });
        fixTypeSel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Choosing a fix type needs a project; the group map itself is filled only when
                // the project detail request has returned.
                if (event.getAction() == MotionEvent.ACTION_UP && !"".equals(projectId)) {
                    showFixTypeGroupDialog();
                }
                return false;
            }
        });
    }

    private void showProjectDialog() {
        // The keys are copied into a list, so the selected index maps back to the same label
        // inside the callback.
        final List<String> items = new ArrayList<>(mSelProjectMap.keySet());
        Dialog.showSelectDialog(TicketAddActivity.this, "请选择项目", items, -1, null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                int idx = dialog.getSelectedIndex();
                // A selected index of -1 means nothing was picked, and the current choices are
                // kept.
                if (idx != -1) {
                    projectId = mSelProjectMap.get(items.get(idx));
                    // Area, unit and fix type all depend on the project, so they are cleared along
                    // with their labels; otherwise a ticket could pair the new project with an old
                    // area.
                    areaId = "";
                    unitId = "";
                    fixTypeGroupId = "";
                    fixTypeId = "";
                    mSelUnits = null;
                    mSelectedProject = null;
                    projectAreaSel.setText(items.get(idx));
                    unitSel.setText("");
                    fixTypeSel.setText("");
                    EquipmentActivity.initAreaMap(user, options, mSelAreaMap, projectId);
                    // Starts the project detail request before opening the area dialog, so its
                    // response can fill the fix type group map while the user picks an area.
                    fetchFixTypeData();
                    showAreaDialog();
                }
            }
        });
    }

    private void showAreaDialog() {
        final List<String> items = new ArrayList<>(mSelAreaMap.keySet());
        Dialog.showSelectDialog(TicketAddActivity.this, "请选择区域", items, -1, null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                int idx = dialog.getSelectedIndex();
                if (idx != -1) {
                    // The project label is found again from its id by a reverse lookup and joined
                    // to the area label with no separator; "P1" and "Block A" show as "P1Block A".
                    String projectName = EquipmentActivity.getMapKeyByValue(mSelProjectMap, projectId);
                    areaId = mSelAreaMap.get(items.get(idx));
                    projectAreaSel.setText(projectName + items.get(idx));
                    // The unit list depends on both project and area, so it is requested only
                    // here, once the area id is known.
                    fetchUnitData();
                }
            }
        });
    }

    private void showUnitDialog() {
        final List<String> items = new ArrayList<>();
        // The labels are the units' addresses in list order, so the dialog index maps straight
        // back into mSelUnits.
        for (ModUnit u : mSelUnits) {
            items.add(u.getAddress());
        }
        Dialog.showSelectDialog(TicketAddActivity.this, "请选择楼宇单元", items, -1, null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                int idx = dialog.getSelectedIndex();
                if (idx != -1) {
                    unitId = mSelUnits.get(idx).get_id();
                    unitSel.setText(items.get(idx));
                }
            }
        });
    }

    private void showFixTypeGroupDialog() {
        final List<String> items = new ArrayList<>(mSelFixTypeGroupMap.keySet());
        Dialog.showSelectDialog(TicketAddActivity.this, "请选择一级维修类型", items, -1, null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                int idx = dialog.getSelectedIndex();
                if (idx != -1) {
                    // A new group invalidates the second-level choice, so fixTypeId is cleared and
                    // the field shows only the group until a fix type is picked.
                    fixTypeGroupId = mSelFixTypeGroupMap.get(items.get(idx));
                    fixTypeId = "";
                    fixTypeSel.setText(items.get(idx));
                    List<String> projectFt = null;
                    if (mSelectedProject != null) {
                        projectFt = mSelectedProject.getFix_type();
                    }
                    // The second-level map depends on the chosen group and, once the project
                    // detail has loaded, on the project's own fix type list.
                    EquipmentActivity.initFixTypeMap(user, options, mSelFixTypeMap, fixTypeGroupId, projectFt);
                    showFixTypeDialog();
                }
            }
        });
    }

    private void showFixTypeDialog() {
        final List<String> items = new ArrayList<>(mSelFixTypeMap.keySet());
        Dialog.showSelectDialog(TicketAddActivity.this, "请选择二级维修类型", items, -1, null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                int idx = dialog.getSelectedIndex();
                if (idx != -1) {
                    // The final label joins group and type with " - ": group "Plumbing" and type
                    // "Leak" show as "Plumbing - Leak".
                    String fixTypeGroup = EquipmentActivity.getMapKeyByValue(mSelFixTypeGroupMap, fixTypeGroupId);
                    fixTypeId = mSelFixTypeMap.get(items.get(idx));
                    fixTypeSel.setText(fixTypeGroup + " - " + items.get(idx));
                }
            }
        });
    }

    /**
     * The unit request wraps project, area and a fixed kind of "1" into one "condition" parameter;
     * a non-cancellable HUD blocks input until it returns.
     */
    private void fetchUnitData() {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        Parameter condition = new Parameter("project", projectId, "area", areaId, "kind", "1");
        Parameter params = new Parameter("condition", condition);
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/unit/list", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModUnit> result = GsonParser.fromJson(response, ModUnit.getListTypeToken());
                if (result.getError() != null) {
                    new MaterialDialog.Builder(TicketAddActivity.this)
                            .content(getText(R.string.load_failed))
                            .positiveText("关闭")
                            .show();
                } else {
                    // Replaces the unit list; the unit dialog reads it on the next touch of
                    // unitSel.
                    mSelUnits = result.getData().getItems();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                new MaterialDialog.Builder(TicketAddActivity.this)
                        .title("错误")
                        .content(R.string.request_failed)
                        .positiveText(R.string.close)
                        .show();
            }
        });
    }

    /**
     * Unlike the unit request, this one shows no HUD, so the user can go on with the area dialog
     * while it runs.
     */
    private void fetchFixTypeData() {
        Parameter params = new Parameter("id", projectId);
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/project/get", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                GsonParser<ModProject> result = GsonParser.fromJson(response, ModProject.getTypeToken());
                if (result.getError() != null) {
                    new MaterialDialog.Builder(TicketAddActivity.this)
                            .content(getText(R.string.load_failed))
                            .positiveText("关闭")
                            .show();
                } else {
                    mSelectedProject = result.getDetail();
                    // Builds the first-level fix type map from the project's fix type groups
                    // together with the user and options.
                    EquipmentActivity.initFixTypeGroupMap(user, options, mSelFixTypeGroupMap, mSelectedProject.getFix_type_group());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new MaterialDialog.Builder(TicketAddActivity.this)
                        .title("错误")
                        .content(R.string.request_failed)
                        .positiveText(R.string.close)
                        .show();
            }
        });
    }

    @OnClick(R.id.btn_submit)
    public void onClick() {
        String message = null;
        // The checks run in form order and stop at the first failure, so only one prompt shows at
        // a time; room and unit are optional.
        if (StringUtils.isBlank(customerInput.getText())) {
            message = "请输入联系人";
        } else if (StringUtils.isBlank(phoneInput.getText())) {
            message = "请输入联系电话";
        } else if ("".equals(projectId) || "".equals(areaId)) {
            message = "请选择项目区域";
        } else if ("".equals(fixTypeGroupId) || "".equals(fixTypeId)) {
            message = "请选择维修类型";
        } else if (StringUtils.isBlank(contentInput.getText())) {
            message = "请输入故障描述";
        }
        if (message != null) {
            new MaterialDialog.Builder(this).title("提示").content(message).positiveText("确定").show();
            return;
        }

        // Text inputs are sent untrimmed, ids come from the selection fields, and unitId may be
        // empty.
        Parameter param = new Parameter(
                "customer", customerInput.getText().toString(),
                "phone", phoneInput.getText().toString(),
                "project", projectId,
                "area", areaId,
                "unit", unitId,
                "room", roomInput.getText().toString(),
                "fix_type_group", fixTypeGroupId,
                "fix_type", fixTypeId,
                "content", contentInput.getText().toString(),
                "from", "app");
        final KProgressHUD hud = KProgressHUD.create(this).setCancellable(false).show();
        VolleyManager.getJsonRequest(Request.Method.POST, "api/ticket/add", param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                if (result.getError() != null) {
                    new MaterialDialog.Builder(TicketAddActivity.this).title("错误").content(result.getError().getMessage()).positiveText(R.string.close).show();
                } else {
                    Toast.makeText(TicketAddActivity.this, "工单已添加", Toast.LENGTH_SHORT).show();
                    // Posts a refresh event for any ticket list subscriber before this screen
                    // closes.
                    EventBus.getDefault().post(new MessageEvents.TicketListRefresh());
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                new MaterialDialog.Builder(TicketAddActivity.this).title("错误").content(R.string.request_failed).positiveText(R.string.close).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow from the action bar closes the form without submitting it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
