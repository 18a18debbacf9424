/*
 * Edits a device title in a dialog-style screen. The launching intent's EXTRA_TEXT fills the
 * field, OK returns the edited text in EXTRA_TEXT with RESULT_OK, and Cancel returns
 * RESULT_CANCELED. The version-up button opens DeviceVersionUpActivity and closes this screen as
 * cancelled.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class DeviceTitleEditActivity extends Activity {
    protected EditText deviceTitleEditText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_title_edit_dialog);

        deviceTitleEditText = findViewById(R.id.DeviceTitleEditText);

        Intent intent = getIntent();

        if (intent != null) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            deviceTitleEditText.setText(text);
        }

        findViewById(R.id.OkayButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickOkayButton();
            }

        });

        findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }

        });

        findViewById(R.id.DeviceVersionUpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DeviceVersionUpActivity.class);

                startActivity(intent);

                // The caller sees a cancel, so no title is returned on this path.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    public void onClickOkayButton() {
        Intent intent = getIntent();

        // Reuses the launching intent, so any other extras it carried go back to the caller along
        // with the new text.
        intent.putExtra(Intent.EXTRA_TEXT, deviceTitleEditText.getText().toString());

        setResult(RESULT_OK, intent);
        finish();
    }
}
