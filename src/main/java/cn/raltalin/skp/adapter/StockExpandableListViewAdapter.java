/*
 * Feeds an ExpandableListView with one group per store name and, under each group, one row per
 * item JSON object that shows its name and amount. mGroupList and mChildList are parallel lists:
 * the group at index i owns the rows in mChildList.get(i). Both lists must have the same length,
 * or child lookups throw IndexOutOfBoundsException. Views are recycled through convertView and
 * refilled on every call.
 */
package cn.raltalin.skp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.raltalin.skp.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 我的备品：每个仓库一组，组内每行一个备品及其数量
 */
public class StockExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<String> mGroupList;
    /**
     * Both lists are kept by reference, not copied, so edits made by the caller appear after
     * notifyDataSetChanged.
     */
    private List<List<JSONObject>> mChildList;

    public StockExpandableListViewAdapter(Context context, List<String> groupList, List<List<JSONObject>> childList) {
        mContext = context;
        mGroupList = groupList;
        mChildList = childList;
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, so once the data changes the same id can name a different row; that
     * is why ids are not reported as stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.stock_group_item, parent, false);
        }
        TextView storeName = (TextView) convertView.findViewById(R.id.stock_store_name);
        storeName.setText(mGroupList.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.stock_child_item, parent, false);
        }
        JSONObject materiel = mChildList.get(groupPosition).get(childPosition);
        TextView name = (TextView) convertView.findViewById(R.id.stock_materiel_name);
        TextView amount = (TextView) convertView.findViewById(R.id.stock_materiel_amount);
        // optString returns an empty string when a key is absent, so a row missing "name" or
        // "amount" shows a blank instead of throwing. A numeric amount is shown in its string
        // form.
        name.setText(materiel.optString("name"));
        amount.setText(materiel.optString("amount"));
        return convertView;
    }

    /**
     * Rows are display-only: returning false means tapping a row fires no child click.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
