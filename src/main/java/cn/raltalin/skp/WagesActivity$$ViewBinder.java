/*
 * Wires the wages screen's widgets into a WagesActivity. Each view is looked up in the source by
 * id, cast, and stored in the activity's field. The two date fields and the search button also get
 * click listeners that forward to the activity's onClick. bind returns an InnerUnbinder that does
 * this work in its constructor and keeps the clickable views. Its unbind may run once: it clears
 * the activity's fields and detaches those listeners.
 */
package cn.raltalin.skp;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class WagesActivity$$ViewBinder<T extends cn.raltalin.skp.WagesActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends WagesActivity> implements Unbinder {
    protected T target;

    /**
     * Kept only so unbind can remove the listener on this view; endDateView and searchBtnView
     * serve the same role.
     */
    private View startDateView;

    private View endDateView;

    private View searchBtnView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // A missing view makes findRequiredView fail with this description in its message, so a
      // layout lacking any of these ids cannot be bound.
      view = finder.findRequiredView(source, R.id.startDate, "field 'startDate' and method 'onClick'");
      target.startDate = (EditText) finder.castView(view, R.id.startDate, "field 'startDate'");
      startDateView = view;
      // The debouncing listener drops extra clicks that arrive before the current one has been
      // handled.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.endDate, "field 'endDate' and method 'onClick'");
      target.endDate = (EditText) finder.castView(view, R.id.endDate, "field 'endDate'");
      endDateView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      // These views only display data and get no listeners, so unbind only has to null their
      // fields.
      target.ticketCount = finder.findRequiredViewAsType(source, R.id.ticketCount, "field 'ticketCount'", TextView.class);
      target.cooperateTicketCount = finder.findRequiredViewAsType(source, R.id.cooperateTicketCount, "field 'cooperateTicketCount'", TextView.class);
      target.ticketList = finder.findRequiredViewAsType(source, R.id.ticketList, "field 'ticketList'", RecyclerView.class);
      target.pullRefresh = finder.findRequiredViewAsType(source, R.id.pullRefresh, "field 'pullRefresh'", SwipeRefreshLayout.class);
      target.totalTime = finder.findRequiredViewAsType(source, R.id.totalTime, "field 'totalTime'", TextView.class);
      view = finder.findRequiredView(source, R.id.searchBtn, "field 'searchBtn' and method 'onClick'");
      target.searchBtn = (Button) finder.castView(view, R.id.searchBtn, "field 'searchBtn'");
      searchBtnView = view;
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
      // A second unbind throws here, because the last step of the first call nulls target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.startDate = null;
      target.endDate = null;
      target.ticketCount = null;
      target.cooperateTicketCount = null;
      target.ticketList = null;
      target.pullRefresh = null;
      target.totalTime = null;
      target.searchBtn = null;

      // The anonymous listeners reference target, so they are removed to stop the views keeping
      // the activity after unbind.
      startDateView.setOnClickListener(null);
      startDateView = null;
      endDateView.setOnClickListener(null);
      endDateView = null;
      searchBtnView.setOnClickListener(null);
      searchBtnView = null;
      this.target = null;
    }
  }
}
