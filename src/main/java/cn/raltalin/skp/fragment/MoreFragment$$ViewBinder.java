/*
 * Connects MoreFragment.onClick to the three menu entries in its layout and removes those
 * connections on unbind. Each entry gets a debouncing listener that passes the clicked view on, so
 * the fragment tells entries apart by id. The views are kept in this holder rather than on the
 * fragment because unbind needs them to detach the listeners.
 */
package cn.raltalin.skp.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class MoreFragment$$ViewBinder<T extends MoreFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends MoreFragment> implements Unbinder {
    protected T target;

    private View moreWagesView;

    private View moreRepositoryView;

    private View moreEquipmentView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      view = finder.findRequiredView(source, R.id.more_wages, "method 'onClick'");
      moreWagesView = view;
      // ButterKnife's debouncing listener ignores repeat taps that arrive before it re-enables
      // itself, so a quick double tap opens the screen once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.more_repository, "method 'onClick'");
      moreRepositoryView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.more_equipment, "method 'onClick'");
      moreEquipmentView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }

    @Override
    public void unbind() {
      // Checked first so that a second unbind throws instead of calling setOnClickListener on
      // views that were already set to null.
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");

      // Clearing each listener removes its reference to target from the view.
      moreWagesView.setOnClickListener(null);
      moreWagesView = null;
      moreRepositoryView.setOnClickListener(null);
      moreRepositoryView = null;
      moreEquipmentView.setOnClickListener(null);
      moreEquipmentView = null;

      this.target = null;
    }
  }
}
