/*
 * Binds StockApplyActivity's store selector, material container and two buttons, and sends clicks
 * from the selector and both buttons to a single onClick(View) method. Because the three views
 * share one handler, the activity tells them apart by the view it is passed. Each clickable view
 * is also kept in a field of its own, so unbind can detach its listener after nulling the
 * activity's fields. unbind throws if it is called twice.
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

public class StockApplyActivity$$ViewBinder<T extends StockApplyActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends StockApplyActivity> implements Unbinder {
    protected T target;

    /**
     * One field per clickable view; unbind removes each view's listener and then clears the field.
     */
    private View storeSelView;

    private View btnAddMaterielView;

    private View btnSubmitView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // The selector is fetched as a plain View and then cast to the field's declared type;
      // castView fails if the types do not match.
      view = finder.findRequiredView(source, R.id.store_sel, "field 'storeSel' and method 'onClick'");
      target.storeSel = finder.castView(view, R.id.store_sel, "field 'storeSel'");
      storeSelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Passes the clicked view along, so the shared handler can branch on which view it got.
          target.onClick(p0);
        }
      });
      // The material group is not clickable, so it is fetched directly as a LinearLayout and no
      // view is stored for it.
      target.materielGroup = finder.findRequiredViewAsType(source, R.id.materiel_group, "field 'materielGroup'", LinearLayout.class);
      view = finder.findRequiredView(source, R.id.btn_add_materiel, "field 'btnAddMateriel' and method 'onClick'");
      target.btnAddMateriel = finder.castView(view, R.id.btn_add_materiel, "field 'btnAddMateriel'");
      btnAddMaterielView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.btn_submit, "field 'btnSubmit' and method 'onClick'");
      target.btnSubmit = finder.castView(view, R.id.btn_submit, "field 'btnSubmit'");
      btnSubmitView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.storeSel = null;
      target.materielGroup = null;
      target.btnAddMateriel = null;
      target.btnSubmit = null;

      // Listeners are removed in the order they were set, which releases each view's hold on the
      // activity.
      storeSelView.setOnClickListener(null);
      storeSelView = null;
      btnAddMaterielView.setOnClickListener(null);
      btnAddMaterielView = null;
      btnSubmitView.setOnClickListener(null);
      btnSubmitView = null;

      this.target = null;
    }
  }
}
