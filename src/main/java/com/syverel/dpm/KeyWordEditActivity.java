/*
 * Lets the user edit one keyword: it prefills a text field from the KeyValueEntry in the launching
 * intent and, on OK, hands the edited text back to the caller as the activity result.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenvador.android.util.KeyValueEntry;

public class KeyWordEditActivity extends Activity {
    protected EditText keyWordEditText = null;

    protected KeyValueEntry entry = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.key_word_edit_dialog);

        Intent intent = getIntent();
        if( intent != null ) {
            // EXTRA_ENTRY is optional; without it the field is not prefilled.
            entry = (KeyValueEntry) intent.getParcelableExtra("EXTRA_ENTRY");
        }

        keyWordEditText = (EditText) findViewById(R.id.EditText);
        if( entry != null ) {
            keyWordEditText.setText(entry.value);
        }


        findViewById(R.id.OkayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOkayButton();
            }
        });
        findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
            }
        });
    }

    public void onClickOkayButton() {
        // Reusing the launching intent returns its extras, including EXTRA_ENTRY, alongside the
        // new text, so the caller can tell which entry was edited.
        Intent intent = getIntent();

        intent.putExtra(Intent.EXTRA_TEXT, keyWordEditText.getText().toString());

        setResult(Activity.RESULT_OK, intent);

        finish();
    }
}
