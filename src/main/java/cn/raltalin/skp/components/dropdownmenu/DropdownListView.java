/*
 * Scrollable white list of dropdown entries tied to one DropdownButton. A Container decides when
 * the list is shown or hidden and hears about selection changes. bind stores the entries, picks
 * the initial current item, wires the button click and calls flush. flush rebuilds every row,
 * marks current with a check and the accent colour, and copies its text onto the button. Tapping a
 * row updates current, rebuilds the list and hides it, then notifies the container only if a
 * different entry was chosen.
 */
package cn.raltalin.skp.components.dropdownmenu;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.raltalin.skp.R;

import java.util.ArrayList;
import java.util.List;

public class DropdownListView extends ScrollView {

    /**
     * The selected entry; it is null only when the bound list is empty.
     */
    public DropdownItemObject current;
    public DropdownButton button;

    private LinearLayout linearLayout;
    private List<DropdownItemObject> list = new ArrayList<>();
    private Container container;

    public DropdownListView(Context context) {
        this(context, null);
    }

    public DropdownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Must be called before the view is used, because flush and the click handlers need the
     * container and button set here. The list is kept by reference, so changing it later needs
     * another bind call to redraw.
     */
    public void bind(List<DropdownItemObject> list, DropdownButton button, final Container container, int selectedId) {
        this.list = list;
        this.button = button;
        this.container = container;
        current = null;
        for (DropdownItemObject item : list) {
            if (item.id == selectedId) {
                current = item;
                break;
            }
        }
        // Falls back to the first entry when no id matches: with ids 1, 2, 3 and selectedId 5, id
        // 1 is selected. An empty list leaves current null and the button text unchanged.
        if (current == null && list.size() > 0) {
            current = list.get(0);
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's checked state, not a field of this class, decides whether a tap
                // opens or closes the list.
                if (DropdownListView.this.button.isChecked()) {
                    container.hide();
                } else {
                    container.show(DropdownListView.this);
                }
            }
        });
        flush();
    }

    private void flush() {
        // Every row is recreated on each call, so selection marks and listeners never go stale,
        // but the cost grows with the list length.
        linearLayout.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < list.size(); i++) {
            final DropdownItemObject item = list.get(i);
            // A 1 px grey divider goes before every row except the first, so n entries get n-1
            // dividers.
            if (i > 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));
                linearLayout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView textView = new TextView(getContext());
            textView.setPadding(padding, padding, padding, padding);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setText(item == current ? item.text + "  ✓" : item.text);
            textView.setTextColor(ContextCompat.getColor(getContext(),
                    item == current ? R.color.colorAccent : R.color.double_dark_gray));
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DropdownItemObject last = current;
                    current = item;
                    flush();
                    container.hide();
                    // Compares by reference, so tapping the already selected row still closes the
                    // list but sends no change notice.
                    if (last != item) {
                        container.onSelectionChanged(DropdownListView.this);
                    }
                }
            });
            linearLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (button != null && current != null) {
            button.setText(current.text);
        }
    }

    public interface Container {
        void show(DropdownListView view);

        void hide();

        void onSelectionChanged(DropdownListView view);
    }
}
