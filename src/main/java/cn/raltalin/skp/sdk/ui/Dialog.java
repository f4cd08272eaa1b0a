/*
 * Builds and shows MaterialDialog single-choice, text-input and custom-layout dialogs, all with
 * 确定/取消 buttons and the caller's callback on the positive one, plus a DatePickerDialog seeded from
 * a Joda DateTime. Each of the three MaterialDialog helpers passes its builder through
 * applyOptions just before show(). That is where the optional negative-button callback from the
 * options map is attached, so an option handled there reaches all three.
 */
package cn.raltalin.skp.sdk.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * 常用对话框. options可选:
 * "negativeCallback" - 取消按钮的MaterialDialog.SingleButtonCallback;
 * "inputType"        - 输入框的InputType(字符串或整数)
 */
public class Dialog {

    public static MaterialDialog showSelectDialog(Context context, String title, List<String> items, int selectedIndex,
                                                  Map<String, Object> options,
                                                  MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .items(items)
                .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        return true;
                    }
                })
                .positiveText("确定")
                .negativeText("取消")
                .onPositive(callback);
        return applyOptions(builder, options).show();
    }

    public static MaterialDialog showInputDialog(Context context, String title, String prefill,
                                                 Map<String, Object> options,
                                                 MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .positiveText("确定")
                .negativeText("取消")
                .onPositive(callback);
        // inputType may be stored as a String or an Integer, so it goes through toString and
        // parseInt; a non-numeric value throws NumberFormatException before the dialog is built.
        if (options != null && options.get("inputType") != null) {
            builder.inputType(Integer.parseInt(options.get("inputType").toString()));
        }
        // The input callback is empty: the typed text is not delivered here and is left for the
        // positive callback to read from the dialog's input field; prefill is the starting text.
        builder.input(null, prefill, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
            }
        });
        return applyOptions(builder, options).show();
    }

    public static MaterialDialog showCustomDialog(Context context, String title, int layoutRes,
                                                  Map<String, Object> options,
                                                  MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .customView(layoutRes, false)
                .positiveText("确定")
                .negativeText("取消")
                .onPositive(callback);
        return applyOptions(builder, options).show();
    }

    public static DatePickerDialog showDateDialog(FragmentManager fragmentManager, DateTime defaultDate,
                                                  DatePickerDialog.OnDateSetListener listener) {
        // Joda months run 1 to 12 while the picker takes a zero-based month, hence the minus one:
        // a DateTime with getMonthOfYear 3 opens the picker on month index 2. A null defaultDate
        // throws here.
        DatePickerDialog dpd = DatePickerDialog.newInstance(listener,
                defaultDate.getYear(),
                defaultDate.getMonthOfYear() - 1,
                defaultDate.getDayOfMonth());
        dpd.vibrate(false);
        // Shown as a fragment under the tag "DatePicker"; it is also returned so the caller can
        // keep or dismiss it.
        dpd.show(fragmentManager, "DatePicker");
        return dpd;
    }

    private static MaterialDialog.Builder applyOptions(MaterialDialog.Builder builder, Map<String, Object> options) {
        // A missing key gives null, which fails instanceof, and so does a value of any other type;
        // both are ignored rather than raising ClassCastException.
        if (options != null && options.get("negativeCallback") instanceof MaterialDialog.SingleButtonCallback) {
            builder.onNegative((MaterialDialog.SingleButtonCallback) options.get("negativeCallback"));
        }
        return builder;
    }
}
