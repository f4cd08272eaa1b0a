/*
 * Shows the signed-in staff member's profile inside a tab, lets them edit avatar, phone, name, sex
 * and birthday, switch between taking orders and resting, and log out. render() rebuilds the rows
 * from the session's cached staff record and the session options, and each row's index tag tells
 * the info click listener which editor to open. Field edits go through commonUpdate and the avatar
 * through onActivityResult; both post to the staff update endpoint, store the returned record as
 * the session user and call render() again. The order switch is driven by getWorkStatus and
 * setWorkStatus, with isStatusInit keeping server-driven setChecked calls from posting a change
 * back.
 */
package cn.raltalin.skp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import cn.raltalin.skp.ChangePasswordActivity;
import cn.raltalin.skp.Constants;
import cn.raltalin.skp.LoginActivity;
import cn.raltalin.skp.R;
import cn.raltalin.skp.components.photopicker.PhotoPickerView;
import cn.raltalin.skp.helper.location.BaiduLocationUtil;
import cn.raltalin.skp.helper.location.LocationService;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.sdk.model.BasicModel;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.model.ModelFile;
import cn.raltalin.skp.sdk.network.AuthMultipartRequest;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Helper;
import cn.raltalin.skp.sdk.ui.SimpleList;
import cn.raltalin.skp.sdk.util.SharedData;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.igexin.sdk.PushManager;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab page whose title comes from getTitle; its views are bound by ButterKnife in onCreateView, so
 * they can be used only after that call.
 */
public class ProfileFragment extends TabPageFragment {


    @BindView(R.id.profile_layout_check_in)
    RelativeLayout profileLayoutCheckIn;
    @BindView(R.id.profile_layout_user_info)
    LinearLayout profileLayoutUserInfo;
    @BindView(R.id.profile_layout_button)
    LinearLayout profileLayoutButton;


    @BindView(R.id.text_status)
    TextView textStatus;


    @BindView(R.id.profile_check_in_switch)
    Switch profileCheckInSwitch;
    @BindView(R.id.image_current_address)
    ImageView imageCurrentAddress;
    @BindView(R.id.current_address)
    TextView currentAddress;

    /**
     * Request code passed to startActivityForResult for the gallery pick; onActivityResult acts
     * only on results that carry this value.
     */
    private int PICK_PHOTO_RES_CODE = 199;

    /**
     * Cached staff record, reloaded from SessionManager on every render(); the click handlers,
     * commonUpdate, the avatar upload and logout read its id and current values, so render() must
     * have run before any of them.
     */
    ModStaff user;

    /**
     * While true, OnCheckedChanged ignores switch changes. It starts true and is cleared only
     * after a successful status fetch, so taps on the switch have no server effect until
     * getWorkStatus has succeeded once.
     */
    private boolean isStatusInit=true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The status fetch starts before render(); its reply arrives later and sets the switch,
        // while render() fills the rows at once from cached session data.
        getWorkStatus();
        render();
    }

    /**
     * Each resume starts a fresh one-off location lookup with the application context and shows
     * its result in the address text.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Placeholder shown on each resume until the location callback overwrites it with the
        // address or a failure text.
        currentAddress.setText("定位中...");
        new BaiduLocationUtil().getLocation(getActivity().getApplicationContext(), new BaiduLocationUtil.Result() {
            @Override
            public void onFinished(double latitude, double longitude, String address) {
                currentAddress.setText(address);

            }

            @Override
            public void onError(int errorCode) {
                currentAddress.setText("定位失败");

            }
        });



    }

    private void render() {

        // Both containers are emptied first, so repeated calls, such as the one after each
        // successful update, replace the rows instead of appending duplicates.
        profileLayoutUserInfo.removeAllViews();
        profileLayoutButton.removeAllViews();
        user = SessionManager.getModUser(ModStaff.getTypeToken());
        JSONObject options = SessionManager.getUserOption();

        List<SimpleList.Pair> userInfoList = new ArrayList<>();
        String uri;
        // An empty or null photo id falls back to the static placeholder image; otherwise the
        // image is fetched by its file id.
        if (StringUtils.isEmpty(user.getPhoto())) {
            uri = VolleyManager.getURL("static/images/avatar_placeholder.jpg", Request.Method.GET, null);
        } else {
            uri = VolleyManager.getURL("api/file/image", Request.Method.GET, new Parameter("id", user.getPhoto()));
        }

        // Row order is significant: indices 0 to 4 (avatar, phone, name, sex, birthday) match the
        // branches in getInfoClickListener, while rows 5 to 7 are drawn in gray and have no
        // branch, so tapping them does nothing.
        SimpleList.Pair imagPair = new SimpleList.Pair("头像", "");
        imagPair.setImageId(uri);
        imagPair.setImageHeight(65);

        userInfoList.add(imagPair);

        userInfoList.add(new SimpleList.Pair("手机号", user.getPhone()));
        userInfoList.add(new SimpleList.Pair("姓名", user.getName()));
        String sexStr = "";
        // Only the code "SM" maps to the male label; any other non-empty code shows the female
        // label, and an empty code shows nothing.
        if (!StringUtils.isEmpty(user.getSex())) {
            if (user.getSex().equals("SM"))
                sexStr = "男";
            else
                sexStr = "女";
        }
        userInfoList.add(new SimpleList.Pair("性别", sexStr));
        // A null birthday shows an empty value; otherwise it is formatted as year-month-day, e.g.
        // 1990-05-12.
        userInfoList.add(new SimpleList.Pair("生日", (user.getBirthday() != null) ? new DateTime(user.getBirthday()).toString("yyyy-MM-dd") : ""));
        userInfoList.add(new SimpleList.Pair("工号", user.getNumber(), getResources().getColor(R.color.gray)));
        userInfoList.add(new SimpleList.Pair("项目·区域", getProjectArea(user, options), getResources().getColor(R.color.gray)));
        userInfoList.add(new SimpleList.Pair("职位", getPositionStr(user, options), getResources().getColor(R.color.gray)));
        renderList(profileLayoutUserInfo, userInfoList, getInfoClickListener());


        List<SimpleList.Pair> actionList = new ArrayList<>();
        // The single action row is drawn with an indicator; its listener never checks the tag, so
        // any row added here would also open the password screen.
        actionList.add(new SimpleList.Pair("修改密码", "", true));
        renderList(profileLayoutButton, actionList, getActionClickListener());

    }


    /**
     * Adds one clickable row per pair and a divider between consecutive rows. Each row's tag is
     * its index in the list, which the click listener casts back to int.
     */
    private void renderList(LinearLayout parent, List<SimpleList.Pair> userInfoList, View.OnClickListener clickListener) {
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectable-item background so that tapped rows show the platform
        // touch feedback.
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        for (int i = 0; i < userInfoList.size(); i++) {
            SimpleList.Pair sp = userInfoList.get(i);
            SimpleList.ListRowView rowView = new SimpleList.ListRowView(getActivity(), sp, sp.isIndicator(), true);
            rowView.setClickable(true);
            rowView.setBackgroundResource(outValue.resourceId);
            rowView.setOnClickListener(clickListener);
            rowView.setTag(i);

            parent.addView(rowView);

            // 最后一个的分割线不用画
            if (i != userInfoList.size() - 1) {
                View line = new View(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // The divider is 1 pixel high and full width, inset 10dp on each side via pixel().
                layoutParams.setMargins(pixel(10), 0, pixel(10), 0);
                line.setLayoutParams(layoutParams);
                line.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
                parent.addView(line);
            }

        }
    }


    // 获取接单信息信息
    private void getWorkStatus() {

        // This local copy shadows the field and comes straight from the session, so the status can
        // be fetched before render() has set the field; with no stored user no request is made and
        // the status text stays as laid out.
        final ModStaff user = SessionManager.getModUser(ModStaff.getTypeToken());

        if (user != null) {
            VolleyManager.getJsonRequest(
                    Request.Method.GET,
                    "api/staff/get",
                    new Parameter("id", user.get_id()),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            GsonParser<ModStaff> parser = GsonParser.fromJson(response,ModStaff.getTypeToken());
                            // The flag is raised around setChecked so the resulting
                            // OnCheckedChanged callback does not post the server's own value back
                            // as a change.
                            isStatusInit = true;
                            // Only the exact value "WORK" counts as taking orders; any other or
                            // missing value shows the rest state in gray text.
                            if("WORK".equals(parser.getDetail().getWork_status())){
                                textStatus.setText("正在接单");
                                textStatus.setTextColor(0xff000000);
                                profileCheckInSwitch.setChecked(true);
                            }else{
                                textStatus.setText("暂不接单");
                                textStatus.setTextColor(0xff888888);
                                profileCheckInSwitch.setChecked(false);
                            }

                            isStatusInit = false;
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the switch keeps its current position and isStatusInit is
                            // left as it was.
                            textStatus.setText("无法获取接单状态");

                        }
                    });

        }
    }

    /**
     * Posts WORK or REST as work_status for the session user behind a non-cancellable progress
     * HUD.
     */
    private void setWorkStatus(boolean work) {

        final ModStaff user = SessionManager.getModUser(ModStaff.getTypeToken());

        Parameter params = new Parameter();
        params.put("id", user.get_id())
                .put("data", new Parameter("work_status", work ? "WORK" : "REST"));
        final KProgressHUD hud = KProgressHUD
                .create(getActivity())
                .setCancellable(false)
                .show();
        VolleyManager.getJsonRequest(
                Request.Method.POST,
                "api/staff/update",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Success and failure both reload the status, so the switch ends up
                        // showing what the server holds rather than what was tapped.
                        hud.dismiss();

                        // 重新获取接单状态,以操作结果为准.
                        getWorkStatus();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        getWorkStatus();

                    }
                });

    }

    /**
     * Runs for every check change, including those from OnClicked and from getWorkStatus; the
     * isStatusInit guard separates user changes from server-driven ones.
     */
    @OnCheckedChanged(R.id.profile_check_in_switch)
    public void OnCheckedChanged(boolean checked) {
        if(!isStatusInit){
            if (checked) {


                // 设置LocationService状态
                SharedData.getInstance().push(Constants.STATUS_STORE_KEY, "on");
                // Going online sets the stored flag, sends a single online location, then starts
                // the periodic location service.
                LocationService.sendLocationOnce(getActivity(),null,"online");
                LocationService.start(getActivity().getApplicationContext());

                setWorkStatus(true);

            } else {


                // 设置LocationService状态
                SharedData.getInstance().push(Constants.STATUS_STORE_KEY, "off");
                // Going offline stops the service first and then sends a single offline location,
                // the reverse of the online order.
                LocationService.stop(getActivity().getApplicationContext());
                LocationService.sendLocationOnce(getActivity(),null,"offline");

                // The local location state is changed before this request and stays as set
                // whatever the reply; only the switch is refreshed afterwards, by getWorkStatus.
                setWorkStatus(false);

            }
        }

    }

    /**
     * Tapping anywhere on the check-in row flips the switch, which then goes through
     * OnCheckedChanged as if the switch itself had been tapped.
     */
    @OnClick(R.id.profile_layout_check_in)
    public void OnClicked() {

        profileCheckInSwitch.setChecked(!profileCheckInSwitch.isChecked());

    }

    @NonNull
    private View.OnClickListener getInfoClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tag was set by renderList to the row's index in the info list.
                int position = (int) v.getTag();

                // Avatar row: opens an image picker, whose result comes back through
                // onActivityResult with PICK_PHOTO_RES_CODE.
                if (position == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICK_PHOTO_RES_CODE);
                }

                // Phone row: input is limited to exactly 11 characters, and the confirm button is
                // enabled only while LoginActivity.isPhoneValid accepts the text.
                if (position == 1) {
                    new MaterialDialog
                            .Builder(getActivity())
                            .title("请输入手机号")
                            .content("手机号同时作为登录ID,修改后请使用新的手机号登录")
                            .inputType(InputType.TYPE_CLASS_PHONE)
                            .inputRangeRes(11, 11, R.color.danger)
                            .positiveText("确认")
                            .negativeText("取消")
                            .input("请输入手机号"
                                    , user.getPhone()
                                    , new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(MaterialDialog dialog, CharSequence input) {
                                            Log.e("@!!!",input.toString());

                                            // alwaysCallInputCallback makes this run on every
                                            // edit, so the button state follows the text as it is
                                            // typed.
                                            dialog
                                                    .getActionButton(DialogAction.POSITIVE)
                                                    .setEnabled(
                                                            LoginActivity.isPhoneValid(input.toString())
                                                    );

                                        }
                                    })
                            .alwaysCallInputCallback()
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    Log.e("@!!!","OK");

                                    String value = dialog.getInputEditText().getText().toString();

                                    // Sends both id and phone in the update data, each set to the
                                    // new number.
                                    commonUpdate("id", value, "phone", value);
                                }
                            }).show();

                }

                // Name row: 1 to 8 characters, with confirm disabled while the text is empty.
                if (position == 2) {
                    new MaterialDialog
                            .Builder(getActivity())
                            .title("请输入姓名")
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .inputRangeRes(1, 8, R.color.danger)
                            .positiveText("确认")
                            .negativeText("取消")
                            .input("请输入姓名"
                                    , user.getName()
                                    , new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(MaterialDialog dialog, CharSequence input) {
                                            Log.e("@!!!",input.toString());

                                            dialog
                                                    .getActionButton(DialogAction.POSITIVE)
                                                    .setEnabled(
                                                            !StringUtils.isEmpty(input.toString())
                                                    );
                                        }
                                    })
                            .alwaysCallInputCallback()
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    commonUpdate("name", dialog.getInputEditText().getText().toString());
                                }
                            }).show();
                }

                if (position == 3) {
                    // Sex row: preselects the second item only when the stored code is "SF",
                    // otherwise the first; returning true from onSelection accepts the choice.
                    new MaterialDialog.Builder(getActivity())
                            .title("请选择性别")
                            .items("男", "女")
                            .itemsCallbackSingleChoice((!StringUtils.isEmpty(user.getSex()) && user.getSex().equals("SF")) ? 1 : 0
                                    , new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            return true;
                                        }
                                    })
                            .positiveText("确认")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Index 0 maps to "SM" and any other index to "SF", the codes
                                    // that render() reads back.
                                    int idx = dialog.getSelectedIndex();

                                    String sex;
                                    if (idx == 0)
                                        sex = "SM";
                                    else
                                        sex = "SF";

                                    Log.e("@!!!","OK");
                                    Log.e("@!!!",sex);

                                    commonUpdate("sex", sex);
                                }
                            })
                            .negativeText("取消")
                            .show();
                }

                // Birthday row: the picker opens on the stored birthday, or on today when none is
                // stored.
                if (position == 4) {

                    DateTime time;
                    if (user.getBirthday() == null)
                        time = new DateTime();
                    else
                        time = new DateTime(user.getBirthday());

                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                                    // The picker's month is zero-based while Joda's is one-based,
                                    // hence the +1 here and the -1 below; e.g. picking May gives
                                    // monthOfYear 4, which is stored as month 5.
                                    DateTime dt = (new DateTime())
                                            .withYear(year)
                                            .withMonthOfYear(monthOfYear + 1)
                                            .withDayOfMonth(dayOfMonth);

                                    commonUpdate("birthday", dt.toString("yyyy-MM-dd"));
                                }
                            },
                            time.getYear(),
                            time.getMonthOfYear() - 1,
                            time.getDayOfMonth());
                    // Dates after today cannot be picked.
                    dpd.setMaxDate(Calendar.getInstance());
                    dpd.vibrate(false);
                    dpd.show(getFragmentManager(), "DatePicker");

                }

            }
        };
    }

    /**
     * Listener for the action list; it opens the password change screen whichever row was tapped.
     */
    @NonNull
    private View.OnClickListener getActionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Other request codes and cancelled picks are passed to the superclass only.
        if(requestCode == this.PICK_PHOTO_RES_CODE && resultCode == Activity.RESULT_OK){

            // The gallery URI is turned into a file path, then the image is shrunk into a new jpg
            // file bounded by IMAGE_MAX_SIZE before upload.
            String path = PhotoPickerView.getPhotoPath(getActivity(), data.getData());
            File origin = new File(path);
            File compressed = null;
            try {
                compressed = Helper.resizeImage(origin, PhotoPickerView.createImageFile(getActivity(), "jpg"), Constants.IMAGE_MAX_SIZE, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An IOException leaves compressed null, so the user sees a toast and nothing is
            // uploaded.
            if(compressed == null){
                Toast.makeText(getActivity(),"图片压缩失败",Toast.LENGTH_SHORT).show();
                return;
            }

            // One HUD covers both the upload and the profile update that follows it; every ending
            // path below dismisses it.
            final KProgressHUD hud = KProgressHUD
                    .create(getActivity())
                    .setCancellable(false)
                    .show();
            // Uploads the compressed file as the multipart field photo; the progress listener is
            // empty, so no progress is shown.
            VolleyManager.getMultipartRequest(
                    "api/file/add",
                    (new Parameter())
                            .put("photo", compressed)
                            .toHash(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            String fileId = null;

                            try {
                                // Reads the data array of uploaded files and takes the id of the
                                // first; a malformed body or an empty list ends in the catch and
                                // leaves fileId null.
                                JSONObject obj = new JSONObject(response);
                                JSONArray jsonData = obj.getJSONArray("data");
                                List<ModelFile> files = GsonParser
                                        .getGson()
                                        .fromJson(
                                                jsonData.toString(),
                                                ModelFile.getListTypeToken().getType()
                                        );

                                fileId = files.get(0).get_id();

                            } catch (JSONException | RuntimeException e) {
                                e.printStackTrace();
                            }

                            // The staff record is updated to point at the new file only when an id
                            // was found; otherwise the upload counts as failed.
                            if (!StringUtils.isEmpty(fileId)) {

                                Parameter params = new Parameter();
                                params.put("id", user.get_id())
                                        .put("data", new Parameter("photo", fileId));
                                VolleyManager.getJsonRequest(
                                        Request.Method.POST,
                                        "api/staff/update",
                                        params,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {

                                                // A reply with an error object shows its message and
                                                // leaves the session user unchanged.
                                                GsonParser<BasicModel> result = GsonParser.fromJson(response, BasicModel.getTypeToken());
                                                if (null != result.getError()) {
                                                    //返回错误信息
                                                    new MaterialDialog
                                                            .Builder(getActivity())
                                                            .title("错误")
                                                            .content(result.getErrorMessage())
                                                            .positiveText(R.string.close)
                                                            .show();
                                                } else {//修改成功

                                                    //重新保存个人信息至缓存
                                                    SessionManager.clearUser();
                                                    // The reply replaces the cached session user, which
                                                    // render() then reads, so the new avatar URL is
                                                    // built from the returned photo id.
                                                    SessionManager.saveUser(response);
                                                    //页面数据重新渲染
                                                    render();
                                                    Toast.makeText(getActivity(), "头像已经修改", Toast.LENGTH_SHORT).show();
                                                }

                                                hud.dismiss();


                                            }

                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                hud.dismiss();

                                                new MaterialDialog
                                                        .Builder(getActivity())
                                                        .title("错误")
                                                        .content(R.string.request_failed)
                                                        .positiveText(R.string.close)
                                                        .show();
                                            }
                                        });


                            } else {
                                hud.dismiss();
                                Toast.makeText(getActivity(), "图片上传失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    },

                    new AuthMultipartRequest.MultipartProgressListener() {
                        // The progress callback receives bytes sent and a percentage but does
                        // nothing with them.
                        @Override
                        public void onProgress(long transfered, int progress) {

                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hud.dismiss();

                            new MaterialDialog
                                    .Builder(getActivity())
                                    .title("错误")
                                    .content(R.string.request_failed)
                                    .positiveText(R.string.close)
                                    .show();
                        }
                    });
        }
    }
    /**
     * Logout button: asks for confirmation in a dialog that cannot be dismissed by tapping
     * outside, then posts the logout request with no parameters.
     */
    @OnClick(R.id.profile_layout_button)
    public void onClick() {

        new MaterialDialog.Builder(getActivity())
                .content("确认退出登录吗?")
                .cancelable(false)
                .positiveText("确定")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        final KProgressHUD hud = KProgressHUD
                                .create(getActivity())
                                .setCancellable(false)
                                .show();
                        VolleyManager.getJsonRequest(
                                Request.Method.POST,
                                "api/account/logout",
                                null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // Local teardown runs only after the server confirms
                                        // logout; on failure the user stays signed in and sees an
                                        // error dialog.
                                        LocationService.stop(getActivity().getApplicationContext());
                                        SharedData.getInstance().push(Constants.STATUS_STORE_KEY, "off");
                                        // Uses the fragment's cached user id, read before the
                                        // session is cleared below.
                                        PushManager.getInstance().unBindAlias(getActivity(), user.get_id(), true);

                                        //清除用户信息
                                        SessionManager.clearUser();
                                        SessionManager.destory();
                                        SharedData.getInstance().destroy();

                                        //重新定位到登录页面
                                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                                        // Starting with NEW_TASK and then calling finish() leaves
                                        // the login screen in place of the current activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                        hud.dismiss();

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hud.dismiss();


                                        new MaterialDialog
                                                .Builder(getActivity())
                                                .title("错误")
                                                .content(R.string.request_failed)
                                                .positiveText(R.string.close)
                                                .show();
                                    }
                                });
                    }
                })
                .show();


    }

    /**
     * Title shown for this page's tab.
     */
    @Override
    public String getTitle(Activity ctx) {
        return ctx.getString(R.string.profile);
    }


    // 更新用户信息
    public void commonUpdate(String... values) {
        // 提交修改
        Parameter params = new Parameter();
        // Wraps the given strings as the data object for the cached user's id; callers here pass
        // key and value in turn, e.g. commonUpdate("sex", "SM"). Success stores the returned
        // record as the session user and re-renders; a server error object or a network failure
        // shows an error dialog and leaves the session user as it was.
        params.put("id", user.get_id())
                .put("data", new Parameter(values));
        final KProgressHUD hud = KProgressHUD
                .create(getActivity())
                .setCancellable(false)
                .show();
        VolleyManager.getJsonRequest(
                Request.Method.POST,
                "api/staff/update",
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The HUD is dismissed after either branch, so it goes away on every
                        // reply.
                        GsonParser<BasicModel> result = GsonParser.fromJson(response, BasicModel.getTypeToken());
                        if (null != result.getError()) {
                            //返回错误信息
                            new MaterialDialog
                                    .Builder(getActivity())
                                    .title("错误")
                                    .content(result.getErrorMessage())
                                    .positiveText(R.string.close)
                                    .show();
                        } else {//修改成功

                            //重新保存个人信息至缓存
                            SessionManager.clearUser();
                            SessionManager.saveUser(response);
                            //页面数据重新渲染
                            render();
                            Toast.makeText(getActivity(), "信息已经修改", Toast.LENGTH_SHORT).show();
                        }

                        hud.dismiss();


                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();

                        new MaterialDialog
                                .Builder(getActivity())
                                .title("错误")
                                .content(R.string.request_failed)
                                .positiveText(R.string.close)
                                .show();
                    }
                });
    }


    //根据保存的岗位key获岗位中文名称
    private String getPositionStr(ModStaff user, JSONObject options) {

        // Looks up the user's position key among the keys of options.category and returns that
        // entry's name. With no matching key the result stays null; any exception, such as a
        // missing category object or null options, gives an empty string.
        String result = null;

        try {

            String pkey = user.getPosition();

            JSONObject groups = options.getJSONObject("category");
            Iterator<?> keys = groups.keys();

            while (keys.hasNext()) {

                String key = (String) keys.next();

                if (key.equals(pkey)) {
                    result = groups.getJSONObject(key).getString("name");

                }
            }
        } catch (Exception e) {

            result = "";
        }
        return result;
    }


    //拼接区域和所属项目名称
    private String getProjectArea(ModStaff user, JSONObject options) {
        // Builds one line per user area as project name, a middle dot and area name, using each
        // area's parent key to find its project. Every project in options that no user area points
        // to is then appended by name alone. Lines are joined with newlines in key iteration
        // order; any exception, such as a null area list or a missing option object, returns an
        // empty string.
        String result = "";
        try {
            List<String> akey = user.getArea();
            List<String> paNames = new ArrayList<>(akey.size());

            List<String> projects = new ArrayList<>();

            // area
            JSONObject projectObj = options.getJSONObject("project");
            JSONObject areaObj = options.getJSONObject("area");
            Iterator<?> aKeys = areaObj.keys();
            while (aKeys.hasNext()) {
                String key = (String) aKeys.next();
                // Example: user areas [a1], area a1 {name: East, parent: p1}, projects p1 {name:
                // Park} and p2 {name: Mall} give the line Park·East, and the second pass adds
                // Mall, so the result is those two lines.
                if (akey.contains(key)) {
                    String aName = areaObj.getJSONObject(key).getString("name");
                    String parent = areaObj.getJSONObject(key).getString("parent");

                    Iterator<?> pKeys = projectObj.keys();
                    while (pKeys.hasNext()) {
                        String pk = (String) pKeys.next();
                        if (pk.equals(parent)) {
                            projects.add(pk);

                            paNames.add(projectObj.getJSONObject(pk).getString("name") + "·" + aName);
                        }
                    }
                }
            }

            // The second pass over all projects adds those not recorded in projects during the
            // area pass.
            Iterator<?> pKeys = projectObj.keys();
            while (pKeys.hasNext()) {
                String pk = (String) pKeys.next();

                if (!projects.contains(pk)) {
                    paNames.add(projectObj.getJSONObject(pk).getString("name"));
                }

            }

            // The join is the last step, so an exception anywhere before it leaves the result
            // empty rather than partly built.
            result = StringUtils.join(paNames, "\n");

        } catch (Exception e) {


        }
        return result;
    }

    /**
     * Builds a file URI with a random UUID name under the activity's external cache directory; the
     * file itself is not created here.
     */
    private Uri getTmpUri() {
        File file = new File(this.getActivity().getExternalCacheDir(), UUID.randomUUID().toString());
        return Uri.fromFile(file);
    }

    /**
     * Converts dp to pixels with the current display density and truncates; e.g. 10dp at density
     * 3.0 gives 30px.
     */
    private int pixel(int dip) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
}
