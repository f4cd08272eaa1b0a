/*
 * Binds the activity's views by resource id into its fields, and routes clicks on the save button
 * to the activity's onClick through a debouncing listener. bind does no lookups itself: it returns
 * an InnerUnbinder, and that constructor does every lookup, so the layout must already be set on
 * the source when bind is called. The unbinder keeps the target and the button view until unbind
 * nulls every bound field and removes the listener. A second unbind throws.
 */
package cn.raltalin.skp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class AddLemmaActivity$$ViewBinder<T extends AddLemmaActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new InnerUnbinder<>(target, finder, source);
    }

    /**
     * Holds the target between bind and unbind, and a null target marks an unbinder that has
     * already been cleared.
     */
    protected static class InnerUnbinder<T extends AddLemmaActivity> implements Unbinder {
        protected T target;

        /**
         * Kept separately because unbind nulls target.btnSave before it removes the click listener
         * from this view.
         */
        private View btnSaveView;
        protected InnerUnbinder(final T target, Finder finder, Object source) {
            this.target = target;

            target.selDic1 = finder.findRequiredViewAsType(source, R.id.selDic1, "field 'selDic1'", TextView.class);
            target.selDic2 = finder.findRequiredViewAsType(source, R.id.selDic2, "field 'selDic2'", EditText.class);
            target.selDic3 = finder.findRequiredViewAsType(source, R.id.selDic3, "field 'selDic3'", EditText.class);
            target.selCategory = finder.findRequiredViewAsType(source, R.id.selCategory, "field 'selCategory'", EditText.class);
            target.etTitle = finder.findRequiredViewAsType(source, R.id.etTitle, "field 'etTitle'", EditText.class);
            target.etSolution = finder.findRequiredViewAsType(source, R.id.etSolution, "field 'etSolution'", EditText.class);

            View view;
            // One required lookup serves both the field and the click binding, so a missing view
            // fails here and the message names both uses.
            view = finder.findRequiredView(source, R.id.btnSave, "field 'btnSave' and method 'onClick'");
            target.btnSave = (Button) finder.castView(view, R.id.btnSave, "field 'btnSave'");
            btnSaveView = view;
            // The debouncing listener filters rapid repeated clicks before forwarding to the
            // activity, which lowers the chance of duplicate save requests from one tap.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    target.onClick(view);
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            // Calling unbind twice throws instead of silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.selDic1 = null;
            target.selDic2 = null;
            target.selDic3 = null;
            target.selCategory = null;
            target.etTitle = null;
            target.etSolution = null;
            target.btnSave = null;

            // Removing the listener drops the anonymous listener's reference to the target, so the
            // button no longer keeps the activity reachable.
            btnSaveView.setOnClickListener(null);
            btnSaveView = null;

            this.target = null;
        }
    }
}
