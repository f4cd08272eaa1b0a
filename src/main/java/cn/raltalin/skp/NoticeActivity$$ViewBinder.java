/*
 * Looks up NoticeActivity's pull-to-refresh container, notice list and no-data text in its layout
 * and stores them in the activity's fields; unbind sets them back to null. No click listeners are
 * wired, so no extra view references are kept. unbind may run only once, because a second call
 * finds the target cleared and throws.
 */
package cn.raltalin.skp;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class NoticeActivity$$ViewBinder<T extends NoticeActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends NoticeActivity> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup fails at bind time if the id is missing or the view has another type; the
      // quoted text names the field in that error.
      target.pullRefresh = finder.findRequiredViewAsType(source, R.id.pullRefresh, "field 'pullRefresh'", SwipeRefreshLayout.class);
      target.noticeList = finder.findRequiredViewAsType(source, R.id.noticeList, "field 'noticeList'", RecyclerView.class);
      target.noDataTip = finder.findRequiredViewAsType(source, R.id.no_data_tip, "field 'noDataTip'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.pullRefresh = null;
      target.noticeList = null;
      target.noDataTip = null;

      this.target = null;
    }
  }
}
