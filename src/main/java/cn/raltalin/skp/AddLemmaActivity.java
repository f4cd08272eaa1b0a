/*
 * Gathers a three-level dictionary classification, a project type, a title and a solution, then
 * posts them as one new entry. onCreate reads the three category lists from intent extras, starts
 * an asynchronous fetch of the type categories and installs touch listeners on the classification
 * fields. Each listener opens a single-choice dialog and records the chosen id in dic1Id, dic2Id
 * or dic3Id, or the chosen position in typeIndex. Choosing at a higher level clears the levels
 * below it, and levels two and three offer only children of the current parent, so the three ids
 * always form a parent chain. onClick checks every input in a fixed order and only then sends the
 * request; on success it posts a refresh event and closes.
 */
package cn.raltalin.skp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModLemma;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.model.ModelCategory;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.ui.Dialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddLemmaActivity extends AppCompatActivity {
    /**
     * Position in typeArray of the chosen project type. -1 means none chosen; onClick rejects
     * that, and the picker uses it as the preselection.
     */
    private int typeIndex = -1;

    @BindView(R.id.selDic1)
    TextView selDic1;
    @BindView(R.id.selDic2)
    EditText selDic2;
    @BindView(R.id.selDic3)
    EditText selDic3;
    @BindView(R.id.selCategory)
    EditText selCategory;
    @BindView(R.id.etTitle)
    EditText etTitle;
    @BindView(R.id.etSolution)
    EditText etSolution;
    @BindView(R.id.btnSave)
    Button btnSave;

    /**
     * Stays null until the type fetch succeeds. The category field gets its touch listener only at
     * that point, so it is never read while null.
     */
    private List<ModelCategory> typeArray;

    /**
     * Full lists passed in by the caller; levels two and three hold entries for every parent and
     * are filtered by getParent each time their dialog opens. A missing extra leaves the list
     * null, which the touch handlers check before use.
     */
    private List<ModelCategory> dic1Array;
    private List<ModelCategory> dic2Array;
    private List<ModelCategory> dic3Array;

    /**
     * Empty string means nothing is chosen at that level; both onClick and the lower-level
     * handlers test for it with "".equals.
     */
    private String dic1Id = "";
    private String dic2Id = "";
    private String dic3Id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lemma);
        // Binding has to follow setContentView, because the lookups search the layout that call
        // inflates.
        ButterKnife.bind(this);
        // The Up arrow shown here is handled in onOptionsItemSelected, which simply finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("创建知识库条目");

        dic1Array = (ArrayList<ModelCategory>) getIntent().getSerializableExtra("dic1");
        dic2Array = (ArrayList<ModelCategory>) getIntent().getSerializableExtra("dic2");
        dic3Array = (ArrayList<ModelCategory>) getIntent().getSerializableExtra("dic3");

        // This returns before the types arrive; the two calls are independent, and bindEvent does
        // not touch the category field.
        fetchTypeInfo();
        bindEvent();
    }

    @OnClick(R.id.btnSave)
    public void onClick(View view) {
        // Only btnSave is bound to this handler, so only that one case is handled.
        switch (view.getId()) {
            case R.id.btnSave:
                Parameter param = new Parameter();
                // Each check shows a dialog and breaks out of the switch, so only the first
                // missing input is reported and nothing is sent. The order is level one, level
                // two, level three, type, title, solution.
                if ("".equals(dic1Id)) {
                    new MaterialDialog.Builder(this)
                            .content("请选择一级分类")
                            .positiveText("关闭")
                            .show();
                    break;
                }

                if ("".equals(dic2Id)) {
                    new MaterialDialog.Builder(this)
                            .content("请选择二级分类")
                            .positiveText("关闭")
                            .show();
                    break;
                }

                if ("".equals(dic3Id)) {
                    new MaterialDialog.Builder(this)
                            .content("请选择三级分类")
                            .positiveText("关闭")
                            .show();
                    break;
                }

                if (typeIndex == -1) {
                    new MaterialDialog.Builder(this)
                            .content("请选择项目分类")
                            .positiveText("关闭")
                            .show();
                    break;
                }

                // Only the empty string is rejected; the text is not trimmed, so a title made of
                // spaces passes.
                String title = etTitle.getText().toString();
                if ("".equals(title)) {
                    new MaterialDialog.Builder(this)
                            .content("请输入标题")
                            .positiveText("关闭")
                            .show();
                    break;
                }

                String solution = etSolution.getText().toString();
                if ("".equals(solution)) {
                    new MaterialDialog.Builder(this)
                            .content("请输入解决方案")
                            .positiveText("关闭")
                            .show();
                    break;
                }

                // typeIndex is not -1 here, which only happens after a selection from a fetched
                // typeArray, so the lookup stays in range. public is always sent as "0".
                Parameter data = new Parameter(
                        "type", typeArray.get(typeIndex).getCategoryId(),
                        "public", "0",
                        "title", title,
                        "solution", solution
                );

                // The three ids go in level order, so the array reads first, second, third; all
                // three are non-empty after the checks above.
                JSONArray dictionaryArray = new JSONArray();
                dictionaryArray.put(dic1Id);
                dictionaryArray.put(dic2Id);
                dictionaryArray.put(dic3Id);

                data.put("dictionary", dictionaryArray);
                // The request body nests all fields under the key data.
                param.put("data", data);

                // The HUD cannot be cancelled, so it stays on screen until one of the two
                // listeners below dismisses it.
                final KProgressHUD hud = KProgressHUD.create(this)
                        .setCancellable(false)
                        .show();

                VolleyManager.getGzipJsonRequest(Request.Method.POST, "api/lemma/add", param, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        // A non-null error means the server reported a failure; any other reply
                        // counts as success, whatever its data holds.
                        GsonParser<ModLemma> result = GsonParser.fromJson(response, ModLemma.getTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(AddLemmaActivity.this)
                                    .content(getText(R.string.load_failed))
                                    .positiveText("关闭")
                                    .show();
                        } else {
                            Toast.makeText(AddLemmaActivity.this, "提交成功，需要审批之后才能看到", Toast.LENGTH_SHORT)
                                    .show();
                            // Other screens are told to reload before this one closes, since the
                            // new entry changes their data.
                            EventBus.getDefault().post(new MessageEvents.RefreshRepository());
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("错误")
                                .content(R.string.request_failed)
                                .positiveText(R.string.close)
                                .show();
                    }
                });
                break;
        }
    }

    /**
     * Asks for every category whose parent and group are both LEMMA_TYPE. Using Integer.MAX_VALUE
     * as the limit lets one request return the whole list. On success it attaches the picker to
     * the category field; on failure it only shows a dialog.
     */
    public void fetchTypeInfo() {
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCancellable(false)
                .show();

        Parameter param = new Parameter(
                "limit", Integer.MAX_VALUE
        );

        Parameter condition = new Parameter("parent", "LEMMA_TYPE");
        JSONArray group = new JSONArray();
        group.put("LEMMA_TYPE");
        condition.put("group", group);
        param.put("condition", condition);

        VolleyManager.getGzipJsonRequest(Request.Method.GET, "api/category/list",
                param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hud.dismiss();
                        GsonParser<ModelCategory> result = GsonParser.fromJson(response, ModelCategory.getListTypeToken());
                        if (result.getError() != null) {
                            new MaterialDialog.Builder(AddLemmaActivity.this)
                                    .content(getText(R.string.load_failed))
                                    .positiveText("关闭")
                                    .show();
                        } else {
                            // The listener is attached only on success, so taps on the category
                            // field before the reply, or after a failed fetch, open nothing.
                            typeArray = result.getData().getItems();
                            selCategory.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Only ACTION_UP opens the dialog, so one tap opens one
                                    // dialog. Returning false leaves the event to the field's own
                                    // handling.
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        // Names are built in typeArray order, so the index the
                                        // dialog returns is also the index into typeArray.
                                        List<String> items = new ArrayList<String>();
                                        for (int i = 0; i < typeArray.size(); i++) {
                                            ModelCategory d = typeArray.get(i);
                                            items.add(d.getName());
                                        }

                                        // Passing typeIndex preselects the current choice; with -1
                                        // nothing is preselected.
                                        Dialog.showSelectDialog(
                                                AddLemmaActivity.this,
                                                "请选择项目分类",
                                                items,
                                                typeIndex,
                                                null,
                                                new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        int idx = dialog.getSelectedIndex();
                                                        // idx is -1 when the dialog is confirmed with
                                                        // nothing selected, and then the current choice is
                                                        // kept.
                                                        if (idx != -1) {
                                                            selCategory.setText(items.get(idx));
                                                            typeIndex = idx;
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("错误")
                                .content(R.string.request_failed)
                                .positiveText(R.string.close)
                                .show();
                    }
                }
        );
    }

    public void bindEvent() {
        // Level one is not filtered: every entry of dic1Array is offered.
        selDic1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A missing or empty list shows a dialog with nothing to select, and no state
                    // changes.
                    if (dic1Array == null || dic1Array.size() <= 0) {
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("请选择一级分类")
                                .content("")
                                .positiveText(R.string.ok)
                                .negativeText(R.string.close)
                                .show();
                    } else {
                        List<String> items = new ArrayList<String>();
                        // Finds the position of the current dic1Id so the dialog preselects it; it
                        // stays -1 when nothing matches.
                        int dic1Index = -1;
                        for (int i = 0; i < dic1Array.size(); i++) {
                            ModelCategory d = dic1Array.get(i);
                            if (dic1Id.equals(d.get_id())) {
                                dic1Index = i;
                            }
                            items.add(d.getName());
                        }

                        Dialog.showSelectDialog(
                                AddLemmaActivity.this,
                                "请选择一级分类",
                                items,
                                dic1Index,
                                null,
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        int idx = dialog.getSelectedIndex();
                                        if (idx != -1) {
                                            selDic1.setText(items.get(idx));
                                            // A new level-one choice clears both lower ids and
                                            // texts, even when the same entry is chosen again. For
                                            // example, after choosing A, B and C, choosing A again
                                            // leaves only A set.
                                            dic1Id = dic1Array.get(idx).get_id();
                                            dic2Id = "";
                                            dic3Id = "";
                                            selDic2.setText("");
                                            selDic3.setText("");
                                        }
                                    }
                                }
                        );
                    }
                }
                return false;
            }
        });

        selDic2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Level two cannot be picked before level one, because its entries are
                    // filtered by dic1Id.
                    if ("".equals(dic1Id)) {
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("错误")
                                .content("请先选择一级分类")
                                .positiveText(R.string.close)
                                .show();
                    } else if (dic2Array == null || dic2Array.size() <= 0) {
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("请选择二级分类")
                                .content("")
                                .positiveText(R.string.ok)
                                .negativeText(R.string.close)
                                .show();
                    } else {
                        final List<String> items = new ArrayList<String>();
                        final List<ModelCategory> dics2Selected = new ArrayList<ModelCategory>();
                        int dic2Index = -1;
                        // Keeps only children of dic1Id, and dics2Selected stays parallel to items
                        // so the dialog index maps back to the entry. With dic2Array [x (parent
                        // P), y (parent Q), z (parent P)] and dic1Id P, items are [x, z], and
                        // index 1 selects z, not dic2Array[1] = y.
                        for (int i = 0; i < dic2Array.size(); i++) {
                            ModelCategory d = dic2Array.get(i);
                            if (dic1Id.equals(d.getParent())) {
                                if (dic2Id.equals(d.get_id())) {
                                    // index within the filtered list shown in the dialog
                                    dic2Index = items.size();
                                }
                                dics2Selected.add(d);
                                items.add(d.getName());
                            }
                        }

                        // When the chosen parent has no children, the same empty dialog is shown
                        // as for a missing list.
                        if (items.size() > 0) {
                            Dialog.showSelectDialog(
                                    AddLemmaActivity.this,
                                    "请选择二级分类",
                                    items,
                                    dic2Index,
                                    null,
                                    new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            int idx = dialog.getSelectedIndex();
                                            if (idx != -1) {
                                                dic2Id = dics2Selected.get(idx).get_id();
                                                selDic2.setText(items.get(idx));
                                                // Only level three depends on level two, so only it
                                                // is cleared; dic1Id is kept.
                                                dic3Id = "";
                                                selDic3.setText("");
                                            }
                                        }
                                    }
                            );
                        } else {
                            new MaterialDialog.Builder(AddLemmaActivity.this)
                                    .title("请选择二级分类")
                                    .content("")
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.close)
                                    .show();
                        }
                    }
                }

                return false;
            }
        });

        selDic3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Both higher levels must be set, checked in order, so the message names the
                    // first one that is missing.
                    if ("".equals(dic1Id)) {
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("错误")
                                .content("请先选择一级分类")
                                .positiveText(R.string.close)
                                .show();
                    } else if ("".equals(dic2Id)) {
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("错误")
                                .content("请先选择二级分类")
                                .positiveText(R.string.close)
                                .show();
                    } else if (dic3Array == null || dic3Array.size() <= 0) {
                        new MaterialDialog.Builder(AddLemmaActivity.this)
                                .title("请选择三级分类")
                                .content("")
                                .positiveText(R.string.ok)
                                .negativeText(R.string.close)
                                .show();
                    } else {
                        final List<String> items = new ArrayList<String>();
                        final List<ModelCategory> dics3Selected = new ArrayList<ModelCategory>();
                        int dic3Index = -1;
                        // Level three is filtered by dic2Id in the same way as level two, with
                        // dics3Selected parallel to items.
                        for (int i = 0; i < dic3Array.size(); i++) {
                            ModelCategory d = dic3Array.get(i);
                            if (dic2Id.equals(d.getParent())) {
                                if (dic3Id.equals(d.get_id())) {
                                    // index within the filtered list shown in the dialog
                                    dic3Index = items.size();
                                }
                                dics3Selected.add(d);
                                items.add(d.getName());
                            }
                        }

                        if (items.size() > 0) {
                            Dialog.showSelectDialog(
                                    AddLemmaActivity.this,
                                    "请选择三级分类",
                                    items,
                                    dic3Index,
                                    null,
                                    new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            int idx = dialog.getSelectedIndex();
                                            if (idx != -1) {
                                                // As the last level, this choice clears nothing
                                                // else.
                                                dic3Id = dics3Selected.get(idx).get_id();
                                                selDic3.setText(items.get(idx));
                                            }
                                        }
                                    }
                            );
                        } else {
                            new MaterialDialog.Builder(AddLemmaActivity.this)
                                    .title("请选择三级分类")
                                    .content("")
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.close)
                                    .show();
                        }
                    }
                }

                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate; returning true marks the item as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
