/*
 * Shows the session user's ticket report for a chosen date range. The two date fields open pickers
 * that write the picked day as yyyy-MM-dd text and keep the DateTime in the field's tag. The
 * search button or a pull-to-refresh calls loadData, which checks both dates and sends a GET with
 * them, the limit and the user's id. It then writes the counts and total time from the reply's
 * options and refills or extends mTickets. The adapter reads mTickets directly, and the change to
 * the list is followed by notifyDataSetChanged; isLoading keeps non-reload calls from overlapping
 * a running request.
 */
package cn.raltalin.skp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.model.ModTicket;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class WagesActivity extends AppCompatActivity {


    /**
     * These fields are filled by ButterKnife.bind in onCreate and are not usable before that call.
     */
    @BindView(R.id.startDate)
    EditText startDate;
    @BindView(R.id.endDate)
    EditText endDate;
    @BindView(R.id.ticketCount)
    TextView ticketCount;
    @BindView(R.id.cooperateTicketCount)
    TextView cooperateTicketCount;
    @BindView(R.id.ticketList)
    RecyclerView ticketList;
    @BindView(R.id.pullRefresh)
    SwipeRefreshLayout pullRefresh;
    @BindView(R.id.totalTime)
    TextView totalTime;
    @BindView(R.id.searchBtn)
    Button searchBtn;

    static String TAG = "WagesActivity";

    LinearLayoutManager mLayoutManager;
    RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    /**
     * Stays null until the first successful reply; while it is null the adapter reports zero rows.
     */
    List<ModTicket> mTickets;

    /**
     * Set when a request is sent and cleared in both callbacks; while it is true, only reload
     * calls start another request.
     */
    boolean isLoading = false;
    /**
     * Sent as the limit parameter on every request.
     */
    int limit = 10;
    boolean needReload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wages);

        setTitle("工资条");
        // Binding must come after setContentView, because the views are looked up in the inflated
        // layout, and before initView, which uses pullRefresh and ticketList.
        ButterKnife.bind(this);
        // Shows the up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
    }

    public void initView() {
        this.pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull always reloads from scratch; the spinner is already on, so the second
                // argument changes nothing here.
                loadData(true, true);
            }
        });

        this.mLayoutManager = new LinearLayoutManager(this);
        this.mAdapter = getAdapter();
        this.ticketList.setLayoutManager(mLayoutManager);
        this.ticketList.setAdapter(mAdapter);
        this.pullRefresh.setColorSchemeResources(R.color.colorAccent);

    }

    @OnClick({R.id.startDate, R.id.endDate, R.id.searchBtn})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.searchBtn: {
                // Search replaces the list; no swipe spinner is requested, so the progress HUD
                // shown by loadData is the indicator.
                loadData(true, false);
                break;
            }
            case R.id.startDate: {
                // The tag holds the last picked DateTime, so reopening the picker starts on it;
                // before any pick it starts on today.
                DateTime defaultDate = (startDate.getTag() == null) ? new DateTime() : (DateTime) startDate.getTag();
                Dialog.showDateDialog(getFragmentManager(), defaultDate, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is zero-based, hence the +1: picking March gives
                        // monthOfYear 2 and month 3. The time of day comes from now.
                        DateTime dt = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                        // The text is what loadData sends; the tag only seeds the next dialog.
                        startDate.setText(dt.toString("yyyy-MM-dd"));
                        startDate.setTag(dt);
                    }
                });
                break;
            }
            case R.id.endDate: {
                DateTime defaultDate = (endDate.getTag() == null) ? new DateTime() : (DateTime) endDate.getTag();
                Dialog.showDateDialog(getFragmentManager(), defaultDate, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        DateTime dt = new DateTime().withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth);
                        endDate.setText(dt.toString("yyyy-MM-dd"));
                        endDate.setTag(dt);
                    }
                });
                break;
            }
        }
    }

    /**
     * Requests the report for the dates in the two fields. isReload makes the reply replace
     * mTickets and lets the call go ahead even while a request runs. Otherwise the reply is
     * appended, and the call is ignored while isLoading is true. showRefreshControl asks for the
     * swipe spinner when it is not already on.
     */
    public void loadData(final boolean isReload, boolean showRefreshControl) {

        // Every call clears the reload flag, even one that stops on an empty date or is ignored as
        // a duplicate.
        setNeedReload(false);

        if ((isReload || !isLoading)) {
            String sDate = startDate.getText().toString();
            // An empty field stops the call before any request is sent. The spinner is turned off
            // because a pull gesture may already have started it.
            if("".equals(sDate)){
                new MaterialDialog.Builder(WagesActivity.this).content("请选择开始日期").positiveText("关闭").show();
                pullRefresh.setRefreshing(false);
                return ;
            }
            String eDate = endDate.getText().toString();
            if("".equals(eDate)){
                new MaterialDialog.Builder(WagesActivity.this).content("请选择结束日期").positiveText("关闭").show();
                pullRefresh.setRefreshing(false);
                return ;
            }

            if (showRefreshControl && !pullRefresh.isRefreshing()) {
                // Posted rather than set directly, so the spinner is switched on in a later pass
                // of the UI thread.
                this.pullRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        pullRefresh.setRefreshing(true);
                    }
                });
            }

            isLoading = true;
            Parameter param = new Parameter();
            param.put("limit", limit);
            param.put("id", SessionManager.getUser().get_id());
            param.put("start", sDate);
            param.put("end", eDate);
            // The HUD cannot be cancelled by the user and is dismissed first in both callbacks.
            final KProgressHUD hud = KProgressHUD.create(this).setCancellable(false).show();
            VolleyManager.getGzipJsonRequest(
                    Request.Method.GET,
                    "api/analysis/staff_monthly_report",
                    param,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            hud.dismiss();
                            pullRefresh.setRefreshing(false);
                            isLoading = false;
                            // GsonParser turns the reply into a ModTicket list, an options object
                            // and an error. A non-null error stops here with a load-failed dialog,
                            // leaving mTickets and the counters unchanged.
                            GsonParser<ModTicket> result = GsonParser.fromJson(response, ModTicket.getListTypeToken());
                            if (result.getError() != null) {
                                Log.e(TAG, result.getError().getMessage());
                                new MaterialDialog.Builder(WagesActivity.this)
                                        .content(getText(R.string.load_failed))
                                        .positiveText("关闭")
                                        .show();
                                return;
                            } else {
                                List<ModTicket> tks = result.getData().getItems();
                                //处理返回的统计
                                JSONObject options =result.getOptions();
                                try {
                                    // The three labels are set in order, so a missing key throws
                                    // at that point and the remaining labels keep their previous
                                    // text.
                                    ticketCount.setText(options.getString("mainCount"));
                                    cooperateTicketCount.setText(options.getString("viceCount"));
                                    totalTime.setText(options.getString("totalTime"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Example: a first search or a reload yields a fresh list holding
                                // only this reply's items, while a non-reload call after a reply
                                // of 10 items adds the new items after those 10.
                                if (mTickets == null || isReload) {
                                    mTickets = new ArrayList<>();
                                }

                                mTickets.addAll(tks);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Same cleanup as a successful reply, so the screen is not left
                            // blocked by the HUD or spinning.
                            hud.dismiss();
                            WagesActivity.this.isLoading = false;
                            pullRefresh.setRefreshing(false);
                            new MaterialDialog.Builder(WagesActivity.this)
                                    .title("错误")
                                    .content(R.string.request_failed)
                                    .positiveText(R.string.close)
                                    .show();
                            Log.e(TAG, "error equipment list request", error);
                        }
                    }
            );
        }
    }


    @NonNull
    private RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        // There is only one view type: each row is a WagesViewHolder inflated from
        // list_item_wages.
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(WagesActivity.this).inflate(R.layout.list_item_wages, parent, false);
                return new WagesViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                if (holder instanceof WagesViewHolder) {
                    ModTicket ticket = mTickets.get(position);
                    WagesViewHolder tvHolder = (WagesViewHolder) holder;
                    tvHolder.getTicketNO().setText(ticket.getNo());
                    tvHolder.getTicketTime().setText(ticket.getTime() + "");

                    // Builds a label that pairs each name with its count. Names are split on
                    // comma-space, and a name with no matching count, or any name when the count
                    // list is null, gets 1. For example, names "A, B, C" with counts [2, 5] give
                    // "A(2次), B(5次), C(1次)".
                    String str[]=ticket.getFix_type3_name().split(", ");
                    StringBuffer sb=new StringBuffer();
                    for (int i=0;i<str.length;i++){
                        sb.append(str[i]);
                        sb.append("(");
                        if (ticket.getFix_type3_num()!=null&&ticket.getFix_type3_num().size()>i){
                            sb.append(ticket.getFix_type3_num().get(i));
                        }else {
                            sb.append("1");
                        }
                        sb.append("次)");

                        // The separator goes only between items, so none follows the last.
                        if (i<str.length-1){
                            sb.append(", ");
                        }
                    }
                    tvHolder.getFixType3Name().setText(sb.toString());
                }

            }

            @Override
            public int getItemCount() {
                // Reports zero rows until the first successful reply creates mTickets.
                return mTickets == null ? 0 : mTickets.size();
            }

            @Override
            public int getItemViewType(int position) {
                return 1;
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isAccepted = false;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the screen.
            case android.R.id.home:
                finish();
                isAccepted = true;
                break;
        }

        if (isAccepted) {
            return true;
        }

        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    public boolean isNeedReload() {
        return needReload;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }


    /**
     * One row of the report list; its views are bound in the constructor, so the getters return
     * them right after creation.
     */
    public static class WagesViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.wages_card)
        CardView wagesCard;
        @BindView(R.id.ticketNO)
        TextView ticketNO;
        @BindView(R.id.fixType3Name)
        TextView fixType3Name;
        @BindView(R.id.ticketTime)
        TextView ticketTime;

        RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

        public RecyclerView.Adapter<RecyclerView.ViewHolder> getmAdapter() {
            return mAdapter;
        }

        public void setmAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter) {
            this.mAdapter = mAdapter;
        }

        public TextView getFixType3Name() {
            return fixType3Name;
        }

        public void setFixType3Name(TextView fixType3Name) {
            this.fixType3Name = fixType3Name;
        }

        public TextView getTicketNO() {
            return ticketNO;
        }

        public void setTicketNO(TextView ticketNO) {
            this.ticketNO = ticketNO;
        }

        public TextView getTicketTime() {
            return ticketTime;
        }

        public void setTicketTime(TextView ticketTime) {
            this.ticketTime = ticketTime;
        }

        public CardView getWagesCard() {
            return wagesCard;
        }

        public void setWagesCard(CardView wagesCard) {
            this.wagesCard = wagesCard;
        }

        public WagesViewHolder(View itemView) {
            super(itemView);
            // Fills the four annotated fields from this row's view; the inflated row layout must
            // contain all four ids.
            ButterKnife.bind(this, itemView);
        }
    }
}
