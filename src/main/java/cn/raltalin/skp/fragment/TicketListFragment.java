/*
 * Shows tickets in three swipeable tabs: not accepted, in progress and finished. Each tab is a
 * pull-to-refresh RecyclerView filled page by page from the api/ticket/list endpoint. The shared
 * field activeTabType decides which list, adapter, refresh widget and no-more flag are in use, so
 * adapter callbacks, the scroll listener and loadData all act on the tab currently shown. A page
 * change or onResume calls pageRender, which rebuilds that tab's adapter and then either redraws
 * cached data or calls loadData. Scrolling to the bottom requests the next page.
 */
package cn.raltalin.skp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.raltalin.skp.NoticeActivity;
import cn.raltalin.skp.R;
import cn.raltalin.skp.TicketActivity;
import cn.raltalin.skp.TicketAddActivity;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModTicket;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Extends TabPageFragment and overrides its getTitle; the EventBus registration lasts from
 * onCreate to onDestroy.
 */
public class TicketListFragment extends TabPageFragment {

    /**
     * View type that getItemViewType returns for the last row of every list, the footer; ticket
     * rows use 1.
     */
    static int ViewTypeFooter = 2;
    static String TAG = "OrderFragment";

    /**
     * Sent as the app_load_type request parameter and kept in activeTabType; not-accept, doing and
     * finished correspond to pager positions 0, 1 and 2.
     */
    public static String TYPE_NOT_ACCEPT = "on";
    public static String TYPE_DOING = "doing";
    public static String TYPE_FINISHED = "done";

    /**
     * Compared with the ticket level: PL03 shows the danger icon, PL02 the warning icon, and PL01
     * or any other value hides the icon.
     */
    public static String LEVEL_PL01 = "PL01";
    public static String LEVEL_PL02 = "PL02";
    public static String LEVEL_PL03 = "PL03";

    /**
     * Payment codes, as strings, that show the dollar icon on finished tickets; the payment is
     * turned into a string with ""+ before contains, so a payment of 2 matches "2".
     */
    public static List<String> PAYMENT_VALUES = Arrays.asList("1", "2", "3");

    @BindView(R.id.ticket_tabs)
    TabLayout ticketTabs;

    @BindView(R.id.viewPager)
    ViewPager viewPager;

    /**
     * One adapter per tab; pageRender replaces the tab's adapter with a new instance every time it
     * initialises that tab.
     */
    RecyclerView.Adapter<RecyclerView.ViewHolder> mNotAcceptAdapter;
    RecyclerView.Adapter<RecyclerView.ViewHolder> mDoingAdapter;
    RecyclerView.Adapter<RecyclerView.ViewHolder> mFinishedAdapter;

    SwipeRefreshLayout mDoingPullRefresh;
    SwipeRefreshLayout mNotAcceptPullRefresh;
    SwipeRefreshLayout mFinishedPullRefresh;

    private View mNotAcceptView;
    private View mDoingView;
    private View mFinishedView;

    /**
     * Cached tickets per tab. Null means the tab was never loaded: pageRender then fetches it, and
     * getItemCount reports zero rows with no footer.
     */
    List<ModTicket> mNotAcceptList;
    List<ModTicket> mDoingList;
    List<ModTicket> mFinishedList;

    /**
     * Shared by all tabs and overwritten by each initXView call, so the scroll listener measures
     * whichever layout manager was created last.
     */
    LinearLayoutManager mLayoutManager;

    /**
     * Becomes true once a tab's cached size equals the server's total; it stops paging for that
     * tab until a reload recomputes it.
     */
    boolean mNotAcceptNoMore = false;
    boolean mDoingNoMore = false;
    boolean mFinishedNoMore = false;

    /**
     * True while a request is in flight; it blocks page requests but not reloads.
     */
    boolean isLoading = false;
    /**
     * Page size sent as limit; the next page starts at the current list size.
     */
    int limit = 10;
    /**
     * Set when a response arrives while the fragment is not resumed, so the next pageRender
     * fetches again instead of reusing the cache.
     */
    boolean needReload = false;

    /**
     * Starts on the in-progress tab, which onCreateView selects and the first onResume renders.
     */
    String activeTabType = TYPE_DOING;

    /**
     * Tab labels indexed by pager position, in the same order as the TYPE_ constants.
     */
    private final String[] tabTitle = {"未接单", "进行中", "已结单"};

    public static class TicketViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.date_info_panel)
        LinearLayout dateInfoPanel;

        @BindView(R.id.textDate)
        TextView textDate;

        @BindView(R.id.textTime)
        TextView textTime;

        @BindView(R.id.ticket_card)
        CardView cardView;

        @BindView(R.id.textNo)
        TextView textNo;

        @BindView(R.id.textCustomer)
        TextView textCustomer;

        @BindView(R.id.textContent)
        TextView textContent;

        @BindView(R.id.textStatus)
        TextView textStatus;

        @BindView(R.id.imageLevel)
        ImageView imageLevel;

        @BindView(R.id.imageDollar)
        ImageView imageDollar;

        RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

        public LinearLayout getDateInfoPanel() {
            return dateInfoPanel;
        }

        public void setDateInfoPanel(LinearLayout dateInfoPanel) {
            this.dateInfoPanel = dateInfoPanel;
        }

        public RecyclerView.Adapter<RecyclerView.ViewHolder> getmAdapter() {
            return mAdapter;
        }

        public void setmAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter) {
            this.mAdapter = mAdapter;
        }

        public TextView getTextContent() {
            return textContent;
        }

        public void setTextContent(TextView textContent) {
            this.textContent = textContent;
        }

        public TextView getTextCustomer() {
            return textCustomer;
        }

        public void setTextCustomer(TextView textCustomer) {
            this.textCustomer = textCustomer;
        }

        public TextView getTextDate() {
            return textDate;
        }

        public void setTextDate(TextView textDate) {
            this.textDate = textDate;
        }

        public TextView getTextNo() {
            return textNo;
        }

        public void setTextNo(TextView textNo) {
            this.textNo = textNo;
        }

        public TextView getTextStatus() {
            return textStatus;
        }

        public void setTextStatus(TextView textStatus) {
            this.textStatus = textStatus;
        }

        public TextView getTextTime() {
            return textTime;
        }

        public void setTextTime(TextView textTime) {
            this.textTime = textTime;
        }

        public CardView getCardView() {
            return cardView;
        }

        public void setCardView(CardView cardView) {
            this.cardView = cardView;
        }

        public ImageView getImageLevel() {
            return imageLevel;
        }

        public void setImageLevel(ImageView imageLevel) {
            this.imageLevel = imageLevel;
        }

        public ImageView getImageDollar() {
            return imageDollar;
        }

        public TicketViewHolder(View itemView) {

            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
    /**
     * Footer row inflated from list_footer; onBindViewHolder shows either its spinner or its
     * no-more text, depending on getNoMoreFlag.
     */
    public static class ListFooterHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.progress_indicator)
        CircularProgressView progressIndicator;

        @BindView(R.id.text_no_more)
        TextView textNoMore;

        public CircularProgressView getProgressIndicator() {
            return progressIndicator;
        }

        public void setProgressIndicator(CircularProgressView progressIndicator) {
            this.progressIndicator = progressIndicator;
        }

        public TextView getTextNoMore() {
            return textNoMore;
        }

        public void setTextNoMore(TextView textNoMore) {
            this.textNoMore = textNoMore;
        }

        public ListFooterHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Lets onSwitchToDoingTab receive events until the matching unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer layout holds the TabLayout and the ViewPager; each page below is its own copy
        // of fragment_ticket_list, with its own RecyclerView and SwipeRefreshLayout.
        View view = inflater.inflate(R.layout.fragment_ticket_main, container, false);
        ButterKnife.bind(this, view);

        for (String t : tabTitle) {
            ticketTabs.addTab(ticketTabs.newTab().setText(t));
        }

        ArrayList<View> views = new ArrayList<View>();
        // Three independent pages inflated once from the same layout; the pager reuses these view
        // instances for as long as this view exists.
        mNotAcceptView = inflater.inflate(R.layout.fragment_ticket_list, null);
        mDoingView = inflater.inflate(R.layout.fragment_ticket_list, null);
        mFinishedView = inflater.inflate(R.layout.fragment_ticket_list, null);

        views.add(mNotAcceptView);
        views.add(mDoingView);
        views.add(mFinishedView);


        // Pages are plain views held in the views list. instantiateItem adds the existing view and
        // destroyItem only detaches it, so a page keeps its state when it scrolls off.
        viewPager.setAdapter( new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position );
            }
            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitle[position];
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // An identity check is enough because instantiateItem returns the page view itself
                // as its key.
                return  view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Links tabs and pager so that selecting one moves the other; the pager's page titles come
        // from the same tabTitle array as the tabs added above.
        ticketTabs.setupWithViewPager(viewPager);

        // This selection happens before the page listener is added, so it does not call
        // pageRender; onResume renders position 1 instead, since activeTabType already holds
        // TYPE_DOING.
        TabLayout.Tab tab = ticketTabs.getTabAt(1);
        tab.select();

        viewPager .addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page switch re-initialises the newly shown tab and redraws or reloads it.
                pageRender(position);
            }
        });

        return view;
    }

    /**
     * Sets up the in-progress page each time pageRender shows it: pull-to-refresh reloads from
     * offset 0, a new layout manager and adapter are attached, and the paging scroll listener is
     * added.
     */
    public void initDoingView() {
        RecyclerView doingList = (RecyclerView) mDoingView.findViewById(R.id.ticketList);

        mDoingPullRefresh = (SwipeRefreshLayout) mDoingView.findViewById(R.id.pullRefresh);
        mDoingPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // true, true restarts at offset 0 and keeps the spinner; the layout is already
                // refreshing after the pull, so loadData does not post it again.
                loadData(true, true);
            }
        });
        // Overwrites the shared mLayoutManager that the scroll listener reads.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mDoingAdapter = getAdapter();

        doingList.setLayoutManager(mLayoutManager);
        doingList.setAdapter(mDoingAdapter);
        doingList.addOnScrollListener(getListScrollListener());

        mDoingPullRefresh.setColorSchemeResources(R.color.colorAccent);

    }
    /**
     * Same setup as initDoingView, but for the not-accepted page and its adapter and refresh
     * widget.
     */
    public void initNotAcceptView() {
        RecyclerView notAcceptList = (RecyclerView) mNotAcceptView.findViewById(R.id.ticketList);

        mNotAcceptPullRefresh = (SwipeRefreshLayout) mNotAcceptView.findViewById(R.id.pullRefresh);
        mNotAcceptPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true, true);
            }
        });
        mLayoutManager = new LinearLayoutManager(getActivity());
        mNotAcceptAdapter = getAdapter();

        notAcceptList.setLayoutManager(mLayoutManager);
        notAcceptList.setAdapter(mNotAcceptAdapter);
        notAcceptList.addOnScrollListener(getListScrollListener());

        mNotAcceptPullRefresh.setColorSchemeResources(R.color.colorAccent);
    }
    /**
     * Same setup as initDoingView, but for the finished page.
     */
    public void initFinishedView() {
        RecyclerView finishedList = (RecyclerView) mFinishedView.findViewById(R.id.ticketList);

        mFinishedPullRefresh = (SwipeRefreshLayout) mFinishedView.findViewById(R.id.pullRefresh);
        mFinishedPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true, true);
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity());
        mFinishedAdapter = getAdapter();

        finishedList.setLayoutManager(mLayoutManager);
        finishedList.setAdapter(mFinishedAdapter);

        finishedList.addOnScrollListener(getListScrollListener());

        mFinishedPullRefresh.setColorSchemeResources(R.color.colorAccent);
    }

    /**
     * Expects position 0, 1 or 2; any other value only resets the title. Cached data is redrawn
     * only when the list exists and no reload is pending. Otherwise the tab is fetched from offset
     * 0 with the blocking HUD but without the pull spinner.
     */
    private void pageRender(int position) {

        if (position==0) {
            activeTabType = TYPE_NOT_ACCEPT;
            initNotAcceptView();
            if ( mNotAcceptList != null && !needReload) {
                mNotAcceptAdapter.notifyDataSetChanged();
            } else {
                loadData(true, false);
            }
        } else if (position == 1) {
            activeTabType = TYPE_DOING;
            initDoingView();
            if ( mDoingList != null && !needReload) {
                mDoingAdapter.notifyDataSetChanged();
            } else {
                loadData(true, false);
            }
        } else if (position == 2) {
            activeTabType = TYPE_FINISHED;
            initFinishedView();
            if ( mFinishedList != null && !needReload) {
                mFinishedAdapter.notifyDataSetChanged();
            } else {
                loadData(true, false);
            }
        }
        // Runs after activeTabType changes, because getTitle reads it.
        getActivity().setTitle(getTitle(getActivity()));
    }
    @Override
    public void onResume() {
        super.onResume();
        // Maps the active type back to its page position; any value other than the first two falls
        // through to the finished tab.
        if (TYPE_NOT_ACCEPT.equals(activeTabType)) {
            pageRender(0);
        } else if (TYPE_DOING.equals(activeTabType)) {
            pageRender(1);
        } else {
            pageRender(2);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_ticket, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The notice item and the add-ticket item each start their activity and consume the click;
        // other items go to the superclass.
        if (item.getItemId() == R.id.action_notice) {
            Intent intent = new Intent(getActivity(), NoticeActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_add_ticket) {
            Intent intent = new Intent(getActivity(), TicketAddActivity.class);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @NonNull
    private RecyclerView.OnScrollListener getListScrollListener() {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Upward scrolls never trigger paging.
                if (dy > 0) //check for scroll down
                {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    // True when the last visible row reaches the end. Example: 10 tickets plus the
                    // footer give 11 items; with first visible 4 and 7 children, 7 + 4 >= 11, so
                    // the next page is requested. loadData ignores the call while a request is in
                    // flight or the tab has no more.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        //Do pagination.. i.e. fetch new data
                        loadData(false, false);
                    }
                }
            }
        };
    }

    @NonNull
    private RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        // Each adapter instance reads the list chosen by activeTabType, not a list of its own, so
        // it shows the current tab's data on whichever page it is attached to.
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The footer layout is chosen by view type; every other position gets a ticket
                // row.
                if (ViewTypeFooter == viewType) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer, parent, false);
                    return new ListFooterHolder(view);
                } else {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_ticket, parent, false);
                    return new TicketViewHolder(view);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof TicketViewHolder) {
                    ModTicket ticket;
                    // Here position is below the list size, because the last position belongs to
                    // the footer.
                    if (TYPE_NOT_ACCEPT.equals(activeTabType)) {
                        ticket = mNotAcceptList.get(position);
                    } else if (TYPE_DOING.equals(activeTabType)) {
                        ticket = mDoingList.get(position);
                    } else {
                        ticket = mFinishedList.get(position);
                    }

                    TicketViewHolder tvHolder = (TicketViewHolder) holder;

                    // createAt becomes a Joda DateTime in the default time zone and is shown as
                    // month-day in one view and hour:minute in the other.
                    DateTimeFormatter dtf = DateTimeFormat.forPattern("MM-dd");
                    tvHolder.getTextDate().setText(dtf.print(new DateTime(ticket.getCreateAt())));
                    DateTimeFormatter ttf = DateTimeFormat.forPattern("HH:mm");
                    tvHolder.getTextTime().setText(ttf.print(new DateTime(ticket.getCreateAt())));

                    // The colour id comes from getResourceId with the name status_color_ followed
                    // by the status and the type color; the status text below uses the same
                    // colour.
                    tvHolder.getDateInfoPanel().setBackgroundColor(
                            ContextCompat.getColor(getActivity(),
                                    getResourceId("status_color_" + ticket.getStatus(), "color")));

                    tvHolder.getTextNo().setText(ticket.getNo());
                    tvHolder.getTextCustomer().setText(ticket.getCustomer());
                    tvHolder.getTextContent().setText(ticket.getContent());
                    tvHolder.getTextStatus().setText(ticket.getStatus_string());
                    tvHolder.getTextStatus().setTextColor(ContextCompat.getColor(
                            getActivity(), getResourceId("status_color_" + ticket.getStatus(), "color")));

                    // Every branch sets the icon's visibility, so a recycled holder never keeps a
                    // previous ticket's level icon.
                    if (LEVEL_PL03.equals(ticket.getLevel())) {
                        tvHolder.getImageLevel().setImageResource(R.drawable.icon_danger);
                        tvHolder.getImageLevel().setVisibility(View.VISIBLE);
                    } else if (LEVEL_PL02.equals(ticket.getLevel())) {
                        tvHolder.getImageLevel().setImageResource(R.drawable.icon_warnning);
                        tvHolder.getImageLevel().setVisibility(View.VISIBLE);
                    } else {
                        tvHolder.getImageLevel().setVisibility(View.GONE);
                    }

                    // The dollar icon's visibility is set only on the finished tab; on the other
                    // tabs the holder keeps whatever visibility it already had.
                    if (TYPE_FINISHED.equals(activeTabType)) {
                        if (PAYMENT_VALUES.contains(""+ticket.getPayment())) {
                            tvHolder.getImageDollar().setVisibility(View.VISIBLE);
                        } else {
                            tvHolder.getImageDollar().setVisibility(View.GONE);
                        }
                    }

                    // A fresh listener on each bind makes a recycled card open the ticket it now
                    // shows; the ticket id travels as the id extra.
                    tvHolder.getCardView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), TicketActivity.class);
                            intent.putExtra("id", ticket.get_id());
                            startActivity(intent);
                        }
                    });

                } else {
                    ListFooterHolder lfHolder = (ListFooterHolder) holder;

                    // Shows the no-more text once the active tab has loaded everything, and the
                    // spinner otherwise.
                    if (getNoMoreFlag ()) {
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
                // Adds one row for the footer; a null list gives 0, so nothing, not even the
                // footer, is shown before the first load.
                int count = 0;
                if (TYPE_NOT_ACCEPT.equals(activeTabType)) {
                    if (mNotAcceptList != null) {
                        count = mNotAcceptList.size() + 1;
                    }
                } else if (TYPE_DOING.equals(activeTabType)) {
                    if (mDoingList != null) {
                        count = mDoingList.size() + 1;
                    }
                } else {
                    if (mFinishedList != null) {
                        count = mFinishedList.size() + 1;
                    }
                }
                return count;
            }

            @Override
            public int getItemViewType(int position) {
                // Makes the last position the footer; with a count of 0, no position is ever
                // requested.
                return position == getItemCount() - 1 ? ViewTypeFooter : 1;
            }
        };
    }

    /**
     * Any type other than not-accept or finished reads the in-progress flag.
     */
    public boolean getNoMoreFlag () {
        boolean noMoreFlag;
        if (TYPE_NOT_ACCEPT.equals(activeTabType)) {
            noMoreFlag = mNotAcceptNoMore;
        } else if (TYPE_FINISHED.equals(activeTabType)) {
            noMoreFlag = mFinishedNoMore;
        } else {
            noMoreFlag = mDoingNoMore;
        }
        return noMoreFlag;
    }

    @Override
    public String getTitle(Activity ctx) {
        // Maps activeTabType to the page title, with the in-progress title as the fallback for any
        // other value.
        return TYPE_NOT_ACCEPT.equals(activeTabType) ?  "工单·未接单"
                : ( TYPE_FINISHED.equals(activeTabType) ? "工单·已结单" : "工单·进行中");
    }

    /**
     * With isReload, fetches from offset 0 and replaces the tab's list; otherwise it appends the
     * next page, starting at the current list size. showRefreshControl also shows the pull
     * spinner. The request always targets the tab named by activeTabType.
     */
    public void loadData(boolean isReload, boolean showRefreshControl) {
        // Every call clears the pending reload, even one that the checks below skip.
        setNeedReload(false);
        // Reloads always pass; page requests need no request in flight and more data left on the
        // server.
        if (isReload || !isLoading) {

            if ( isReload || !getNoMoreFlag ()) {
                final SwipeRefreshLayout pullRefresh;
                if (TYPE_NOT_ACCEPT.equals(activeTabType)) {
                    pullRefresh = mNotAcceptPullRefresh;
                } else if (TYPE_DOING.equals(activeTabType)) {
                    pullRefresh = mDoingPullRefresh;
                } else {
                    pullRefresh = mFinishedPullRefresh;
                }

                if (showRefreshControl) {
                    if (!pullRefresh.isRefreshing()) {
                        // Set through post, so it runs later on the view's UI queue; skipped when
                        // the layout is already refreshing, as after a pull gesture.
                        pullRefresh.post(new Runnable() {
                            @Override
                            public void run() {
                                pullRefresh.setRefreshing(true);
                            }
                        });
                    }
                }

                isLoading = true;
                Parameter param = new Parameter();
                // With limit 10, a reload sends start 0, and a page request with 20 tickets cached
                // sends start 20. A page request needs the tab's list to be non-null.
                param.put("start", (isReload ? 0
                        : (TYPE_NOT_ACCEPT.equals(activeTabType) ? mNotAcceptList.size()
                        : (TYPE_DOING.equals(activeTabType) ? mDoingList.size()
                        : mFinishedList.size()))));
                param.put("limit", limit);
                param.put("app_load_type", activeTabType);

                // TabPin(true) is posted for the duration of the request; both callbacks post
                // TabPin(false).
                EventBus.getDefault().post(new MessageEvents.TabPin(true));
                // A blocking HUD that the user cannot cancel; both the success and the error
                // callback dismiss it.
                final KProgressHUD hud = KProgressHUD.create(getActivity()).setCancellable(false).show();

                VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/ticket/list", param, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // UI state is reset first, so the spinner, the HUD and isLoading are
                        // cleared even when the result is dropped below.
                        EventBus.getDefault().post(new MessageEvents.TabPin(false));
                        pullRefresh.setRefreshing(false);
                        hud.dismiss();
                        isLoading = false;
                        // A response that arrives while the fragment is not resumed is dropped;
                        // needReload makes the pageRender called from onResume fetch from offset
                        // 0.
                        if (!TicketListFragment.this.isResumed()) {
                            TicketListFragment.this.setNeedReload(true);
                            return;
                        }

                        GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getListTypeToken());
                        // A parse or server error is logged and shown in a dialog; the cached list
                        // and flags stay unchanged.
                        if (result.getError() != null) {
                            Log.e(TAG, result.getError().getMessage());
                            new MaterialDialog.Builder(getActivity())
                                    .content(getText(R.string.load_failed))
                                    .positiveText("关闭")
                                    .show();
                        } else {
                            List<ModTicket> tks = result.getData().getItems();
                            for (ModTicket tk: tks) {
                                try {
                                    // Each ticket's display status is the name of the option keyed
                                    // by its status; if the lookup throws, the trace is printed
                                    // and that ticket keeps its old status string.
                                    tk.setStatus_string(result.getOptionsCategory().get(tk.getStatus()).getName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The list to update is picked by activeTabType as it stands when the
                            // response arrives; a null list or a reload starts a new list before
                            // the items are appended.
                            if (TYPE_NOT_ACCEPT.equals(activeTabType)) {
                                if (mNotAcceptList == null || isReload) {
                                    mNotAcceptList = new ArrayList<>();
                                }
                                mNotAcceptList.addAll(tks);
                                // No-more is set when the cached size equals the server total.
                                // With limit 10 and 23 tickets in total, the pages give sizes 10,
                                // 20 and 23, and only the third sets the flag, which turns the
                                // footer into the no-more text.
                                mNotAcceptNoMore = (mNotAcceptList.size() == result.getData().getTotalItems());
                                mNotAcceptAdapter.notifyDataSetChanged();
                            } else if (TYPE_DOING.equals(activeTabType)) {
                                if (mDoingList == null || isReload) {
                                    mDoingList = new ArrayList<>();
                                }
                                mDoingList.addAll(tks);
                                // Same equality rule as the not-accepted branch, written as a
                                // conditional.
                                mDoingNoMore = (mDoingList.size() != result.getData().getTotalItems()) ? false : true;
                                mDoingAdapter.notifyDataSetChanged();
                            } else {
                                if (mFinishedList == null || isReload) {
                                    mFinishedList = new ArrayList<>();
                                }
                                mFinishedList.addAll(tks);
                                // Same equality rule, applied to the finished list.
                                mFinishedNoMore = (mFinishedList.size() != result.getData().getTotalItems()) ? false : true;
                                mFinishedAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error path resets the same UI state as the success path before any
                        // early return.
                        EventBus.getDefault().post(new MessageEvents.TabPin(false));
                        isLoading = false;
                        pullRefresh.setRefreshing(false);
                        hud.dismiss();
                        // A failure while the fragment is not resumed shows no dialog; it only
                        // marks the tab for reload.
                        if (!TicketListFragment.this.isResumed()) {
                            TicketListFragment.this.setNeedReload(true);
                            return;
                        }
                        // The dialog is shown only while the fragment is resumed, so getActivity
                        // is in use here.
                        new MaterialDialog.Builder(getActivity())
                                .title("错误")
                                .content(R.string.request_failed)
                                .positiveText(R.string.close)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Selects the in-progress tab when a SwitchToDoingTab event is posted; the pager listener then
     * renders that tab if the page actually changes. EventBus delivers on the posting thread by
     * default, so the event must be posted from the UI thread.
     */
    @Subscribe
    public void onSwitchToDoingTab (MessageEvents.SwitchToDoingTab event) {
        TabLayout.Tab tab = ticketTabs.getTabAt(1);
        tab.select();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The response callbacks set this flag through setNeedReload, and loadData clears it.
     */
    public boolean isNeedReload() {
        return needReload;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }
}
