/*
 * Connects a TicketHungupActivity to its layout. bind looks up the radio group, text input and
 * restart-time view by id, stores them in the activity's fields, and routes clicks on the
 * restart-time view and the hang-up button to the activity's onClick(View). The returned unbinder
 * keeps both clicked views so that unbind can detach their listeners and null the activity's
 * fields. unbind may run once; a second call throws.
 */
package cn.raltalin.skp.process;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class TicketHungupActivity$$ViewBinder<T extends TicketHungupActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketHungupActivity> implements Unbinder {
    protected T target;

    private View restartTimeView;

    private View btnIdHangUpView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // The description string only feeds the error raised when the id is not found in the layout.
      target.radioGroup = finder.findRequiredViewAsType(source, R.id.radio_group, "field 'radioGroup'", RadioGroup.class);
      target.otherInput = finder.findRequiredViewAsType(source, R.id.other_input, "field 'otherInput'", EditText.class);
      // One lookup serves both the field and the listener, so the same view object is cast into
      // restartTime and kept for unbind.
      view = finder.findRequiredView(source, R.id.restart_time, "field 'restartTime' and method 'onClick'");
      target.restartTime = finder.castView(view, R.id.restart_time, "field 'restartTime'");
      restartTimeView = view;
      // The debouncing listener ignores further clicks until the main thread has handled the
      // current one, so a quick double tap does not call onClick twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // The hang-up button has no field on the activity, so only this unbinder holds a reference
      // to it.
      view = finder.findRequiredView(source, R.id.btn_id_hang_up, "method 'onClick'");
      btnIdHangUpView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind finds target already null and throws instead of passing silently.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.radioGroup = null;
      target.otherInput = null;
      target.restartTime = null;

      // Listeners are cleared before the references are dropped because the anonymous listeners
      // capture target. Left in place, they would keep the activity reachable from its views.
      restartTimeView.setOnClickListener(null);
      restartTimeView = null;
      btnIdHangUpView.setOnClickListener(null);
      btnIdHangUpView = null;

      this.target = null;
    }
  }
}
