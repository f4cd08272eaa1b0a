/*
 * A Butter Knife view binder for ProfileFragment. bind creates an InnerUnbinder whose constructor
 * looks up each view by id in source, stores it in the matching target field, and wires the check,
 * click and log-out handlers to target methods. The unbinder keeps the three views that carry
 * listeners, so that unbind can detach those listeners, clear every bound field and drop the
 * target. Each bind must be paired with exactly one unbind, because a second unbind throws.
 */
package cn.raltalin.skp.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import cn.raltalin.skp.R;

// Generated code from Butter Knife. Do not modify!
public class ProfileFragment$$ViewBinder<T extends cn.raltalin.skp.fragment.ProfileFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends cn.raltalin.skp.fragment.ProfileFragment> implements Unbinder {
    protected T target;

    private View view2131558648;

    private View view2131558646;

    private View view2131558651;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.textStatus = finder.findRequiredViewAsType(source, R.id.text_status, "field 'textStatus'", TextView.class);
      // One lookup serves both the field and the listener, which is why the description used in
      // the failure message for a missing id names both.
      View view = finder.findRequiredView(source, R.id.profile_check_in_switch, "field 'profileCheckInSwitch' and method 'OnCheckedChanged'");
      target.profileCheckInSwitch = finder.castView(view, R.id.profile_check_in_switch, "field 'profileCheckInSwitch'");
      view2131558648 = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          // Only the new checked state is forwarded; the button argument is dropped.
          target.OnCheckedChanged(p1);
        }
      });
      view = finder.findRequiredView(source, R.id.profile_layout_check_in, "field 'profileLayoutCheckIn' and method 'OnClicked'");
      target.profileLayoutCheckIn = finder.castView(view, R.id.profile_layout_check_in, "field 'profileLayoutCheckIn'");
      view2131558646 = view;
      // doClick is the hook that DebouncingOnClickListener calls when the view is clicked.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClicked();
        }
      });
      target.imageCurrentAddress = finder.findRequiredViewAsType(source, R.id.image_current_address, "field 'imageCurrentAddress'", ImageView.class);
      target.currentAddress = finder.findRequiredViewAsType(source, R.id.current_address, "field 'currentAddress'", TextView.class);
      target.profileLayoutUserInfo = finder.findRequiredViewAsType(source, R.id.profile_layout_user_info, "field 'profileLayoutUserInfo'", LinearLayout.class);
      target.profileLayoutButton = finder.findRequiredViewAsType(source, R.id.profile_layout_button, "field 'profileLayoutButton'", LinearLayout.class);
      // The log-out button is bound only for its click, so no target field is set or cleared for
      // it.
      view = finder.findRequiredView(source, R.id.btn_log_out, "method 'onClick'");
      view2131558651 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // target is null after a first unbind, so a repeat call fails here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Every bound field is cleared, and then the listeners are removed from the stored views so
      // they no longer call into the fragment.
      target.textStatus = null;
      target.profileCheckInSwitch = null;
      target.profileLayoutCheckIn = null;
      target.imageCurrentAddress = null;
      target.currentAddress = null;
      target.profileLayoutUserInfo = null;
      target.profileLayoutButton = null;

      ((CompoundButton) view2131558648).setOnCheckedChangeListener(null);
      view2131558648 = null;
      view2131558646.setOnClickListener(null);
      view2131558646 = null;
      view2131558651.setOnClickListener(null);
      view2131558651 = null;

      this.target = null;
    }
  }
}
