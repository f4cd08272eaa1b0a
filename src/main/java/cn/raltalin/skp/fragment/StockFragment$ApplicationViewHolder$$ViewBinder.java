/*
 * Fills every view field of a StockFragment.ApplicationViewHolder from one row layout, matching
 * each by id and type. Unbind clears them all, and a second unbind throws.
 */
package cn.raltalin.skp.fragment;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class StockFragment$ApplicationViewHolder$$ViewBinder<T extends StockFragment.ApplicationViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends StockFragment.ApplicationViewHolder> implements Unbinder {
    protected T target;

    /**
     * source is the row view. Each lookup throws if its id is missing or the view is not the
     * requested class, and the message carries the quoted field name.
     */
    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.status = finder.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
      target.no = finder.findRequiredViewAsType(source, R.id.no, "field 'no'", TextView.class);
      target.store = finder.findRequiredViewAsType(source, R.id.store, "field 'store'", TextView.class);
      target.createAt = finder.findRequiredViewAsType(source, R.id.createAt, "field 'createAt'", TextView.class);
      target.materiel = finder.findRequiredViewAsType(source, R.id.materiel, "field 'materiel'", TextView.class);
      target.operationArea = finder.findRequiredViewAsType(source, R.id.operationArea, "field 'operationArea'", LinearLayout.class);
      // Both buttons are bound as Button, so the layout must use Button or a subclass for these
      // ids.
      target.cancelBtn = finder.findRequiredViewAsType(source, R.id.cancelBtn, "field 'cancelBtn'", Button.class);
      target.confirmBtn = finder.findRequiredViewAsType(source, R.id.confirmBtn, "field 'confirmBtn'", Button.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Setting the fields to null drops the holder's references to the row's views, so they
      // cannot be reached through it after unbind.
      target.status = null;
      target.no = null;
      target.store = null;
      target.createAt = null;
      target.materiel = null;
      target.operationArea = null;
      target.cancelBtn = null;
      target.confirmBtn = null;

      this.target = null;
    }
  }
}
