/*
 * Binds the views of one equipment card item into an EquipmentActivity.EquipmentViewHolder and
 * releases them. bind builds an InnerUnbinder whose constructor finds each required view in
 * source, typed as a CardView or TextView, and stores it on the holder. unbind reverses this by
 * nulling every holder field and then its own target.
 */
package cn.raltalin.skp;

import android.support.v7.widget.CardView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class EquipmentActivity$EquipmentViewHolder$$ViewBinder<T extends EquipmentActivity.EquipmentViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends EquipmentActivity.EquipmentViewHolder> implements Unbinder {
    protected T target;

    /**
     * Views are found through finder rather than directly, so the same code serves whatever source
     * object the holder's views come from. A missing id fails here at bind time rather than later,
     * when the item is displayed.
     */
    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.equipmentCard = finder.findRequiredViewAsType(source, R.id.equipment_card, "field 'equipmentCard'", CardView.class);
      target.textProject = finder.findRequiredViewAsType(source, R.id.textProject, "field 'textProject'", TextView.class);
      target.textArea = finder.findRequiredViewAsType(source, R.id.textArea, "field 'textArea'", TextView.class);
      target.textName = finder.findRequiredViewAsType(source, R.id.textName, "field 'textName'", TextView.class);
      target.textModel = finder.findRequiredViewAsType(source, R.id.textModel, "field 'textModel'", TextView.class);
      target.textSerialNumber = finder.findRequiredViewAsType(source, R.id.textSerialNumber, "field 'textSerialNumber'", TextView.class);
      target.textCustomerName = finder.findRequiredViewAsType(source, R.id.textCustomerName, "field 'textCustomerName'", TextView.class);
      target.textCustomerPhone = finder.findRequiredViewAsType(source, R.id.textCustomerPhone, "field 'textCustomerPhone'", TextView.class);
      target.textAddress = finder.findRequiredViewAsType(source, R.id.textAddress, "field 'textAddress'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Guards against a second unbind, which would find target already null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.equipmentCard = null;
      target.textProject = null;
      target.textArea = null;
      target.textName = null;
      target.textModel = null;
      target.textSerialNumber = null;
      target.textCustomerName = null;
      target.textCustomerPhone = null;
      target.textAddress = null;

      // target is cleared last so that the field nulling above still runs on the live holder.
      this.target = null;
    }
  }
}
