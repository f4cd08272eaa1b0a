/*
 * Shows a searchable, paged list of equipment and lets the user open an item or start adding a new
 * one with the current filter values. onCreate reads the session user and options, copies the
 * launching intent's ticket fields into mTicketInfoMap and the filter fields, then wires the list
 * and the filter controls. The filters cascade: choosing a project opens an area dialog, which
 * fetches that project's units and its detail, and the project detail narrows the fix-type groups.
 * The repair-type filter cascades the same way, from group to type. loadData sends every filter id
 * to the equipment list endpoint, and the adapter shows the results with one footer row that
 * reports whether more pages remain.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.raltalin.skp.fragment.TicketListFragment;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModEquipment;
import cn.raltalin.skp.model.ModProject;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.model.ModUnit;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentActivity extends AppCompatActivity {
  /**
   * View type returned by getItemViewType for the single footer row; ordinary equipment rows use
   * type 1.
   */
  static int ViewTypeFooter = 2;
  static String TAG = "EquipmentActivity";
  /**
   * Stays null until the first successful list response, so onResume and getItemCount can tell
   * "never loaded" (no rows, no footer) apart from "loaded but empty" (footer only).
   */
  List<ModEquipment> mEquipments;
  RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
  @BindView(R.id.pullRefresh)
  SwipeRefreshLayout mPullRefresh;
  @BindView(R.id.equipmentList)
  RecyclerView mEquipmentList;
  @BindView(R.id.addEquipmentBtn)
  FloatingActionButton mAddBtn;
  @BindView(R.id.room_number_text)
  EditText roomNumberText;
  @BindView(R.id.searchBtn)
  Button searchBtn;
  @BindView(R.id.project_area_sel)
  EditText projectAreaSel;
  @BindView(R.id.unit_sel)
  EditText unitSel;
  @BindView(R.id.fix_type_sel)
  EditText fixTypeSel;
  @BindView(R.id.dateArea)
  LinearLayout dateArea;

  ModStaff user;
  JSONObject options;
  /**
   * Each selection map is keyed by display name and maps to an id, so a dialog can list the keys
   * and turn the picked label back into the id to send.
   */
  Map<String, String> mSelProjectMap = new HashMap<>();
  Map<String, String> mSelAreaMap = new HashMap<>();
  Map<String, String> mSelFixTypeGroupMap = new HashMap<>();
  Map<String, String> mSelFixTypeMap = new HashMap<>();
  /**
   * Set to null when the project changes, and refilled by fetchUnitData; the unit field's touch
   * handler opens no dialog while it is null or empty.
   */
  List<ModUnit> mSelUnits = new ArrayList<>();
  /**
   * The detail of the chosen project from fetchFixTypeData, used to limit second-level fix types
   * to the ones that project allows; null means no project limit.
   */
  ModProject mSelectedProject;
  /**
   * An empty string in any of these filter ids means "all" and is sent as is in the list
   * condition.
   */
  String projectId = "";
  String areaId = "";
  String unitId = "";
  String fixTypeGroupId = "";
  String fixTypeId = "";
  boolean noMore = false;
  LinearLayoutManager mLayoutManager;
  boolean isLoading = false;
  /**
   * Page size; each loadMore asks for this many rows starting after the rows already held.
   */
  int limit = 10;
  /**
   * Values for a new ticket, first taken from the launching intent and later overwritten from the
   * current filters when the add button is pressed.
   */
  Map<String, String> mTicketInfoMap;
  boolean needReload = false;
  boolean isAddBtnClicked = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_equipment);
    setTitle("设备一览");
    // Binding must come before saveTicketInfo, which writes into the bound EditTexts.
    ButterKnife.bind(this);
    // Registration is paired with the unregister in onDestroy; it lets a RefreshEquipmentList
    // event reload the list.
    EventBus.getDefault().register(this);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // user and options are read before saveTicketInfo because a preset project makes fetchUnitData
    // read user.getArea().
    user = SessionManager.getModUser(ModStaff.getTypeToken());
    options = SessionManager.getUserOption();
    saveTicketInfo();
    initView();
    bindEvent();
  }

  /**
   * Reads each ticket field from the intent, keeps it in mTicketInfoMap, seeds the matching filter
   * id (null becomes ""), and puts the display strings into the filter fields when present.
   */
  public void saveTicketInfo() {
    //获取新增工单信息
    Intent intent = getIntent();
    mTicketInfoMap = new HashMap<>();
    mTicketInfoMap.put("project", intent.getStringExtra("project"));
    projectId = mTicketInfoMap.get("project") != null ? mTicketInfoMap.get("project") : "";
    // When the caller preset a project, units and fix types are fetched at once. areaId is still
    // "" at this point, so fetchUnitData sends the user's area list instead of a single area.
    if(!"".equals(projectId)) {
      fetchUnitData();
      fetchFixTypeData();
    }
    mTicketInfoMap.put("area", intent.getStringExtra("area"));
    areaId = mTicketInfoMap.get("area") != null ? mTicketInfoMap.get("area") : "";
    mTicketInfoMap.put("unit", intent.getStringExtra("unit"));
    unitId = mTicketInfoMap.get("unit") != null ? mTicketInfoMap.get("unit") : "";
    mTicketInfoMap.put("fixTypeGroup", intent.getStringExtra("fixTypeGroup"));
    fixTypeGroupId = mTicketInfoMap.get("fixTypeGroup") != null ? mTicketInfoMap.get("fixTypeGroup") : "";
    mTicketInfoMap.put("fixType", intent.getStringExtra("fixType"));
    fixTypeId = mTicketInfoMap.get("fixType") != null ? mTicketInfoMap.get("fixType") : "";
    mTicketInfoMap.put("customer", intent.getStringExtra("customer"));
    mTicketInfoMap.put("phone", intent.getStringExtra("phone"));
    mTicketInfoMap.put("projectAreaName", intent.getStringExtra("projectAreaName"));
    if(mTicketInfoMap.get("projectAreaName") != null) {
      projectAreaSel.setText(mTicketInfoMap.get("projectAreaName"));
    }
    mTicketInfoMap.put("unitAddress", intent.getStringExtra("unitAddress"));
    if(mTicketInfoMap.get("unitAddress") != null) {
      unitSel.setText(mTicketInfoMap.get("unitAddress"));
    }
    mTicketInfoMap.put("room", intent.getStringExtra("room"));
    if(mTicketInfoMap.get("room") != null) {
      roomNumberText.setText(mTicketInfoMap.get("room"));
    }
    mTicketInfoMap.put("fixTypeString",intent.getStringExtra("fixTypeString"));
    if(mTicketInfoMap.get("fixTypeString") != null) {
      fixTypeSel.setText(mTicketInfoMap.get("fixTypeString"));
    }
  }

  public void initView() {
    // Pull-to-refresh restarts the list from the first row.
    mPullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        EquipmentActivity.this.loadData(true, true);
      }
    });
    mLayoutManager = new LinearLayoutManager(this);
    mAdapter = getAdapter();
    mEquipmentList.setLayoutManager(mLayoutManager);
    mEquipmentList.setAdapter(mAdapter);
    // Loads the next page when the user scrolls to the end; see getListScrollListener.
    mEquipmentList.addOnScrollListener(getListScrollListener());
    mPullRefresh.setColorSchemeResources(R.color.colorAccent);
  }

  /**
   * Fills the project and fix-type-group choices from the options and attaches the click and touch
   * handlers for every filter control.
   */
  public void bindEvent() {
    initProjectMap(user, options, mSelProjectMap);
    // No project is known yet, so the group list is limited only by the groups the user holds.
    initFixTypeGroupMap(user, options, mSelFixTypeGroupMap, null);
    mAddBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isAddBtnClicked = true;
        Intent intent = new Intent(EquipmentActivity.this, EquipmentDetailActivity.class);
        // Copies the current filter ids and room text into the ticket map so the detail screen
        // receives what is on screen now, not only what the intent carried.
        mTicketInfoMap.put("project", projectId);
        mTicketInfoMap.put("area", areaId);
        mTicketInfoMap.put("unit", unitId);
        mTicketInfoMap.put("fixTypeGroup", fixTypeGroupId);
        mTicketInfoMap.put("fixType", fixTypeId);
        mTicketInfoMap.put("room", roomNumberText.getText().toString());
        String projectAreaName = projectAreaSel.getText().toString();
        // A field reading empty or "全部" (all) is not written, so a name from the intent stays in
        // the map in that case.
        if(!"".equals(projectAreaName) && !"全部".equals(projectAreaName)) {
          mTicketInfoMap.put("projectAreaName", projectAreaName);
        }
        String unitAddress = unitSel.getText().toString();
        if(!"".equals(unitAddress) && !"全部".equals(unitAddress)) {
          mTicketInfoMap.put("unitAddress", unitAddress);
        }
        String fixTypeString = fixTypeSel.getText().toString();
        if(!"".equals(fixTypeString) && !"全部".equals(fixTypeString)) {
          mTicketInfoMap.put("fixTypeString", fixTypeString);
        }
        // Passed as Serializable under "ticketInfo"; mTicketInfoMap is a HashMap, which is
        // Serializable.
        intent.putExtra("ticketInfo", (Serializable) mTicketInfoMap);
        startActivity(intent);
        isAddBtnClicked = false;
      }
    });
    projectAreaSel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Opens the dialog on finger-up only, and returns false so the EditText still handles the
        // touch.
        if(event.getAction() == MotionEvent.ACTION_UP) {
          showProjectDialog();
        }
        return false;
      }
    });
    unitSel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // The unit dialog needs units from fetchUnitData, so it opens only after that list has
        // arrived and is non-empty.
        if (event.getAction() == MotionEvent.ACTION_UP && mSelUnits != null && mSelUnits.size() > 0) {
          showUnitDialog();
        }
        return false;
      }
    });
    fixTypeSel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
          showFixTypeGroupDialog();
        }
        return false;
      }
    });
    searchBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A search is a full reload built from the current filter fields.
        EquipmentActivity.this.loadData(true, true);
      }
    });
  }
  /**
   * Lists "全部" first and then the project names, so index 0 clears the project and any higher
   * index maps back to an id through mSelProjectMap.
   */
  private void showProjectDialog() {
    final List<String> items = new ArrayList<>();
    items.add("全部");
    items.addAll(mSelProjectMap.keySet());
    Dialog.showSelectDialog(EquipmentActivity.this, "请选择项目", items, -1,  null, new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        int idx = dialog.getSelectedIndex();
        // Index -1 means nothing was selected, and in that case every filter is left as it was.
        if(idx != -1) {
          if(idx == 0) {
            projectId = "";
            projectAreaSel.setText(items.get(0));
            // With no project, the group list goes back to every group the user holds.
            initFixTypeGroupMap(user, options, mSelFixTypeGroupMap, null);
          } else {
            projectId = mSelProjectMap.get(items.get(idx));
            initAreaMap(user, options, mSelAreaMap, projectId);
            // Picking a project always leads into the area dialog, which fetches the units and the
            // project detail.
            showAreaDialog();
          }
          // Area, unit and fix-type choices all depend on the project, so any project change
          // clears them along with the cached units and project detail.
          areaId = "";
          fixTypeGroupId = "";
          fixTypeId = "";
          unitId = "";
          mSelUnits = null;
          mSelectedProject = null;
          unitSel.setText("");
          fixTypeSel.setText("");
        }
      }
    });
  }


  /**
   * Finishes the project step: sets areaId, shows "project name + area name" in the field, and
   * then loads the data that depends on the project.
   */
  private void showAreaDialog() {
    final List<String> items = new ArrayList<>();
    items.add("全部");
    items.addAll(mSelAreaMap.keySet());
    Dialog.showSelectDialog(EquipmentActivity.this, "请选择区域", items,-1,  null, new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        int idx = dialog.getSelectedIndex();
        // Turns projectId back into its name by searching the map values.
        String projectName = EquipmentActivity.getMapKeyByValue(mSelProjectMap, projectId);
        // Cancelling or picking "全部" keeps the project and clears only the area.
        if(idx == 0 || idx == -1) {
          areaId = "";
          projectAreaSel.setText(projectName);
        } else {
          areaId = mSelAreaMap.get(items.get(idx));
          projectAreaSel.setText(projectName + items.get(idx));
        }
        // Runs whenever a project is set, even if the area was skipped; fetchUnitData then sends
        // the user's area ids.
        if(!"".equals(projectId)) {
          fetchUnitData();
          fetchFixTypeData();
        }
      }
    });

  }

  /**
   * Builds the labels from mSelUnits in list order, after a leading "全部", so label index idx
   * matches unit idx - 1.
   */
  private void showUnitDialog() {
    final List<String> items = new ArrayList<>();
    items.add("全部");
    for(ModUnit u:mSelUnits) {
      items.add(u.getAddress());
    }
    Dialog.showSelectDialog(EquipmentActivity.this, "请选择楼宇单元", items, -1,  null, new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        int idx = dialog.getSelectedIndex();
        if(idx == 0) {
          unitId = "";
          unitSel.setText(items.get(0));
        } else if(idx == -1) {

        } else {
          // For example, idx 3 selects mSelUnits.get(2), the third unit, because of the leading
          // "全部".
          unitId = mSelUnits.get(idx - 1).get_id();
          unitSel.setText(items.get(idx));
        }
      }
    });
  }

  /**
   * First step of the repair-type filter: a named group opens the second-level dialog, and "全部"
   * clears both levels.
   */
  private void showFixTypeGroupDialog() {
    final List<String> items = new ArrayList<>();
    items.add("全部");
    items.addAll(mSelFixTypeGroupMap.keySet());
    Dialog.showSelectDialog(EquipmentActivity.this, "请选择一级维修类型", items,-1,  null, new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        int idx = dialog.getSelectedIndex();
        if(idx == 0) {
          fixTypeGroupId = "";
          fixTypeId = "";
          fixTypeSel.setText(items.get(0));
        } else if(idx == -1) {

        } else {
          fixTypeGroupId = mSelFixTypeGroupMap.get(items.get(idx));
          // If the project detail has arrived, only fix types that the project lists are offered;
          // otherwise every type of the group that the user holds.
          List<String> projectFt = null;
          if(mSelectedProject != null) {
            projectFt = mSelectedProject.getFix_type();
          }
          initFixTypeMap(user, options, mSelFixTypeMap, fixTypeGroupId, projectFt);
          showFixTypeDialog();
        }
      }
    });
  }

  /**
   * Second step: stores fixTypeId and shows "group - type", or the group name alone when cancelled
   * or "全部" is picked.
   */
  private void showFixTypeDialog() {
    final List<String> items = new ArrayList<>();
    items.add("全部");
    items.addAll(mSelFixTypeMap.keySet());
    Dialog.showSelectDialog(EquipmentActivity.this, "请选择二级维修类型", items, -1, null, new MaterialDialog.SingleButtonCallback() {
      @Override
      public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        int idx = dialog.getSelectedIndex();
        String fixTypeGroup = EquipmentActivity.getMapKeyByValue(mSelFixTypeGroupMap, fixTypeGroupId);
        if(idx == 0 || idx == -1) {
          fixTypeId = "";
          fixTypeSel.setText(fixTypeGroup);
        } else {
          fixTypeId = mSelFixTypeMap.get(items.get(idx));
          fixTypeSel.setText(fixTypeGroup + " - " + items.get(idx));
        }
      }
    });
  }
  /**
   * Loads the units for the current project and area into mSelUnits behind a progress HUD that
   * cannot be cancelled. The HUD is dismissed in both callbacks.
   */
  private void fetchUnitData() {
    final KProgressHUD hud = KProgressHUD.create(this)
      .setCancellable(false)
      .show();
    Parameter condition = new Parameter("project", projectId,"area", areaId, "kind", "1");
    // When no area is chosen, the user's own area ids are sent under "areaIds" as a JSON array.
    if("".equals(areaId)) {
      //如果没选区域, 则需要传递用户区域
      JSONArray areaIds = new JSONArray();
      for(int i = 0; i < user.getArea().size(); i++) {
        areaIds.put(user.getArea().get(i));
      }
      condition.put("areaIds", areaIds);
    }
    Parameter params = new Parameter("condition", condition);
    VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/unit/list", params, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        hud.dismiss();
        GsonParser<ModUnit> result = GsonParser.fromJson(response, ModUnit.getListTypeToken());
        if(result.getError() != null) {
          new MaterialDialog.Builder(EquipmentActivity.this)
            .content(getText(R.string.load_failed))
            .positiveText("关闭")
            .show();
        } else {
          mSelUnits = result.getData().getItems();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        hud.dismiss();
        new MaterialDialog.Builder(EquipmentActivity.this)
          .title("错误")
          .content(R.string.request_failed)
          .positiveText(R.string.close)
          .show();
      }
    });
  }

  /**
   * Fetches the project detail, keeps it in mSelectedProject and rebuilds the group choices as
   * those both held by the user and listed by the project.
   */
  private void fetchFixTypeData() {
    Parameter params = new Parameter("id", projectId);
    VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/project/get", params, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        GsonParser<ModProject> result = GsonParser.fromJson(response, ModProject.getTypeToken());
        if(result.getError() != null) {
          new MaterialDialog.Builder(EquipmentActivity.this)
            .content(getText(R.string.load_failed))
            .positiveText("关闭")
            .show();
        } else {
          mSelectedProject = result.getDetail();
          initFixTypeGroupMap(user, options, mSelFixTypeGroupMap, mSelectedProject.getFix_type_group());
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        new MaterialDialog.Builder(EquipmentActivity.this)
          .title("错误")
          .content(R.string.request_failed)
          .positiveText(R.string.close)
          .show();
      }
    });
  }

  /**
   * Reverse lookup: returns the key of the first entry whose value equals value, or "" if none
   * does. value must not be null, since equals is called on it. HashMap order decides which key
   * wins when two keys share a value.
   */
  public static String getMapKeyByValue(Map<String, String> map, String value)
  {

    for (Map.Entry entry : map.entrySet())
    {
      if (value.equals(entry.getValue().toString()))
      {
        return entry.getKey().toString();
      }
    }

    return "";
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Loads on the first resume, and again whenever needReload has been set, for example by
    // setNeedReload(true).
    if(mEquipments == null || needReload) {
      loadData(true, true);
    }
  }

  @NonNull
  private RecyclerView.OnScrollListener getListScrollListener() {
    return new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only downward scrolls can trigger a page. For example, 5 visible children starting at
        // position 6 with 11 items in total gives 5 + 6 >= 11, so the next page loads.
        if(dy > 0) {
          int visibleItemCount = mLayoutManager.getChildCount();
          int totalItemCount = mLayoutManager.getItemCount();
          int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
          if ( (visibleItemCount + pastVisibleItems) >= totalItemCount) {
            loadData(false, false);
          }
        }
      }
    };
  }

  /**
   * isReload fetches from row 0 and replaces the list; otherwise it appends the next page.
   * showRefreshControl shows the pull-to-refresh spinner while the request runs.
   */
  public void loadData(final boolean isReload, boolean showRefreshControl) {
    // Clears the reload request first, so onResume does not start a second load.
    setNeedReload(false);
    // A page append is dropped while a request is in flight or after the last page, but a reload
    // always goes through.
    if (!isReload && isLoading)
      return;
    if (!isReload && noMore) {
      return;
    }

    if (showRefreshControl && !mPullRefresh.isRefreshing()) {
      // Posted to the layout's queue rather than set directly.
      mPullRefresh.post(new Runnable() {
        @Override
        public void run() {
          mPullRefresh.setRefreshing(true);
        }
      });
    }
    isLoading = true;
    Parameter param = new Parameter();
    // The next page starts after the rows already held; for example, with 20 rows loaded the
    // request asks for skip 20 and limit 10.
    param.put("skip", isReload ? 0 : mEquipments.size());
    param.put("limit", limit);
    // Every filter goes into the condition, including empty ids and the room text as typed.
    Parameter condition = new Parameter("project", projectId, "area", areaId, "unit", unitId, "fixTypeGroup", fixTypeGroupId, "fixType", fixTypeId, "room", roomNumberText.getText().toString());
    param.put("condition", condition);
    param.put("from", "app");

    VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/equipment/list", param, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // The spinner and isLoading are cleared before parsing, so a failed parse still unblocks
        // later loads.
        mPullRefresh.setRefreshing(false);
        isLoading = false;
        GsonParser<ModEquipment> result = GsonParser.fromJson(response, ModEquipment.getListTypeToken());
        if (result.getError() != null) {
          Log.e(TAG, result.getError().getMessage());
          new MaterialDialog.Builder(EquipmentActivity.this)
            .content(getText(R.string.load_failed))
            .positiveText("关闭")
            .show();
        } else {
          List<ModEquipment> tks = result.getData().getItems();
          // A reload, or the first response, starts a fresh list; later pages are appended.
          if (mEquipments == null || isReload) {
            mEquipments = new ArrayList<>();
          }
          mEquipments.addAll(tks);
          // noMore becomes true once the rows held equal the server's total; for example, with 23
          // items the pages hold 10, 20 and then 23 rows, and the third sets it. This stops
          // further appends and switches the footer to its "no more" text.
          noMore = mEquipments.size() == result.getData().getTotalItems();
          mAdapter.notifyDataSetChanged();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        EventBus.getDefault().post(new MessageEvents.TabPin(false));
        isLoading = false;
        mPullRefresh.setRefreshing(false);
        new MaterialDialog.Builder(EquipmentActivity.this)
          .title("错误")
          .content(R.string.request_failed)
          .positiveText(R.string.close)
          .show();

        Log.e(TAG, "error equipment list request", error);
      }
    });
  }

  @NonNull
  private RecyclerView.Adapter<RecyclerView.ViewHolder> getAdapter() {
    // Row positions 0 to n-1 show equipment and position n is a footer, so the adapter reports n +
    // 1 rows once data exists.
    return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (ViewTypeFooter == viewType) {
          View view = LayoutInflater.from(EquipmentActivity.this).inflate(R.layout.list_footer, parent, false);
          holder = new TicketListFragment.ListFooterHolder(view);
        } else {
          View view = LayoutInflater.from(EquipmentActivity.this).inflate(R.layout.list_item_equipment, parent, false);
          holder = new EquipmentViewHolder(view);
        }
        return holder;
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EquipmentViewHolder) {
          final ModEquipment equipment = mEquipments.get(position);
          EquipmentViewHolder equipmentHolder = (EquipmentViewHolder) holder;

          equipmentHolder.getTextProject().setText(equipment.getProjectName());
          equipmentHolder.getTextArea().setText(equipment.getAreaName());
          equipmentHolder.getTextName().setText(equipment.getName());
          equipmentHolder.getTextModel().setText(equipment.getModel());
          equipmentHolder.getTextSerialNumber().setText(equipment.getSerialNumber());
          equipmentHolder.getTextCustomerName().setText(equipment.getCustomerName());
          equipmentHolder.getTextCustomerPhone().setText(equipment.getCustomerPhone());
          equipmentHolder.getTextAddress().setText(equipment.getAddress());
          equipmentHolder.getEquipmentCard().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Opens the equipment detail only while the add-button handler is not running.
              if(!isAddBtnClicked) {
                Intent intent = new Intent(EquipmentActivity.this, EquipmentDetailActivity.class);
                intent.putExtra("id", equipment.get_id());
                startActivity(intent);
              }
            }
          });
        } else {
          // The footer shows "no more" text after the last page and a progress indicator
          // otherwise.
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
        // Null before the first load, so nothing is drawn. An empty result gives 1, the footer
        // alone.
        return mEquipments == null ? 0 : mEquipments.size() + 1;
      }

      @Override
      public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? ViewTypeFooter : 1;
      }
    };
  }

  /**
   * Adds a name-to-id entry for each project in options["project"] that the user belongs to. The
   * map is not cleared first, so it is meant to be filled once; on a JSONException the entries
   * added so far stay.
   */
  public static void initProjectMap(ModStaff user, JSONObject options, Map<String, String> projectMap) {
    try {
      List<String> projects = user.getProject();
      JSONObject projectObj = options.getJSONObject("project");
      Iterator<String> pKeys = projectObj.keys();
      while (pKeys.hasNext()) {
        String k = pKeys.next();
        if (projects.contains(k)) {
          projectMap.put(projectObj.getJSONObject(k).getString("name"), k);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds areaMap from options["area"], keeping areas the user holds whose "parent" equals pId.
   * Two areas with the same name leave only the one iterated last.
   */
  public static void initAreaMap(ModStaff user, JSONObject options, Map<String, String> areaMap, String pId) {
    try {
      areaMap.clear();
      List<String> areas = user.getArea();
      JSONObject areaObj = options.getJSONObject("area");
      Iterator<String> aKeys = areaObj.keys();
      while (aKeys.hasNext()) {
        String k = aKeys.next();
        JSONObject obj = areaObj.getJSONObject(k);
        String parent = obj.getString("parent");
        if (areas.contains(k) && pId.equals(parent)) {
          areaMap.put(obj.getString("name"), k);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Groups are keys of options["fix_type"] that appear in the user's group list; a non-null
   * projectFtg further limits them to the project's groups.
   */
  public static void initFixTypeGroupMap(ModStaff user, JSONObject options, Map<String, String> fixTypeGroupMap, List<String> projectFtg) {
    try {
      fixTypeGroupMap.clear();
      List<String> fixTypeGroups = user.getFix_type_group();
      JSONObject fixTypeObj = options.getJSONObject("fix_type");
      Iterator<String> fKeys = fixTypeObj.keys();
      while (fKeys.hasNext()) {
        String k = fKeys.next();
        if (fixTypeGroups.contains(k) && (projectFtg == null || projectFtg.contains(k))) {
          fixTypeGroupMap.put(fixTypeObj.getJSONObject(k).getString("name"), k);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Keeps fix types whose "parent" equals ftgId and that the user holds, and, when projectFt is
   * non-null, that the project also lists.
   */
  public static void initFixTypeMap(ModStaff user, JSONObject options, Map<String, String> fixTypeMap, String ftgId, List<String> projectFt) {
    try {
      fixTypeMap.clear();
      List<String> fixTypes = user.getFix_type();
      JSONObject fixTypeObj = options.getJSONObject("fix_type");
      Iterator<String> fKeys = fixTypeObj.keys();
      while (fKeys.hasNext()) {
        String k = fKeys.next();
        JSONObject obj = fixTypeObj.getJSONObject(k);
        if (fixTypes.contains(k) && ftgId.equals(obj.getString("parent")) && (projectFt == null || projectFt.contains(k))) {
          fixTypeMap.put(fixTypeObj.getJSONObject(k).getString("name"), k);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action-bar up arrow closes this screen.
    if(item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Holds one equipment card's text views and the card itself, bound by ButterKnife in the
   * constructor; onBindViewHolder fills them through the getters.
   */
  public static class EquipmentViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.textProject)
    TextView textProject;
    @BindView(R.id.textArea)
    TextView textArea;
    @BindView(R.id.textName)
    TextView textName;
    @BindView(R.id.textModel)
    TextView textModel;
    @BindView(R.id.textSerialNumber)
    TextView textSerialNumber;
    @BindView(R.id.textCustomerName)
    TextView textCustomerName;
    @BindView(R.id.textCustomerPhone)
    TextView textCustomerPhone;
    @BindView(R.id.textAddress)
    TextView textAddress;
    @BindView(R.id.equipment_card)
    CardView equipmentCard;
    RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    public RecyclerView.Adapter<RecyclerView.ViewHolder> getmAdapter() {
      return mAdapter;
    }

    public void setmAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter) {
      this.mAdapter = mAdapter;
    }

    public EquipmentViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }

    public CardView getEquipmentCard() {
      return equipmentCard;
    }

    public void setEquipmentCard(CardView equipmentCard) {
      this.equipmentCard = equipmentCard;
    }

    public TextView getTextCustomerName() {
      return textCustomerName;
    }

    public void setTextCustomerName(TextView textCustomerName) {
      this.textCustomerName = textCustomerName;
    }

    public TextView getTextAddress() {
      return textAddress;
    }

    public void setTextAddress(TextView textAddress) {
      this.textAddress = textAddress;
    }

    public TextView getTextArea() {
      return textArea;
    }

    public void setTextArea(TextView textArea) {
      this.textArea = textArea;
    }

    public TextView getTextCustomerPhone() {
      return textCustomerPhone;
    }

    public void setTextCustomerPhone(TextView textCustomerPhone) {
      this.textCustomerPhone = textCustomerPhone;
    }

    public TextView getTextModel() {
      return textModel;
    }

    public void setTextModel(TextView textModel) {
      this.textModel = textModel;
    }

    public TextView getTextName() {
      return textName;
    }

    public void setTextName(TextView textName) {
      this.textName = textName;
    }

    public TextView getTextProject() {
      return textProject;
    }

    public void setTextProject(TextView textProject) {
      this.textProject = textProject;
    }

    public TextView getTextSerialNumber() {
      return textSerialNumber;
    }

    public void setTextSerialNumber(TextView textSerialNumber) {
      this.textSerialNumber = textSerialNumber;
    }
  }

  public boolean isNeedReload() {
    return needReload;
  }

  /**
   * Public so other code can ask for a reload on the next onResume; loadData clears it at the
   * start of every call.
   */
  public void setNeedReload(boolean needReload) {
    this.needReload = needReload;
  }

  @Override
  protected void onDestroy() {
    // Unregistered before super.onDestroy so no EventBus event reaches a destroyed activity.
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Subscribe
  public void onRefreshEquipmentList(MessageEvents.RefreshEquipmentList event) {
    // Any RefreshEquipmentList event reloads from row 0 with the spinner shown.
    loadData(true, true);
  }

}
