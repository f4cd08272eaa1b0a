/*
 * Binds the equipment screen's views into an EquipmentActivity and later clears them. bind returns
 * an InnerUnbinder, and its constructor looks up each required view by id in source, casts it to
 * the expected widget type and assigns the matching target field. No click handlers are installed
 * here, so unbind only nulls the fields and the target reference.
 */
package cn.raltalin.skp;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class EquipmentActivity$$ViewBinder<T extends EquipmentActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends EquipmentActivity> implements Unbinder {
    protected T target;

    /**
     * Each lookup fails at bind time if the layout lacks the id or holds a view of another type,
     * and the error message carries the quoted field name.
     */
    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.projectAreaSel = finder.findRequiredViewAsType(source, R.id.project_area_sel, "field 'projectAreaSel'", EditText.class);
      target.unitSel = finder.findRequiredViewAsType(source, R.id.unit_sel, "field 'unitSel'", EditText.class);
      target.dateArea = finder.findRequiredViewAsType(source, R.id.dateArea, "field 'dateArea'", LinearLayout.class);
      target.roomNumberText = finder.findRequiredViewAsType(source, R.id.room_number_text, "field 'roomNumberText'", EditText.class);
      target.fixTypeSel = finder.findRequiredViewAsType(source, R.id.fix_type_sel, "field 'fixTypeSel'", EditText.class);
      target.searchBtn = finder.findRequiredViewAsType(source, R.id.searchBtn, "field 'searchBtn'", Button.class);
      target.mEquipmentList = finder.findRequiredViewAsType(source, R.id.equipmentList, "field 'mEquipmentList'", RecyclerView.class);
      target.mPullRefresh = finder.findRequiredViewAsType(source, R.id.pullRefresh, "field 'mPullRefresh'", SwipeRefreshLayout.class);
      target.mAddBtn = finder.findRequiredViewAsType(source, R.id.addEquipmentBtn, "field 'mAddBtn'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Calling unbind twice throws, because the first call sets target to null at its end.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.projectAreaSel = null;
      target.unitSel = null;
      target.dateArea = null;
      target.roomNumberText = null;
      target.fixTypeSel = null;
      target.searchBtn = null;
      target.mEquipmentList = null;
      target.mPullRefresh = null;
      target.mAddBtn = null;

      // Dropping target lets the activity be garbage collected even while this unbinder is still
      // referenced.
      this.target = null;
    }
  }
}
