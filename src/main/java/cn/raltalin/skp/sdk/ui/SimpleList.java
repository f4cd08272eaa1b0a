/*
 * ArrayAdapter of name-value Pair rows that draws every row as a newly built ListRowView and wires
 * item clicks of a ListView found in the given Activity. Callers add Pairs through the inherited
 * ArrayAdapter methods and call bindListView to fetch the list and attach the click listener.
 * bindListView does not call setAdapter, so the caller still sets this adapter on the returned
 * ListView. A row's image comes from the Pair's bitmap when set; otherwise Glide loads it from
 * imageId, sending the session cookie from SessionManager.
 */
package cn.raltalin.skp.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.raltalin.skp.sdk.network.SessionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

/**
 * 名称-值 形式的简单列表, 绑定到Activity中的ListView
 */
public class SimpleList extends ArrayAdapter<SimpleList.Pair> {

    /**
     * Receives the tapped row view and its adapter position.
     */
    public interface Click {
        void done(View view, int position);
    }

    private final Activity activity;
    private final int listViewId;
    /**
     * Global switch: a row shows the arrow only when this flag and the Pair's own indicator are
     * both true.
     */
    private boolean showIndicator = true;

    public SimpleList(Activity activity, int listViewId) {
        // Resource 0 is passed because getView is overridden and never inflates a layout resource.
        super(activity, 0);
        this.activity = activity;
        this.listViewId = listViewId;
    }

    public void hideIndicator() {
        showIndicator = false;
    }

    public ListView bindListView(final Click click) {
        // The id is looked up in the Activity's current content, so the layout must already be set
        // when this is called.
        ListView listView = (ListView) activity.findViewById(listViewId);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps at positions past the last item, such as a footer view, are not passed on.
                if (click != null && position < getCount()) {
                    click.done(view, position);
                }
            }
        });
        return listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair pair = getItem(position);
        return new ListRowView(getContext(), pair, showIndicator && pair.isIndicator(), true);
    }

    /**
     * Row data: valueColor defaults to black, indicator to false, and imageHeight 0 means the 30
     * dp default size.
     */
    public static class Pair {

        private String name;
        private String value;
        private int valueColor = Color.BLACK;
        private boolean indicator;
        private String imageId;
        private Bitmap bitmap;
        private int imageHeight;

        public Pair(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public Pair(String name, String value, int valueColor) {
            this(name, value);
            this.valueColor = valueColor;
        }

        public Pair(String name, String value, boolean indicator) {
            this(name, value);
            this.indicator = indicator;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /**
         * Only the data changes; the shown row follows on the next getView, for example after
         * notifyDataSetChanged.
         */
        public void setValue(String value) {
            this.value = value;
        }

        public int getValueColor() {
            return valueColor;
        }

        public boolean isIndicator() {
            return indicator;
        }

        /**
         * 图片地址(如VolleyManager.getURL("api/file/image", ...)), 带会话cookie加载
         */
        public String getImageId() {
            return imageId;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * 图片高度(dp)
         */
        public int getImageHeight() {
            return imageHeight;
        }

        public void setImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
        }
    }

    /**
     * 一行: 名称, 值, 可选的图片和指示箭头
     */
    public static class ListRowView extends LinearLayout {

        /**
         * Children are added left to right: the name (at least 80 dp wide), the value taking the
         * remaining width and aligned to the end, then the optional image and the optional arrow.
         */
        public ListRowView(Context context, Pair pair, boolean indicator, boolean multiLine) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(15), dp(12), dp(15), dp(12));

            TextView nameView = new TextView(context);
            nameView.setText(pair.getName());
            nameView.setTextColor(Color.DKGRAY);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            nameView.setMinWidth(dp(80));
            addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView valueView = new TextView(context);
            valueView.setText(pair.getValue());
            valueView.setTextColor(pair.getValueColor());
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            if (!multiLine) {
                valueView.setSingleLine(true);
            }
            // Width 0 with weight 1 gives the value all the space the fixed-size children leave.
            addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            // A bitmap takes precedence over imageId when both are set.
            if (pair.getBitmap() != null || pair.getImageId() != null) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image is square: imageHeight 48 gives 48 dp on both sides, while 0 or less
                // falls back to 30 dp.
                int size = dp(pair.getImageHeight() > 0 ? pair.getImageHeight() : 30);
                LayoutParams lp = new LayoutParams(size, size);
                lp.leftMargin = dp(8);
                addView(imageView, lp);
                if (pair.getBitmap() != null) {
                    imageView.setImageBitmap(pair.getBitmap());
                } else {
                    // The cookie value is read once, when the row is built, and sent as a header
                    // with the image request.
                    GlideUrl url = new GlideUrl(pair.getImageId(), new LazyHeaders.Builder()
                            .addHeader("Cookie", SessionManager.getCookie())
                            .build());
                    Glide.with(context).load(url).into(imageView);
                }
            }

            if (indicator) {
                TextView arrow = new TextView(context);
                arrow.setText("›");
                arrow.setTextColor(Color.GRAY);
                arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.leftMargin = dp(8);
                addView(arrow, lp);
            }
        }

        /**
         * Converts by screen density and truncates: 15 dp at density 1.5 is 22.5, which becomes 22
         * px.
         */
        private int dp(int dip) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
        }
    }
}
