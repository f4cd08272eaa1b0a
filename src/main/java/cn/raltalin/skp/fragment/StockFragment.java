/*
 * Builds an inventory screen with three pager tabs: the user's own stock, receive applications and
 * return applications. Selecting a tab runs its init method, which fetches data over Volley and
 * binds it. The own-stock tab groups materiel by store into an expandable list. The two
 * application tabs share loadData, which pages results into a RecyclerView that has a footer row;
 * pull-to-refresh, scrolling to the end, confirm/cancel actions and EventBus refresh events all
 * call it, and the isLoading and noMore flags are shared between both lists.
 */
package cn.raltalin.skp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.raltalin.skp.R;
import cn.raltalin.skp.StockApplyActivity;
import cn.raltalin.skp.adapter.StockExpandableListViewAdapter;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModApplication;
import cn.raltalin.skp.model.ModStorage;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 库存管理界面.
 */
public class StockFragment extends TabPageFragment {
    /**
     * View type returned by getItemViewType for the last adapter position; every other row uses
     * view type 1.
     */
    static int ViewTypeFooter = 2;
    /**
     * Type codes are sent to StockApplyActivity as the "type" extra and to the server as a string
     * in the request condition. getStatusName compares their string form, such as "1", with
     * ModApplication.getType().
     */
    public static int RECEIVE_MATERIEL_TYPE = 1;
    public static int RETURN_MATERIEL_TYPE = 2;
    @BindView(R.id.tabs)
    TabLayout tabs;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    /**
     * Order must match the order views are added to the pager list and the positions 0..2 handled
     * in onPageSelected.
     */
    private final String[] tabTitle = new String[]{"我的", "领料", "退料"};
    private View mMyMaterielView, mReceiveMaterielView, mReturnMaterielView;
    // 是否还有更多
    boolean noMore = false;
    // 是否正在加载列表
    boolean isLoading = false;
    /**
     * Page size sent as "limit" on every application list request.
     */
    int limit = 10;
    /**
     * Both layouts use the same id, pullRefresh, but each is looked up inside its own page view,
     * so they are separate instances.
     */
    SwipeRefreshLayout mReceivePullRefresh, mReturnPullRefresh;
    /**
     * Each list stays null until its first successful response; getItemCount returns 0 while it is
     * null, so no footer is drawn before then.
     */
    List<ModApplication> mReceiveApplications, mReturnApplications;
    RecyclerView.Adapter<RecyclerView.ViewHolder> mReceiveAdapter, mReturnAdapter;
    /**
     * Each init method replaces this single field, and the scroll listeners of both lists read
     * whichever instance was assigned last.
     */
    private LinearLayoutManager mLayoutManager;
    boolean needReload = false;
    private String TAG = "WP";

    public StockFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_stock, container, false);
        getActivity().setTitle("库存管理");
        ButterKnife.bind(this, view);
        // Registration happens each time the view is created and is paired with the unregister
        // call in onDestroyView, so events only arrive while the view exists.
        EventBus.getDefault().register(this);
        for (String t : tabTitle) {
            tabs.addTab(tabs.newTab().setText(t));
        }

        final ArrayList<View> views = new ArrayList<View>();
        // Inflated with no parent because instantiateItem adds each page to the pager container
        // itself.
        mMyMaterielView = inflater.inflate(R.layout.fragment_my_materiel, null);
        mReceiveMaterielView = inflater.inflate(R.layout.fragment_receive_materiel, null);
        mReturnMaterielView = inflater.inflate(R.layout.fragment_return_materiel, null);
        views.add(mMyMaterielView);
        views.add(mReceiveMaterielView);
        views.add(mReturnMaterielView);

        // All three pages stay in memory. instantiateItem adds the pre-inflated view and returns
        // that same view as the page key, so isViewFromObject can compare identity.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view. The views list still holds it, so a later
                // instantiateItem re-adds the same object with its state kept.
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitle[position];
            }
        };

        viewPager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each visit to a tab re-runs its init. That fetches the data again and, for the
                // application tabs, sets a new adapter and refresh listener and adds one more
                // scroll listener to the list.
                if (position == 0) initMyMaterielView();
                else if (position == 1) initReceiveMaterielView();
                else if (position == 2) initReturnMaterielView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // onPageSelected does not fire for the page shown at start, so the first tab is loaded
        // here directly.
        initMyMaterielView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public String getTitle(Activity ctx) {
        return ctx.getString(R.string.stock);
    }

    public void initMyMaterielView() {
        // A non-cancellable progress overlay; both the success and the error callbacks dismiss it.
        final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
        VolleyManager.getGzipJsonRequest(Request.Method.GET,"api/inventory/getMyStorage", new Parameter(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        // GsonParser splits the response into an error, the data items and an
                        // options object; only an error or a non-empty item list leads to the list
                        // being rebuilt.
                        GsonParser<ModStorage> result = GsonParser.fromJson(response, ModStorage.getListTypeToken());
                        if (result.getError() != null) {
                            Log.e(TAG, result.getError().getMessage());
                            new MaterialDialog.Builder(getActivity())
                                    .content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            List<ModStorage> items = result.getData().getItems();
                            // When there are no items, the expandable list is left unchanged and
                            // keeps whatever it showed before.
                            if (items.size() > 0)
                                try {
                                    // options.storeMap maps store id to display name, and
                                    // options.materielMap maps the same store id to an object of
                                    // materiel objects. For storeMap {"s1":"A"} and materielMap
                                    // {"s1":{"m1":{..},"m2":{..}}}, groupList becomes ["A"] and
                                    // childList becomes [[m1,m2]], so group index i and child list
                                    // i describe the same store. A store id missing from
                                    // materielMap throws JSONException, which is caught below.
                                    JSONObject materielMap = result.getOptions().getJSONObject("materielMap");
                                    JSONObject storeMap = result.getOptions().getJSONObject("storeMap");
                                    List<String> groupList = new ArrayList<String>();
                                    List<List<JSONObject>> childList = new ArrayList<List<JSONObject>>();

                                    Iterator<String> storeKeys = storeMap.keys();
                                    while (storeKeys.hasNext()) {
                                        String storeId = storeKeys.next();
                                        groupList.add(storeMap.getString(storeId));
                                        JSONObject m = materielMap.getJSONObject(storeId);
                                        Iterator<String> materielKeys = m.keys();
                                        List<JSONObject> ms = new ArrayList<JSONObject>();
                                        while (materielKeys.hasNext()) {
                                            ms.add(m.getJSONObject(materielKeys.next()));
                                        }
                                        childList.add(ms);
                                    }

                                    ExpandableListView listView = (ExpandableListView) mMyMaterielView.findViewById(R.id.myMaterielList);
                                    StockExpandableListViewAdapter adapter = new StockExpandableListViewAdapter(
                                            getActivity(), groupList, childList);
                                    // A new adapter is built on every load, so the list always
                                    // reflects only the latest response.
                                    listView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    // Every store group is opened so all materiel is visible
                                    // without tapping.
                                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                                        listView.expandGroup(i);
                                    }

                                } catch (JSONException ex) {
                                    new MaterialDialog.Builder(getActivity())
                                            .content(getText(R.string.load_failed)).positiveText("关闭").show();
                                }
                        }
                    }
                },
                //加载失败回调
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(getActivity())
                                .title("错误")
                                .content(R.string.request_failed)
                                .positiveText(R.string.close)
                                .show();
                        Log.e(TAG, "error equipment list request", error);
                    }
                });
    }

    public void initReceiveMaterielView() {
        // The button opens StockApplyActivity and passes this tab's type code as the "type" extra.
        FloatingActionButton createReceiveApplyBtn = (FloatingActionButton) mReceiveMaterielView.findViewById(R.id.createReceiveApplyBtn);
        createReceiveApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), StockApplyActivity.class);
                intent.putExtra("type", RECEIVE_MATERIEL_TYPE);
                startActivity(intent);
            }
        });

        RecyclerView receiveMaterielList = (RecyclerView) mReceiveMaterielView.findViewById(R.id.receiveMaterielList);
        mReceivePullRefresh = (SwipeRefreshLayout) mReceiveMaterielView.findViewById(R.id.pullRefresh);
        mReceivePullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A user pull restarts the list from the first page and keeps the spinner visible
                // until the response arrives.
                loadData(true, true, RECEIVE_MATERIEL_TYPE);
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity());
        // Each adapter is bound to one type and reads only that type's list.
        mReceiveAdapter = getAdapter(RECEIVE_MATERIEL_TYPE);
        receiveMaterielList.setLayoutManager(mLayoutManager);
        receiveMaterielList.setAdapter(mReceiveAdapter);
        receiveMaterielList.addOnScrollListener(getListScrollListener(RECEIVE_MATERIEL_TYPE));

        mReceivePullRefresh.setColorSchemeResources(R.color.colorAccent);
        // The initial load shows no pull spinner because loadData already shows a progress
        // overlay.
        loadData(true, false, RECEIVE_MATERIEL_TYPE);
    }

    public void initReturnMaterielView() {
        // Same wiring as the receive tab, with RETURN_MATERIEL_TYPE and the return page's views.
        FloatingActionButton createReturnApplyBtn = (FloatingActionButton) mReturnMaterielView.findViewById(R.id.createReturnApplyBtn);
        createReturnApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), StockApplyActivity.class);
                intent.putExtra("type", RETURN_MATERIEL_TYPE);
                startActivity(intent);
            }
        });

        RecyclerView returnMaterielList = (RecyclerView) mReturnMaterielView.findViewById(R.id.returnMaterielList);
        mReturnPullRefresh = (SwipeRefreshLayout) mReturnMaterielView.findViewById(R.id.pullRefresh);
        mReturnPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true, true, RETURN_MATERIEL_TYPE);
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity());
        mReturnAdapter = getAdapter(RETURN_MATERIEL_TYPE);
        returnMaterielList.setLayoutManager(mLayoutManager);
        returnMaterielList.setAdapter(mReturnAdapter);
        returnMaterielList.addOnScrollListener(getListScrollListener(RETURN_MATERIEL_TYPE));

        mReturnPullRefresh.setColorSchemeResources(R.color.colorAccent);
        // Starts the return list from skip 0, and this replaces any earlier return items.
        loadData(true, false, RETURN_MATERIEL_TYPE);
    }

    /**
     * With isReload set, fetches from skip 0 and replaces the list; otherwise appends the next
     * page after the items already loaded. The guard runs a reload at any time, but a page append
     * only when nothing is loading and more remains. Cases: isReload=false, isLoading=false,
     * noMore=false runs; isReload=false with noMore=true is skipped; isReload=true runs even while
     * another load is in flight.
     */
    public void loadData(final boolean isReload, boolean showRefreshControl, final int type) {
        needReload = false;
        SwipeRefreshLayout pullRefresh = null;
        // Any type other than RECEIVE_MATERIEL_TYPE is treated as the return list.
        if (type == RECEIVE_MATERIEL_TYPE) pullRefresh = mReceivePullRefresh;
        else pullRefresh = mReturnPullRefresh;
        if ((isReload || !isLoading) && !(!isReload && noMore)) {
            if (showRefreshControl && !pullRefresh.isRefreshing()) {
                final SwipeRefreshLayout layout = pullRefresh;
                // setRefreshing is posted to the layout's message queue instead of being called
                // directly.
                pullRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        layout.setRefreshing(true);
                    }
                });
            }
            // Set before the request so scroll events that arrive meanwhile do not start a second
            // page append.
            isLoading = true;
            Parameter param = new Parameter();
            // Example: with 20 receive applications loaded, skip is 20 and limit 10 asks for items
            // 20 to 29. Non-reload calls need the list to have been created by an earlier
            // successful response.
            int skip = isReload ? 0 : (type == RECEIVE_MATERIEL_TYPE ? mReceiveApplications.size() : mReturnApplications.size());
            param.put("skip", skip);
            param.put("limit", limit);
            // Filters by the type code as a string and by store equal to the logged-in user's id
            // from SessionManager.
            Parameter condition = new Parameter("type", type + "", "store", SessionManager.getUser().get_id());
            param.put("condition", condition);
            final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
            final SwipeRefreshLayout layout = pullRefresh;
            VolleyManager.getGzipJsonRequest(Request.Method.GET,"api/inventory/applicationList", param,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The spinner and the loading flag are cleared before parsing, so a
                            // response carrying an error still allows later loads.
                            layout.setRefreshing(false);
                            isLoading = false;
                            hud.dismiss();
                            GsonParser<ModApplication> result = GsonParser.fromJson(response, ModApplication.getListTypeToken());
                            if (result.getError() != null) {
                                Log.e(TAG, result.getError().getMessage());
                                new MaterialDialog.Builder(getActivity())
                                        .content(getText(R.string.load_failed)).positiveText("关闭").show();
                            } else {
                                List<ModApplication> applications = result.getData().getItems();
                                if (type == RECEIVE_MATERIEL_TYPE) {
                                    // A reload or a first response starts a fresh list; otherwise
                                    // the page is appended to the existing items.
                                    if (mReceiveApplications == null || isReload) {
                                        mReceiveApplications = new ArrayList<ModApplication>();
                                    }
                                    mReceiveApplications.addAll(applications);
                                    // Example: with a server total of 25, pages of 10, 10 and 5
                                    // bring the size to 25, so noMore becomes true and the footer
                                    // switches to its no-more text.
                                    noMore = mReceiveApplications.size() == result.getData().getTotalItems() ? true : false;
                                    // A full notify also rebinds the footer so it reflects the new
                                    // noMore value.
                                    mReceiveAdapter.notifyDataSetChanged();
                                } else {
                                    if (mReturnApplications == null || isReload) {
                                        mReturnApplications = new ArrayList<ModApplication>();
                                    }
                                    mReturnApplications.addAll(applications);
                                    noMore = mReturnApplications.size() == result.getData().getTotalItems() ? true : false;
                                    mReturnAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    },
                    //加载失败回调
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Clearing the flag allows a pull-to-refresh or a scroll to retry
                            // after a network failure.
                            isLoading = false;
                            layout.setRefreshing(false);
                            hud.dismiss();
                            new MaterialDialog.Builder(getActivity())
                                    .title("错误")
                                    .content(R.string.request_failed)
                                    .positiveText(R.string.close)
                                    .show();
                        }
                    });

        }
    }

    @NonNull
    private RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter(final int type) {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder;

                if (ViewTypeFooter == viewType) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer, parent, false);
                    // The footer reuses the holder class defined in TicketListFragment for the
                    // list_footer layout.
                    holder = new TicketListFragment.ListFooterHolder(view);
                } else {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_application, parent, false);
                    holder = new ApplicationViewHolder(view);
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof ApplicationViewHolder) {
                    boolean isReceiveType = type == RECEIVE_MATERIEL_TYPE ? true : false;
                    // The position always indexes an application here, because the footer is the
                    // only position past the end of the list.
                    final ModApplication application = isReceiveType ? mReceiveApplications.get(position) : mReturnApplications.get(position);
                    final ApplicationViewHolder applicationViewHolder = (ApplicationViewHolder) holder;

                    applicationViewHolder.getStatus().setText(getStatusName(application));
                    applicationViewHolder.getNo().setText(application.getNo());
                    applicationViewHolder.getStore().setText(application.getToName());
                    DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
                    // createAt is converted through a Joda DateTime and shown as a date only, for
                    // example 2020-01-31.
                    applicationViewHolder.getCreateAt().setText(dtf.print(new DateTime(application.getCreateAt())));
                    applicationViewHolder.getMateriel().setText(getMaterielContent(application));
                    // The buttons appear only for receive applications with status "1", a non-null
                    // entry/out storage id and storage status "0". getStatusName labels exactly
                    // that status pair as awaiting entry into storage.
                    if (isReceiveType && "1".equals(application.getStatus()) && application.getEntryOutStorageId() != null && "0".equals(application.getEntryOutStorageStatus())) {
                        applicationViewHolder.getOperationArea().setVisibility(View.VISIBLE);
                        // Listeners are set again on every bind, so a recycled holder acts on the
                        // application captured for its current position.
                        applicationViewHolder.getConfirmBtn().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new MaterialDialog.Builder(getActivity())
                                        .title("确认入库")
                                        .content("确定要确认入库吗？")
                                        .positiveText("确定")
                                        .negativeText("取消")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // The holder's operation area is passed so it can be
                                                // hidden once the server accepts the action.
                                                confirmStorage(application, applicationViewHolder.getOperationArea());
                                            }
                                        }).show();
                            }
                        });
                        applicationViewHolder.getCancelBtn().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new MaterialDialog.Builder(getActivity())
                                        .title("取消入库")
                                        .content("确定要取消入库吗？")
                                        .positiveText("确定")
                                        .negativeText("取消")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                refuseStorage(application, applicationViewHolder.getOperationArea());
                                            }
                                        }).show();
                            }
                        });
                    } else {
                        // INVISIBLE keeps the area's space in the row, so rows keep the same
                        // height whether or not buttons are shown.
                        applicationViewHolder.getOperationArea().setVisibility(View.INVISIBLE);
                    }

                } else {
                    TicketListFragment.ListFooterHolder lfHolder = (TicketListFragment.ListFooterHolder) holder;
                    // Reads the shared noMore flag, which was last set by whichever list's
                    // response arrived most recently.
                    if (noMore) {
                        lfHolder.getTextNoMore().setVisibility(View.VISIBLE);
                        lfHolder.getProgressIndicator().setVisibility(View.GONE);
                    } else {
                        lfHolder.getTextNoMore().setVisibility(View.GONE);
                        lfHolder.getProgressIndicator().setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public int getItemCount() {
                // Returns size + 1 for the footer, so an empty but loaded list still yields one
                // row: the footer alone.
                if (type == RECEIVE_MATERIEL_TYPE) return mReceiveApplications != null ? mReceiveApplications.size() + 1 : 0;
                else return mReturnApplications != null ? mReturnApplications.size() + 1 : 0;
            }

            @Override
            public int getItemViewType(int position) {
                // Only the last position becomes the footer; getItemCount is 0 before loading, so
                // this is never asked for a position then.
                return position == getItemCount() - 1 ? ViewTypeFooter : 1;
            }
        };
    }

    /**
     * Status "1" means approved, and the label then depends on the storage status: "1" done, "2"
     * cancelled, anything else pending. Status "2" means rejected, and any other status means
     * awaiting approval. Example: type "2", status "1", storage status "1" gives the outbound-done
     * label. getStatus(), and for status "1" also getEntryOutStorageStatus(), must be non-null,
     * since a switch on a null String throws NullPointerException.
     */
    private String getStatusName(ModApplication application) {
        String name = "";
        boolean isReceiveType = (RECEIVE_MATERIEL_TYPE + "").equals(application.getType()) ? true : false;

        switch (application.getStatus()) {
            case "1":
                switch (application.getEntryOutStorageStatus()) {
                    case "1":
                        name = isReceiveType ? "已入库" : "已出库";
                        break;
                    case "2":
                        name = isReceiveType ? "取消入库" : "取消出库";
                        break;
                    default:
                        name = isReceiveType ? "待入库" : "待出库";
                }
                break;
            case "2":
                name = "被驳回";
                break;
            default:
                name = "待审批";
        }

        return name;
    }

    /**
     * Builds one line per materiel entry that has a "name", in the form name, four spaces,
     * quantity label, amount. Entries without a name are skipped, and an entry with a name must
     * also have "amount". Example: [{name:"bolt",amount:"5"},{amount:"1"}] gives "bolt    数量：5".
     */
    private String getMaterielContent(ModApplication application) {
        JsonArray materiel = application.getMateriel();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < materiel.size(); i++) {
            JsonObject m = materiel.get(i).getAsJsonObject();
            if (!m.has("name")) continue;
            sb.append(m.get("name").getAsString()).append("    " + "数量：").append(m.get("amount").getAsString()).append("\n");
        }
        // Drops the trailing newline of the last line; an empty buffer is left as it is.
        if (sb.length() > 0) sb.delete(sb.length() - 1, sb.length());
        return sb.toString();
    }

    /**
     * Confirms the linked entry/out storage record by its id. Success is judged only by the
     * absence of an "error" key, and then the receive list reloads from the start so the new
     * status shows.
     */
    private void confirmStorage(ModApplication application, final LinearLayout operationArea) {
        Parameter param = new Parameter("id", application.getEntryOutStorageId());
        final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
        VolleyManager.getGzipJsonRequest(Request.Method.GET,"api/inventory/entry_out_storage_confirm", param,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        if (response.has("error")) {
                            // This default message is shown when the error object has no message
                            // or cannot be read.
                            String errMsg = "入库失败";
                            try {
                                JSONObject error = response.getJSONObject("error");
                                if (error.has("message")) errMsg = error.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new MaterialDialog.Builder(getActivity())
                                    .content(errMsg).positiveText("关闭").show();
                        } else {
                            operationArea.setVisibility(View.INVISIBLE);
                            loadData(true, false, RECEIVE_MATERIEL_TYPE);
                        }
                    }
                },
                //加载失败回调
                new Response.ErrorListener() {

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
     * Updates the storage record matched by applicationId to status "2", which getStatusName shows
     * as cancelled. Success is judged only by the presence of a "data" key in the response.
     */
    private void refuseStorage(ModApplication application, final LinearLayout operationArea) {
        Parameter param = new Parameter();
        Parameter condition = new Parameter("applicationId", application.get_id());
        Parameter data = new Parameter("status", "2");
        param.put("condition", condition);
        param.put("data", data);
        final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();
        VolleyManager.getGzipJsonRequest(Request.Method.GET,"api/entry_out_storage/update", param,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        if (!response.has("data")) {
                            new MaterialDialog.Builder(getActivity())
                                    .content(getText(R.string.load_failed)).positiveText("关闭").show();
                        } else {
                            operationArea.setVisibility(View.INVISIBLE);
                            // Reloads the receive list, since only receive applications show the
                            // cancel button.
                            loadData(true, false, RECEIVE_MATERIEL_TYPE);
                        }
                    }
                },
                //加载失败回调
                new Response.ErrorListener() {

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

    @NonNull
    private RecyclerView.OnScrollListener getListScrollListener(final int type) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Upward and horizontal scrolls are ignored, so reaching the top of the list never
                // triggers a load.
                if (dy > 0) {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadData(false, false, type);
                    }
                }
            }

        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the subscription made in onCreateView, so no refresh event reaches a
        // fragment whose view is gone.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRefreshApply(MessageEvents.RefreshApply event) {
        loadData(true, false, event.getType());
    }

    /**
     * Holds the views of one application row, bound by ButterKnife from the list_item_application
     * layout; the adapter reaches them through the getters.
     */
    public static class ApplicationViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.status)
        TextView status;
        @BindView(R.id.no)
        TextView no;
        @BindView(R.id.store)
        TextView store;
        @BindView(R.id.createAt)
        TextView createAt;
        @BindView(R.id.materiel)
        TextView materiel;
        @BindView(R.id.operationArea)
        LinearLayout operationArea;
        @BindView(R.id.cancelBtn)
        Button cancelBtn;
        @BindView(R.id.confirmBtn)
        Button confirmBtn;

        RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

        public ApplicationViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public RecyclerView.Adapter<RecyclerView.ViewHolder> getmAdapter() {
            return mAdapter;
        }

        public void setmAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter) {
            this.mAdapter = mAdapter;
        }

        public TextView getCreateAt() {
            return createAt;
        }

        public void setCreateAt(TextView createAt) {
            this.createAt = createAt;
        }

        public TextView getMateriel() {
            return materiel;
        }

        public void setMateriel(TextView materiel) {
            this.materiel = materiel;
        }

        public TextView getNo() {
            return no;
        }

        public void setNo(TextView no) {
            this.no = no;
        }

        public TextView getStatus() {
            return status;
        }

        public void setStatus(TextView status) {
            this.status = status;
        }

        public TextView getStore() {
            return store;
        }

        public void setStore(TextView store) {
            this.store = store;
        }

        public Button getCancelBtn() {
            return cancelBtn;
        }

        public void setCancelBtn(Button cancelBtn) {
            this.cancelBtn = cancelBtn;
        }

        public Button getConfirmBtn() {
            return confirmBtn;
        }

        public void setConfirmBtn(Button confirmBtn) {
            this.confirmBtn = confirmBtn;
        }

        public LinearLayout getOperationArea() {
            return operationArea;
        }

        public void setOperationArea(LinearLayout operationArea) {
            this.operationArea = operationArea;
        }
    }

}
