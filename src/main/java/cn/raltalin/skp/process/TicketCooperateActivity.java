/*
 * Screen for turning a ticket into a cooperative one. It reads the ticket id, a cooperate_flag and
 * reason options from the launching Intent, shows the options as radio buttons plus a free-text
 * "其他" choice, and, when the flag is set, loads candidate engineers as checkboxes. Submitting
 * checks the reason and, under the flag, that at least one engineer is chosen, then sends a PUT
 * with the reason and any selected ids. On success it sends one location report, posts detail and
 * list refresh events on EventBus and closes; on error it shows a dialog and stays open.
 */
package cn.raltalin.skp.process;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.R;
import cn.raltalin.skp.helper.location.LocationService;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.model.ModTicket;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Helper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/*
* 工单转协同的页面
* */
public class TicketCooperateActivity extends AppCompatActivity {
    @BindView(R.id.user_tip)
    TextView userTip;
    @BindView(R.id.no_user_tip)
    TextView noUserTip;
    @BindView(R.id.checkbox_group_user)
    LinearLayout checkboxGroupUser;
    @BindView(R.id.radio_group)
    RadioGroup radioGroup;
    @BindView(R.id.other_input)
    EditText otherInput;
    /**
     * Set once in onCreate from the extras and used by both requests and by the detail refresh
     * event.
     */
    String ticketID;
    /**
     * When true, engineers are loaded and at least one must be chosen. When false the checkbox
     * group gets no children, so no uid is sent.
     */
    boolean cooperate_flag;

    /*
    * cooperate_flag 为 true 时，需要选择协同人，显示协同人选择框。
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_cooperate);
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.cooperate);

        // Precondition: the Intent must carry extras with "id" and a non-null "options" array, or
        // getExtras() or Arrays.asList fails. A missing "cooperate_flag" simply reads as false.
        ticketID = getIntent().getExtras().getString("id");
        cooperate_flag = getIntent().getExtras().getBoolean("cooperate_flag");

        // The options are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size, and the add that follows would throw.
        ArrayList<String> options = new ArrayList<>(Arrays.asList(getIntent().getExtras().getStringArray("options")));
        // This label is appended last and matched by exact text in the radio listener and twice in
        // onClick, so all four places must change together.
        options.add("其他");
        setupRadio(options);

        if (cooperate_flag) {
            setupUser();
        }
    }

    /*
    * 请求获取本工单的工程师可协同人的列表。
    * */
    private void setupUser() {

        // Non-cancellable progress overlay that each callback dismisses first.
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();

        VolleyManager.getGzipJsonRequest(Request.Method.GET,
                "api/ticket/celist",
                new Parameter("id", ticketID,
                        "from", "app"),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();

                        // Parsed with ModStaff's list token; a parse or server error shows the
                        // no-user tip instead of a list.
                        GsonParser<ModStaff> result = GsonParser.fromJson(response, ModStaff.getListTypeToken());
                        if (result.getError() != null) {
                            noUserTip.setVisibility(View.VISIBLE);
                            userTip.setVisibility(View.VISIBLE);
                        } else {
                            // With items, the checkbox group is shown. With an empty list only the
                            // tips appear, so submitting under the flag is rejected because
                            // nothing can be checked.
                            if (result.getData().getItems().size() > 0) {
                                checkboxGroupUser.setVisibility(View.VISIBLE);
                                userTip.setVisibility(View.VISIBLE);
                            } else {
                                noUserTip.setVisibility(View.VISIBLE);
                                userTip.setVisibility(View.VISIBLE);
                            }
                            for (ModStaff user : result.getData().getItems()) {
                                CheckBox checkBox = (CheckBox) LayoutInflater
                                        .from(TicketCooperateActivity.this)
                                        .inflate(R.layout.meta_checkbox, checkboxGroupUser, false);
                                checkBox.setText(user.getName());
                                // The tag carries the staff id, which checked(ViewGroup) later
                                // reads back with a String cast; the name is only for display.
                                checkBox.setTag(user.get_id());
                                // A fresh id for each box keeps every checkbox's checked state
                                // separate.
                                checkBox.setId(Helper.generateViewId());
                                checkboxGroupUser.addView(checkBox);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();

                        // A network failure only shows a dialog and adds no checkboxes, so under
                        // the flag submission stays blocked.
                        new MaterialDialog.Builder(TicketCooperateActivity.this)
                                .title("错误")
                                .content(R.string.request_failed)
                                .positiveText(R.string.close)
                                .show();
                    }
                });
    }

    /*
    * 设置工单协同的选项
    * */
    private void setupRadio(ArrayList<String> options) {
        for (String opt : options) {
            RadioButton radioButton = (RadioButton) LayoutInflater
                    .from(this)
                    .inflate(R.layout.meta_radio, radioGroup, false);
            radioButton.setText(opt);
            // RadioGroup tracks the checked button by view id, so each inflated button needs its
            // own unique id.
            radioButton.setId(Helper.generateViewId());
            radioGroup.addView(radioButton);
        }

        /*
        * 单击协同理由的radio Group。单击后判断是不是“其他”。
        * 如果是，显示输入框；如不是，收起键盘并隐藏输入框
        * */
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Looks up the checked button through the activity by id; its text decides whether
                // the free-text input is shown.
                RadioButton radioButton = (RadioButton) findViewById(group.getCheckedRadioButtonId());
                if (radioButton.getText().toString().equals("其他")) {
                    otherInput.setVisibility(View.VISIBLE);
                } else {
                    // The keyboard is dismissed when the choice moves away from "其他", so it does
                    // not stay open for a hidden field.
                    Helper.hideKeyboard(TicketCooperateActivity.this);
                    otherInput.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen without submitting anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    //提交协同：成功后发送一次定位，并刷新工单详情和工单列表
    @OnClick(R.id.btn_id_cooperate)
    public void onClick() {
        // This resolves to the RadioGroup overload because radioGroup's static type is RadioGroup,
        // which is also a ViewGroup; checkboxGroupUser, a LinearLayout, picks the other overload.
        RadioButton selOption = checked(radioGroup);
        // Rejected when nothing is checked, or when "其他" is checked with blank text; input of only
        // spaces counts as blank under StringUtils.isBlank.
        if (selOption == null || (selOption.getText().toString().equals("其他") && StringUtils.isBlank(otherInput.getText()))) {
            //选择值为空，属于未选择
            new MaterialDialog.Builder(this)
                    .title("提示")
                    .content("必须选择或输入协同理由")
                    .positiveText("确定")
                    .show();
        } else {
            //获取用户选择的协同人是谁
            List<String> selUser = checked(checkboxGroupUser);
            // cooperate_flag = true 时必须选择协同人
            if (cooperate_flag && selUser.size() == 0) {
                //选择协同人不合法，提示选择一个
                new MaterialDialog.Builder(this)
                        .title("提示")
                        .content("必须至少选择选择一位工程师作为协同对象")
                        .positiveText("确定")
                        .show();
            } else {
                // A preset option such as "Delay" becomes the reason unchanged. "其他" with input
                // "needs a welder" becomes "其他:needs a welder".
                String reason;

                if (selOption.getText().toString().equals("其他")) {
                    reason = "其他:" + otherInput.getText();
                } else {
                    reason = selOption.getText().toString();
                }

                final KProgressHUD hud = KProgressHUD.create(this)
                        .setCancellable(false)
                        .show();
                // The ticket id, the from=app marker, type cooperate and the chosen reason go into
                // every submit request.
                Parameter param = new Parameter("id", ticketID,
                        "from", "app",
                        "type", "cooperate",
                        "reason", reason);
                //用户选择了协同对象
                if (selUser.size() > 0) {
                    JsonArray array = new JsonArray();
                    for (String uid : selUser) {
                        array.add(uid);
                    }
                    param.put("uid", array);
                }

                // Sent as a PUT; the success callback parses the reply as a single ModTicket.
                VolleyManager.getJsonRequest(Request.Method.PUT,
                        "api/ticket/process",
                        param, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                hud.dismiss();

                                GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                                // On a server-reported error its message is shown, and the screen
                                // stays open for another attempt.
                                if (result.getError() != null) {
                                    new MaterialDialog.Builder(TicketCooperateActivity.this)
                                            .title("错误")
                                            .content(result.getError().getMessage())
                                            .positiveText(R.string.close)
                                            .show();
                                } else {
                                    // The parsed result goes to a one-off location report tagged
                                    // "cooperate". Refresh events then let the detail and list
                                    // screens reload before this one closes.
                                    LocationService.sendLocationOnce(TicketCooperateActivity.this, result, "cooperate");

                                    EventBus.getDefault().post(new MessageEvents.TicketDetailRefresh(ticketID));
                                    EventBus.getDefault().post(new MessageEvents.TicketListRefresh());
                                    finish();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hud.dismiss();

                                new MaterialDialog.Builder(TicketCooperateActivity.this)
                                        .title("错误")
                                        .content(R.string.request_failed)
                                        .positiveText(R.string.close)
                                        .show();
                            }
                        });
            }
        }
    }

    /*
    * 选中的单选按钮，未选中时返回null
    * */
    private RadioButton checked(RadioGroup rg) {
        int checkedRes = rg.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when nothing is checked, so any negative id maps to
        // null.
        return checkedRes < 0 ? null : (RadioButton) rg.findViewById(checkedRes);
    }

    /*
    * 选择了多选的id
    * */
    private List<String> checked(ViewGroup layout) {
        // Scans direct children only, skipping anything that is not a CheckBox, and returns tag
        // ids in child order. The list is empty when no box is checked or the group has no
        // children.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    result.add((String) checkBox.getTag());
                }
            }
        }
        return result;
    }
}
