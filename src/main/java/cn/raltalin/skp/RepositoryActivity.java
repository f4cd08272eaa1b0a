/*
 * Shows a paged list of public lemmas from api/lemma/list, filtered by a search keyword and by a
 * three-level dictionary picked in three dropdown menus. onCreate binds the views and prepares the
 * dropdown controller. initViews then wires the list and requests every dictionary entry. The
 * first page is loaded only after those entries are sorted into levels and the dropdowns are
 * bound, because loadData reads the current dropdown values. Scrolling to the footer loads more
 * pages, and pull-to-refresh, search, dropdown changes and RefreshRepository events reload from
 * offset zero; the fields mLemmata, noMore and isLoading connect the request callbacks, the
 * adapter and the scroll listener.
 */
package cn.raltalin.skp;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.raltalin.skp.components.dropdownmenu.DropdownButton;
import cn.raltalin.skp.components.dropdownmenu.DropdownItemObject;
import cn.raltalin.skp.components.dropdownmenu.DropdownListView;
import cn.raltalin.skp.fragment.TicketListFragment;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModLemma;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.model.ModelCategory;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that holds the list, the filter dropdowns and the add button, and listens on EventBus
 * for refresh requests while it exists.
 */
public class RepositoryActivity extends AppCompatActivity {

    @BindView(R.id.lemmaList)
    RecyclerView lemmaList;

    @BindView(R.id.addLemmaBtn)
    FloatingActionButton addLemmaBtn;

    @BindView(R.id.pullRefresh)
    SwipeRefreshLayout mPullRefresh;

    @BindView(R.id.chooseDic1)
    DropdownButton chooseDic1;

    @BindView(R.id.chooseDic2)
    DropdownButton chooseDic2;

    @BindView(R.id.chooseDic3)
    DropdownButton chooseDic3;

    @BindView(R.id.dropdownDic1)
    DropdownListView dropdownDic1;

    @BindView(R.id.dropdownDic2)
    DropdownListView dropdownDic2;

    @BindView(R.id.dropdownDic3)
    DropdownListView dropdownDic3;

    @BindView(R.id.tabs)
    LinearLayout tabs;

    @BindView(R.id.mask)
    View mask;

    /**
     * Built once in initViews; it reads mLemmata directly, so each change to that list must be
     * followed by a notify call.
     */
    RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    LinearLayoutManager mLayoutManager;
    /**
     * Lemmas loaded so far, in server order; its size is the start offset of the next page
     * request.
     */
    List<ModLemma> mLemmata = new ArrayList<>();

    /**
     * True once the loaded count equals the server's total; it stops further paging and switches
     * the footer to its "no more" state.
     */
    boolean noMore = false;
    /**
     * Set while a request is in flight so that scroll events do not start a second page load; a
     * reload ignores it.
     */
    boolean isLoading = false;
    /**
     * Page size sent with each request.
     */
    int limit = 10;
    boolean needReload = false;
    boolean isAddBtnClicked = false;
    /**
     * Search text sent in the request condition; empty when no search is active.
     */
    String keyword = "";

    /**
     * View type of the trailing footer row; lemma rows use type 1.
     */
    static int ViewTypeFooter = 2;

    Animation dropdown_in;
    Animation dropdown_out;
    Animation dropdown_mask_out;

    /**
     * Dictionary entries split by depth: entries whose parent is ROOT, entries whose parent is a
     * top-level entry, and all deeper entries. They are filled by renderDicSel and also passed to
     * the add screen.
     */
    List<ModelCategory> dic1Array = new ArrayList<>();
    List<ModelCategory> dic2Array = new ArrayList<>();
    List<ModelCategory> dic3Array = new ArrayList<>();

    /**
     * Optional intent extras; the group name is matched against second-level dictionary names and
     * the type name against third-level names to preselect the dropdowns.
     */
    private String mFixTypeGroupName;
    private String mFixTypeName;

    private static final int ID_TYPE_DIC1 = 0;
    private static final int ID_TYPE_DIC2 = 1;
    private static final int ID_TYPE_DIC3 = 2;

    // 下拉按钮组的显示与隐藏控制
    private DropdownButtonsController dropdownButtonsController = new DropdownButtonsController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife must bind before any line below that touches a view field.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repository);
        setTitle("维修智库");
        ButterKnife.bind(this);
        // Paired with the unregister in onDestroy so onRefreshRepository receives events only
        // while the activity exists.
        EventBus.getDefault().register(this);

        // 加入返回按钮
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 接收传入的参数
        mFixTypeGroupName = getIntent().getStringExtra("fixTypeGroupName");
        mFixTypeName = getIntent().getStringExtra("fixTypeName");

        // 下拉菜单动画
        dropdown_in = AnimationUtils.loadAnimation(this, R.anim.dropdown_in);
        dropdown_out = AnimationUtils.loadAnimation(this, R.anim.dropdown_out);
        dropdown_mask_out = AnimationUtils.loadAnimation(this, R.anim.dropdown_mask_out);
        // Must run after the animations load, because init attaches a listener to
        // dropdown_mask_out.
        dropdownButtonsController.init();

        // Tapping the dimmed mask behind an open dropdown closes it.
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownButtonsController.hide();
            }
        });
        // Starts the dictionary request, which in turn triggers the first data load.
        initViews();
    }

    public void initViews() {
        // A pull gesture reloads from the first item, keeping the pull spinner on.
        mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true, true);
            }
        });
        mPullRefresh.setColorSchemeResources(R.color.colorAccent);
        mLayoutManager = new LinearLayoutManager(this);
        mAdapter = getAdapter();

        lemmaList.setLayoutManager(mLayoutManager);
        lemmaList.setAdapter(mAdapter);
        // Infinite scroll: the listener calls loadData when the footer comes into view.
        lemmaList.addOnScrollListener(getListScrollListener());

        addLemmaBtn.setOnClickListener(getAddBtnClickListener());
        // Loads the dictionaries that fill the dropdowns.
        renderDicSel();
    }

    /**
     * Requests one page of lemmas. With isReload the request starts at offset 0 and the list is
     * replaced. Otherwise it appends from offset mLemmata.size(), and only if no request is
     * running and more items remain. showRefreshControl turns on the pull-to-refresh spinner as
     * well as the blocking progress HUD.
     */
    public void loadData(boolean isReload, boolean showRefreshControl) {
        setNeedReload(false);
        if (isReload || !isLoading) {
            if (isReload || !noMore) {
                if (showRefreshControl && !mPullRefresh.isRefreshing()) {
                    // Posted to the view's queue so the spinner is turned on after the layout is
                    // ready.
                    mPullRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            mPullRefresh.setRefreshing(true);
                        }
                    });
                }
                isLoading = true;
                // Non-cancellable HUD; both the success and the error callback dismiss it.
                final KProgressHUD hud = KProgressHUD.create(this)
                        .setCancellable(false)
                        .show();
                Parameter param = new Parameter();
                // Example: with 20 lemmas loaded and limit 10, a non-reload asks for items 20 to
                // 29.
                param.put("start", isReload ? 0 : mLemmata.size());
                param.put("limit", limit);
                // Only public entries matching the keyword are requested.
                Parameter condition = new Parameter("public", "1", "keyword", keyword);
                // The deepest dropdown with a non-empty value sets the dictionary filter, so
                // picking a third-level entry overrides its parents. If all three hold the empty
                // placeholder value, no dictionary filter is sent.
                String dic3 = dropdownDic3.current.value;
                if (dic3 != null && !"".equals(dic3)) {
                    condition.put("dictionary", dic3);
                } else {
                    String dic2 = dropdownDic2.current.value;
                    if (dic2 != null && !"".equals(dic2)) {
                        condition.put("dictionary", dic2);
                    } else {
                        String dic1 = dropdownDic1.current.value;
                        if (dic1 != null && !"".equals(dic1)) {
                            condition.put("dictionary", dic1);
                        }
                    }
                }
                param.put("condition", condition);
                VolleyManager.getGzipJsonRequest(Request.Method.GET,
                        "api/lemma/list", param, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The HUD, isLoading and the spinner are reset first, so a failed
                                // parse still unblocks the next load.
                                hud.dismiss();
                                isLoading = false;
                                mPullRefresh.setRefreshing(false);
                                GsonParser<ModLemma> result = GsonParser.fromJson(response, ModLemma.getListTypeToken());
                                if (result.getError() != null) {
                                    new MaterialDialog.Builder(RepositoryActivity.this)
                                            .content(RepositoryActivity.this.getText(R.string.load_failed))
                                            .positiveText("关闭")
                                            .show();
                                } else {
                                    List<ModLemma> lemmata = result.getData().getItems();
                                    if (isReload) {
                                        // A reload replaces the list instead of appending, so
                                        // lemmas from the old filter are dropped.
                                        mLemmata = new ArrayList<>();
                                        lemmaList.removeAllViews();
                                    }
                                    try {
                                        // The response options map each lemma's type key to an
                                        // object with a display name. A type missing from that map
                                        // gets an empty name. A JSON error stops naming the
                                        // remaining lemmas, but they are still added below.
                                        JSONObject categoryOption = result.getOptions().getJSONObject("category");
                                        for (ModLemma lemma : lemmata) {
                                            JSONObject typeObj = categoryOption.optJSONObject(lemma.getType());
                                            lemma.setTypeName(typeObj != null ? typeObj.getString("name") : "");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    mLemmata.addAll(lemmata);
                                    // Example: total 25 and 25 now loaded sets noMore. A total
                                    // that grows past the loaded count clears it again on the next
                                    // load.
                                    noMore = mLemmata.size() == result.getData().getTotalItems();

                                    // Full refresh also rebinds the footer, so it shows the new
                                    // noMore state.
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        isLoading = false;
                        mPullRefresh.setRefreshing(false);
                        new MaterialDialog.Builder(RepositoryActivity.this)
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
     * Fetches all dictionary entries (limit Integer.MAX_VALUE) and sorts them into three levels.
     * It binds the three dropdowns with nothing selected, applies a preset selection from the
     * intent if one was passed, then loads the first page. On an error nothing is loaded.
     */
    public void renderDicSel() {
        VolleyManager.getGzipJsonRequest(Request.Method.GET,
                "api/dictionary/list", new Parameter("limit", Integer.MAX_VALUE), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        GsonParser<ModelCategory> result = GsonParser.fromJson(response, ModelCategory.getListTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(RepositoryActivity.this)
                                    .content(RepositoryActivity.this.getText(R.string.load_failed))
                                    .positiveText("关闭")
                                    .show();
                        } else {
                            List<ModelCategory> dics = result.getData().getItems();
                            for (ModelCategory dic : dics) {
                                // Level is found by looking up to two parents: an entry under ROOT
                                // is level one, an entry whose parent is under ROOT is level two,
                                // and anything deeper goes to level three. An entry whose parent
                                // is not in the response is left out.
                                if ("ROOT".equalsIgnoreCase(dic.getParent())) {
                                    dic1Array.add(dic);
                                } else {
                                    ModelCategory parent = getDicById(dics, dic.getParent());
                                    if (parent != null) {
                                        if ("ROOT".equalsIgnoreCase(parent.getParent())) {
                                            dic2Array.add(dic);
                                        } else {
                                            dic3Array.add(dic);
                                        }
                                    }
                                }
                            }

                            dropdownButtonsController.initDic1Sel(-1);
                            // Child dropdowns start empty apart from the placeholder, until a
                            // parent is chosen.
                            dropdownButtonsController.initDic2Sel(new ArrayList<>(), -1);
                            dropdownButtonsController.initDic3Sel(new ArrayList<>(), -1);

                            if (null != mFixTypeGroupName) {
                                setDropdownSelection();
                            }

                            // Not a reload and no spinner; the first page loads with any
                            // preselected dictionary filter already applied.
                            loadData(false, false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new MaterialDialog.Builder(RepositoryActivity.this)
                        .title("错误")
                        .content(R.string.request_failed)
                        .positiveText(R.string.close)
                        .show();
            }
        });
    }

    /**
     * Finds an entry by id, ignoring case. With duplicate ids the last match wins; with no match
     * it returns null.
     */
    private ModelCategory getDicById(List<ModelCategory> dics, String id) {
        ModelCategory target = null;
        for (ModelCategory d : dics) {
            if (id.equalsIgnoreCase(d.get_id())) {
                target = d;
            }
        }
        return target;
    }

    /**
     * Finds the first-level entry that owns a second-level entry named mFixTypeGroupName, then
     * under that entry a third-level entry named mFixTypeName. It records each one's position
     * among its siblings and the sibling lists for the two child dropdowns. The second-level name
     * must match exactly for anything to be selected; the third level is selected only if its name
     * also matches.
     */
    private void setDropdownSelection() {
        int dic1Selected = -1;
        int dic2Selected = -1;
        int dic3Selected = -1;
        List<ModelCategory> dics2 = new ArrayList<>();
        List<ModelCategory> dics3 = new ArrayList<>();

        for (int i = 0; i < dic1Array.size(); i++) {
            ModelCategory dic1 = dic1Array.get(i);
            // Counts only the second-level entries that belong to dic1, so it equals the entry's
            // position in the dic2 dropdown, not in dic2Array.
            int dic2Index = 0;

            // 查找名称与分组名称一致的二级字典
            for (int j = 0; j < dic2Array.size(); j++) {
                ModelCategory dic2 = dic2Array.get(j);
                if (dic1.get_id().equals(dic2.getParent())) {
                    if (mFixTypeGroupName.equals(dic2.getName())) {
                        dic1Selected = i;
                        dic2Selected = dic2Index;

                        // 该一级字典下的二级字典列表
                        for (ModelCategory d : dic2Array) {
                            if (dic1.get_id().equalsIgnoreCase(d.getParent())) {
                                dics2.add(d);
                            }
                        }

                        // 查找名称与类型名称一致的三级字典
                        int dic3Index = 0;
                        // mFixTypeName is only read once a group match is found; when it is null,
                        // equals throws for the first child checked.
                        for (int k = 0; k < dic3Array.size(); k++) {
                            ModelCategory dic3 = dic3Array.get(k);
                            if (dic2.get_id().equals(dic3.getParent())) {
                                if (mFixTypeName.equals(dic3.getName())) {
                                    dic3Selected = dic3Index;

                                    // 该二级字典下的三级字典列表
                                    for (ModelCategory d : dic3Array) {
                                        if (dic2.get_id().equalsIgnoreCase(d.getParent())) {
                                            dics3.add(d);
                                        }
                                    }
                                    break;
                                }
                                dic3Index++;
                            }
                        }
                        // Only the inner loop stops here; the outer loop still scans later
                        // first-level entries, and a later group match would overwrite the
                        // indexes.
                        break;
                    }
                    dic2Index++;
                }
            }
        }

        // The ids passed here must equal the ids that initDic2Sel and initDic3Sel assign. Example:
        // dic1Selected 2 and dic2Selected 3 give 3003, so the children are numbered 3000, 3001 and
        // so on, and 3003 is the fourth child. A dic3Selected of 1 gives 3003001 for children
        // numbered from 3003000, which is the second child. The three-digit slots keep these ids
        // apart only while a parent has fewer than 1000 children.
        if (dic1Selected > -1) {
            dropdownButtonsController.initDic1Sel(dic1Selected);
            dropdownButtonsController.initDic2Sel(dics2, ((dic1Selected + 1) * 1000 + dic2Selected));
            if (dic3Selected > -1) {
                dropdownButtonsController.initDic3Sel(dics3, (((dic1Selected + 1) * 1000 + dic2Selected) * 1000) + dic3Selected);
            }
        }
    }

    @NonNull
    private RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
        // Adapter with one lemma row per loaded item plus a single footer row that shows either a
        // progress indicator or the no-more text.
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;
                if (ViewTypeFooter == viewType) {
                    View view = LayoutInflater.from(RepositoryActivity.this).inflate(R.layout.list_footer, parent, false);
                    // Reuses the footer holder defined in TicketListFragment.
                    holder = new TicketListFragment.ListFooterHolder(view);
                } else {
                    View view = LayoutInflater.from(RepositoryActivity.this).inflate(R.layout.list_item_lemma, parent, false);
                    holder = new LemmaViewHolder(view);
                }
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof LemmaViewHolder) {
                    // Footer is the last position, so any other position maps directly into
                    // mLemmata.
                    final ModLemma lemma = mLemmata.get(position);
                    final LemmaViewHolder lemmaHolder = (LemmaViewHolder) holder;
                    lemmaHolder.getTextTitle().setText(lemma.getTitle());
                    lemmaHolder.getTextType().setText(lemma.getTypeName());
                    lemmaHolder.getTextSolution().setText(lemma.getSolution());
                } else {
                    TicketListFragment.ListFooterHolder lfHolder = (TicketListFragment.ListFooterHolder) holder;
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
                // The +1 is the footer row; with no lemmas the list shows the footer alone.
                return mLemmata == null ? 0 : mLemmata.size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                // Only the last position is the footer; every other position is a lemma row of
                // type 1.
                return (position == getItemCount() - 1) ? ViewTypeFooter : 1;
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_repository_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted search replaces the keyword and reloads from offset 0; typing alone
                // does nothing.
                keyword = query;
                loadData(true, false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search clears the keyword and reloads the unfiltered list. Returning
                // false lets the SearchView also collapse itself.
                keyword = "";
                loadData(true, false);
                return false;
            }
        });

        return true;
    }

    @NonNull
    private RecyclerView.OnScrollListener getListScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling can trigger paging.
                if (dy > 0) {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                    // True when the last adapter item, the footer, is on screen. Example: 10
                    // lemmas plus the footer gives 11 items, and with 6 visible from position 5, 5
                    // + 6 = 11 triggers a load. loadData itself ignores the call while a request
                    // is running or noMore is set.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadData(false, false);
                    }
                }
            }
        };
    }

    private View.OnClickListener getAddBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeated taps from opening several add screens; onResume clears the flag
                // when the user returns.
                if (!isAddBtnClicked) {
                    isAddBtnClicked = true;
                    Intent intent = new Intent(RepositoryActivity.this, AddLemmaActivity.class);
                    // The three level lists are passed so the add screen can offer the same
                    // dictionaries; they are ArrayList instances, so the Serializable cast holds.
                    intent.putExtra("dic1", (Serializable) dic1Array);
                    intent.putExtra("dic2", (Serializable) dic2Array);
                    intent.putExtra("dic3", (Serializable) dic3Array);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Holds the views of one lemma card, bound by ButterKnife in the constructor.
     */
    public static class LemmaViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.lemma_card)
        CardView lemmaCard;

        @BindView(R.id.textType)
        TextView textType;

        @BindView(R.id.textTitle)
        TextView textTitle;

        /**
         * ExpandableTextView lets the solution text be collapsed and expanded inside the card.
         */
        @BindView(R.id.textSolution)
        ExpandableTextView textSolution;

        RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

        public RecyclerView.Adapter<RecyclerView.ViewHolder> getmAdapter() {
            return mAdapter;
        }

        public void setmAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter) {
            this.mAdapter = mAdapter;
        }

        public CardView getLemmaCard() {
            return lemmaCard;
        }

        public void setLemmaCard(CardView lemmaCard) {
            this.lemmaCard = lemmaCard;
        }

        public ExpandableTextView getTextSolution() {
            return textSolution;
        }

        public void setTextSolution(ExpandableTextView textSolution) {
            this.textSolution = textSolution;
        }

        public TextView getTextType() {
            return textType;
        }

        public void setTextType(TextView textType) {
            this.textType = textType;
        }

        public TextView getTextTitle() {
            return textTitle;
        }

        public void setTextTitle(TextView textTitle) {
            this.textTitle = textTitle;
        }

        public LemmaViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The action-bar up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the add button after returning from the add screen.
        isAddBtnClicked = false;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onRefreshRepository(MessageEvents.RefreshRepository event) {
        // A refresh event reloads from the start with the spinner shown.
        loadData(true, true);
    }

    /**
     * Keeps at most one dropdown list open at a time, tracked in currentDropdownList. It shows and
     * hides the mask behind the open list and rebuilds the child dropdowns when a parent selection
     * changes. DropdownListView calls back into it through the Container interface.
     */
    private class DropdownButtonsController implements DropdownListView.Container {

        private List<DropdownItemObject> datasetDic1 = new ArrayList<>();
        private List<DropdownItemObject> datasetDic2 = new ArrayList<>();
        private List<DropdownItemObject> datasetDic3 = new ArrayList<>();
        private DropdownListView currentDropdownList;

        @Override
        public void show(DropdownListView view) {
            // Opening a list first closes any other open list, so only one is ever shown.
            if (currentDropdownList != null) {
                currentDropdownList.clearAnimation();
                currentDropdownList.startAnimation(dropdown_out);
                currentDropdownList.setVisibility(View.GONE);
                currentDropdownList.button.setChecked(false);
            }
            currentDropdownList = view;
            mask.clearAnimation();
            mask.setVisibility(View.VISIBLE);
            currentDropdownList.clearAnimation();
            currentDropdownList.startAnimation(dropdown_in);
            currentDropdownList.setVisibility(View.VISIBLE);
            currentDropdownList.button.setChecked(true);
        }

        @Override
        public void hide() {
            if (currentDropdownList != null) {
                currentDropdownList.clearAnimation();
                currentDropdownList.startAnimation(dropdown_out);
                currentDropdownList.button.setChecked(false);

                mask.clearAnimation();
                mask.startAnimation(dropdown_mask_out);
            }
            // Cleared before the mask animation ends, so the end listener sees null and resets. If
            // another list opens first, the listener sees it and leaves the views alone.
            currentDropdownList = null;
        }

        @Override
        public void onSelectionChanged(DropdownListView view) {
            if (view == dropdownDic1) {
                String v = dropdownDic1.current.value;
                List<ModelCategory> dics = new ArrayList<>();
                // The empty value is the placeholder, so choosing it leaves the child dropdown
                // with only the placeholder.
                if (!"".equals(v)) {
                    for (ModelCategory d : dic2Array) {
                        if (v.equalsIgnoreCase(d.getParent())) {
                            dics.add(d);
                        }
                    }
                }
                initDic2Sel(dics, -1);
                initDic3Sel(new ArrayList<ModelCategory>(), -1);
                loadData(true, false);
            } else if (view == dropdownDic2) {
                String v = dropdownDic2.current.value;
                List<ModelCategory> dics = new ArrayList<>();
                if (!"".equals(v)) {
                    for (ModelCategory d : dic3Array) {
                        if (v.equalsIgnoreCase(d.getParent())) {
                            dics.add(d);
                        }
                    }
                }
                initDic3Sel(dics, -1);
                loadData(true, false);
            } else if (view == dropdownDic3) {
                loadData(true, false);
            }
        }

        /**
         * Rebuilds the first-level choices. The placeholder has id -1 and an empty value; each
         * entry's id is its index in dic1Array, so selectedId -1 chooses the placeholder and i
         * chooses dic1Array entry i.
         */
        public void initDic1Sel(int selectedId) {
            datasetDic1 = new ArrayList<>();
            datasetDic1.add(new DropdownItemObject("请选择", -1, ""));
            int index = 0;
            for (ModelCategory dic : dic1Array) {
                datasetDic1.add(new DropdownItemObject(dic.getName(), index++, dic.get_id()));
            }
            chooseDic1.setChecked(false);
            dropdownDic1.bind(datasetDic1, chooseDic1, this, selectedId);
        }

        public void initDic2Sel(List<ModelCategory> dics, int selectedId) {
            datasetDic2 = new ArrayList<>();
            datasetDic2.add(new DropdownItemObject("请选择", -1, ""));
            // Java integer division truncates toward zero, so -1 / 1000 gives 0 and unselected
            // lists are numbered 0, 1, 2 and so on. Example: 3003 gives base 3000, so the children
            // are numbered 3000, 3001 and so on, matching the id scheme in setDropdownSelection.
            int index = (selectedId / 1000) * 1000;
            for (ModelCategory dic : dics) {
                datasetDic2.add(new DropdownItemObject(dic.getName(), index++, dic.get_id()));
            }
            chooseDic2.setChecked(false);
            dropdownDic2.bind(datasetDic2, chooseDic2, this, selectedId);
        }

        public void initDic3Sel(List<ModelCategory> dics, int selectedId) {
            datasetDic3 = new ArrayList<>();
            datasetDic3.add(new DropdownItemObject("请选择", -1, ""));
            // Same numbering as the second level. Example: 3003001 gives base 3003000.
            int index = (selectedId / 1000) * 1000;
            for (ModelCategory dic : dics) {
                datasetDic3.add(new DropdownItemObject(dic.getName(), index++, dic.get_id()));
            }
            chooseDic3.setChecked(false);
            dropdownDic3.bind(datasetDic3, chooseDic3, this, selectedId);
        }

        /**
         * Unchecks all buttons and hides all lists and the mask at once, with no animation.
         */
        public void reset() {
            chooseDic1.setChecked(false);
            chooseDic2.setChecked(false);
            chooseDic3.setChecked(false);

            dropdownDic1.setVisibility(View.GONE);
            dropdownDic2.setVisibility(View.GONE);
            dropdownDic3.setVisibility(View.GONE);
            mask.setVisibility(View.GONE);

            dropdownDic1.clearAnimation();
            dropdownDic2.clearAnimation();
            dropdownDic3.clearAnimation();
            mask.clearAnimation();
        }

        /**
         * Resets the dropdowns to closed and makes the end of the mask fade-out perform that reset
         * whenever no list is open by then.
         */
        public void init() {
            reset();
            dropdown_mask_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (currentDropdownList == null) {
                        reset();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
}
