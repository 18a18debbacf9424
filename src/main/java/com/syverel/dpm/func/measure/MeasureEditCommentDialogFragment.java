/*
 * A comment-editing dialog built on EditTextDialogFragment. The factory methods pack title, mode,
 * text, hint, input type, annotation, clear flag, number, digit and max length into the arguments,
 * and initView adds a clear switch. onEditTextCompleted sends the text, mode, switch state and
 * number to the task as a map. A cancel by touching outside the dialog also delivers the text, but
 * the back key sets isCanceled so onCancel skips delivery; onStart clears that flag each time the
 * dialog starts.
 */
package com.syverel.dpm.func.measure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Switch;

import com.syverel.dpm.R;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * データ編集画面のコメント編集ダイアログ<br/>
 *
 */
public class MeasureEditCommentDialogFragment extends EditTextDialogFragment {
    /**
     * Any value above 2 turns on verbose logging of the entered text.
     */
    private int debug = 3;
    protected Switch clearSwitch = null;
    /**
     * Set by the back-key listener and read in onCancel to tell a back-key cancel from other
     * cancels.
     */
    protected boolean isCanceled = false;
    /**
     * インスタンスを作成する。
     *
     * @param title        ダイアログのタイトル
     * @param mode         編集対象のモード
     * @param text         現在の文章
     * @param hint         ヒント情報
     * @param inputType    入力形式
     * @param [annotation] 注釈
     * @param [clear]      クリアスイッチの状態
     * @param [no]         現在のNo
     * @return インスタンス
     */
    public static MeasureEditCommentDialogFragment newInstance(String title, String mode, String text, String hint, int inputType, String annotation, boolean clear, String no) {
        // The shorter overloads default digit to null and maxLength to -1.
        return newInstance(title, mode, text, hint, inputType, annotation, clear, no, null);
    }
    public static MeasureEditCommentDialogFragment newInstance(String title, String mode, String text, String hint, int inputType, String annotation, boolean clear, String no,String digit) {
        return newInstance(title, mode, text, hint, inputType, annotation, clear, no, digit, -1);
    }

    /**
     * The mode is stored under the key "type", which is the key onEditTextCompleted reads it back
     * from.
     */
    public static MeasureEditCommentDialogFragment newInstance(String title, String mode, String text, String hint, int inputType, String annotation, boolean clear, String no,String digit,int maxLength) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("type", mode);
        args.putString("text", text);
        args.putString("hint", hint);
        args.putInt("inputType", inputType);
        args.putString("annotation", annotation);
        args.putBoolean("clear", clear);
        args.putString("no", no);
        args.putString("digit",digit);
        args.putInt("maxlength", maxLength);
        return newInstance(args);
    }
    /**
     * インスタンスを作成する。
     *
     * @param args 引数
     * @return インスタンス
     */
    public static MeasureEditCommentDialogFragment newInstance(Bundle args) {
        MeasureEditCommentDialogFragment frag = new MeasureEditCommentDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        AlertDialog.Builder builder = super.initAlertDialogBuilder();
        // Makes the dialog cancelable so that back presses and outside touches reach onCancel.
        builder.setCancelable(true);
        return builder;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // The key listener sees the back-key release first and returns false, so the dialog still
        // cancels with isCanceled already true. Only other cancels reach onEditTextCompleted, with
        // a null dialog.
        if(!isCanceled) {
            onEditTextCompleted(null);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        // Cleared on each start so a back press from an earlier showing does not suppress
        // delivery.
        isCanceled = false;
        super.onStart();
        // キーボードを自動で閉じる
        int id = getResources().getIdentifier("title_template", "id", "android");
        ViewGroup v = getDialog().findViewById(id);
        if(null != v) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
        }
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                // Reacts only to the release of the back key. Returning false leaves normal
                // handling in place.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK :
                            isCanceled = true;
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected View getEditView() {
        // Inflates without a parent because the dialog builder places the view itself.
        return getActivity().getLayoutInflater().inflate(R.layout.function_measure_edit_comment_view, null);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);

        // The switch starts from the "clear" argument, which defaults to false.
        boolean clear = getArguments().getBoolean("clear", false);
        clearSwitch = view.findViewById(R.id.ClearSwitch);
        clearSwitch.setChecked(clear);
    }

    @Override
    protected void onEditTextCompleted(DialogInterface dialog) {
        // With no task set, nothing is delivered, though a given dialog is still dismissed. RESULT
        // holds the text, URI the mode, EXTRA the switch state and MESSAGE the number.
        if(null != task) {
            String type = getArguments().getString("type");
            String text = inputEditText.getText().toString();
            String no = getArguments().getString("no");
            boolean clear = clearSwitch.isChecked();
            if (debug > 2) Log.v("HOGE", "text=" + text);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TASK_MODE", "TASK_MODE_EDIT_TEXT_COMPLETED");
            map.put("RESULT", text);
            map.put("URI", type);
            map.put("EXTRA", clear);
            map.put("MESSAGE", no);
            task.taskCompleted(map);
        }
        // The dialog is null on the onCancel path, where the cancel itself closes the dialog.
        if(null != dialog) {
            dialog.dismiss();
        }
    }


}
