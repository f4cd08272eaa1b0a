/*
 * Lets an engineer submit a ticket's finish request in one PUT to api/ticket/process. The request
 * carries repair notes, photos, service items with counts and parts taken from a chosen store,
 * plus optional costs, payment and additional-ticket details. onCreate reads the ticket extras,
 * initViews starts loading service items and stores, and bindEvents attaches touch listeners that
 * open selection dialogs. Those dialogs store each choice in a field or a view tag, and the submit
 * branch of onClick reads them back, checks them and turns them into parameters. On success it
 * posts refresh events, sends a location once and closes.
 */
package cn.raltalin.skp.process;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.R;
import cn.raltalin.skp.StockApplyActivity;
import cn.raltalin.skp.components.photopicker.ImgSrc;
import cn.raltalin.skp.components.photopicker.PartsInputView;
import cn.raltalin.skp.components.photopicker.PhotoPickerView;
import cn.raltalin.skp.fragment.StockFragment;
import cn.raltalin.skp.helper.location.LocationService;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModCreditAgency;
import cn.raltalin.skp.model.ModFixType;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.model.ModStorage;
import cn.raltalin.skp.model.ModStore;
import cn.raltalin.skp.model.ModTicket;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.TextUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完工申请
 */
public class TicketFinishActivity extends AppCompatActivity {

    /**
     * Ticket id from the launching intent, sent on submit and with the WeChat pay-code request.
     * After a successful submit with an additional ticket, it is replaced by the last related id
     * the server returns.
     */
    private String ticketID;
    /**
     * Ticket number, only sent with the WeChat pay-code request.
     */
    private String ticketNo;
    /**
     * Customer name from the intent, sent as payer for every payment type except credit.
     */
    private String mCustomer;
    /**
     * Parent id used as the condition when initViews loads the service item list.
     */
    private String mFixType;
    /**
     * Project id sent together with the credit agency password, so the agency lookup is made for
     * this ticket's project.
     */
    private String mProject;

    /**
     * When true, the charge areas are shown and submit requires a payment type and a positive cost
     * total. When false, no cost or payment parameters are sent.
     */
    private boolean mIsCharge;

    @BindView(R.id.detail_input)
    EditText detailInput;
    @BindView(R.id.photo_list)
    PhotoPickerView photoList;
    @BindView(R.id.btn_add)
    Button btnAdd;
    /**
     * Part rows. In each row the EditText tagged "name" holds the materiel id in its R.id.tag_id
     * tag, and a sibling EditText is tagged "count".
     */
    @BindView(R.id.part_group)
    PartsInputView partGroup;
    /**
     * Service item rows with the same layout as the part rows; the name field's R.id.tag_id tag
     * holds the chosen fix type id.
     */
    @BindView(R.id.fix_type3_group)
    PartsInputView fixType3Group;
    @BindView(R.id.btn_add_fix_type3)
    Button btnAddFixType3;
    @BindView(R.id.charge_type_area)
    LinearLayout chargeTypeArea;
    @BindView(R.id.charge_detail_area)
    LinearLayout chargeDetailArea;
    @BindView(R.id.charge_type_sel)
    EditText chargeTypeSel;
    @BindView(R.id.credit_unit_area)
    LinearLayout creditUnitArea;
    /**
     * Shows the agency name matched by the credit password; submit sends this text as payer when
     * payment is credit.
     */
    @BindView(R.id.credit_unit_tv)
    TextView creditUnitTv;
    @BindView(R.id.labor_cost)
    EditText laborCost;
    @BindView(R.id.materiel_cost)
    EditText materielCost;
    @BindView(R.id.other_cost)
    EditText otherCost;

    @BindView(R.id.btn_id_cooperate)
    Button btnIdCooperate;

    /**
     * Toggles the additional-ticket section. The first time it is checked, it triggers loading of
     * the staff's fix types.
     */
    @BindView(R.id.born_switch)
    CheckBox bornSwitch;

    @BindView(R.id.born_area)
    LinearLayout bornArea;
    /**
     * Opens the group picker; its tag holds the last chosen index, with -1 meaning none.
     */
    @BindView(R.id.born_type)
    EditText bornType;
    /**
     * Opens the sub type picker for the chosen group; its tag holds the last chosen index and is
     * reset to -1 whenever the group changes.
     */
    @BindView(R.id.born_type2)
    EditText bornType2;
    @BindView(R.id.born_desc)
    EditText bornDesc;

    /**
     * Inflated on the first successful pay-code response and reused by later QR dialogs.
     */
    private View qrcodeView;
    /**
     * Tree built by showMaterielSelectDialog. Its confirm callback reads the selection from this
     * field, so the field is reassigned each time the dialog opens.
     */
    private AndroidTreeView tView;

    /**
     * Group chosen in the born_type picker and sub type chosen in the born_type2 picker. Choosing
     * a different group clears the sub type, and submit requires both when the switch is on.
     */
    ModFixType selectedType, selectedSubType;


    /**
     * Filled by loadTypeData from the staff's allowed groups and fix types. An empty group list is
     * the condition that makes the switch start loading.
     */
    List<ModFixType> mFixTypeGroupList = new ArrayList<>();
    List<ModFixType> mFixTypeList = new ArrayList<>();


    public static final List<String> CHARGE_TYPE = Arrays.asList("挂账", "微信", "现金");

    /**
     * Returns the types whose parent equals parentId, in their original order; a null parentId
     * gives an empty list. Used to list the sub types of the chosen group.
     */
    private static List<ModFixType> getFixTypeByParent(List<ModFixType> types, String parentId) {
        List<ModFixType> result = new ArrayList<>();
        for (ModFixType t : types) {
            if (parentId != null && t.getParent().equals(parentId))
                result.add(t);
        }
        return result;
    }

    /**
     * Maps types to their names in the same order, so an index selected in a dialog also indexes
     * the source list.
     */
    private static List<String> getName(List<ModFixType> types) {
        List<String> result = new ArrayList<>();
        for (ModFixType t : types) {
            result.add(t.getName());
        }
        return result;
    }

    /**
     * Service items loaded in initViews. The field stays null until that request succeeds, and the
     * service row touch listener ignores taps while it is null or empty.
     */
    private List<ModFixType> mFixType3List;

    /**
     * Stores linked to the current engineer, loaded in initViews. The store dialog indexes this
     * list by the chosen position, so it is empty until the response arrives.
     */
    List<ModStore> mStoreList = new ArrayList<>();
    /**
     * Stock rows of the selected store, loaded by fetchMaterielList and turned into the materiel
     * tree.
     */
    List<ModStorage> mStorageList = new ArrayList<>();
    /**
     * An empty string means no store has been chosen. The part touch listener uses this to choose
     * between the store picker and the materiel tree, and the value is sent as fromStore on
     * submit.
     */
    private String mSelectedStoreId = "";

    /**
     * Materiel lookup keyed by id; each entry's name labels a tree node.
     */
    private JSONObject mMaterielInfo;
    private List<Integer> mFixType3IndexList = new ArrayList<>();
    /**
     * Id of the agency matched by the credit password. It is cleared whenever another payment type
     * is picked or a password check fails.
     */
    private String mCreditAgencyId = "";
    /**
     * Payment code: -1 means none chosen, 1 credit (挂账), 2 WeChat (微信), 3 cash (现金).
     * showChargeTypeDialog maps list positions to these codes.
     */
    private int mPayment = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_finish);

        // Binds the annotated views and the @OnClick handler, so it must run before any of those
        // fields is used.
        ButterKnife.bind(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.finish);

        // Extras are read without null checks, so the launching intent must supply a bundle;
        // is_charge falls back to false.
        Bundle bundle = this.getIntent().getExtras();
        ticketID = bundle.getString("id");
        mCustomer = bundle.getString("customer");
        ticketNo = bundle.getString("no");
        mFixType = bundle.getString("fix_type");
        mProject = bundle.getString("project");
        mIsCharge = bundle.getBoolean("is_charge", false);
        initViews();
        bindEvents();

    }


    public void initViews() {
        // Starts the photo picker with no existing images.
        photoList.build(this, ImgSrc.listFromImgIdArray(new String[0]));
        if (mIsCharge) {
            chargeTypeArea.setVisibility(View.VISIBLE);
            chargeDetailArea.setVisibility(View.VISIBLE);
        } else {
            chargeTypeArea.setVisibility(View.GONE);
            chargeDetailArea.setVisibility(View.GONE);
        }
        // This HUD is dismissed only by the service item request. The store request below runs
        // alongside it without its own HUD.
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        // Asks for the fix types whose parent is the ticket's fix type; these become the service
        // items offered in every row.
        Parameter params = new Parameter("condition", new Parameter("parent", mFixType));
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/fix_type/list", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<ModFixType> result = GsonParser.fromJson(response, ModFixType.getListTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(TicketFinishActivity.this).content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            // Once set, the service row listeners start opening the picker.
                            mFixType3List = result.getData().getItems();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(TicketFinishActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
        // Asks for every store linked to the logged-in engineer; a limit of Integer.MAX_VALUE
        // requests them all in one page.
        Parameter params2 = new Parameter("condition", new Parameter("engineerId", SessionManager.getUser().get_id()));
        params2.put("limit", Integer.MAX_VALUE);
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/store/list", params2,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        GsonParser<ModStore> result = GsonParser.fromJson(response, ModStore.getListTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(TicketFinishActivity.this).content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            mStoreList = result.getData().getItems();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new MaterialDialog.Builder(TicketFinishActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    public void bindEvents() {
        bornSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Loads only while the group list is still empty. If a load returns no groups,
                // checking the switch again loads once more.
                if (isChecked && mFixTypeGroupList.size() < 1)
                    loadTypeData();
                bornArea.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        fixType3Group.setOnCustomTouchListener(fixType3ItemTouchListener());
        // Opens the payment picker when the finger lifts. Returning false lets the EditText still
        // handle the touch itself.
        chargeTypeSel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showChargeTypeDialog();
                }
                return false;
            }
        });
        // Covers the first part row from the layout; rows added later get their listener in
        // onClick.
        partGroup.setOnCustomTouchListener(partGroupItemTouchListener());
    }

    /**
     * Shared by the layout's service row and by each added row. On ACTION_UP it opens the service
     * item picker for the touched name field, which then receives the choice.
     */
    public View.OnTouchListener fixType3ItemTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP
                        && mFixType3List != null
                        && mFixType3List.size() > 0) {
                    showFixTypeDialog(v);
                }
                return false;
            }
        };
    }

    /**
     * Chooses by state. With no store chosen, it opens the store picker. With a store but no stock
     * list or materiel info, it resets the store and shows an error, so the next tap starts over.
     * Otherwise it opens the materiel tree for the touched field.
     */
    public View.OnTouchListener partGroupItemTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ("".equals(mSelectedStoreId))
                        showStoreSelectDialog(v);
                    else if (mStorageList == null
                            || mStorageList.size() <= 0
                            || mMaterielInfo == null) {
                        mSelectedStoreId = "";
                        new MaterialDialog.Builder(TicketFinishActivity.this)
                                .title("错误").content("请先选择分仓")
                                .positiveText(R.string.close).show();
                    } else
                        showMaterielSelectDialog(v);
                }
                return false;
            }
        };
    }

    /**
     * Handles the two additional-ticket pickers, both add-row buttons and the submit button.
     */
    @OnClick({R.id.btn_add, R.id.btn_add_fix_type3, R.id.btn_id_cooperate, R.id.born_type, R.id.born_type2})
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.born_type:
                // The group picker opens only after loadTypeData has filled the group list.
                if (mFixTypeGroupList != null && mFixTypeGroupList.size() > 0) {
                    final String[] typeArray = getName(mFixTypeGroupList).toArray(new String[]{});
                    // The view tag remembers the last chosen index, with -1 or no tag meaning
                    // none, so the dialog reopens with that item selected.
                    int i = bornType.getTag() == null ? -1 : (int) bornType.getTag();
                    new MaterialDialog.Builder(this)
                            .title("请选择")
                            .items(typeArray)
                            .itemsCallbackSingleChoice(
                                    i,
                                    new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                            // Returning true keeps the tapped item selected; the
                                            // choice is applied only when the positive button is
                                            // pressed.
                                            return true;
                                        }
                                    })
                            .positiveText("确定")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (dialog.getSelectedIndex() >= 0) {
                                        bornType.setText(typeArray[dialog.getSelectedIndex()]);
                                        ModFixType mft = mFixTypeGroupList.get(dialog.getSelectedIndex());
                                        // Picking a different group invalidates the old sub type,
                                        // so its text, value and tag are reset. Picking the same
                                        // group again keeps them.
                                        if (selectedType == null || !mft.get_id().equals(selectedType.get_id())) {
                                            selectedType = mFixTypeGroupList.get(dialog.getSelectedIndex());
                                            selectedSubType = null;
                                            bornType2.setText("");
                                            bornType2.setTag(-1);
                                        }
                                    } else {
                                        // With nothing selected, the group text and value are
                                        // cleared.
                                        bornType.setText("");
                                        selectedType = null;
                                    }
                                    // The index is stored even when it is -1, so the next open
                                    // shows no preselection.
                                    bornType.setTag(dialog.getSelectedIndex());
                                }
                            })
                            .negativeText("取消")
                            .show();
                }
                break;
            case R.id.born_type2:
                // The sub type picker opens only after a group is chosen. Its options are the
                // loaded fix types whose parent is that group.
                if (selectedType != null) {
                    final List<ModFixType> subTypes = getFixTypeByParent(mFixTypeList, selectedType.get_id());
                    final String[] subTypeArray = getName(subTypes).toArray(new String[]{});
                    int i = bornType2.getTag() == null ? -1 : (int) bornType2.getTag();
                    new MaterialDialog.Builder(this)
                            .title("请选择")
                            .items(subTypeArray)
                            .itemsCallbackSingleChoice(
                                    i,
                                    new MaterialDialog.ListCallbackSingleChoice() {
                                        @Override
                                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                            return true;
                                        }
                                    })
                            .positiveText("确定")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (dialog.getSelectedIndex() >= 0) {
                                        bornType2.setText(subTypeArray[dialog.getSelectedIndex()]);
                                        // subTypes is the same filtered list the names came from,
                                        // so the selected index matches.
                                        selectedSubType = subTypes.get(dialog.getSelectedIndex());
                                    } else {
                                        bornType2.setText("");
                                        selectedSubType = null;
                                    }
                                    bornType2.setTag(dialog.getSelectedIndex());
                                }
                            })
                            .negativeText("取消")
                            .show();
                }
                break;
            case R.id.btn_add:
                // addRow appends a row. Its name field is then found as the last child and given
                // the same touch listener as the other part rows.
                partGroup.addRow(this);
                final EditText name = (EditText) partGroup.getChildAt(partGroup.getChildCount() - 1).findViewWithTag("name");
                name.setOnTouchListener(partGroupItemTouchListener());
                break;
            case R.id.btn_add_fix_type3:
                fixType3Group.addRow(this);
                // The new service row's name field gets the service picker listener, as the first
                // row did.
                final EditText sub_type_new = (EditText) fixType3Group.getChildAt(fixType3Group.getChildCount() - 1).findViewWithTag("name");
                sub_type_new.setOnTouchListener(fixType3ItemTouchListener());
                break;
            case R.id.btn_id_cooperate:
                // Submit builds the parameters step by step. It returns at the first failed check
                // after showing an error dialog, so nothing is sent until every check passes.
                Parameter param = new Parameter(
                        "id", ticketID,
                        "from", "app",
                        "type", "finish"
                );
                param.put("repair_detail", detailInput.getText().toString());

                // Image ids are sent in picker order; the key is left out when the picker returns
                // null.
                ArrayList<ImgSrc> imgs = photoList.getImageList();
                if (imgs != null) {
                    JSONArray images = new JSONArray();
                    for (int i = 0; i < imgs.size(); i++) {
                        images.put(imgs.get(i).getImgId());
                    }
                    param.put("repair_images", images);
                }

                JSONArray fixType3IdArray = new JSONArray();
                JSONArray fixType3NumArray = new JSONArray();
                Set<String> fixType3IdSet = new HashSet<>();
                // Rows with an empty name are skipped. For the rest, the id comes from the tag set
                // by showFixTypeDialog, and an empty count is sent as 1.
                for (int i = 0; i < fixType3Group.getChildCount(); i++) {
                    ViewGroup row = (ViewGroup) fixType3Group.getChildAt(i);
                    EditText name_ = (EditText) row.findViewWithTag("name");
                    EditText count = (EditText) row.findViewWithTag("count");

                    if (!StringUtils.isEmpty(name_.getText())) {
                        String id = name_.getTag(R.id.tag_id).toString();
                        String num = count.getText().toString();
                        fixType3IdSet.add(id);
                        fixType3IdArray.put(id);

                        if (StringUtils.isEmpty(num))
                            fixType3NumArray.put(1);
                        else
                            fixType3NumArray.put(Integer.parseInt(num));
                    }

                }
                // At least one service item is required.
                if (fixType3IdArray.length() < 1) {
                    new MaterialDialog.Builder(this)
                            .title("错误").content("请选择服务细则")
                            .positiveText(R.string.close).show();
                    return;
                }
                // Duplicates are found by comparing list length with set size. Rows A, B, A give
                // three ids but a set of two, so submit stops.
                if (fixType3IdArray.length() != fixType3IdSet.size()) {
                    new MaterialDialog.Builder(this)
                            .title("错误").content("服务细则有重复项")
                            .positiveText(R.string.close).show();
                    return;
                }
                param.put("fix_type3", fixType3IdArray);
                param.put("fix_type3_num", fixType3NumArray);

                // Parts are optional. Each filled row becomes an object with id, name and count,
                // and an empty count is sent as 0 rather than 1.
                JSONArray materielArray = new JSONArray();
                try {
                    for (int i = 0; i < partGroup.getChildCount(); ++i) {
                        final ViewGroup row = (ViewGroup) partGroup.getChildAt(i);
                        EditText name_ = (EditText) row.findViewWithTag("name");
                        EditText count = (EditText) row.findViewWithTag("count");
                        if (!StringUtils.isEmpty(name_.getText())) {
                            JSONObject obj = new JSONObject();
                            obj.put("id", name_.getTag(R.id.tag_id).toString());
                            obj.put("name", name_.getText().toString());
                            String num = count.getText().toString();
                            if (StringUtils.isEmpty(num))
                                obj.put("count", 0);
                            else
                                obj.put("count", Integer.parseInt(num));

                            materielArray.put(obj);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                param.put("parts", materielArray);
                // Sent even when no store was chosen, as an empty string.
                param.put("fromStore", mSelectedStoreId);

                if (mIsCharge) {
                    // Payment checks and costs apply only to charged tickets.
                    if (mPayment == -1) {
                        new MaterialDialog.Builder(this)
                                .title("错误").content("请选择支付方式")
                                .positiveText(R.string.close).show();
                        return;
                    } else if (mPayment == 1) {
                        // Credit payment needs an agency id from a successful password check.
                        if (("").equals(mCreditAgencyId)) {
                            new MaterialDialog.Builder(this)
                                    .title("错误").content("请输入正确的挂账机构密码")
                                    .positiveText(R.string.close).show();
                            return;
                        }
                    }
                    // Empty cost fields count as 0, and any value that fails to parse stops
                    // submit. For example, labor "50", materiel empty and other "12.5" give a
                    // total of 62.5, which is sent as "62.50". A total of 0 or less is rejected.
                    double lCost = 0;
                    double mCost = 0;
                    double oCost = 0;
                    double total;
                    try {
                        if (!("").equals(laborCost.getText().toString()))
                            lCost = Double.parseDouble(laborCost.getText().toString());
                        if (!("").equals(materielCost.getText().toString()))
                            mCost = Double.parseDouble(materielCost.getText().toString());
                        if (!("").equals(otherCost.getText().toString()))
                            oCost = Double.parseDouble(otherCost.getText().toString());
                        total = lCost + mCost + oCost;
                        if (total <= 0) {
                            new MaterialDialog.Builder(this)
                                    .title("错误").content("请正确填写费用明细")
                                    .positiveText(R.string.close).show();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        new MaterialDialog.Builder(this)
                                .title("错误").content("请正确填写费用明细")
                                .positiveText(R.string.close).show();
                        return;
                    }

                    // Every amount is sent as a string with two decimals.
                    param.put("labor_cost", String.format("%.2f", lCost));
                    param.put("materiel_cost", String.format("%.2f", mCost));
                    param.put("other_cost", String.format("%.2f", oCost));
                    param.put("total_cost", String.format("%.2f", total));

                    // credit_agency is sent for every payment type, and it is empty unless credit
                    // was checked.
                    param.put("credit_agency", mCreditAgencyId);
                    if (mPayment == 1) {
                        param.put("payer", creditUnitTv.getText().toString());
                    } else {
                        param.put("payer", mCustomer);
                    }
                    param.put("payment", mPayment);
                }

                // Additional-ticket data is checked and sent only when the switch is on. It needs
                // a group, a sub type and a non-blank description.
                final boolean isBorn = bornSwitch.isChecked();
                if (isBorn) {
                    if (selectedType != null && selectedSubType != null && !TextUtils.isBlank(bornDesc.getText())) {
                        param.put("fix_type_group", selectedType.get_id());
                        param.put("fix_type", selectedSubType.get_id());
                        param.put("description", bornDesc.getText().toString());
                        param.put("should_born", "1");
                    } else {
                        new MaterialDialog.Builder(this)
                                .title("错误").content("请输入加单信息")
                                .positiveText(R.string.close).show();
                        return;
                    }
                }

                final KProgressHUD hud = KProgressHUD.create(this)
                        .setCancellable(false)
                        .show();

                // Uses the plain JSON request with PUT, unlike the gzip GET requests used for
                // loading.
                VolleyManager.getJsonRequest(Request.Method.PUT, "api/ticket/process", param,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                hud.dismiss();
                                GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                                if (result.getError() != null) {
                                    new MaterialDialog.Builder(TicketFinishActivity.this).title("错误")
                                            .content(result.getError().getMessage()).positiveText(R.string.close)
                                            .show();
                                } else {
                                    // For an additional ticket, the last related id replaces
                                    // ticketID, so the detail refresh below points at the new
                                    // ticket.
                                    if (isBorn) {
                                        final List<String> related = result.getDetail().getRelated();
                                        if (related != null && related.size() > 0) {
                                            ticketID = related.get(related.size() - 1);
                                        }
                                    }

                                    // Other screens are told to reload before this one closes;
                                    // isBorn tells the detail screen that an additional ticket was
                                    // created.
                                    EventBus.getDefault().post(new MessageEvents.TicketDetailRefresh(ticketID, isBorn));
                                    EventBus.getDefault().post(new MessageEvents.TicketListRefresh());
                                    LocationService.sendLocationOnce(TicketFinishActivity.this, result, "finish");
                                    finish();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hud.dismiss();
                                new MaterialDialog.Builder(TicketFinishActivity.this)
                                        .title("错误").content(R.string.request_failed)
                                        .positiveText(R.string.close).show();
                            }
                        }
                );
                break;
        }
    }

    /**
     * Only results with RESULT_OK reach the photo picker, so cancelled picks are never passed on.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            photoList.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the current staff record. From the fix_type options map it returns, it keeps the
     * entries whose ids appear in the staff's fix_type_group list and fix_type list. Results are
     * appended to the two lists, and an id listed in both lists goes into both.
     */
    public void loadTypeData() {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        final String userId = SessionManager.getUser().get_id();
        VolleyManager.getJsonRequest(Request.Method.GET, "api/staff/get",
                new Parameter("id", userId),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<ModStaff> result = GsonParser.fromJson(response, ModStaff.getTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(TicketFinishActivity.this)
                                    .title("错误").content(result.getError().getMessage())
                                    .positiveText(R.string.close).show();
                        } else {
                            final ModStaff staff = result.getDetail();
                            final List<String> fixTypeGroupList = staff.getFix_type_group();
                            final List<String> fixTypeList = staff.getFix_type();
                            final Map<String, ModFixType> fixTypeObj = result.getOptions("fix_type", ModFixType.getTypeToken());

                            for (String id : fixTypeObj.keySet()) {
                                if (fixTypeGroupList.contains(id)) {
                                    mFixTypeGroupList.add(fixTypeObj.get(id));
                                }
                                if (fixTypeList.contains(id)) {
                                    mFixTypeList.add(fixTypeObj.get(id));
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(TicketFinishActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    /**
     * The list order sets the index: 0 cash, 1 credit, 2 WeChat. Cash is stored as 3, so 0 is
     * never a payment code, while credit and WeChat keep their index.
     */
    public void showChargeTypeDialog() {
        final List<String> chargeType = Arrays.asList("现金", "挂账", "微信");
        // The position passed in comes from the stored code: -1 stays -1, 1 and 2 stay as they
        // are, and 3 becomes 0.
        Dialog.showSelectDialog(
                TicketFinishActivity.this, "请选择支付方式", chargeType,
                mPayment != 3 ? mPayment : 0,
                null,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final int idx = dialog.getSelectedIndex();
                        // If nothing is selected, idx is -1 and mPayment also becomes -1, which
                        // drops any earlier choice; the rest is then skipped.
                        if (idx == 0) {
                            mPayment = 3;
                        } else {
                            mPayment = idx;
                        }
                        if (idx != -1) {
                            // Credit asks for the agency password. The other types clear any
                            // agency and hide its area, and WeChat also requests a QR code for the
                            // current costs.
                            if (mPayment == 1) {
                                showCreditAgencyDialog();
                            } else {
                                mCreditAgencyId = "";
                                creditUnitArea.setVisibility(View.GONE);
                                if (mPayment == 2) {//微信
                                    showWXPayQrcode();
                                }
                            }
                            // Shows the chosen label; idx is at least 0 here, so the lookup stays
                            // in range.
                            chargeTypeSel.setText(chargeType.get(idx));
                        }
                    }
                }
        );
    }

    /**
     * Prompts for the agency password and passes the entered text to checkCreditAgencyPassword
     * when the positive button is pressed.
     */
    public void showCreditAgencyDialog() {
        Map<String, Object> options = new HashMap<>();
        options.put("inputType", "128");
        Dialog.showInputDialog(
                TicketFinishActivity.this, "请输入挂账机构密码", "", options,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final String password = dialog.getInputEditText().getText().toString();
                        checkCreditAgencyPassword(password);
                    }
                }
        );
    }

    /**
     * A reply with no agency, or an agency without an id, counts as a wrong password: the id is
     * cleared, the area hidden and a retry dialog offered. A match shows the agency name and
     * stores its id for submit.
     */
    public void checkCreditAgencyPassword(String password) {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        Parameter params = new Parameter("password", password, "project", mProject);
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/credit_agency/getValidAgency", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<ModCreditAgency> result = GsonParser.fromJson(response, ModCreditAgency.getTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(TicketFinishActivity.this).content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            ModCreditAgency agency = result.getDetail();
                            if (agency == null || agency.get_id() == null) {
                                new MaterialDialog.Builder(TicketFinishActivity.this)
                                        .title("错误").content("密码输入有误")
                                        .negativeText(R.string.close)
                                        .positiveText("再次输入")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                showCreditAgencyDialog();
                                            }
                                        })
                                        .show();
                                mCreditAgencyId = "";
                                creditUnitArea.setVisibility(View.GONE);
                            } else {
                                creditUnitArea.setVisibility(View.VISIBLE);
                                creditUnitTv.setText(agency.getName());
                                mCreditAgencyId = agency.get_id();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(TicketFinishActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    /**
     * Fills the touched service row. The text becomes the item name, tag_id gets its id for
     * submit, and the sibling field tagged "count" is set to 1. The touched view must sit in a
     * LinearLayout that contains that count field.
     */
    public void showFixTypeDialog(final View view) {
        final List<String> items = new ArrayList<>();
        for (ModFixType ft : mFixType3List) {
            items.add(ft.getName());
        }
        Dialog.showSelectDialog(
                TicketFinishActivity.this, "请选择服务细则", items,
                -1,
                null,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int idx = dialog.getSelectedIndex();
                        EditText targetView = (EditText) view;
                        if (idx != -1) {
                            targetView.setText(items.get(idx));
                            targetView.setTag(R.id.tag_id, mFixType3List.get(idx).get_id());
                            final LinearLayout parent = (LinearLayout) targetView.getParent();
                            final EditText editText = (EditText) parent.findViewWithTag("count");
                            editText.setText("1");
                        }
                    }
                }
        );
    }

    /**
     * Choosing a store only records its id and loads its stock. The touched field is passed on so
     * the materiel tree can fill it.
     */
    public void showStoreSelectDialog(final View view) {
        List<String> items = new ArrayList<>();
        for (ModStore s : mStoreList) {
            items.add(s.getName());
        }
        Dialog.showSelectDialog(
                TicketFinishActivity.this, "请选择分仓", items,
                -1,
                null,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int idx = dialog.getSelectedIndex();
                        if (idx != -1) {
                            mSelectedStoreId = mStoreList.get(idx).get_id();
                            fetchMaterielList(view);
                        }
                    }
                }
        );
    }

    /**
     * Loads the stock rows for the chosen store and the materiel info used to name tree nodes,
     * then opens the tree. The type parameter is StockFragment.RETURN_MATERIEL_TYPE converted to a
     * string.
     */
    public void fetchMaterielList(final View view) {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        Parameter params = new Parameter("storeId", mSelectedStoreId, "type", StockFragment.RETURN_MATERIEL_TYPE + "");
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/inventory/getMaterielInfo", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<ModStorage> result = GsonParser.fromJson(response, ModStorage.getListTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(TicketFinishActivity.this).content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            mStorageList = result.getData().getItems();
                            try {
                                // If the options lack materielInfo, the exception is swallowed and
                                // mMaterielInfo keeps its earlier value.
                                mMaterielInfo = result.getOptions().getJSONObject("materielInfo");
                            } catch (JSONException e) {
                            }
                            showMaterielSelectDialog(view);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(TicketFinishActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    /**
     * Checks the costs the same way submit does, then asks the server for a pay code for the total
     * and shows the returned image in a dialog. It runs as soon as WeChat is picked, so the costs
     * must already be filled in at that point.
     */
    public void showWXPayQrcode() {
        double lCost = 0;
        double mCost = 0;
        double oCost = 0;
        double total;
        try {
            if (!("").equals(laborCost.getText().toString()))
                lCost = Double.parseDouble(laborCost.getText().toString());
            if (!("").equals(materielCost.getText().toString()))
                mCost = Double.parseDouble(materielCost.getText().toString());
            if (!("").equals(otherCost.getText().toString()))
                oCost = Double.parseDouble(otherCost.getText().toString());
            total = lCost + mCost + oCost;
            if (total <= 0) {
                new MaterialDialog.Builder(this)
                        .title("错误").content("请正确填写费用明细")
                        .positiveText(R.string.close).show();
                return;
            }
        } catch (NumberFormatException e) {
            new MaterialDialog.Builder(this)
                    .title("错误").content("请正确填写费用明细")
                    .positiveText(R.string.close).show();
            return;
        }
        // The total is sent with two decimals, for example 62.5 becomes "62.50".
        Parameter params = new Parameter(
                "total_cost", String.format("%.2f", total),
                "id", ticketID,
                "ticket_no", ticketNo
        );
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/wechat/payCode", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        try {
                            // An error reply is shown as its message. Otherwise data.id is the id
                            // of the QR image, which is fetched through api/file/image.
                            if (response.has("error")) {
                                String message = response.getJSONObject("error").getString("message");
                                new MaterialDialog.Builder(TicketFinishActivity.this)
                                        .title("错误").content(message)
                                        .positiveText(R.string.close).show();
                            } else {
                                String imageId = response.getJSONObject("data").getString("id");
                                if (qrcodeView == null) {
                                    qrcodeView = LayoutInflater.from(TicketFinishActivity.this).inflate(R.layout.dialog_wxpay_qrcode, null);
                                }
                                ImageView img = (ImageView) qrcodeView.findViewById(R.id.qrcode);
                                // The current-time stamp makes each URL unique, so Glide fetches a
                                // new image instead of reusing a cached one. The session cookie is
                                // added as a header because Glide loads this image itself.
                                String url = VolleyManager.getURL("api/file/image", Request.Method.GET,
                                        new Parameter("id", imageId)) + "&stamp=" + System.currentTimeMillis();
                                GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                                        .addHeader("Cookie", SessionManager.getCookie()).build());
                                Glide.with(TicketFinishActivity.this).load(glideUrl).into(img);

                                new MaterialDialog.Builder(TicketFinishActivity.this)
                                        .title("打开微信扫一扫支付")
                                        .customView(qrcodeView, true)
                                        .negativeText("关闭")
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(TicketFinishActivity.this)
                                .title("错误").content(R.string.request_failed)
                                .positiveText(R.string.close).show();
                    }
                }
        );
    }

    /**
     * Shows the dialog first and then builds the tree into its tree_container. tView is assigned
     * before any button can be pressed, so the confirm callback reads the current tree. On
     * confirm, the first selected node fills the field as "parent(leaf)" and its id goes into
     * tag_id.
     */
    public void showMaterielSelectDialog(final View view) {
        final MaterialDialog dialog = Dialog.showCustomDialog(
                TicketFinishActivity.this, "请选择备品", R.layout.dialog_materiel_tree,
                null,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final List<TreeNode> selectedNodes = tView.getSelected();
                        if (selectedNodes.size() > 0) {
                            TreeNode firstNode = selectedNodes.get(0);
                            final TreeNode parentNode = firstNode.getParent();
                            String parentText = ((StockApplyActivity.IconTreeItem) parentNode.getValue()).text;
                            EditText targetView = (EditText) view;
                            targetView.setText(parentText + "(" + ((StockApplyActivity.IconTreeItem) firstNode.getValue()).text + ")");
                            targetView.setTag(R.id.tag_id, ((StockApplyActivity.IconTreeItem) firstNode.getValue()).id);
                        }
                    }
                }
        );

        // Each stock row gives an id path from getMaterielParents. Index 0 is treated as the leaf
        // and the last index as the top node, and rows whose path has fewer than five ids are left
        // out.
        TreeNode root = TreeNode.root();
        Map<String, TreeNode> treeNodeMap = new HashMap<>();
        try {
            for (ModStorage storage : mStorageList) {
                ArrayList<String> nodes = StockApplyActivity.getMaterielParents(storage.getMaterielId(), null, mMaterielInfo);
                if (nodes.size() >= 5) {
                    TreeNode childNode = null;
                    String nodeId;
                    TreeNode node;
                    for (int i = 0; i < nodes.size(); ++i) {
                        nodeId = nodes.get(i);
                        String name = mMaterielInfo.getJSONObject(nodeId).getString("name");
                        // Nodes are cached by id, so rows that share ancestors share nodes. With
                        // paths [m1,a,b,c,d] and [m2,a,b,c,d], the first row builds all five nodes
                        // and puts d under root. The second creates only m2, links it under the
                        // cached a, and finds a already under b.
                        if (treeNodeMap.get(nodeId) != null) {
                            node = treeNodeMap.get(nodeId);
                        } else {
                            // Only the first id of a path is a leaf, which shows a select box and
                            // the row's amount; ancestors get a count of 0.
                            boolean isLeafNode = (childNode == null);
                            node = createTreeNode(nodeId, name, isLeafNode, isLeafNode ? storage.getAmount() : 0);
                            treeNodeMap.put(nodeId, node);
                            // A top node created here is attached to root; a cached one keeps the
                            // place it already has.
                            if (i == nodes.size() - 1) root.addChild(node);
                        }
                        if (childNode != null) {
                            String childId = ((StockApplyActivity.IconTreeItem) childNode.getValue()).id;
                            boolean isNew = true;
                            // Skips linking a child that is already present by id, which happens
                            // when two rows share a segment of their path.
                            for (TreeNode child : node.getChildren()) {
                                if (childId.equals(((StockApplyActivity.IconTreeItem) child.getValue()).id)) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) node.addChild(childNode);
                        }
                        childNode = node;
                    }


                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tView = new AndroidTreeView(this, root);
        // Selection mode lets the confirm callback read tView.getSelected().
        tView.setSelectionModeEnabled(true);
        tView.setDefaultAnimation(true);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        LinearLayout layout = (LinearLayout) dialog.getCustomView().findViewById(R.id.tree_container);
        layout.addView(tView.getView());
    }

    /**
     * Wraps the id, name, select-box flag and count in the shared tree item type and gives it the
     * shared holder that renders it.
     */
    public TreeNode createTreeNode(String id, String name, boolean showSelectBox, int count) {
        return new TreeNode(new StockApplyActivity.IconTreeItem(id, name, showSelectBox, count))
                .setViewHolder(new StockApplyActivity.TreeItemHolder(this));
    }
}
