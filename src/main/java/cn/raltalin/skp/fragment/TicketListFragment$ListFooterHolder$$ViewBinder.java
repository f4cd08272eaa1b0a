/*
 * Connects a TicketListFragment.ListFooterHolder to its footer row: a circular progress view and a
 * "no more" text. Both are looked up by id and type and cleared on unbind.
 */
package cn.raltalin.skp.fragment;

import android.widget.TextView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class TicketListFragment$ListFooterHolder$$ViewBinder<T extends TicketListFragment.ListFooterHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketListFragment.ListFooterHolder> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // The progress view comes from the com.github.rahatarmanahmed.cpv library, so the layout
      // must use that class for this id or the typed lookup throws.
      target.progressIndicator = finder.findRequiredViewAsType(source, R.id.progress_indicator, "field 'progressIndicator'", CircularProgressView.class);
      target.textNoMore = finder.findRequiredViewAsType(source, R.id.text_no_more, "field 'textNoMore'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Unbind runs only once; a second call finds target null and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.progressIndicator = null;
      target.textNoMore = null;

      this.target = null;
    }
  }
}
