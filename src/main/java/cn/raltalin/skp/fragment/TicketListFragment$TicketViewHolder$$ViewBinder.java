/*
 * Connects a TicketListFragment.TicketViewHolder to the views of one ticket row, checking each by
 * id and class. Unbind clears every field and then target.
 */
package cn.raltalin.skp.fragment;

import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

public class TicketListFragment$TicketViewHolder$$ViewBinder<T extends TicketListFragment.TicketViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketListFragment.TicketViewHolder> implements Unbinder {
    protected T target;

    /**
     * A missing id or a class mismatch throws during construction. A layout change that drops or
     * retypes one of these views therefore fails as soon as a row is bound, and the message
     * carries the quoted field name.
     */
    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.dateInfoPanel = finder.findRequiredViewAsType(source, R.id.date_info_panel, "field 'dateInfoPanel'", LinearLayout.class);
      target.textDate = finder.findRequiredViewAsType(source, R.id.textDate, "field 'textDate'", TextView.class);
      target.textTime = finder.findRequiredViewAsType(source, R.id.textTime, "field 'textTime'", TextView.class);
      // The field is named cardView but its layout id is ticket_card; if either is renamed, the
      // other must be kept in step.
      target.cardView = finder.findRequiredViewAsType(source, R.id.ticket_card, "field 'cardView'", CardView.class);
      target.textNo = finder.findRequiredViewAsType(source, R.id.textNo, "field 'textNo'", TextView.class);
      target.textCustomer = finder.findRequiredViewAsType(source, R.id.textCustomer, "field 'textCustomer'", TextView.class);
      target.textContent = finder.findRequiredViewAsType(source, R.id.textContent, "field 'textContent'", TextView.class);
      target.textStatus = finder.findRequiredViewAsType(source, R.id.textStatus, "field 'textStatus'", TextView.class);
      target.imageLevel = finder.findRequiredViewAsType(source, R.id.imageLevel, "field 'imageLevel'", ImageView.class);
      target.imageDollar = finder.findRequiredViewAsType(source, R.id.imageDollar, "field 'imageDollar'", ImageView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Every field is set to null and then target, so a second unbind throws instead of repeating
      // the work.
      target.dateInfoPanel = null;
      target.textDate = null;
      target.textTime = null;
      target.cardView = null;
      target.textNo = null;
      target.textCustomer = null;
      target.textContent = null;
      target.textStatus = null;
      target.imageLevel = null;
      target.imageDollar = null;

      this.target = null;
    }
  }
}
