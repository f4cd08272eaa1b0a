/*
 * Lets the user reverse a ticket by choosing a reason, and optionally an engineer to hand it to,
 * then sends the request to the server. The reasons come from the intent's options extra, with a
 * 其他 entry appended that reveals a free-text input. When reverse_flag is set, candidate staff are
 * fetched from api/ticket/celist and shown as a second radio group, and one of them must be
 * chosen. onClick validates both groups and PUTs to api/ticket/process. On success it reports
 * location, posts refresh events and closes the screen.
 */
package cn.raltalin.skp.process;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TicketReverseActivity extends AppCompatActivity{

    @BindView(R.id.radio_group)
    RadioGroup radioGroup;
    @BindView(R.id.other_input)
    EditText otherInput;
    @BindView(R.id.radio_group_user)
    RadioGroup radioGroupUser;

    /**
     * Sent as the id parameter to both server calls and carried in the detail-refresh event.
     */
    String ticketID;
    /**
     * When true, staff are loaded and choosing one is required. When false, the staff group is
     * never filled and no uid is sent.
     */
    boolean reverse_flag;

    @BindView(R.id.user_tip)
    TextView userTip;
    @BindView(R.id.no_user_tip)
    TextView noUserTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_reverse);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.reverse);
        // The extras id, reverse_flag and options are preconditions. getExtras() and the options
        // array are dereferenced directly.
        ticketID = getIntent().getExtras().getString("id");
        reverse_flag = getIntent().getExtras().getBoolean("reverse_flag");


        // The list is copied into an ArrayList because Arrays.asList returns a fixed-size list, on
        // which the add below would throw UnsupportedOperationException.
        ArrayList<String> options = new ArrayList<>(Arrays.asList(getIntent().getExtras().getStringArray("options")));
        // Appended last, so it always shows after the supplied reasons. The same literal is
        // matched in onCheckedChanged and onClick to detect the free-text choice.
        options.add("其他");
        setupRadio(options);


        if (reverse_flag) {
            setupUser();
        }
    }

    private void setupUser() {
        //添加指派用户
        final KProgressHUD hud = KProgressHUD.create(this).setCancellable(false).show();
        // A non-cancellable HUD blocks the screen until either listener dismisses it. The request
        // asks for staff eligible for this ticket, sending id and from=app.
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/ticket/celist", new Parameter("id", ticketID, "from", "app"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModStaff> result = GsonParser.fromJson(response, ModStaff.getListTypeToken());

                // A server-side error is shown the same way as an empty list: both tips appear and
                // the staff group stays hidden, so onClick later rejects the reversal for lack of
                // a selection.
                if (result.getError() != null) {
                    noUserTip.setVisibility(View.VISIBLE);
                    userTip.setVisibility(View.VISIBLE);
                } else {
                    if(result.getData().getItems().size()>0) {
                        radioGroupUser.setVisibility(View.VISIBLE);
                        userTip.setVisibility(View.VISIBLE);
                    } else{
                        noUserTip.setVisibility(View.VISIBLE);
                        userTip.setVisibility(View.VISIBLE);
                    }

                    // Each staff member becomes a radio button whose tag holds their id, which
                    // onClick reads back as uid. A fresh view id is set so the RadioGroup can
                    // enforce a single selection. With an empty list the loop adds nothing.
                    for (ModStaff user : result.getData().getItems()) {
                        RadioButton radioButton = (RadioButton) LayoutInflater.from(TicketReverseActivity.this).inflate(R.layout.meta_radio, radioGroupUser, false);
                        radioButton.setText(user.getName());
                        radioButton.setTag(user.get_id());
                        radioButton.setId(Helper.generateViewId());
                        radioGroupUser.addView(radioButton);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                new MaterialDialog.Builder(TicketReverseActivity.this).title("错误").content(R.string.request_failed).positiveText(R.string.close).show();
            }
        });
    }

    private void setupRadio(ArrayList<String> options) {
        for (String opt : options) {
            // Buttons are inflated without attaching (false) and then added explicitly, so each
            // one takes the group's layout params.
            RadioButton radioButton = (RadioButton) LayoutInflater.from(this).inflate(R.layout.meta_radio, radioGroup, false);
            radioButton.setText(opt);
            radioButton.setId(Helper.generateViewId());
            radioGroup.addView(radioButton);
        }

        // Picking 其他 shows otherInput. Picking any other reason hides the keyboard and the input,
        // so stale text stays unseen but is ignored in onClick.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button is looked up by the group's current checked id, then identified by
                // its text rather than its position.
                RadioButton radioButton = (RadioButton) findViewById(group.getCheckedRadioButtonId());
                if (radioButton.getText().toString().equals("其他")) {
                    otherInput.setVisibility(View.VISIBLE);
                } else {
                    Helper.hideKeyboard(TicketReverseActivity.this);
                    otherInput.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow, enabled in onCreate, just closes the screen without sending
        // anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation runs in a fixed order: reason first, then engineer, and only then does the HUD
     * appear and the request go out.
     */
    @OnClick(R.id.btn_id_reverse)
    public void onClick() {
        RadioButton selOption = checked(radioGroup);
        // Rejects having no reason chosen, or 其他 with blank text. For example, 其他 with input "   "
        // is blank under isBlank, so the dialog shows and no request is sent.
        if (selOption == null || (selOption.getText().toString().equals("其他") && StringUtils.isBlank(otherInput.getText()))) {
            new MaterialDialog.Builder(this).title("提示").content("必须选择或输入转单理由").positiveText("确定").show();
            return;
        }

        RadioButton selUser = checked(radioGroupUser);

        //转单指定用户
        if(reverse_flag){
            if(selUser==null){
                new MaterialDialog.Builder(this).title("提示").content("必须选择一位工程师作为转单对象").positiveText("确定").show();
                return;
            }
        }

        String reason;
        // The free-text reason is prefixed, so input "abc" is sent as "其他:abc". Any predefined
        // option is sent as its own text.
        if (selOption.getText().toString().equals("其他")) {
            reason = "其他:" + otherInput.getText();
        } else {
            reason = selOption.getText().toString();
        }

        //转单指定用户
        String uid = null;
        // uid comes from the tag set in setupUser. It stays null when nothing is selected, and the
        // isEmpty check below then leaves the uid parameter out.
        if(selUser != null){
            uid = (String)selUser.getTag();
        }

        final KProgressHUD hud = KProgressHUD.create(this).setCancellable(false).show();
        Parameter param = new Parameter("id", ticketID, "from", "app", "type", "reverse", "reason", reason);
        if(!StringUtils.isEmpty(uid)){
            param.put("uid", uid);
        }
        // A PUT with type=reverse. Unlike setupUser, this uses the plain JSON request, not the
        // gzip variant.
        VolleyManager.getJsonRequest(Request.Method.PUT, "api/ticket/process", param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                // A server-side error keeps the screen open and shows the server's message, so the
                // user can retry.
                if (result.getError() != null) {
                    new MaterialDialog.Builder(TicketReverseActivity.this).title("错误").content(result.getError().getMessage()).positiveText(R.string.close).show();
                } else{
                    // On success the location is reported once with the result and the "reverse"
                    // tag. Refresh events are then posted for this ticket's detail and for the
                    // ticket list before the screen finishes.
                    LocationService.sendLocationOnce(TicketReverseActivity.this,result,"reverse");
                    EventBus.getDefault().post(new MessageEvents.TicketDetailRefresh(ticketID));
                    EventBus.getDefault().post(new MessageEvents.TicketListRefresh());
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                new MaterialDialog.Builder(TicketReverseActivity.this).title("错误").content(R.string.request_failed).positiveText(R.string.close).show();
            }
        });
    }

    /**
     * Returns the checked button of rg, or null when nothing is checked, since
     * getCheckedRadioButtonId gives -1 then. The search is scoped to rg, so ids in the other group
     * are not matched.
     */
    private RadioButton checked(RadioGroup rg) {
        int checkedRes = rg.getCheckedRadioButtonId();
        if (checkedRes < 0) {
            return null;
        }

        return (RadioButton) rg.findViewById(checkedRes);
    }
}
