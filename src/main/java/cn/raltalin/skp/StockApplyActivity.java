/*
 * Lets an engineer file a request to draw materiel from, or return it to, one of their stores,
 * with the direction set by the launching intent. The engineer's store list is loaded first.
 * Picking a store resets the chosen rows and fetches that store's stock (`mStorageList`) and a map
 * of materiel ids to name and parent (`mMaterielInfo`). The add button opens a tree, built by
 * following each stocked item up its parent chain, where only leaf items can be ticked. Each
 * ticked item becomes an input row in `materielGroup`, keyed by its id. Submit reads the rows,
 * posts them, and on success notifies listeners and closes. The order is fixed: store, then
 * materiel info, then rows, then submit.
 */
package cn.raltalin.skp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.fragment.StockFragment;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModStorage;
import cn.raltalin.skp.model.ModStore;
import cn.raltalin.skp.sdk.model.BasicModel;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Dialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领料/退料申请
 */
public class StockApplyActivity extends AppCompatActivity {

    @BindView(R.id.store_sel)
    EditText storeSel;
    @BindView(R.id.materiel_group)
    LinearLayout materielGroup;
    @BindView(R.id.btn_add_materiel)
    Button btnAddMateriel;
    @BindView(R.id.btn_submit)
    Button btnSubmit;

    /**
     * Request direction read from the intent; it defaults to the receive type and is sent as the
     * "type" value when fetching stock and when submitting.
     */
    int mType;
    List<ModStore> mStoreList = new ArrayList<>();
    /**
     * Stock items of the selected store; each one's materiel id is the starting point of a branch
     * in the selection tree.
     */
    List<ModStorage> mStorageList = new ArrayList<>();
    /**
     * Empty text means no store has been chosen yet; the add button checks this together with
     * mMaterielInfo.
     */
    String mSelectedStoreId = "";
    /**
     * Map from materiel id to an object with at least "name" and "parent". It is null until a
     * fetch for the current store succeeds, and it is reset to null when a new fetch starts.
     */
    JSONObject mMaterielInfo;
    /**
     * Created when the selection dialog is built and read later by that dialog's positive callback
     * to collect the ticked nodes.
     */
    private AndroidTreeView tView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_apply);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mType = getIntent().getIntExtra("type", StockFragment.RECEIVE_MATERIEL_TYPE);
        setTitle(mType == StockFragment.RECEIVE_MATERIEL_TYPE ? "领料申请" : "退料申请");
        loadStores();
    }

    private void loadStores() {
        // Stores are filtered by the signed-in user's id as engineer, and limit is set to
        // Integer.MAX_VALUE so the whole list comes back in one page.
        Parameter params = new Parameter("condition", new Parameter("engineerId", SessionManager.getUser().get_id()));
        params.put("limit", Integer.MAX_VALUE);
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/store/list", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        GsonParser<ModStore> result = GsonParser.fromJson(response, ModStore.getListTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(StockApplyActivity.this).content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            // Until this arrives, the store dialog has no entries; a failed load
                            // leaves the list empty.
                            mStoreList = result.getData().getItems();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new MaterialDialog.Builder(StockApplyActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    @OnClick({R.id.store_sel, R.id.btn_add_materiel, R.id.btn_submit})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.store_sel:
                showStoreSelectDialog();
                break;
            case R.id.btn_add_materiel:
                // Adding is blocked both before a store is chosen and while its materiel info is
                // missing, which happens during a fetch or after a failed one.
                if ("".equals(mSelectedStoreId) || mMaterielInfo == null) {
                    new MaterialDialog.Builder(this)
                            .title("错误").content("请先选择分仓")
                            .positiveText(R.string.close).show();
                } else {
                    showMaterielSelectDialog();
                }
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    public void showStoreSelectDialog() {
        List<String> items = new ArrayList<>();
        for (ModStore s : mStoreList) {
            items.add(s.getName());
        }
        // Opens with no preselected item (-1). The callback acts only on a real selection.
        Dialog.showSelectDialog(
                StockApplyActivity.this, "请选择分仓", items,
                -1,
                null,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int idx = dialog.getSelectedIndex();
                        // The stock is refetched when the store changes, or when the same store is
                        // picked again but its materiel info never arrived, which gives a way to
                        // retry. Re-picking a store that did load does nothing.
                        if (idx != -1 && (!mStoreList.get(idx).get_id().equals(mSelectedStoreId) || mMaterielInfo == null)) {
                            mSelectedStoreId = mStoreList.get(idx).get_id();
                            storeSel.setText(mStoreList.get(idx).getName());
                            // Rows from the previous store are dropped because their ids belong to
                            // that store's stock.
                            materielGroup.removeAllViews();
                            fetchMaterielList();
                        }
                    }
                }
        );
    }

    public void fetchMaterielList() {
        // Clearing first keeps the add button disabled until this fetch succeeds.
        mMaterielInfo = null;
        // A non-cancellable progress overlay blocks the screen until the response or error handler
        // dismisses it.
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        Parameter params = new Parameter("storeId", mSelectedStoreId, "type", mType + "");
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/inventory/getMaterielInfo", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<ModStorage> result = GsonParser.fromJson(response, ModStorage.getListTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(StockApplyActivity.this).content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            mStorageList = result.getData().getItems();
                            try {
                                // The id-to-info map arrives in the response options rather than
                                // the item list. If it is missing, an empty object is used, so the
                                // dialog still opens but builds an empty tree.
                                mMaterielInfo = result.getOptions().getJSONObject("materielInfo");
                            } catch (JSONException e) {
                                mMaterielInfo = new JSONObject();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(StockApplyActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    public void showMaterielSelectDialog() {
        final MaterialDialog dialog = Dialog.showCustomDialog(
                StockApplyActivity.this, "请选择物料", R.layout.dialog_materiel_tree,
                null,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only leaf nodes can be ticked, because TreeItemHolder makes every other
                        // node unselectable, so each selected value is a stocked materiel.
                        for (TreeNode node : tView.getSelected()) {
                            IconTreeItem item = (IconTreeItem) node.getValue();
                            // Rows are tagged with the materiel id, so an item that is already
                            // listed is not added twice.
                            if (materielGroup.findViewWithTag(item.id) != null) {
                                continue;
                            }
                            // The row label is the parent's name followed by the item's name in
                            // brackets, e.g. parent "Cable" and item "2m" give "Cable(2m)".
                            String parentText = ((IconTreeItem) node.getParent().getValue()).text;
                            addMaterielRow(item.id, parentText + "(" + item.text + ")");
                        }
                    }
                }
        );

        TreeNode root = TreeNode.root();
        // Shared nodes are looked up by id here, so items with a common ancestor hang under one
        // node instead of duplicating the branch.
        Map<String, TreeNode> treeNodeMap = new HashMap<>();
        try {
            for (ModStorage storage : mStorageList) {
                ArrayList<String> nodes = getMaterielParents(storage.getMaterielId(), null, mMaterielInfo);
                // A chain runs from the item up to the top level. Only chains of five or more ids
                // (the item plus four ancestors) are placed in the tree, and shorter ones are
                // skipped.
                if (nodes.size() >= 5) {
                    TreeNode childNode = null;
                    // The walk goes upward from the item. For chain [m, a, b, c, d], m is created
                    // as a checkable leaf holding the stock amount. Each later id is created or
                    // reused and gets the previous node as a child, and d goes under the root.
                    for (int i = 0; i < nodes.size(); ++i) {
                        String nodeId = nodes.get(i);
                        TreeNode node = treeNodeMap.get(nodeId);
                        if (node == null) {
                            // Leaf status is decided only when a node is first created: it holds
                            // for the first id of a chain. Reusing a node never changes its
                            // status.
                            boolean isLeafNode = (childNode == null);
                            String name = mMaterielInfo.getJSONObject(nodeId).getString("name");
                            node = new TreeNode(new IconTreeItem(nodeId, name, isLeafNode, isLeafNode ? storage.getAmount() : 0))
                                    .setViewHolder(new TreeItemHolder(this));
                            treeNodeMap.put(nodeId, node);
                            // Only a newly created top node is attached to the root; a reused top
                            // node is already attached.
                            if (i == nodes.size() - 1) root.addChild(node);
                        }
                        // The contains check stops a second stock entry for the same chain from
                        // adding the same child twice.
                        if (childNode != null && !node.getChildren().contains(childNode)) {
                            node.addChild(childNode);
                        }
                        childNode = node;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Selection mode must be on for getSelected in the positive callback to return the ticked
        // leaves.
        tView = new AndroidTreeView(this, root);
        tView.setSelectionModeEnabled(true);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        LinearLayout layout = (LinearLayout) dialog.getCustomView().findViewById(R.id.tree_container);
        layout.addView(tView.getView());
    }

    private void addMaterielRow(String id, String name) {
        View row = LayoutInflater.from(this).inflate(R.layout.list_item_apply_materiel, materielGroup, false);
        // The tag carries the materiel id to the duplicate check in the dialog and into the
        // submitted "id" field.
        row.setTag(id);
        ((TextView) row.findViewById(R.id.materiel_name)).setText(name);
        materielGroup.addView(row);
    }

    private void submit() {
        // At least one row is required before anything is validated or sent.
        if (materielGroup.getChildCount() < 1) {
            new MaterialDialog.Builder(this)
                    .title("错误").content("请选择物料")
                    .positiveText(R.string.close).show();
            return;
        }
        JSONArray materielArray = new JSONArray();
        try {
            for (int i = 0; i < materielGroup.getChildCount(); ++i) {
                ViewGroup row = (ViewGroup) materielGroup.getChildAt(i);
                TextView name = (TextView) row.findViewById(R.id.materiel_name);
                EditText amount = (EditText) row.findViewById(R.id.materiel_amount);
                // The amount must be a positive whole number. For example, " 3 " gives 3, while
                // blank, "abc" and "0" all end at 0 and are rejected.
                int num = 0;
                if (!StringUtils.isBlank(amount.getText())) {
                    try {
                        num = Integer.parseInt(amount.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        num = 0;
                    }
                }
                // Validation stops at the first bad row and nothing is sent, so the user fixes
                // rows one at a time, top to bottom.
                if (num <= 0) {
                    new MaterialDialog.Builder(this)
                            .title("错误").content("请填写" + name.getText() + "的数量")
                            .positiveText(R.string.close).show();
                    return;
                }
                JSONObject obj = new JSONObject();
                obj.put("id", row.getTag().toString());
                obj.put("name", name.getText().toString());
                obj.put("amount", num);
                materielArray.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request carries the direction, the selected store id, a fixed "app" origin and the
        // array of {id, name, amount} rows.
        Parameter param = new Parameter("type", mType + "", "store", mSelectedStoreId, "from", "app");
        param.put("materiel", materielArray);
        final KProgressHUD hud = KProgressHUD.create(this).setCancellable(false).show();
        VolleyManager.getJsonRequest(Request.Method.POST, "api/inventory/addApplication", param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<BasicModel> result = GsonParser.fromJson(response, BasicModel.getTypeToken());
                        // On a server-reported error the screen stays open with the rows intact
                        // and shows the server's message.
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(StockApplyActivity.this).title("错误")
                                    .content(result.getError().getMessage()).positiveText(R.string.close)
                                    .show();
                        } else {
                            Toast.makeText(StockApplyActivity.this, "申请已提交", Toast.LENGTH_SHORT).show();
                            // Listeners get the request type so they can refresh the matching list
                            // before this screen closes.
                            EventBus.getDefault().post(new MessageEvents.RefreshApply(mType));
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(StockApplyActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 物料及其各级上级的id, 从物料本身开始, 到最顶级结束
     */
    public static ArrayList<String> getMaterielParents(String materielId, ArrayList<String> parents, JSONObject materielInfo) {
        // Callers pass null to start a new chain, and the recursion passes the same list down so
        // every level appends to it.
        if (parents == null) {
            parents = new ArrayList<>();
        }
        // The contains check ends the walk if an id repeats, so a parent loop in the data cannot
        // recurse forever.
        if (StringUtils.isEmpty(materielId) || materielInfo == null || parents.contains(materielId)) {
            return parents;
        }
        JSONObject info = materielInfo.optJSONObject(materielId);
        // An id missing from the map ends the chain without being added.
        if (info == null) {
            return parents;
        }
        parents.add(materielId);
        String parent = info.optString("parent", "");
        // An empty parent, or the text "null", marks the top level. For example, with m1 → c1 and
        // c1 having an empty parent, the result is [m1, c1].
        if (!StringUtils.isEmpty(parent) && !"null".equals(parent)) {
            getMaterielParents(parent, parents, materielInfo);
        }
        return parents;
    }

    /**
     * Value held by each tree node: the materiel or category id, its display name, whether it is a
     * checkable leaf, and the stock count shown beside leaves.
     */
    public static class IconTreeItem {
        public String id;
        public String text;
        public boolean showSelectBox;
        public int count;

        public IconTreeItem(String id, String text, boolean showSelectBox, int count) {
            this.id = id;
            this.text = text;
            this.showSelectBox = showSelectBox;
            this.count = count;
        }
    }

    public static class TreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItem> {
        /**
         * Refers to the checkbox of the view this holder last created, and is used when selection
         * mode is toggled.
         */
        private CheckBox nodeSelector;

        public TreeItemHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(final TreeNode node, IconTreeItem value) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_tree_node, null, false);
            TextView nodeText = (TextView) view.findViewById(R.id.node_text);
            nodeSelector = (CheckBox) view.findViewById(R.id.node_selector);
            if (value.showSelectBox) {
                nodeText.setText(value.text + "    数量：" + value.count);
                nodeSelector.setVisibility(View.VISIBLE);
                // The checkbox starts from the node's own selected state, and its listener writes
                // changes back to the node, so tView.getSelected reflects what the user ticked.
                nodeSelector.setChecked(node.isSelected());
                nodeSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        node.setSelected(isChecked);
                    }
                });
            } else {
                nodeText.setText(value.text);
                nodeSelector.setVisibility(View.GONE);
                // Non-leaf nodes hide the checkbox and are made unselectable, so only stocked
                // items can be picked.
                node.setSelectable(false);
            }
            return view;
        }

        @Override
        public void toggleSelectionMode(boolean editModeEnabled) {
            // Only leaf nodes respond to the toggle; the checkbox is shown in selection mode and
            // synced to the node's current state.
            if (nodeSelector != null && ((IconTreeItem) mNode.getValue()).showSelectBox) {
                nodeSelector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
                nodeSelector.setChecked(mNode.isSelected());
            }
        }
    }
}
