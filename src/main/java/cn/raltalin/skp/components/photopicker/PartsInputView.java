/*
 * A vertical list of editable rows, each inflated from meta_part with child views tagged "name",
 * "count" and "delete". The attribute-based constructors read defaultRowCount and namePlaceholder
 * from XML and then add that many blank rows. init fills the rows from a JSON array of {name,
 * count} objects, adding rows when there are more parts, and pickParts reads the rows back into
 * the same shape. setMode must be called before init, because init applies the read-only state
 * only at its end.
 */
package cn.raltalin.skp.components.photopicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.raltalin.skp.R;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartsInputView extends LinearLayout {

    /**
     * The defaultRowCount attribute overrides this, and init uses it as the threshold above which
     * new rows are appended.
     */
    private int mDefaultRowCount = 3;
    private String mNamePlaceholder = "";
    private Context mContext;
    private boolean mEditMode = true;

    /**
     * Unlike the other constructors, this one adds no rows and leaves mContext unset.
     */
    public PartsInputView(Context context) {
        super(context);
    }

    public PartsInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PartsInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setCustomAttributes(context, attrs, defStyleAttr);
        for (int i=0; i<mDefaultRowCount; ++i){
            addRow(context);
        }
    }

    public void setMode(boolean isEditMode){
        mEditMode = isEditMode;
    }

    public void init(JSONArray parts) throws JSONException {
        int i;
        for (i=0; i<parts.length(); ++i){
            // Rows up to the default count already exist; for example, with 3 default rows and 5
            // parts, indices 3 and 4 each append a row just before it is filled.
            if (i >= mDefaultRowCount){
                addRow(mContext);
            }
            JSONObject obj = parts.getJSONObject(i);
            // getString throws JSONException if a key is absent, and numeric counts such as those
            // written by pickParts are coerced to text.
            String name = obj.getString("name");
            String count = obj.getString("count");

            ViewGroup row = (ViewGroup) getChildAt(i);
            EditText textName = (EditText) row.findViewWithTag("name");
            EditText textCount = (EditText) row.findViewWithTag("count");
            textName.setText(name);
            textCount.setText(count);
        }

        // Read-only mode locks every row, blank default rows included, and hides their delete
        // buttons.
        if (!mEditMode){
            for (i=0; i<getChildCount(); ++i){
                ViewGroup row = (ViewGroup) getChildAt(i);
                EditText textName = (EditText) row.findViewWithTag("name");
                EditText textCount = (EditText) row.findViewWithTag("count");
                Button delBtn = (Button) row.findViewWithTag("delete");
                textName.setEnabled(false);
                textCount.setEnabled(false);
                delBtn.setVisibility(INVISIBLE);
            }
        }
    }

    public void addRow(Context context){
        View meta = LayoutInflater.from(context).inflate(R.layout.meta_part, this, false);
        // The hint is set only when a placeholder attribute was given.
        if (!"".equals(mNamePlaceholder)){
            EditText et = (EditText) meta.findViewWithTag("name");
            et.setHint(mNamePlaceholder);
        }
        addView(meta);
        Button delBtn = (Button) meta.findViewWithTag("delete");
        delBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is the button's direct parent, so the delete button must sit at the top
                // level of meta_part; removing a row shifts every later row down one index.
                ViewGroup row = (ViewGroup) v.getParent();
                ((ViewGroup)row.getParent()).removeView(row);
            }
        });
    }

    private void setCustomAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        Resources.Theme theme = mContext.getTheme();
        // Attributes missing from the XML keep their field defaults; recycle must come after all
        // reads.
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.PartsInputView, defStyleAttr, 0);
        if (array != null) {
            int n = array.getIndexCount();
            for (int i=0; i<n; ++i){
                int attr = array.getIndex(i);
                switch (attr){
                    case R.styleable.PartsInputView_defaultRowCount:
                        mDefaultRowCount = array.getInt(attr, mDefaultRowCount);
                        break;
                    case R.styleable.PartsInputView_namePlaceholder:
                        mNamePlaceholder = array.getString(attr);
                        break;
                    default:
                        break;
                }
            }
            array.recycle();
        }
    }

    public JSONArray pickParts() throws JSONException {
        JSONArray result = new JSONArray();
        for (int i=0; i<getChildCount(); ++i){
            ViewGroup row = (ViewGroup) getChildAt(i);
            EditText textName = (EditText) row.findViewWithTag("name");
            EditText textCount = (EditText) row.findViewWithTag("count");

            // Rows with an empty name are skipped, even if a count was typed.
            if (!StringUtils.isEmpty(textName.getText())){
                JSONObject obj = new JSONObject();
                obj.put("name", textName.getText().toString());

                String count = textCount.getText().toString();
                // For example, name "bolt" with an empty count gives {"name":"bolt","count":0}; a
                // non-numeric count makes parseInt throw NumberFormatException.
                if (StringUtils.isEmpty(count)){
                    obj.put("count", 0);
                }else{
                    obj.put("count", Integer.parseInt(count));
                }
                result.put(obj);
            }
        }
        return result;
    }



    /**
     * 给每一行的名称EditText添加OnTouch监听器
     * @param touchListener
     */
    public void setOnCustomTouchListener(OnTouchListener touchListener){
        // Only rows present at the time of the call get the listener; rows added later by addRow
        // or init do not.
        for(int i=0;i<this.getChildCount();i++){
            ViewGroup row = (ViewGroup) getChildAt(i);
            EditText textName = (EditText) row.findViewWithTag("name");

            textName.setOnTouchListener(touchListener);
        }
    }
}
