/*
 * A dialog for editing four device fields: instrument, model, maker and serial. newInstance copies
 * the values into the arguments, and initAlertDialogBuilder reads them back into four edit texts,
 * using an empty string for each missing one. Tapping a field opens EditTextDialogFragment with
 * that field's key as its uri. A TASK_MODE_EDIT_TEXT_COMPLETED notice arriving at taskCompleted
 * then writes the text back into the field that uri names. OK sends TASK_MODE_EDIT_COMPLETED with
 * all four texts to the inherited task listener.
 */
package com.syverel.dpm.func.lux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.BaseDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 輝度測定機能のデバイスメモの編集ダイアログ.
 */
public class LuxDeviceEditFragment
        extends BaseDialogFragment
        implements TaskCompleteListener {
    
    private int debug = 1;
    
    /** デバイス名編集テキスト */
    protected EditText deviceNameEditText = null;
    
    /** デバイス型番編集テキスト */
    protected EditText deviceModelEditText = null;
    
    /** デバイスメーカー名編集テキスト */
    protected EditText deviceMakerEditText = null;
    
    /** デバイスシリアル名編集テキスト */
    protected EditText deviceSerialEditText = null;
    
    
    /**
     * ダイアログの生成
     *
     * @param map マップ
     */
    public static LuxDeviceEditFragment newInstance(Map<String, String> map) {
        // A key missing from the map stores null. getString(key, "") later returns "" for a null
        // value too, so, for example, a map without "serial" shows an empty serial field.
        Bundle args = new Bundle();
        args.putString("instrument", map.get("instrument"));
        args.putString("model", map.get("model"));
        args.putString("maker", map.get("maker"));
        args.putString("serial", map.get("serial"));
        // Delegates to the Bundle overload, so both factories set the arguments the same way.
        return newInstance(args);

    }
    
    
    /**
     * ダイアログの生成
     *
     * @param args 引き継ぎ情報の用意
     */
    public static LuxDeviceEditFragment newInstance(Bundle args) {
        // Arguments are attached before the fragment is shown, because initAlertDialogBuilder
        // reads them through getArguments().
        LuxDeviceEditFragment fragment = new LuxDeviceEditFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    
    /**
     * 初期化
     */
    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        ///////////////////////////////////////////////////////////////////////////
        // 変数定義
        ///////////////////////////////////////////////////////////////////////////
        // ダイアログのビルダー
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // ダイアログのタイトル
        String title = getActivity().getResources().getString(R.string.function_lux_device_edit_title);
        
        ///////////////////////////////////////////////////////////////////////////
        // ダイアログの引数
        ///////////////////////////////////////////////////////////////////////////
        // デバイス
        String deviceName = getArguments().getString("instrument", "");
        // 型番
        String deviceModel = getArguments().getString("model", "");
        // メーカー
        String deviceMaker = getArguments().getString("maker", "");
        // シリアル
        String deviceSerial = getArguments().getString("serial", "");
        
        ///////////////////////////////////////////////////////////////////////////
        // レイアウト設定
        ///////////////////////////////////////////////////////////////////////////
        // ルートレイアウト
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.function_lux_device_edit, null);
        // タイトル
        dialog.setTitle(title);
        // デバイス
        final String title0 = getActivity().getResources().getString(R.string.function_lux_device_name_label);
        // Each field follows the same pattern: its label becomes the title of the sub-dialog, and
        // its key becomes the uri that routes the edited text back in taskCompleted.
        deviceNameEditText = (EditText) rootView.findViewById(R.id.DeviceNameEditText);
        initEditText(deviceNameEditText, title0, "instrument", deviceName);
        // 型番
        final String title1 = getActivity().getResources().getString(R.string.function_lux_device_model_label);
        deviceModelEditText = (EditText) rootView.findViewById(R.id.DeviceModelEditText);
        initEditText(deviceModelEditText, title1, "model", deviceModel);
        // メーカー
        final String title2 = getActivity().getResources().getString(R.string.function_lux_device_maker_label);
        deviceMakerEditText = (EditText) rootView.findViewById(R.id.DeviceMakerEditText);
        initEditText(deviceMakerEditText, title2, "maker", deviceMaker);
        // シリアル
        final String title3 = getActivity().getResources().getString(R.string.function_lux_device_serial_label);
        deviceSerialEditText = (EditText) rootView.findViewById(R.id.DeviceSerialEditText);
        initEditText(deviceSerialEditText, title3, "serial", deviceSerial);

        // The four edit texts must be assigned before OK can be pressed, because onEditCompleted
        // reads all of them.
        dialog.setView(rootView);
        ///////////////////////////////////////////////////////////////////////////
        // ボタン設定
        ///////////////////////////////////////////////////////////////////////////
        // OKボタン
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int which) {
                // Only OK reports a result. Cancel has no listener, so the dialog closes and
                // nothing is sent.
                onEditCompleted(_dialog);
            }
        });
        
        // キャンセルボタン
        dialog.setNegativeButton(android.R.string.cancel, null);
        
        ///////////////////////////////////////////////////////////////////////////
        // ダイアログを返す
        ///////////////////////////////////////////////////////////////////////////
        return dialog;

    } // end initAlertDialogBuilder().
    
    
    /**
     * エディットテキストを設定.
     *
     * @param editText 対象のエディットテキスト
     * @param title    編集ダイアログのタイトル
     * @param uri      項目キー
     * @param value    初期値
     */
    private void initEditText(final EditText editText, final String title, final String uri, String value) {
        // The initial value is set once here. Later values come only through taskCompleted.
        editText.setText(value);
        // A tap opens EditTextDialogFragment on the activity's support fragment manager. It
        // receives the label, the field key as uri and the field's current text, with null, -1 and
        // null for the remaining parameters.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // EditTextDialogFragmentを呼び出す
                EditTextDialogFragment.newInstance(title,
                        uri,
                        editText.getText().toString(),
                        null,
                        -1,
                        null)
                        .show(getActivity().getSupportFragmentManager(), "EditTextDialogFragment");
            }
        });
    }


    /**
     * データの編集が完了したとき.
     *
     * @param dialog ダイアログ
     */
    protected void onEditCompleted(DialogInterface dialog) {
        // With no listener nothing is reported, but the dialog is still dismissed below.
        if (task != null) {
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("TASK_MODE", "TASK_MODE_EDIT_COMPLETED");

            // The result map uses the same keys as the arguments, and each value is the field's
            // current text.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("instrument", deviceNameEditText.getText().toString());
            map.put("model", deviceModelEditText.getText().toString());
            map.put("maker", deviceMakerEditText.getText().toString());
            map.put("serial", deviceSerialEditText.getText().toString());

            resultMap.put("RESULT", map);
            resultMap.put("URI", "");
            task.taskCompleted(resultMap);
        }
        dialog.dismiss();
    }


    /**
     * テキスト編集の完了通知を受け取るメソッド
     *
     * @param paramMap パラメータ
     */
    @SuppressWarnings("unchecked")
    @Override
    public void taskCompleted(Map<String, ?> paramMap) {
        
        // パラメータ受け取り
        String taskMode = (String) paramMap.get("TASK_MODE");
        
        // debug is 1, so this never logs.
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        // エディットテキストの設定
        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            // Only this task mode is handled. Any other notice changes nothing.
            String uri = (String) paramMap.get("URI");
            String result = (String) paramMap.get("RESULT");
            // A null RESULT is treated as empty text, so the field is cleared.
            if (result == null) result = "";
            // The uri picks the field by key. An unknown uri is ignored.
            if ("instrument".equals(uri)) {
                deviceNameEditText.setText(result);
            } else if ("model".equals(uri)) {
                deviceModelEditText.setText(result);
            } else if ("maker".equals(uri)) {
                deviceMakerEditText.setText(result);
            } else if ("serial".equals(uri)) {
                deviceSerialEditText.setText(result);
            }
        }
    } // end taskCompleted().


} // end class LuxDeviceEditFragment.
