/*
 * Looks up each required view of a RepositoryActivity layout by resource id and assigns it to the
 * matching activity field, then clears those fields again on unbind. bind hands all the work to
 * InnerUnbinder, whose constructor does every lookup at once and keeps the target so unbind can
 * null the same fields later. unbind must come after bind and can succeed only once.
 */
package cn.raltalin.skp;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.components.dropdownmenu.DropdownButton;
import cn.raltalin.skp.components.dropdownmenu.DropdownListView;

public class RepositoryActivity$$ViewBinder<T extends RepositoryActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The returned holder has already bound every field in its constructor; the caller keeps it so
    // it can call unbind when the activity's views go away.
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends RepositoryActivity> implements Unbinder {
    /**
     * Non-null while the bindings are live; unbind sets it to null, and that is how a second
     * unbind is detected.
     */
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // findRequiredViewAsType fails instead of returning null when the id is missing or the view
      // has another type; the quoted text names the field in that failure message.
      target.chooseDic1 = finder.findRequiredViewAsType(source, R.id.chooseDic1, "field 'chooseDic1'", DropdownButton.class);
      target.chooseDic2 = finder.findRequiredViewAsType(source, R.id.chooseDic2, "field 'chooseDic2'", DropdownButton.class);
      target.chooseDic3 = finder.findRequiredViewAsType(source, R.id.chooseDic3, "field 'chooseDic3'", DropdownButton.class);
      target.tabs = finder.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", LinearLayout.class);
      // mask needs no cast, so the plain required lookup is used and the field keeps the View
      // type.
      target.mask = finder.findRequiredView(source, R.id.mask, "field 'mask'");
      target.dropdownDic1 = finder.findRequiredViewAsType(source, R.id.dropdownDic1, "field 'dropdownDic1'", DropdownListView.class);
      target.dropdownDic2 = finder.findRequiredViewAsType(source, R.id.dropdownDic2, "field 'dropdownDic2'", DropdownListView.class);
      target.dropdownDic3 = finder.findRequiredViewAsType(source, R.id.dropdownDic3, "field 'dropdownDic3'", DropdownListView.class);
      target.lemmaList = finder.findRequiredViewAsType(source, R.id.lemmaList, "field 'lemmaList'", RecyclerView.class);
      target.mPullRefresh = finder.findRequiredViewAsType(source, R.id.pullRefresh, "field 'mPullRefresh'", SwipeRefreshLayout.class);
      target.addLemmaBtn = finder.findRequiredViewAsType(source, R.id.addLemmaBtn, "field 'addLemmaBtn'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A repeated call finds target already null and throws instead of silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.chooseDic1 = null;
      target.chooseDic2 = null;
      target.chooseDic3 = null;
      target.tabs = null;
      target.mask = null;
      target.dropdownDic1 = null;
      target.dropdownDic2 = null;
      target.dropdownDic3 = null;
      target.lemmaList = null;
      target.mPullRefresh = null;
      target.addLemmaBtn = null;

      // Clearing the reference last lets the activity be collected and marks this holder as spent.
      this.target = null;
    }
  }
}
