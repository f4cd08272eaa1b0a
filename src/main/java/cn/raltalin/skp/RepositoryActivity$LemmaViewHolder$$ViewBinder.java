/*
 * Binds the four views of one lemma list row to the fields of a RepositoryActivity.LemmaViewHolder
 * and nulls them again on unbind. As with the activity binder, the constructor does every lookup
 * and keeps the target, which also guards against a second unbind.
 */
package cn.raltalin.skp;

import android.support.v7.widget.CardView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.ms.square.android.expandabletextview.ExpandableTextView;

public class RepositoryActivity$LemmaViewHolder$$ViewBinder<T extends RepositoryActivity.LemmaViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends RepositoryActivity.LemmaViewHolder> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.lemmaCard = finder.findRequiredViewAsType(source, R.id.lemma_card, "field 'lemmaCard'", CardView.class);
      target.textTitle = finder.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
      target.textType = finder.findRequiredViewAsType(source, R.id.textType, "field 'textType'", TextView.class);
      // textSolution is cast to ExpandableTextView, so the view at this id in the row layout must
      // be of that type or the required lookup fails.
      target.textSolution = finder.findRequiredViewAsType(source, R.id.textSolution, "field 'textSolution'", ExpandableTextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Throws on a repeated unbind, because the first call cleared target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.lemmaCard = null;
      target.textTitle = null;
      target.textType = null;
      target.textSolution = null;

      this.target = null;
    }
  }
}
