/*
 * Shows a device update screen with a back icon in the action bar; pressing the update button
 * hides the confirmation text and shows the DeviceVersionUpRemainTextView text in its place.
 */
package com.syverel.dpm;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.Map;

public class DeviceVersionUpActivity  extends AppCompatActivity implements TaskCompleteListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.device_version_up);

            ActionBar actionBar = AppUtil.initActionBar(this, null);

            View view = actionBar.getCustomView();
            View actionBarBackImageView = view.findViewById(R.id.ActionBarBackImageView);
            actionBarBackImageView.setVisibility(View.VISIBLE);

            findViewById(R.id.DeviceVersionUpButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickVersionUpButton();
                }
            });
        }

            /**
             * Only swaps which of the two text views is visible; GONE also frees the confirmation
             * text's layout space.
             */
            public void onClickVersionUpButton() {
                findViewById(R.id.DeviceVersionUpConfirmTextView).setVisibility(View.GONE);
                findViewById(R.id.DeviceVersionUpRemainTextView).setVisibility(View.VISIBLE);
            }

    /**
     * Task results are accepted and ignored.
     */
    @Override
    public void taskCompleted(Map<String, ?> result) {

    }
}
