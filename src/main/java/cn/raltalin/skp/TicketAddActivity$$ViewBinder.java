/*
 * Binds TicketAddActivity's seven input fields and its submit button to the layout, and sends
 * debounced submit clicks to onClick(). The selector fields are bound here as plain EditText; the
 * activity sets up their touch handling itself. unbind nulls every bound field, detaches the
 * submit listener, and throws IllegalStateException when it is called again.
 */
package cn.raltalin.skp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class TicketAddActivity$$ViewBinder<T extends TicketAddActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketAddActivity> implements Unbinder {
    protected T target;

    private View btnSubmitView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      target.customerInput = finder.findRequiredViewAsType(source, R.id.customer_input, "field 'customerInput'", EditText.class);
      target.phoneInput = finder.findRequiredViewAsType(source, R.id.phone_input, "field 'phoneInput'", EditText.class);
      // The project-area, unit and fix-type selectors are bound as EditText, the same as the
      // free-text inputs.
      target.projectAreaSel = finder.findRequiredViewAsType(source, R.id.project_area_sel, "field 'projectAreaSel'", EditText.class);
      target.unitSel = finder.findRequiredViewAsType(source, R.id.unit_sel, "field 'unitSel'", EditText.class);
      target.roomInput = finder.findRequiredViewAsType(source, R.id.room_input, "field 'roomInput'", EditText.class);
      target.fixTypeSel = finder.findRequiredViewAsType(source, R.id.fix_type_sel, "field 'fixTypeSel'", EditText.class);
      target.contentInput = finder.findRequiredViewAsType(source, R.id.content_input, "field 'contentInput'", EditText.class);
      // The description names both the field and the method, so a missing button reports both in
      // its error.
      view = finder.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onClick'");
      target.btnSubmit = finder.castView(view, R.id.btn_submit, "field 'btnSubmit'");
      btnSubmitView = view;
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
      // Nothing is cleared twice: a null target means an earlier unbind already ran.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.customerInput = null;
      target.phoneInput = null;
      target.projectAreaSel = null;
      target.unitSel = null;
      target.roomInput = null;
      target.fixTypeSel = null;
      target.contentInput = null;
      target.btnSubmit = null;

      // The submit button is the only view given a listener, so it is the only one that needs
      // detaching.
      btnSubmitView.setOnClickListener(null);
      btnSubmitView = null;

      this.target = null;
    }
  }
}
