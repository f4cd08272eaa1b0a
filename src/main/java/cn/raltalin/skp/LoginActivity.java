/*
 * Signs a staff member in with a phone number and a password. A click on the login button runs
 * attemptLogin, which checks both inputs locally and then posts them to the login endpoint. On
 * success the response is stored as the session user, a push alias flag is set, and MainActivity
 * replaces this screen. Input problems are shown on the fields, while server and network errors
 * appear in a dialog.
 */
package cn.raltalin.skp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.util.SharedData;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends AppCompatActivity {

    @BindView(R.id.phone)
    EditText phone;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.btn_login)
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        setTitle("登录");
    }

    @OnClick(R.id.btn_login)
    public void onClick() {
        attemptLogin();
    }

    /**
     * 11位手机号
     */
    public static boolean isPhoneValid(String phone) {
        // The pattern needs exactly 11 digits starting with 1: "10000000000" passes, while the
        // 10-digit "1000000000" and anything starting with another digit fail. Null is rejected
        // instead of throwing.
        return phone != null && phone.matches("^1\\d{10}$");
    }

    private void attemptLogin() {
        // Clears the errors from a previous attempt, so only the current problems are shown.
        phone.setError(null);
        password.setError(null);

        // The phone is trimmed but the password is not, so leading or trailing spaces in a
        // password are kept.
        String phoneValue = phone.getText().toString().trim();
        String passwordValue = password.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked before the phone, so when both fail, focusView ends on the phone
        // field because its check runs last.
        if (TextUtils.isEmpty(passwordValue)) {
            password.setError("请输入密码");
            focusView = password;
            cancel = true;
        }

        if (TextUtils.isEmpty(phoneValue)) {
            phone.setError("请输入手机号");
            focusView = phone;
            cancel = true;
        } else if (!isPhoneValid(phoneValue)) {
            phone.setError("手机号格式不正确");
            focusView = phone;
            cancel = true;
        }

        // cancel is set only together with focusView, so requestFocus never runs on null.
        if (cancel) {
            focusView.requestFocus();
            return;
        }

        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        // The phone number is sent under the "id" key, with a fixed "from" value of "app".
        Parameter params = new Parameter("id", phoneValue, "password", passwordValue, "from", "app");
        VolleyManager.getJsonRequest(Request.Method.POST, "api/account/login", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<ModStaff> result = GsonParser.fromJson(response, ModStaff.getTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(LoginActivity.this)
                                    .title("错误")
                                    .content(result.getError().getMessage())
                                    .positiveText(R.string.close)
                                    .show();
                        } else {
                            // The session is saved before MainActivity starts, so the user is
                            // stored when that screen opens; finish then removes login from the
                            // back stack.
                            SessionManager.saveUser(response);
                            // Marks under Constants.PUSH_NEED_BIND_ALIAS that the push alias must
                            // be bound after this login.
                            SharedData.getInstance().push(Constants.PUSH_NEED_BIND_ALIAS, true);
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(LoginActivity.this)
                                .title("错误")
                                .content(R.string.request_failed)
                                .positiveText(R.string.close)
                                .show();
                    }
                });
    }
}
