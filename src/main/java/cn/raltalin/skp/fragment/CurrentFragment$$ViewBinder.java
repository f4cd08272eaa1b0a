/*
 * Wires CurrentFragment's error tip and empty-data tip to the views with matching ids in the
 * inflated layout, and clears them on unbind. A missing or wrongly typed view makes the lookup
 * throw, with the quoted field name in the message.
 */
package cn.raltalin.skp.fragment;

import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class CurrentFragment$$ViewBinder<T extends CurrentFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends CurrentFragment> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.loadErrorTip = finder.findRequiredViewAsType(source, R.id.load_error_tip, "field 'loadErrorTip'", TextView.class);
      target.noDataTip = finder.findRequiredViewAsType(source, R.id.no_data_tip, "field 'noDataTip'", LinearLayout.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Unbinding can run only once: the first call clears target at its end, so a second call
      // throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.loadErrorTip = null;
      target.noDataTip = null;

      this.target = null;
    }
  }
}
