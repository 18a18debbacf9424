/*
 * Opens the URL carried in EXTRA_DATA in the browser and closes without showing a screen. Before
 * opening it, the code clears the stored PREF_PUSH_URL and, from Android 8.0, turns off the badge
 * of the notification channel named after the package.
 */
package com.syverel.dpm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.syverel.dpm.cloud.CloudUtil;

public class NotificationReceiver extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String urlData = intent.getStringExtra("EXTRA_DATA");

        // With no URL there is nothing to open, so the activity ends.
        if (urlData == null) {
            finish();
            return;
        }
        if (!urlData.startsWith("http")) {
            urlData = "https://" + urlData;
        }

        Log.v("HOGE", "open url : " + urlData);
        // The saved push URL is reset to an empty string as soon as it is opened.
        FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_PUSH_URL", "");

        //channelIdをセット
        String channelId = getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //NotificationManagerを取得（NotificationChannelはAndroid8.0から）
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            //NotificationChannelを取得
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            // The channel is looked up by this id, and if no such channel exists nothing changes.
            if (channel != null) {
                //ロングタップ時のバッジを非表示
                channel.setShowBadge(false);
            }
        }

        //ブラウザ起動
        CloudUtil.openByBrowser(this, urlData);
        //アプリ終了
        finish();
    }
}
