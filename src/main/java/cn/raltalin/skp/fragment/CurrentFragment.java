/*
 * Shows one service ticket as a labelled list, lets the engineer act on it, and records a price
 * quote. loadData fetches the ticket, resolves the status, level and engineer names from the
 * response options, and passes it to showTicketDetail. On the first load that method builds the
 * list and its footer; on later loads it refreshes them. bindOperation shows only the footer
 * buttons named in the ticket's operation list and sends their clicks to operationDispather, which
 * either calls the process endpoint or opens a follow-up activity. Successful actions and quotes
 * post TicketDetailRefresh events, which this fragment receives itself while its view exists and
 * answers by reloading.
 */
package cn.raltalin.skp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.raltalin.skp.EquipmentActivity;
import cn.raltalin.skp.R;
import cn.raltalin.skp.RepositoryActivity;
import cn.raltalin.skp.TicketActivity;
import cn.raltalin.skp.components.photopicker.ImgSrc;
import cn.raltalin.skp.components.photopicker.PhotoPickerView;
import cn.raltalin.skp.helper.location.LocationService;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.model.ModTicket;
import cn.raltalin.skp.process.TicketCooperateActivity;
import cn.raltalin.skp.process.TicketFinishActivity;
import cn.raltalin.skp.process.TicketHungupActivity;
import cn.raltalin.skp.process.TicketRefuseActivity;
import cn.raltalin.skp.process.TicketReverseActivity;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Dialog;
import cn.raltalin.skp.sdk.ui.SimpleList;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.internal.LinkedTreeMap;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class CurrentFragment extends TabPageFragment {

    /**
     * The three status constants are only compared against ticket.getStatus() in showTicketDetail:
     * the price or confirm status marks a ticket that already has a quote, and the arrive status
     * also makes the charge area visible.
     */
    public static final String TICKET_CONFIRM_STATUS = "TS31";
    public static final String TICKET_PRICE_STATUS = "TS30";
    public static final String TICKET_ARRIVE_STATUS = "TS07";
    /**
     * Set only when the charge area is displayed, so they stay null for tickets whose status never
     * shows that area.
     */
    private TextView tvChargeAmount;
    private Switch chargeSwitch;
    /**
     * Read from the arguments in onCreate; nothing else in this class reads it.
     */
    public boolean isWorking = true;
    /**
     * Starts as the argument passed to newInstance, is replaced by the server's id after a
     * successful load, and by born refresh events; loadData always requests this id.
     */
    public String ticketID;
    /**
     * Null until the first successful load; onActivityCreated uses that to decide whether to
     * fetch.
     */
    private ModTicket ticket;
    /**
     * The adapter, listView and footerView are created together on the first successful load and
     * reused afterwards, so a null adapter means the list has never been built.
     */
    private SimpleList adapter;
    @BindView(R.id.load_error_tip)
    TextView loadErrorTip;
    @BindView(R.id.no_data_tip)
    LinearLayout noDataTip;
    private ListView listView;
    private View footerView;
    /**
     * True until the ticket is known to have a quote, either from its status in showTicketDetail
     * or after updatePrice succeeds; it decides whether cancelling the quote dialog or unchecking
     * the switch is allowed to turn the switch off.
     */
    public boolean isFirstTime = true;

    /**
     * The only path that fills the arguments bundle; onCreate reads both keys from getArguments(),
     * so creating the fragment another way leaves no bundle to read.
     */
    public static CurrentFragment newInstance(boolean isWorking, String ticketID) {
        CurrentFragment newFragment = new CurrentFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isWorking", isWorking);
        bundle.putString("ticketID", ticketID);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the refresh item from onCreateOptionsMenu is shown and reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        isWorking = getArguments().getBoolean("isWorking");
        ticketID = getArguments().getString("ticketID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is tied to the view's lifetime and undone in onDestroyView, so refresh
        // events arrive only while the views they update exist.
        EventBus.getDefault().register(this);
        View view = inflater.inflate(R.layout.fragment_current, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips the request when a ticket is already held, so an activity recreation that keeps
        // this instance does not fetch again.
        if (ticket == null) {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_ticket_detail, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to the superclass unchanged; the refresh item also reaches
        // it after the reload has started.
        if (item.getItemId() == R.id.action_refresh) {
            loadData();
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onMessageEvent(MessageEvents.TicketDetailRefresh event) {
        // A born event adopts the event's ticket id first, so the comparison below then matches
        // and the reload always runs for it.
        if (event.isBorn()) {
            ticketID = event.getTicketID();
        }
        // A null current id is compared as an empty string; for example, a fragment created with a
        // null id reloads only for an event whose id is empty, unless the event is born.
        if (event.getTicketID().equals(ticketID == null ? "" : ticketID)) {
            loadData();
        }
    }

    private void loadData() {
        // The progress overlay cannot be cancelled and is dismissed in both the success and error
        // callbacks.
        final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
        String url = "api/ticket/get";
        Parameter params = new Parameter("id", ticketID, "from", "app");
        VolleyManager.getGzipJsonRequest(Request.Method.GET, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                Log.e("@@!!", response.toString());
                GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                // A response whose detail has no id is treated as "no such ticket" and shows the
                // empty-state tip instead of the list.
                if (result.getDetail().get_id() != null) {
                    ticket = result.getDetail();
                    // The id is taken from the server copy, so later refresh events are matched
                    // against the id the server returned.
                    ticketID = ticket.get_id();
                    // Status and level arrive as keys; the readable names are looked up in the
                    // response's options category map and stored back on the ticket for display.
                    ticket.setStatus_string(result.getOptionsCategory().get(ticket.getStatus()).getName());
                    ticket.setLevel_string(result.getOptionsCategory().get(ticket.getLevel()).getName());
                    String name = "";
                    // Any failure while resolving the main engineer from the staff options, such
                    // as a missing entry, is caught here, and the name stays empty instead of
                    // aborting the display.
                    try {
                        Map<String, ModStaff> staff = result.getOptions("staff", ModStaff.getTypeToken());
                        name = staff.get(ticket.getMain_engineer()).getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ticket.setEngineer_name(name);
                    showTicketDetail();
                } else {
                    showNodata();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                // The error tip replaces whatever was shown, including a list from an earlier
                // successful load.
                showError();
            }
        });
    }

    private void showError() {
        noDataTip.setVisibility(View.GONE);
        // The list exists only after the first successful load, so the null check covers an error
        // or an empty result on the very first request.
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        loadErrorTip.setVisibility(View.VISIBLE);
    }

    private void showNodata() {
        loadErrorTip.setVisibility(View.GONE);
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        noDataTip.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the rows from the current ticket and then shows the list. The first nine rows are
     * always added in this order, because the click handler below picks actions by position: 4 is
     * the phone, 6 the address, 7 the equipment file and 8 the repair type. Any row inserted
     * before index 8 shifts those positions.
     */
    private void showTicketDetail() {
        List<SimpleList.Pair> pairs = new ArrayList<>();
        pairs.add(new SimpleList.Pair("工单号", ticket.getNo()));
        pairs.add(new SimpleList.Pair("状态", ticket.getStatus_string()));
        pairs.add(new SimpleList.Pair("等级", ticket.getLevel_string()));
        pairs.add(new SimpleList.Pair("联系人", ticket.getCustomer()));
        SimpleList.Pair telPair = new SimpleList.Pair("联系电话", ticket.getPhone());
        // The phone, address, equipment and repair-type rows carry an icon, which marks them as
        // the clickable rows handled in the click callback.
        telPair.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_telephone_circle));
        telPair.setImageHeight(30);
        pairs.add(telPair);
        // Project and area names are joined with no separator; startEquipmentActivity passes the
        // same concatenation as projectAreaName.
        pairs.add(new SimpleList.Pair("项目区域", ticket.getProject_name() + ticket.getArea_name()));
        SimpleList.Pair addressPair = new SimpleList.Pair("地址", ticket.getAddress());
        addressPair.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_map_draw_pin));
        addressPair.setImageHeight(30);
        pairs.add(addressPair);
        // The trailing spaces in this value and in the repair-type value below are part of the
        // text shown in the row.
        SimpleList.Pair equipmentPair = new SimpleList.Pair("设备档案", "点击查看    ");
        equipmentPair.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_equipment));
        equipmentPair.setImageHeight(14);
        pairs.add(equipmentPair);

        SimpleList.Pair fixTypePair = new SimpleList.Pair("维修类型", ticket.getFix_type_string() + "    ");
        fixTypePair.setBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_fix_type));
        fixTypePair.setImageHeight(14);
        pairs.add(fixTypePair);

        pairs.add(new SimpleList.Pair("故障描述", ticket.getContent()));
        // Each timestamp row appears only once its time is set, so the row count after index 9
        // varies from ticket to ticket.
        if (ticket.getAssign_time() != null) {
            pairs.add(new SimpleList.Pair("派单时间", new DateTime(ticket.getAssign_time()).toString("yyyy-MM-dd HH:mm")));
        }
        if (ticket.getAccept_time() != null) {
            pairs.add(new SimpleList.Pair("接单时间", new DateTime(ticket.getAccept_time()).toString("yyyy-MM-dd HH:mm")));
        }
        if (ticket.getArrive_time() != null) {
            pairs.add(new SimpleList.Pair("上门时间", new DateTime(ticket.getArrive_time()).toString("yyyy-MM-dd HH:mm")));
        }
        if (ticket.getFinish_time() != null) {
            pairs.add(new SimpleList.Pair("结单时间", new DateTime(ticket.getFinish_time()).toString("yyyy-MM-dd HH:mm")));
        }

        /*工单挂起信息*/
        if (ticket.getHang_up() != null && ticket.getStatus().equals("TS21")) {
            // Hang-up details are shown only when the ticket has hang-up data and its status is
            // exactly "TS21"; the date and restart time are formatted the same way as the other
            // timestamps.
            pairs.add(new SimpleList.Pair("挂单时间", new DateTime(ticket.getHang_up().getDate()).toString("yyyy-MM-dd HH:mm")));
            pairs.add(new SimpleList.Pair("挂单理由", ticket.getHang_up().getReason()));
            pairs.add(new SimpleList.Pair("恢复时间", new DateTime(ticket.getHang_up().getRestart_time()).toString("yyyy-MM-dd HH:mm")));
        }
        pairs.add(new SimpleList.Pair("工程师", ticket.getEngineer_name()));

        if (!StringUtils.isEmpty(ticket.getVice_engineer_string())) {
            pairs.add(new SimpleList.Pair("协同工程师", ticket.getVice_engineer_string()));
        }
        // Pairs each comma-separated service-detail name with the count at the same index, using 1
        // when the count list is null or too short. For example, names "A, B" with counts ["3"]
        // give "A(3次)\nB(1次)\n", and the trailing newline is kept.
        if (!StringUtils.isEmpty(ticket.getFix_type3_name())) {
            String[] fixType3NameArray = ticket.getFix_type3_name().split(", ");
            List<String> fixType3NumList = ticket.getFix_type3_num();
            // The length check matters because splitting a string made only of ", " yields an
            // empty array, which adds no row.
            if (fixType3NameArray.length > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < fixType3NameArray.length; i++) {
                    sb.append(fixType3NameArray[i]);
                    sb.append("(");
                    if (fixType3NumList != null && fixType3NumList.size() > i) {
                        sb.append(fixType3NumList.get(i));
                    } else {
                        sb.append("1");
                    }
                    sb.append("次)");
                    sb.append("\n");
                }
                pairs.add(new SimpleList.Pair("服务细则", sb.toString()));
            }
        }

        // Payment is a 1-based index into TicketFinishActivity.CHARGE_TYPE, so payment 1 shows the
        // first entry; zero or below adds neither the method nor the payer row.
        if (ticket.getPayment() > 0) {
            pairs.add(new SimpleList.Pair("收费方式", TicketFinishActivity.CHARGE_TYPE.get(ticket.getPayment() - 1)));
            // The payer is the credit agency's name when an agency is set, otherwise the customer.
            if (ticket.getCredit_agency() != null) {
                pairs.add(new SimpleList.Pair("支付方", ticket.getCredit_agency_name()));
            } else {
                pairs.add(new SimpleList.Pair("支付方", ticket.getCustomer()));
            }
        }
        // Each positive cost adds one line ending in a newline; the final newline is cut off when
        // the row is added, so labor and total alone give two lines with no blank line after them.
        StringBuffer sb = new StringBuffer();

        if (ticket.getLabor_cost() > 0) {
            sb.append("人工费：").append(ticket.getLabor_cost()).append("\n");
        }
        if (ticket.getMateriel_cost() > 0) {
            sb.append("材料费：").append(ticket.getMateriel_cost()).append("\n");
        }
        if (ticket.getOther_cost() > 0) {
            sb.append("其他费用：").append(ticket.getOther_cost()).append("\n");
        }
        if (ticket.getTotal_cost() > 0) {
            sb.append("总费用：").append(ticket.getTotal_cost()).append("\n");
        }
        if (sb.length() > 0) {
            pairs.add(new SimpleList.Pair("收费明细", sb.substring(0, sb.length() - 1)));
        }

        // Parts are untyped objects that Gson delivers as LinkedTreeMap. Each contributes "name
        // count" on its own line, with the count parsed as a double and rounded, so a count of 2.0
        // shows as 2; the last newline is removed.
        if (ticket.getParts() != null && ticket.getParts().size() > 0) {
            SimpleList.Pair partsPair = new SimpleList.Pair("备品信息", "");
            String partsString = "";
            for (Object obj : ticket.getParts()) {
                LinkedTreeMap map = (LinkedTreeMap) obj;
                partsString += map.get("name") + "  " + Math.round(Double.parseDouble(map.get("count").toString())) + "\n";
            }
            partsPair.setValue(partsString.substring(0, partsString.length() - 1));
            pairs.add(partsPair);
        }

        if (!StringUtils.isEmpty(ticket.getRepair_detail())) {
            pairs.add(new SimpleList.Pair("处理详细", ticket.getRepair_detail()));
        }

        // First load: create the adapter, attach the click handler and the footer, and only then
        // set the adapter on the list.
        if (adapter == null) {
            adapter = new SimpleList(getActivity(), R.id.ticket_list_detail);
            adapter.addAll(pairs);
            adapter.hideIndicator();
            listView = adapter.bindListView(new SimpleList.Click() {
                @Override
                public void done(View view, int position) {
                    // The phone and address actions run only when the value is non-empty;
                    // startDial and startGeo report a failed start by returning false, which is
                    // ignored here.
                    if (position == 4 && !StringUtils.isEmpty(ticket.getPhone())) {
                        startDial(getActivity(), ticket.getPhone());
                    }
                    if (position == 6 && !StringUtils.isEmpty(ticket.getAddress())) {
                        startGeo(getActivity(), ticket.getAddress());
                    }
                    if(position == 7) {
                        startEquipmentActivity();
                    }
                    if(position == 8) {
                        startRepositoryActivity();
                    }
                }
            });
            // The footer holds the action buttons, the image areas and the charge area; it is
            // inflated once and looked up again by id on every refresh.
            this.footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_ticket, listView, false);
            bindOperation(ticket.getOperation());
            listView.addFooterView(footerView);
            listView.setAdapter(adapter);
        } else {
            // Later loads reuse the same adapter and footer: the rows are replaced in place and
            // the buttons are bound again to the new operation list.
            adapter.clear();
            adapter.addAll(pairs);
            adapter.notifyDataSetChanged();
            bindOperation(ticket.getOperation());
        }

        /*来电图片*/
        final LinearLayout imageArea = (LinearLayout) footerView.findViewById(R.id.image_area);
        final PhotoPickerView imageList = (PhotoPickerView) footerView.findViewById(R.id.image_list);
        // The incoming images and the repair images below are shown only when their lists are
        // non-empty. Each list is copied into a String array before being converted with
        // ImgSrc.listFromImgIdArray.
        if (ticket.getImage() != null && ticket.getImage().size() > 0) {
            imageArea.setVisibility(View.VISIBLE);
            imageList.setMode(false);
            String[] array = new String[ticket.getImage().size()];
            imageList.build(getActivity(), ImgSrc.listFromImgIdArray(ticket.getImage().toArray(array)));
        }
        /*处理图片*/
        final LinearLayout repairImageArea = (LinearLayout) footerView.findViewById(R.id.repair_image_area);
        final PhotoPickerView photoList = (PhotoPickerView) footerView.findViewById(R.id.photo_list);
        if (ticket.getRepair_images() != null && ticket.getRepair_images().size() > 0) {
            repairImageArea.setVisibility(View.VISIBLE);
            photoList.setMode(false);
            String[] array = new String[ticket.getRepair_images().size()];
            photoList.build(getActivity(), ImgSrc.listFromImgIdArray(ticket.getRepair_images().toArray(array)));
        }

        final LinearLayout chargeArea = (LinearLayout) footerView.findViewById(R.id.charge_area);
        // A ticket already at the price or confirm status has a quote, so its switch starts
        // checked and its amount is shown. The arrive status only makes the charge area visible,
        // leaving the switch unchecked.
        boolean isPriceChecked = TICKET_PRICE_STATUS.equals(ticket.getStatus()) || TICKET_CONFIRM_STATUS.equals(ticket.getStatus());
        boolean isPriceDisplay = TICKET_ARRIVE_STATUS.equals(ticket.getStatus()) || isPriceChecked;

        if (isPriceDisplay) {
            chargeSwitch = (Switch) footerView.findViewById(R.id.charge_switch);
            tvChargeAmount = (TextView) footerView.findViewById(R.id.tv_charge_amount);
            LinearLayout chargeAmountArea = (LinearLayout) footerView.findViewById(R.id.charge_amount_area);
            if (isPriceChecked) {
                // Clearing isFirstTime before setChecked ensures that a listener already attached
                // by an earlier refresh will not treat this as a first quote.
                isFirstTime = false;
                chargeSwitch.setChecked(true);
                chargeAmountArea.setVisibility(View.VISIBLE);
                tvChargeAmount.setText("" + ticket.getPrice());
            }
            chargeArea.setVisibility(View.VISIBLE);

            // Tickets whose source is "tel" show the charge area but hide the amount, and no
            // listeners are attached, so the switch opens no quote dialog for them.
            if ("tel".equals(ticket.getFrom())) {
                tvChargeAmount.setVisibility(View.INVISIBLE);
            } else {
                // Checking the switch opens the quote dialog. Unchecking is reverted when a quote
                // already exists; on a first quote it is allowed, and cancelling the dialog also
                // unchecks it.
                chargeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            chargeAmountEvent(isFirstTime);
                        } else {
                            if (!isFirstTime) { //报过价的工单不能取消报价
                                chargeSwitch.setChecked(true);
                            }
                        }
                    }
                });

                // Tapping the amount area reopens the quote dialog so an existing quote can be
                // edited.
                chargeAmountArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chargeAmountEvent(isFirstTime);
                    }
                });
            }
        } else {
            chargeArea.setVisibility(View.GONE);
        }

        loadErrorTip.setVisibility(View.GONE);
        noDataTip.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

    }

    /**
     * Hides every Button in the panel tagged "btn", then shows only those whose resource id is
     * named "btn_id_" plus an entry of the operation list. For example, "accept" maps to
     * btn_id_accept. Names with no matching id, or with no such view in the footer, are skipped,
     * and a null list leaves every button hidden.
     */
    public void bindOperation(List<String> available) {
        LinearLayout operation = (LinearLayout) footerView.findViewById(R.id.btn_panel);
        List<View> allButtons = getViewsByTag(operation, "btn");
        for (View v : allButtons) {
            if (v instanceof Button) {
                v.setVisibility(View.GONE);
            }
        }
        if (available != null) {
            for (String operation_ : available) {
                int ResId = getResourceId("btn_id_" + operation_, "id");
                if (ResId > 0) {
                    View btn = footerView.findViewById(ResId);
                    if (btn != null) {
                        btn.setVisibility(View.VISIBLE);
                        // Every visible button shares one listener, which tells the actions apart
                        // by view id.
                        btn.setOnClickListener(operationDispather);
                    }
                }
            }
        }
    }

    /**
     * Accept calls the process endpoint straight away; continue and arrive first ask for
     * confirmation in a non-cancellable dialog. The reason-based actions and finish open their own
     * activities with the ticket id and the data they need. A server error message or a failed
     * request is shown in a dialog and leaves the current display as it is.
     */
    private final View.OnClickListener operationDispather = new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            Intent intent;
            switch (btn.getId()) {
                case R.id.btn_id_accept:
                    final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
                    // Accept is sent as a GET with type "accept", while continue, arrive and the
                    // quote go out as PUT requests to the same endpoint.
                    Parameter paraA = new Parameter("id", ticket.get_id(), "from", "app", "type", "accept");
                    VolleyManager.getJsonRequest(Request.Method.GET, "api/ticket/process", paraA, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            hud.dismiss();
                            GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                            if (result.getError() != null) {
                                new MaterialDialog.Builder(getActivity())
                                        .title("错误")
                                        .content(result.getError().getMessage())
                                        .positiveText(R.string.close)
                                        .show();
                            } else {
                                LocationService.sendLocationOnce(getActivity(), result, "accpet");
                                // After a successful accept, events are posted only when hosted by
                                // TicketActivity: one reloads this detail, one switches to the
                                // in-progress tab and one refreshes the ticket list.
                                if (getActivity() instanceof TicketActivity) {
                                    EventBus.getDefault().post(new MessageEvents.TicketDetailRefresh(ticket.get_id()));//根据情况刷新
                                    EventBus.getDefault().post(new MessageEvents.SwitchToDoingTab());//根据情况刷新
                                    EventBus.getDefault().post(new MessageEvents.TicketListRefresh());//根据情况刷新
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hud.dismiss();
                            new MaterialDialog.Builder(getActivity())
                                    .title("错误")
                                    .content(R.string.request_failed)
                                    .positiveText(R.string.close)
                                    .show();
                        }
                    });
                    break;
                case R.id.btn_id_continue:
                    new MaterialDialog.Builder(getActivity())
                            .content("确认恢复?")
                            .cancelable(false)
                            .positiveText("确定")
                            .negativeText("取消")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
                                    // Continue and arrive share the same pattern: report the
                                    // location once with the action's tag, then post detail and
                                    // list refresh events, whichever activity hosts the fragment.
                                    Parameter paraC = new Parameter("id", ticket.get_id(), "from", "app", "type", "continue");
                                    VolleyManager.getJsonRequest(Request.Method.PUT, "api/ticket/process", paraC, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            hud.dismiss();
                                            GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                                            if (result.getError() != null) {
                                                new MaterialDialog.Builder(getActivity())
                                                        .title("错误")
                                                        .content(result.getError().getMessage())
                                                        .positiveText(R.string.close)
                                                        .show();
                                            } else {
                                                LocationService.sendLocationOnce(getActivity(), result, "continue");
                                                EventBus.getDefault().post(new MessageEvents.TicketDetailRefresh(ticket.get_id()));//根据情况刷新
                                                EventBus.getDefault().post(new MessageEvents.TicketListRefresh());//根据情况刷新
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            hud.dismiss();
                                            new MaterialDialog.Builder(getActivity())
                                                    .title("错误")
                                                    .content(R.string.request_failed)
                                                    .positiveText(R.string.close)
                                                    .show();
                                        }
                                    });
                                }
                            })
                            .show();

                    break;
                case R.id.btn_id_arrive:
                    new MaterialDialog.Builder(getActivity())
                            .content("确认已上门?")
                            .cancelable(false)
                            .positiveText("确定")
                            .negativeText("取消")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
                                    Parameter paraR = new Parameter("id", ticket.get_id(), "from", "app", "type", "arrive");
                                    VolleyManager.getJsonRequest(Request.Method.PUT, "api/ticket/process", paraR, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            hud.dismiss();
                                            GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                                            if (result.getError() != null) {
                                                new MaterialDialog.Builder(getActivity())
                                                        .title("错误")
                                                        .content(result.getError().getMessage())
                                                        .positiveText(R.string.close)
                                                        .show();
                                            } else {
                                                LocationService.sendLocationOnce(getActivity(), result, "arrive");
                                                EventBus.getDefault().post(new MessageEvents.TicketDetailRefresh(ticket.get_id()));//根据情况刷新
                                                EventBus.getDefault().post(new MessageEvents.TicketListRefresh());//根据情况刷新
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            hud.dismiss();
                                            new MaterialDialog.Builder(getActivity())
                                                    .title("错误")
                                                    .content(R.string.request_failed)
                                                    .positiveText(R.string.close)
                                                    .show();
                                        }
                                    });
                                }
                            })
                            .show();
                    break;
                case R.id.btn_id_refuse:
                    intent = new Intent(getActivity(), TicketRefuseActivity.class);
                    intent.putExtra("id", ticket.get_id());
                    // Each reason-based activity receives the ticket's matching reason list as a
                    // String array under "options"; reverse and cooperate also pass their flags.
                    intent.putExtra("options", ticket.getRefuse_reason().toArray(new String[0]));
                    startActivity(intent);
                    break;
                case R.id.btn_id_hang_up:
                    intent = new Intent(getActivity(), TicketHungupActivity.class);
                    intent.putExtra("id", ticket.get_id());
                    intent.putExtra("options", ticket.getHangup_reason().toArray(new String[0]));
                    startActivity(intent);
                    break;
                case R.id.btn_id_reverse:
                    intent = new Intent(getActivity(), TicketReverseActivity.class);
                    intent.putExtra("id", ticket.get_id());
                    intent.putExtra("options", ticket.getReverse_reason().toArray(new String[0]));
                    intent.putExtra("reverse_flag", ticket.isReverse_flag());
                    startActivity(intent);
                    break;
                case R.id.btn_id_cooperate:
                    intent = new Intent(getActivity(), TicketCooperateActivity.class);
                    intent.putExtra("id", ticket.get_id());
                    intent.putExtra("options", ticket.getCooperate_reason().toArray(new String[0]));
                    intent.putExtra("cooperate_flag", ticket.isCooperate_flag());
                    startActivity(intent);
                    break;
                case R.id.btn_id_finish:
                    intent = new Intent(getActivity(), TicketFinishActivity.class);
                    intent.putExtra("id", ticket.get_id());
                    intent.putExtra("no", ticket.getNo());
                    intent.putExtra("customer", ticket.getCustomer());
                    intent.putExtra("type_info", ticket.getType_info_string());
                    intent.putExtra("fix_type", ticket.getFix_type());
                    intent.putExtra("project", ticket.getProject());
                    // Finish is marked as charged when a price is already stored or the charge
                    // switch is on.
                    intent.putExtra("is_charge", ticket.getPrice() > 0 || chargeSwitch.isChecked());

                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * The parameter captures isFirstTime when the dialog opens, so the cancel callback uses that
     * value even if the field changes while the dialog is showing.
     */
    private void chargeAmountEvent(boolean isFirstTime) {
        Map<String, Object> options = new HashMap<>();
        options.put("negativeCallback", new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                //当选择对话框之后的处理
                if (isFirstTime) {//首次报价时取消则关闭开关
                    chargeSwitch.setChecked(false);
                }
            }
        });
        Dialog.showCustomDialog(getActivity(), "请填写报价", R.layout.dialog_charge, options, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The dialog views are read only when the positive button is pressed, from the
                // custom layout dialog_charge.
                EditText chargeAmount = (EditText) dialog.getCustomView().findViewById(R.id.et_charge_amount);
                EditText chargeComment = (EditText) dialog.getCustomView().findViewById(R.id.et_charge_comment);
                String price = chargeAmount.getText().toString();
                String priceMemo = chargeComment.getText().toString();
                try {
                    // The input is rounded to two decimals with Locale.US so the decimal point is
                    // always a dot. For example, "3.14159" becomes 3.14, and the same text is sent
                    // as the price. Empty or non-numeric input throws NumberFormatException and
                    // shows the error dialog.
                    double p = Double.parseDouble(price);
                    p = Double.parseDouble(String.format(Locale.US, "%.2f", p));
                    // Nothing is sent when both the rounded price and the memo equal the stored
                    // ones; for example, a stored 3.14 with the same memo and an input of "3.141"
                    // sends no request.
                    if (p != ticket.getPrice() || !priceMemo.equals(ticket.getPrice_memo())) {
                        updatePrice(String.format(Locale.US, "%.2f", p), priceMemo);
                    }
                } catch (NumberFormatException e) {
                    new MaterialDialog.Builder(getActivity())
                            .title("错误")
                            .content("请填写正确的价格")
                            .positiveText(R.string.close)
                            .show();
                }
            }
        });
    }

    /**
     * Sends the quote as a PUT of type "quote". The server's returned price and memo are copied
     * back onto the ticket, so the stored values match what the server accepted.
     */
    private void updatePrice(String price, String priceMemo) {
        final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
        Parameter para = new Parameter("id", ticket.get_id(), "price", price, "price_memo", priceMemo, "type", "quote");
        VolleyManager.getJsonRequest(Request.Method.PUT, "api/ticket/process", para, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hud.dismiss();
                GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getTypeToken());
                if (result.getError() != null) {
                    new MaterialDialog.Builder(getActivity())
                            .title("错误")
                            .content(result.getError().getMessage())
                            .positiveText(R.string.close)
                            .show();
                } else {
                    // Once a quote succeeds it counts as existing, so from then on unchecking the
                    // switch is reverted.
                    if (isFirstTime) {
                        isFirstTime = false;
                    }
                    ticket.setPrice(result.getDetail().getPrice());
                    ticket.setPrice_memo(result.getDetail().getPrice_memo());
                    footerView.findViewById(R.id.charge_amount_area).setVisibility(View.VISIBLE);
                    // This event carries the current ticket id, so this fragment's own subscriber
                    // matches it and reloads the whole detail.
                    EventBus.getDefault().post(new MessageEvents.TicketDetailRefresh(ticket.get_id()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hud.dismiss();
                new MaterialDialog.Builder(getActivity())
                        .title("错误")
                        .content(R.string.request_failed)
                        .positiveText(R.string.close)
                        .show();
            }
        });
    }

    /**
     * Opens the dialer pre-filled with the number instead of placing the call. It returns false
     * when startActivity throws, for example when no app handles the intent.
     */
    public static boolean startDial(Context context, String number) {
        boolean hasSuccessed = true;
        try {
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        } catch (Exception e) {
            hasSuccessed = false;
        }
        return hasSuccessed;
    }

    public static boolean startGeo(Context context, String address) {
        boolean hasSuccessed = true;
        try {
            // The 0,0 coordinates paired with a q query ask a maps app to search for the encoded
            // address text; Uri.encode keeps spaces and reserved characters from breaking the URI.
            Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {
            hasSuccessed = false;
        }
        return hasSuccessed;
    }

    /**
     * Opened from list position 7. It passes the customer, location and repair-type fields of the
     * loaded ticket, so it needs a ticket to be present.
     */
    public void startEquipmentActivity(){
        Intent intent = new Intent(getActivity() ,EquipmentActivity.class);
        intent.putExtra("customer", ticket.getCustomer());
        intent.putExtra("phone", ticket.getPhone());
        intent.putExtra("project", ticket.getProject());
        intent.putExtra("area", ticket.getArea());
        intent.putExtra("projectAreaName", ticket.getProject_name() + ticket.getArea_name());
        intent.putExtra("unit", ticket.getUnit());
        intent.putExtra("unitAddress", ticket.getUnit_address());
        intent.putExtra("room", ticket.getRoom());
        intent.putExtra("fixTypeGroup", ticket.getFix_type_group());
        intent.putExtra("fixType", ticket.getFix_type());
        intent.putExtra("fixTypeString", ticket.getFix_type_string());
        startActivity(intent);
    }

    /**
     * Opened from list position 8, the repair-type row, with the group and type names of the
     * loaded ticket.
     */
    public void startRepositoryActivity(){
        Intent intent = new Intent(getActivity(), RepositoryActivity.class);
        intent.putExtra("fixTypeGroupName", ticket.getFix_type_group_name());
        intent.putExtra("fixTypeName", ticket.getFix_type_name());
        startActivity(intent);
    }

    /**
     * Supplies this page's tab title from the string resource job.
     */
    @Override
    public String getTitle(Activity ctx) {
        return ctx.getString(R.string.job);
    }
}
