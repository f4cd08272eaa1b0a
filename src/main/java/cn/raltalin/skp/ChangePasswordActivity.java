/*
 * Lets a signed-in user change their password. Tapping submit runs attemptChange, which checks the
 * three fields locally. On failure it marks the offending field and focuses it. Otherwise it shows
 * a non-cancellable progress HUD and sends the old and new passwords to the account
 * change-password endpoint. The response either shows the server's error in a dialog or toasts
 * success and closes the screen, and a network failure shows a generic dialog.
 */
package cn.raltalin.skp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.sdk.model.BasicModel;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * The generated view binder fills these fields during ButterKnife.bind, which needs them to be
     * non-private.
     */
    @BindView(R.id.old_pass)
    EditText oldPass;
    @BindView(R.id.new_pass)

    EditText newPass;
    @BindView(R.id.new_pass_confirm)
    EditText newPassConfirm;
    @BindView(R.id.btn_submit)
    Button btnSubmit;
    @BindView(R.id.register_form)
    LinearLayout registerForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Binding must follow setContentView, because the views are looked up in the inflated
        // layout.
        ButterKnife.bind(this);

        setTitle("修改密码");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @OnClick(R.id.btn_submit)
    public void onClick() {
        attemptChange();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void attemptChange() {
        // Reset errors.
        oldPass.setError(null);
        newPass.setError(null);
        newPassConfirm.setError(null);

        String oldPassword = oldPass.getText().toString();
        String password1 = newPass.getText().toString();
        String password2 = newPassConfirm.getText().toString();


        // cancel records whether any check failed, and focusView holds the field to focus; the
        // last assignment wins.
        boolean cancel = false;
        View focusView = null;


        // Only the first failing case of this chain is flagged, in this order: empty old password,
        // empty new password, mismatched confirmation. For example, an empty old password with a
        // mismatched confirmation marks only oldPass.
        if (TextUtils.isEmpty(oldPassword)) {
            oldPass.setError("请输入旧密码");
            focusView = oldPass;
            cancel = true;
        } else if (TextUtils.isEmpty(password1)) {
            newPass.setError("请输入新密码");
            focusView = newPass;
            cancel = true;
        } else if (!password1.equals(password2)) {
            newPassConfirm.setError("两次新密码输入不一致");
            focusView = newPassConfirm;
            cancel = true;
        }

        // The length check runs apart from the chain above, so it can add a second error and take
        // the focus. For example, an empty old password with the new password abc flags both
        // fields but focuses newPass.
        if (!passWordIsValid(password1)) {
            newPass.setError("密码不得少于6位");
            focusView = newPass;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // change password
            final KProgressHUD hud = KProgressHUD.create(this)
                    .setCancellable(false)
                    .show();

            Parameter p = new Parameter("oldPass", oldPassword, "newPass", password1, "newPassConfirm", password2, "from", "app");
            VolleyManager.getJsonRequest(Request.Method.GET, "api/account/change_password", p,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            hud.dismiss();
                            // A non-null error in the parsed body means the server refused the
                            // change even though the request succeeded, and its message is shown
                            // as is.
                            GsonParser<BasicModel> result = GsonParser.fromJson(response, BasicModel.getTypeToken());
                            if (result.getError() != null) {
                                new MaterialDialog.Builder(ChangePasswordActivity.this)
                                        .title("错误")
                                        .content(result.getError().getMessage())
                                        .positiveText(R.string.close)
                                        .show();
                            } else {
                                Toast.makeText(ChangePasswordActivity.this, "修改成功,下次登录请使用新密码.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The HUD cannot be cancelled, so both callbacks must dismiss it or
                            // the screen stays blocked.
                            hud.dismiss();
                            new MaterialDialog.Builder(ChangePasswordActivity.this)
                                    .title("错误")
                                    .content(R.string.request_failed)
                                    .positiveText(R.string.close)
                                    .show();
                        }
                    });
        }
    }

    /**
     * Six or more characters pass: abcdef passes and abcde fails.
     */
    public boolean passWordIsValid(String password) {
        return password.length() >= 6;
    }
}
