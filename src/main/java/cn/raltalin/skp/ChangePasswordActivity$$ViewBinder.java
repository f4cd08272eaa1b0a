/*
 * Wires the change-password screen's views and its submit click into a ChangePasswordActivity,
 * then releases them. bind creates an InnerUnbinder, and its constructor finds each required view
 * in source, stores it on the target's fields and hooks the submit button to target.onClick.
 * unbind nulls those fields and removes the listener, so each unbinder can be unbound once.
 */
package cn.raltalin.skp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ChangePasswordActivity$$ViewBinder<T extends ChangePasswordActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends ChangePasswordActivity> implements Unbinder {
    protected T target;

    /**
     * Keeps the submit button so that unbind can remove the click listener installed on it.
     */
    private View view2131558525;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      target.oldPass = finder.findRequiredViewAsType(source, R.id.old_pass, "field 'oldPass'", EditText.class);
      target.newPass = finder.findRequiredViewAsType(source, R.id.new_pass, "field 'newPass'", EditText.class);
      target.newPassConfirm = finder.findRequiredViewAsType(source, R.id.new_pass_confirm, "field 'newPassConfirm'", EditText.class);
      // One lookup serves both the btnSubmit field and the click listener, so the description
      // names both.
      view = finder.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onClick'");
      target.btnSubmit = (Button) finder.castView(view, R.id.btn_submit, "field 'btnSubmit'");
      view2131558525 = view;
      // The debouncing listener drops taps that arrive before the previous click has been handled,
      // which limits duplicate submits.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick();
        }
      });
      target.registerForm = finder.findRequiredViewAsType(source, R.id.register_form, "field 'registerForm'", LinearLayout.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind fails here, because the first call clears target at its end.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.oldPass = null;
      target.newPass = null;
      target.newPassConfirm = null;
      target.btnSubmit = null;
      target.registerForm = null;

      // Removing the listener drops the anonymous class's reference to target.
      view2131558525.setOnClickListener(null);
      view2131558525 = null;

      this.target = null;
    }
  }
}
