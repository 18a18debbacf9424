/*
 * Confirmation screen for deleting one keyword. It shows the key from EXTRA_ENTRY, OK hands the
 * same intent back with RESULT_OK so the caller can remove that entry, and Cancel finishes without
 * setting a result.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;

public class KeyWordDeleteActivity extends Activity {

    protected KeyValueEntry entry = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.key_word_delete_dialog);

        Intent intent = getIntent();
        if (intent != null) {
            entry = intent.getParcelableExtra("EXTRA_ENTRY");
        }

        // Without an entry there is nothing to confirm, so the screen closes at once.
        if (entry == null) {
            finish();
            return;
        }

        //キーワード表示
        TextView label = (TextView) findViewById(R.id.KeyWordTextView);
        label.setText(entry.key);

        // The layout's per-item delete button is hidden on this screen.
        findViewById(R.id.KeyWordDeleteImageButton).setVisibility(View.INVISIBLE);

        findViewById(R.id.OkayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOkayButton();
            }
        });

        findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns the launching intent unchanged, so EXTRA_ENTRY travels back to the caller.
     */
    public void onClickOkayButton() {
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
