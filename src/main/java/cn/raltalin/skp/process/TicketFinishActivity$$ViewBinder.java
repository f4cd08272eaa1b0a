/*
 * Binds the views of TicketFinishActivity's layout into the activity's fields and attaches
 * debounced click listeners to five of them. Every listener forwards to the activity's single
 * onClick(View), passing the clicked view. The InnerUnbinder keeps its own references to those
 * five clickable views so it can detach their listeners after the activity's fields are cleared.
 * bind must come before unbind, and calling unbind a second time throws.
 */
package cn.raltalin.skp.process;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;
import cn.raltalin.skp.components.photopicker.PartsInputView;
import cn.raltalin.skp.components.photopicker.PhotoPickerView;

public class TicketFinishActivity$$ViewBinder<T extends TicketFinishActivity> implements ViewBinder<T> {
  /**
   * All lookups happen in the InnerUnbinder constructor, so by the time bind returns every field
   * on the target is filled. The caller has to keep the returned Unbinder to release the views
   * later.
   */
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketFinishActivity> implements Unbinder {
    protected T target;

    /**
     * Kept apart from target.btnAdd because unbind nulls the target's fields before it removes the
     * listeners, and it still needs this reference to do so.
     */
    private View btnAddView;

    private View bornTypeView;

    private View bornType2View;

    private View btnAddFixType3View;

    private View btnIdCooperateView;

    /**
     * Each findRequired* call throws when the id is missing from source. The quoted description,
     * which names the field and method, is used in that error message, so a layout lacking any of
     * these ids fails at bind time rather than later.
     */
    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.photoList = finder.findRequiredViewAsType(source, R.id.photo_list, "field 'photoList'", PhotoPickerView.class);
      View view;
      // The view is looked up once and then cast, so the same instance both fills the field and
      // receives the listener.
      view = finder.findRequiredView(source, R.id.btn_add, "field 'btnAdd' and method 'onClick'");
      target.btnAdd = finder.castView(view, R.id.btn_add, "field 'btnAdd'");
      btnAddView = view;
      // DebouncingOnClickListener suppresses rapid repeat clicks. All five clickable views route
      // to the same onClick(View), so the activity must tell them apart by the view it receives.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.btn_add_fix_type3, "field 'btnAddFixType3' and method 'onClick'");
      target.btnAddFixType3 = finder.castView(view, R.id.btn_add_fix_type3, "field 'btnAddFixType3'");
      btnAddFixType3View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.detailInput = finder.findRequiredViewAsType(source, R.id.detail_input, "field 'detailInput'", EditText.class);
      target.partGroup = finder.findRequiredViewAsType(source, R.id.part_group, "field 'partGroup'", PartsInputView.class);
      target.fixType3Group = finder.findRequiredViewAsType(source, R.id.fix_type3_group, "field 'fixType3Group'", PartsInputView.class);
      view = finder.findRequiredView(source, R.id.btn_id_cooperate, "field 'btnIdCooperate' and method 'onClick'");
      target.btnIdCooperate = finder.castView(view, R.id.btn_id_cooperate, "field 'btnIdCooperate'");
      btnIdCooperateView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.bornSwitch = finder.findRequiredViewAsType(source, R.id.born_switch, "field 'bornSwitch'", CheckBox.class);
      view = finder.findRequiredView(source, R.id.born_type, "field 'bornType' and method 'onClick'");
      target.bornType = finder.castView(view, R.id.born_type, "field 'bornType'");
      bornTypeView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.bornDesc = finder.findRequiredViewAsType(source, R.id.born_desc, "field 'bornDesc'", EditText.class);
      target.bornArea = finder.findRequiredViewAsType(source, R.id.born_area, "field 'bornArea'", LinearLayout.class);
      view = finder.findRequiredView(source, R.id.born_type2, "field 'bornType2' and method 'onClick'");
      target.bornType2 = finder.castView(view, R.id.born_type2, "field 'bornType2'");
      bornType2View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.chargeTypeSel = finder.findRequiredViewAsType(source, R.id.charge_type_sel, "field 'chargeTypeSel'", EditText.class);
      target.chargeTypeArea = finder.findRequiredViewAsType(source, R.id.charge_type_area, "field 'chargeTypeArea'", LinearLayout.class);
      target.creditUnitArea = finder.findRequiredViewAsType(source, R.id.credit_unit_area, "field 'creditUnitArea'", LinearLayout.class);
      target.creditUnitTv = finder.findRequiredViewAsType(source, R.id.credit_unit_tv, "field 'creditUnitTv'", TextView.class);
      target.laborCost = finder.findRequiredViewAsType(source, R.id.labor_cost, "field 'laborCost'", EditText.class);
      target.materielCost = finder.findRequiredViewAsType(source, R.id.materiel_cost, "field 'materielCost'", EditText.class);
      target.otherCost = finder.findRequiredViewAsType(source, R.id.other_cost, "field 'otherCost'", EditText.class);
      target.chargeDetailArea = finder.findRequiredViewAsType(source, R.id.charge_detail_area, "field 'chargeDetailArea'", LinearLayout.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // target is null only after an earlier unbind, so this guard makes unbind usable just once
      // per binding.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.photoList = null;
      target.btnAdd = null;
      target.btnAddFixType3 = null;
      target.detailInput = null;
      target.partGroup = null;
      target.fixType3Group = null;
      target.btnIdCooperate = null;
      target.bornSwitch = null;
      target.bornType = null;
      target.bornDesc = null;
      target.bornArea = null;
      target.bornType2 = null;
      target.chargeTypeSel = null;
      target.chargeTypeArea = null;
      target.creditUnitArea = null;
      target.creditUnitTv = null;
      target.laborCost = null;
      target.materielCost = null;
      target.otherCost = null;
      target.chargeDetailArea = null;

      // Listeners are removed through the saved references, because the matching target fields
      // were nulled just above. This drops the anonymous listeners' hold on the activity.
      btnAddView.setOnClickListener(null);
      btnAddView = null;
      bornTypeView.setOnClickListener(null);
      bornTypeView = null;
      bornType2View.setOnClickListener(null);
      bornType2View = null;
      btnAddFixType3View.setOnClickListener(null);
      btnAddFixType3View = null;
      btnIdCooperateView.setOnClickListener(null);
      btnIdCooperateView = null;

      // Clearing target is what makes a repeated unbind hit the guard above.
      this.target = null;
    }
  }
}
