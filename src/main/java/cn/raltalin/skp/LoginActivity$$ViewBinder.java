/*
 * Binds LoginActivity's phone and password inputs and login button to its layout and sends
 * debounced button clicks to the activity's onClick. unbind reverses each step, and because it
 * clears the target it may run only once.
 */
package cn.raltalin.skp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends LoginActivity> implements Unbinder {
    protected T target;

    private View btnLoginView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      target.phone = finder.findRequiredViewAsType(source, R.id.phone, "field 'phone'", EditText.class);
      target.password = finder.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
      // The button view is also kept in btnLoginView, so unbind can clear its listener after
      // nulling the activity's field.
      view = finder.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onClick'");
      target.btnLogin = finder.castView(view, R.id.btn_login, "field 'btnLogin'");
      btnLoginView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A null target means the bindings were already cleared by an earlier unbind call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.phone = null;
      target.password = null;
      target.btnLogin = null;

      // Removing the listener releases the button's reference to the activity.
      btnLoginView.setOnClickListener(null);
      btnLoginView = null;

      this.target = null;
    }
  }
}
