package cn.raltalin.skp;

import static cn.raltalin.skp.TestSupport.click;
import static cn.raltalin.skp.TestSupport.content;
import static cn.raltalin.skp.TestSupport.lastMaterialDialog;
import static cn.raltalin.skp.TestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.util.SharedData;

import com.afollestad.materialdialogs.DialogAction;
import com.igexin.sdk.PushManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in, session expiry, change password and log-out, through the app's screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.afterEach();
    }

    /** Fills LoginActivity's form and taps 登录. */
    static LoginActivity submitLogin(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.phone.setText(phone);
        login.password.setText(password);
        login.btnLogin.performClick();
        return login;
    }

    /** Signs in through LoginActivity and opens the MainActivity it starts. */
    static MainActivity signIn(String password) {
        LoginActivity login = submitLogin(TestSupport.PHONE, password);
        TestSupport.idleUntil(login::isFinishing);
        return startNext(login, MainActivity.class);
    }

    /** Waits for a MaterialDialog with this content. */
    static void awaitDialog(String content) {
        TestSupport.idleUntil(() -> lastMaterialDialog() != null
                && content.equals(content(lastMaterialDialog())));
    }

    static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static MainActivity openProfile(MainActivity main) {
        click(main.findViewById(R.id.main_layout_profile));
        return main;
    }

    @Test
    public void signInKeepsTheUserAndOpensMain() {
        MainActivity main = signIn(TestSupport.PASSWORD);

        assertEquals("s1", SessionManager.getUser().get_id());
        assertTrue(SessionManager.getUserOption().optJSONObject("project").has("p1"));
        assertTrue(SessionManager.getCookie().length() > 0);
        assertFalse(main.isFinishing());
        // PUSH_NEED_BIND_ALIAS set: PushReceiver binds the user as the push alias once the client id comes
        TestSupport.idleUntil(() -> "s1".equals(PushManager.getInstance().getAlias()));
        assertFalse(SharedData.getInstance().getBoolean(Constants.PUSH_NEED_BIND_ALIAS));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = submitLogin(TestSupport.PHONE, "654321");
        awaitDialog("手机号或密码错误");
        assertFalse(login.isFinishing());
        assertNull(SessionManager.getUser());
    }

    @Test
    public void badPhoneOrEmptyPasswordKeepsTheForm() {
        LoginActivity login = submitLogin("1380013800", TestSupport.PASSWORD);
        assertEquals("手机号格式不正确", login.phone.getError().toString());
        shadowOf(Looper.getMainLooper()).idle();

        login.phone.setText(TestSupport.PHONE);
        login.password.setText("");
        login.btnLogin.performClick();
        assertEquals("请输入密码", login.password.getError().toString());
        assertNull(login.phone.getError());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(login.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(SessionManager.getUser());
    }

    @Test
    public void expiredSessionReturnsToLogin() {
        MainActivity main = signIn(TestSupport.PASSWORD);
        TestSupport.backend().expireSessions();

        openProfile(main); // asks api/staff/get: HTTP 401
        TestSupport.idleUntil(() -> LoginActivity.class.getName().equals(nextStarted()));

        assertEquals("登录超时，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(SessionManager.getUser());
        assertEquals("", SessionManager.getCookie());
    }

    @Test
    public void changePasswordRefusesAMismatchAndTheNewPasswordSignsIn() {
        MainActivity main = openProfile(signIn(TestSupport.PASSWORD));
        ((LinearLayout) main.findViewById(R.id.profile_layout_button)).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        change.oldPass.setText(TestSupport.PASSWORD);
        change.newPass.setText("654321");
        change.newPassConfirm.setText("654320");
        change.btnSubmit.performClick();
        assertEquals("两次新密码输入不一致", change.newPassConfirm.getError().toString());
        shadowOf(Looper.getMainLooper()).idle();

        change.oldPass.setText("000000");
        change.newPassConfirm.setText("654321");
        change.btnSubmit.performClick();
        awaitDialog("旧密码不正确");
        assertFalse(change.isFinishing());

        change.oldPass.setText(TestSupport.PASSWORD);
        change.btnSubmit.performClick();
        TestSupport.idleUntil(change::isFinishing);
        assertEquals("修改成功,下次登录请使用新密码.", ShadowToast.getTextOfLatestToast());

        LoginActivity old = submitLogin(TestSupport.PHONE, TestSupport.PASSWORD);
        awaitDialog("手机号或密码错误");
        assertFalse(old.isFinishing());
        assertFalse(signIn("654321").isFinishing());
    }

    @Test
    public void logOutReturnsToLoginAndClearsTheSession() {
        MainActivity main = openProfile(signIn(TestSupport.PASSWORD));
        TestSupport.idleUntil(() -> "s1".equals(PushManager.getInstance().getAlias()));
        main.findViewById(R.id.btn_log_out).performClick();
        lastMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idleUntil(main::isFinishing);

        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertNull(SessionManager.getUser());
        assertEquals("", SessionManager.getCookie());
        assertNull(PushManager.getInstance().getAlias());
    }
}
