/*
 * Narrows the general data list screen to event records of a single measurement and hides its
 * import, delete, footer, action area and checkbox controls. It works by overriding the parent's
 * hooks. The search map gains an event type condition and the measurement id from the launching
 * intent. The search menu items open DataSearchActivity with the "$event" referrer. A viewer
 * result marked "function_event" is handed back to this screen's caller before it finishes, and
 * any other OK viewer result reloads the list.
 */
package com.syverel.dpm.func.event;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.DataSearchActivity;
import com.syverel.dpm.R;

import java.util.Map;

/**
 * <p>イベント一覧を表示する画面のクラス</p>
 * <p>親クラスの{@link DataListActivity}のリストを、イベントのデータのみに
 * 絞り込んで表示します。</p>
 * <p>また、不要な操作領域やメニュー項目を非表示にします。</p>
 */
public class EventDataListActivity extends DataListActivity {

    /**
     * アクションバーを初期化し、戻るボタンを表示する
     */
    protected void initActionBar() {
        // Only the back image inside the custom action bar view is made visible.
        AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
    }

    protected void initActionView() {
        findViewById(R.id.DataListActionLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.FooterLinearLayout).setVisibility(View.GONE);
        // With this flag false, the adapter is told not to show the search word in the list.
        dataListAdapter.setShowDataSearchWord(false);
    }

    /**
     * イベントリストの場合、CheckBoxは非表示とする
     */
    protected ExpandableListView initListView(String emptyTxt) {
        // The parent builds the list first, then the checkbox flag is turned off on the adapter.
        ExpandableListView listView = super.initListView(emptyTxt);
        dataListAdapter.setShowCheckBox(false);
        return listView;
    }

    /**
     * インポート・削除のメニュー項目を非表示にします。
     * @param menu Menuオブジェクト
     */
    protected void initMenu(Menu menu) {
        super.initMenu(menu);

        // mMenu is filled by super.initMenu, so these lookups must come after it.
        mMenu.findItem(R.id.DataListImportMenuItem).setVisible(false);
        mMenu.findItem(R.id.DataListDeleteMenuItem).setVisible(false);
    }

    /**
     * OptionsItemSelectedのコールバックイベントをoverride
     * オプションメニュー選択処理
     *
     * @param item menuItem
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) { //ActionBarタイトルクリックで画面終了
            backToReferrer();
            return true;
        }
        // The search-on and search-off items both open the same search screen.
        if (itemId == R.id.DataListSearchOnMenuItem || itemId == R.id.DataListSearchOffMenuItem) {
            Intent searchIntent = new Intent(getApplicationContext(), DataSearchActivity.class);
            // "$event" is the same value getSearchType returns for this screen.
            searchIntent.putExtra("EXTRA_REFERRER", "$event");
            activityResultLauncherMap.get(AppUtil.REQUEST_DATA_SEARCH).launch(searchIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 検索条件にイベントのデータ種別と、intentで指定された測定IDを追加する
     * @return SearchMap
     */
    @Override
    protected Map getSearchMap() {
        Map searchMap = super.getSearchMap();
        // Adds the event type condition on top of the parent's map; an existing "0.type" entry
        // would be replaced.
        searchMap.put("0.type", "event");

        Intent intent = getIntent();
        if (intent != null) {
            // If the intent has no "EXTRA_MEASUREMENT_ID" extra, null is stored under this key.
            searchMap.put("1.measurement_id", intent.getStringExtra("EXTRA_MEASUREMENT_ID"));
        }

        return searchMap;
    }

    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

        // Only an OK result from the viewer is handled here. Other request codes and non-OK
        // results go to the parent.
        if (requestCode == AppUtil.REQUEST_DATA_VIEWER && resultCode == Activity.RESULT_OK) {
            if (data != null && "function_event".equals(data.getStringExtra("EXTRA_REFERRER"))) {
                // The viewer's result data is forwarded unchanged to whoever started this screen.
                setResult(Activity.RESULT_OK, data);
                finish();
            } else {
                reload();
            }
        } else {
            super.onMyActivityResult(requestCode, resultCode, data);
        }
    }

    protected String getSearchType() {
        return "$event";
    }
}
