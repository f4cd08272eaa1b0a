package cn.raltalin.skp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host (README, "Run"): the backend stand-in in-process, MainApplication and MainActivity under
 * Robolectric, sign-in through LoginActivity with -Dphone and -Dpassword, then prints the screen it reaches.
 * Not a test (surefire's default patterns skip it): {@code mvn -q test -Dtest=Run -Dphone=13800138000 -Dpassword=123456}
 */
@RunWith(RobolectricTestRunner.class)
public class Run {

    @Test
    public void run() throws Exception {
        TestSupport.startBackend();
        try {
            // nobody signed in yet: MainActivity sends the user to LoginActivity
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            // A missing property gives an empty field, so login stops on a field error instead of
            // hanging.
            login.phone.setText(System.getProperty("phone", ""));
            login.password.setText(System.getProperty("password", ""));
            login.btnLogin.performClick();
            // Ends on any outcome: login finished, a field error, or more than one shown dialog,
            // since a single shown dialog does not end the wait.
            TestSupport.idleUntil(() -> login.isFinishing() || login.phone.getError() != null
                    || login.password.getError() != null || ShadowDialog.getShownDialogs().size() > 1);
            Activity screen = login;
            if (login.isFinishing()) {
                // On success, the MainActivity that login started is built from its intent.
                screen = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                        .setup().get();
            }
            // A fixed two seconds of wall-clock time, not a wait for a particular view.
            long settle = System.currentTimeMillis() + 2000; // let the screen's first requests come back
            TestSupport.idleUntil(() -> System.currentTimeMillis() > settle);
            print(screen);
        } finally {
            TestSupport.stopBackend();
        }
    }

    private static void print(Activity screen) {
        StringBuilder out = new StringBuilder("\n== " + screen.getClass().getSimpleName() + " ==\n");
        out.append("title: ").append(screen.getTitle()).append('\n');
        texts(screen.getWindow().getDecorView(), out);
        // getShownDialogs keeps dialogs that were already dismissed, so only those still showing
        // are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("-- dialog --\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        System.out.println(out);
    }

    /** The visible texts under the view, in layout order; an empty field shows its hint, a password dots,
     * a field's error follows it. */
    private static void texts(View view, StringBuilder out) {
        // Hidden views and views with no visible area on screen are skipped together with their
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A password prints one dot per character and never the text.
            if (text.length() > 0 && text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                out.append(StringUtils.repeat('•', text.length())).append('\n');
            } else if (text.length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
            // The error is printed even when the field is empty.
            if (text.getError() != null) {
                out.append("  ! ").append(text.getError()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
