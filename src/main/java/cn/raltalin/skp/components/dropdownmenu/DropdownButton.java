/*
 * Draws a clickable horizontal label with a trailing arrow, used as the header of a dropdown.
 * setChecked switches both the colour and the arrow direction to show whether the menu is open.
 * Clicking does not change the state on its own, so whoever handles the click must call
 * setChecked.
 */
package cn.raltalin.skp.components.dropdownmenu;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.raltalin.skp.R;

public class DropdownButton extends LinearLayout {

    private TextView textView;
    private TextView arrowView;
    private boolean checked = false;

    public DropdownButton(Context context) {
        this(context, null);
    }

    public DropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // Converts 10dp to pixels for the current screen density, for example 20 px at density
        // 2.0. The arrow gets half of this as its left gap.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(textView);

        arrowView = new TextView(context);
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        arrowView.setPadding(padding / 2, 0, 0, 0);
        addView(arrowView);

        // Applied here so a new button starts with the unchecked colour and the "▼" arrow; until
        // this call neither text view has a colour or an arrow set.
        setChecked(false);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        int color = ContextCompat.getColor(getContext(), checked ? R.color.colorAccent : R.color.double_dark_gray);
        textView.setTextColor(color);
        arrowView.setTextColor(color);
        arrowView.setText(checked ? "▲" : "▼");
    }
}
