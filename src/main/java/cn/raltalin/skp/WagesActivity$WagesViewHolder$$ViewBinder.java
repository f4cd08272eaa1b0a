/*
 * Fills a WagesViewHolder's card and three text fields from the row view by id, requiring each
 * view to exist with the right type. bind returns an InnerUnbinder that holds the holder until
 * unbind clears those fields again.
 */
package cn.raltalin.skp;

import android.support.v7.widget.CardView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class WagesActivity$WagesViewHolder$$ViewBinder<T extends cn.raltalin.skp.WagesActivity.WagesViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends WagesActivity.WagesViewHolder> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // No listeners are attached, so unbind only has fields to reset.
      target.wagesCard = finder.findRequiredViewAsType(source, R.id.wages_card, "field 'wagesCard'", CardView.class);
      target.ticketNO = finder.findRequiredViewAsType(source, R.id.ticketNO, "field 'ticketNO'", TextView.class);
      target.fixType3Name = finder.findRequiredViewAsType(source, R.id.fixType3Name, "field 'fixType3Name'", TextView.class);
      target.ticketTime = finder.findRequiredViewAsType(source, R.id.ticketTime, "field 'ticketTime'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Unbinding twice throws here; nulling target at the end is what marks the bindings as
      // cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.wagesCard = null;
      target.ticketNO = null;
      target.fixType3Name = null;
      target.ticketTime = null;

      this.target = null;
    }
  }
}
