/*
 * Same binding pattern for TicketRefuseActivity. The radio group and text input go into the
 * activity's fields, and a click on the refuse button calls the activity's no-argument onClick().
 * The unbinder keeps the button so unbind can remove its listener, clears the fields, and throws
 * if it is called a second time.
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

public class TicketRefuseActivity$$ViewBinder<T extends TicketRefuseActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketRefuseActivity> implements Unbinder {
    protected T target;

    private View btnIdRefuseView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.radioGroup = finder.findRequiredViewAsType(source, R.id.radio_group, "field 'radioGroup'", RadioGroup.class);
      target.otherInput = finder.findRequiredViewAsType(source, R.id.other_input, "field 'otherInput'", EditText.class);
      View view;
      view = finder.findRequiredView(source, R.id.btn_id_refuse, "method 'onClick'");
      btnIdRefuseView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // The activity's handler takes no view, so the clicked view p0 is dropped.
          target.onClick();
        }
      });
    }

    @Override public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.radioGroup = null;
      target.otherInput = null;

      // Removing the listener releases the captured target before the button reference is dropped.
      btnIdRefuseView.setOnClickListener(null);
      btnIdRefuseView = null;

      this.target = null;
    }
  }
}
