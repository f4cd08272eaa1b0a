/*
 * Shows a refreshable list of notices fetched from the server's notice list endpoint. When the
 * screen is created, and on each pull-to-refresh, `loadData` requests the list. A successful
 * response replaces the contents of `mNotices` and tells the adapter to redraw. The adapter reads
 * `mNotices` directly, so that list is the only data the screen shows. An empty result reveals the
 * no-data tip, and a failed or rejected request shows an error dialog.
 */
package cn.raltalin.skp;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.raltalin.skp.model.ModNotice;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 公告
 */
public class NoticeActivity extends AppCompatActivity {

    @BindView(R.id.pullRefresh)
    SwipeRefreshLayout pullRefresh;
    @BindView(R.id.noticeList)
    RecyclerView noticeList;
    @BindView(R.id.no_data_tip)
    TextView noDataTip;

    /**
     * Backing list for the adapter; it is cleared and refilled in place rather than reassigned, so
     * the adapter always reads the same object.
     */
    List<ModNotice> mNotices = new ArrayList<>();
    RecyclerView.Adapter<NoticeViewHolder> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setTitle("公告");
        // Binding must run after setContentView, or the @BindView fields would stay null when they
        // are used below.
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        pullRefresh.setColorSchemeResources(R.color.colorAccent);
        // The adapter has no list of its own: position, count and text all come from mNotices at
        // the time of each call.
        mAdapter = new RecyclerView.Adapter<NoticeViewHolder>() {
            @Override
            public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(NoticeActivity.this).inflate(R.layout.list_item_notice, parent, false);
                return new NoticeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(NoticeViewHolder holder, int position) {
                ModNotice notice = mNotices.get(position);
                holder.textNotice.setText(notice.getNotice());
                // The second line of each row uses the notice's display form of its author, not a
                // raw field.
                holder.textNoticeBy.setText(notice.getUiNoticeBy());
            }

            @Override
            public int getItemCount() {
                return mNotices.size();
            }
        };
        noticeList.setLayoutManager(new LinearLayoutManager(this));
        noticeList.setAdapter(mAdapter);
        // Initial load; the same method serves the swipe gesture, so both paths show the spinner
        // and replace the list the same way.
        loadData();
    }

    public void loadData() {
        // The spinner is turned on here so that a load started from onCreate also shows progress,
        // not only a swipe-started one.
        pullRefresh.setRefreshing(true);
        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/notice/list", new Parameter(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is stopped before the finishing check so it is cleared on every
                // outcome.
                pullRefresh.setRefreshing(false);
                // If the activity is closing, the response is dropped and no dialog is shown on a
                // window that is going away.
                if (isFinishing()) {
                    return;
                }
                GsonParser<ModNotice> result = GsonParser.fromJson(response, ModNotice.getListTypeToken());
                // A parsed error from the server leaves the current list untouched and only shows
                // a load-failed dialog.
                if (result.getError() != null) {
                    new MaterialDialog.Builder(NoticeActivity.this)
                            .content(getText(R.string.load_failed))
                            .positiveText("关闭")
                            .show();
                } else {
                    mNotices.clear();
                    mNotices.addAll(result.getData().getItems());
                    mAdapter.notifyDataSetChanged();
                    // The tip is driven by the new size: 0 notices shows it, 1 or more hides it.
                    noDataTip.setVisibility(mNotices.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure also stops the spinner and keeps the old list, then
                // reports the failure unless the activity is finishing.
                pullRefresh.setRefreshing(false);
                if (isFinishing()) {
                    return;
                }
                new MaterialDialog.Builder(NoticeActivity.this)
                        .title("错误")
                        .content(R.string.request_failed)
                        .positiveText(R.string.close)
                        .show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow enabled in onCreate arrives as android.R.id.home and simply closes
        // this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches the two text views of a row so binding does not search the row layout each time it is
     * reused.
     */
    static class NoticeViewHolder extends RecyclerView.ViewHolder {
        TextView textNotice;
        TextView textNoticeBy;

        NoticeViewHolder(View itemView) {
            super(itemView);
            textNotice = (TextView) itemView.findViewById(R.id.textNotice);
            textNoticeBy = (TextView) itemView.findViewById(R.id.textNoticeBy);
        }
    }
}
