/*
 * Connects EquipmentDetailActivity's view fields to the views in its layout and wires the save
 * button to the activity's onClick, then undoes all of it on request. bind passes the finder,
 * target and source to InnerUnbinder, whose constructor does every lookup and sets the listener.
 * The returned Unbinder may be used once: unbind clears the stored target, and a second call
 * throws IllegalStateException.
 */
package cn.raltalin.skp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class EquipmentDetailActivity$$ViewBinder<T extends EquipmentDetailActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends EquipmentDetailActivity> implements Unbinder {
    protected T target;

    /**
     * The save button is kept here as well as in target.btnSave, so unbind can still detach its
     * listener after it has nulled the activity's field.
     */
    private View btnSaveView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // Each required lookup fails if the id is absent from source or the view is not of the
      // requested type; the quoted text names the field in that error.
      target.equipmentName = finder.findRequiredViewAsType(source, R.id.equipment_name, "field 'equipmentName'", EditText.class);
      target.equipmentModel = finder.findRequiredViewAsType(source, R.id.equipment_model, "field 'equipmentModel'", EditText.class);
      target.equipmentSerialNumber = finder.findRequiredViewAsType(source, R.id.equipment_serial_number, "field 'equipmentSerialNumber'", EditText.class);
      target.customerName = finder.findRequiredViewAsType(source, R.id.customer_name, "field 'customerName'", EditText.class);
      target.customerPhone = finder.findRequiredViewAsType(source, R.id.customer_phone, "field 'customerPhone'", EditText.class);
      target.projectAreaText = finder.findRequiredViewAsType(source, R.id.project_area_text, "field 'projectAreaText'", TextView.class);
      target.addressText = finder.findRequiredViewAsType(source, R.id.address_text, "field 'addressText'", TextView.class);
      target.roomInput = finder.findRequiredViewAsType(source, R.id.room_input, "field 'roomInput'", EditText.class);
      target.fixTypeText = finder.findRequiredViewAsType(source, R.id.fix_type_text, "field 'fixTypeText'", TextView.class);
      // The button is found once as a plain View, so the same instance serves both the typed
      // btnSave field and the click listener.
      view = finder.findRequiredView(source, R.id.btn_save, "field 'btnSave' and method 'onClick'");
      target.btnSave = finder.castView(view, R.id.btn_save, "field 'btnSave'");
      btnSaveView = view;
      // The debouncing listener ignores repeated clicks in quick succession, so a double tap does
      // not start two save requests.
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
      // A null target means unbind already ran, so a second call fails here instead of touching
      // cleared fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.equipmentName = null;
      target.equipmentModel = null;
      target.equipmentSerialNumber = null;
      target.customerName = null;
      target.customerPhone = null;
      target.projectAreaText = null;
      target.addressText = null;
      target.roomInput = null;
      target.fixTypeText = null;
      target.btnSave = null;

      // Removing the listener drops the button's reference to the anonymous listener, which holds
      // the activity.
      btnSaveView.setOnClickListener(null);
      btnSaveView = null;

      this.target = null;
    }
  }
}
