/*
 * Wires the views of a TicketInputActivity to its fields and sends clicks on three of them to the
 * activity's onClick, then undoes both on unbind. For the add button, the save button and the
 * fix-type field, the constructor also keeps the view in a private field and installs a debouncing
 * click listener. unbind nulls the activity fields and uses those kept views to remove the
 * listeners, so it relies on the constructor having finished, and it can succeed only once.
 */
package cn.raltalin.skp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.components.photopicker.PartsInputView;
import cn.raltalin.skp.components.photopicker.PhotoPickerView;

public class TicketInputActivity$$ViewBinder<T extends TicketInputActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TicketInputActivity> implements Unbinder {
    protected T target;

    /**
     * Kept only so unbind can detach the listener after target.btnAdd has been nulled.
     */
    private View view2131558567;

    private View view2131558603;

    private View view2131558574;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.photoList = finder.findRequiredViewAsType(source, R.id.photo_list, "field 'photoList'", PhotoPickerView.class);
      target.numberInput = finder.findRequiredViewAsType(source, R.id.number_input, "field 'numberInput'", EditText.class);
      // The lookup and the cast are separate steps because the same view serves both the field and
      // the click method; the text names both for the failure message.
      View view = finder.findRequiredView(source, R.id.btn_add, "field 'btnAdd' and method 'onClick'");
      target.btnAdd = (Button) finder.castView(view, R.id.btn_add, "field 'btnAdd'");
      view2131558567 = view;
      // DebouncingOnClickListener ignores rapid repeat taps, so doClick runs once per accepted
      // click and hands the view to target.onClick, which tells the views apart by id.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.detailInput = finder.findRequiredViewAsType(source, R.id.detail_input, "field 'detailInput'", EditText.class);
      view = finder.findRequiredView(source, R.id.btn_id_save_info, "field 'btnIdSaveInfo' and method 'onClick'");
      target.btnIdSaveInfo = (Button) finder.castView(view, R.id.btn_id_save_info, "field 'btnIdSaveInfo'");
      view2131558603 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
      target.partGroup = finder.findRequiredViewAsType(source, R.id.part_group, "field 'partGroup'", PartsInputView.class);
      view = finder.findRequiredView(source, R.id.fix_type3_sel, "field 'fixType3Sel' and method 'onClick'");
      // Same pattern as btn_add: the view is found once, cast to EditText, stored for unbind, then
      // given a click listener.
      target.fixType3Sel = (EditText) finder.castView(view, R.id.fix_type3_sel, "field 'fixType3Sel'");
      view2131558574 = view;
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
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.photoList = null;
      target.numberInput = null;
      target.btnAdd = null;
      target.detailInput = null;
      target.btnIdSaveInfo = null;
      target.partGroup = null;
      target.fixType3Sel = null;

      // The listeners are removed through the kept views because the activity fields were nulled
      // just above; otherwise each listener would still hold the target.
      view2131558567.setOnClickListener(null);
      view2131558567 = null;
      view2131558603.setOnClickListener(null);
      view2131558603 = null;
      view2131558574.setOnClickListener(null);
      view2131558574 = null;

      this.target = null;
    }
  }
}
