/*
 * Binds TicketReverseActivity's two radio groups, the free-text input and the two tip labels into
 * the activity's fields. It also attaches a debounced listener to btn_id_reverse that calls the
 * activity's no-argument onClick(). unbind clears those fields, detaches the listener and can run
 * only once.
 */
package cn.raltalin.skp.process;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class TicketReverseActivity$$ViewBinder<T extends TicketReverseActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketReverseActivity> implements Unbinder {
    protected T target;

    /**
     * The reverse button has no field in the activity; this reference exists only so unbind can
     * remove its listener.
     */
    private View btnIdReverseView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.radioGroup = finder.findRequiredViewAsType(source, R.id.radio_group, "field 'radioGroup'", RadioGroup.class);
      target.otherInput = finder.findRequiredViewAsType(source, R.id.other_input, "field 'otherInput'", EditText.class);
      target.radioGroupUser = finder.findRequiredViewAsType(source, R.id.radio_group_user, "field 'radioGroupUser'", RadioGroup.class);
      target.userTip = finder.findRequiredViewAsType(source, R.id.user_tip, "field 'userTip'", TextView.class);
      target.noUserTip = finder.findRequiredViewAsType(source, R.id.no_user_tip, "field 'noUserTip'", TextView.class);
      View view;
      // The description mentions only the method because this view is bound for its click and
      // stored nowhere on the target.
      view = finder.findRequiredView(source, R.id.btn_id_reverse, "method 'onClick'");
      btnIdReverseView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // The clicked view is not passed on, matching the activity's onClick() that takes no
          // arguments.
          target.onClick();
        }
      });
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind finds target already null and throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.radioGroup = null;
      target.otherInput = null;
      target.radioGroupUser = null;
      target.userTip = null;
      target.noUserTip = null;

      btnIdReverseView.setOnClickListener(null);
      btnIdReverseView = null;

      this.target = null;
    }
  }
}
