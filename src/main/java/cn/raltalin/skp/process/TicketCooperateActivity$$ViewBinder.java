/*
 * Connects TicketCooperateActivity's annotated views and its submit click to the inflated layout,
 * and later clears them. bind creates an InnerUnbinder, which looks up each view by id, stores it
 * in the target's fields and wires the cooperate button to target.onClick(). unbind nulls those
 * fields and the listener and may run only once.
 */
package cn.raltalin.skp.process;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class TicketCooperateActivity$$ViewBinder<T extends TicketCooperateActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketCooperateActivity> implements Unbinder {
    protected T target;

    private View btnIdCooperateView;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup is required, so a missing id or a view of the wrong class fails here at bind
      // time rather than later.
      target.userTip = finder.findRequiredViewAsType(source, R.id.user_tip, "field 'userTip'", TextView.class);
      target.noUserTip = finder.findRequiredViewAsType(source, R.id.no_user_tip, "field 'noUserTip'", TextView.class);
      target.checkboxGroupUser = finder.findRequiredViewAsType(source, R.id.checkbox_group_user, "field 'checkboxGroupUser'", LinearLayout.class);
      target.radioGroup = finder.findRequiredViewAsType(source, R.id.radio_group, "field 'radioGroup'", RadioGroup.class);
      target.otherInput = finder.findRequiredViewAsType(source, R.id.other_input, "field 'otherInput'", EditText.class);
      View view;
      view = finder.findRequiredView(source, R.id.btn_id_cooperate, "method 'onClick'");
      btnIdCooperateView = view;
      // The debouncing listener ignores repeat clicks until it re-enables itself on the main
      // thread, so one tap submits once.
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
      // A null target means unbind already ran, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.userTip = null;
      target.noUserTip = null;
      target.checkboxGroupUser = null;
      target.radioGroup = null;
      target.otherInput = null;

      // The listener is removed before the reference is dropped, so the button no longer calls
      // back into the activity.
      btnIdCooperateView.setOnClickListener(null);
      btnIdCooperateView = null;

      this.target = null;
    }
  }
}
