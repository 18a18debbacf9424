/*
 * Lets the user pick one page from a PDF file. On first creation it opens the system document
 * picker for PDFs. The chosen URI goes to openPdf, which opens the file read-only and runs
 * PdfToImageTask, and taskCompleted turns the task's list of strings into entries with the first
 * one selected. A tap makes one entry the only selected one, and the action button returns it as
 * EXTRA_ENTRY with RESULT_OK. onSaveInstanceState keeps the URI, the page strings and the selected
 * index, so a recreated screen can rebuild the list or restart the conversion.
 */
package com.syverel.dpm.func.lux;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.PdfImageAdapter;
import com.syverel.dpm.dao.PdfToImageTask;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuxSelectPdfImageActivity extends FragmentActivity
        implements TaskCompleteListener {

    private int debug = 3;
    /**
     * Each entry uses the page string from the task as both key and value; isSelected marks the
     * page to return.
     */
    private PdfImageAdapter pdfImageAdapter = null;
    /**
     * Kept so that the conversion can be restarted from the same file after recreation.
     */
    private Uri pdfUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.function_lux_selector_pdf_image);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        RecyclerView recyclerView;
        GridLayoutManager layoutManager;

        recyclerView = (RecyclerView) findViewById(R.id.LuxSelectorPdfImageRecyclerView);
        // A grid with one column, i.e. one page per row.
        layoutManager = new GridLayoutManager(getApplicationContext(), 1);
        recyclerView.setLayoutManager(layoutManager);

        pdfImageAdapter = new PdfImageAdapter(getApplicationContext(), new ArrayList<KeyValueEntry>(), false, false);
        pdfImageAdapter.setOnItemClickListener(new PdfImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int i) {
                // Enforces single selection: the tapped index becomes selected and every other
                // entry is cleared.
                List<KeyValueEntry> entries = pdfImageAdapter.getItems();
                for(int j=0; j<entries.size(); j++) {
                    KeyValueEntry entry = entries.get(j);
                    if (i == j) {
                        entry.isSelected = true;
                    } else {
                        entry.isSelected = false;
                    }
                }
                pdfImageAdapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(pdfImageAdapter);

        View actionButton = findViewById(R.id.ActionButton);
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickActionButton();
                }
            });
            // Stays disabled until taskCompleted has filled the list.
            actionButton.setEnabled(false);
        }

        // ファイルを開くアプリの起動
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // 開くファイルをカテゴリー分けするための識別子受け取って開くファイルのカテゴリーを絞る
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // ファイルのタイプを指定（マルチタイプの設定可）
        intent.setType("application/pdf");
        // 別のアクティビティ（Android標準のアプリが起動）
        if (savedInstanceState == null) {
            // The picker opens only on a fresh start, never after recreation.
            activityResultLauncher.launch(intent);
        } else if (savedInstanceState.getStringArrayList("PAGES") != null) {
            // The saved pages are replayed through taskCompleted as if the task had just finished,
            // and the saved index then replaces its default first-page choice; with SELECTED 2
            // only the third entry ends up selected, and with no saved index (-1) none is
            // selected.
            Map<String, Object> dataBundle = new HashMap<String, Object>();
            dataBundle.put("TASK_MODE", "PdfToImageTask");
            dataBundle.put("RESULT", savedInstanceState.getStringArrayList("PAGES"));
            taskCompleted(dataBundle);
            int selected = savedInstanceState.getInt("SELECTED", -1);
            List<KeyValueEntry> entries = pdfImageAdapter.getItems();
            for (int j = 0; j < entries.size(); j++) {
                entries.get(j).isSelected = (j == selected);
            }
            pdfImageAdapter.notifyDataSetChanged();
        } else if (savedInstanceState.getParcelable("URI") != null) {
            // Recreated while the pages were being made: they are made again from the same file.
            openPdf((Uri) savedInstanceState.getParcelable("URI"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved before the early return, so a recreation during conversion still finds the URI.
        outState.putParcelable("URI", pdfUri);
        List<KeyValueEntry> entries = pdfImageAdapter.getItems();
        // With no pages yet, PAGES is not written and onCreate falls through to the URI branch.
        if (entries.isEmpty()) return;
        ArrayList<String> pages = new ArrayList<String>();
        for (int i = 0; i < entries.size(); i++) {
            pages.add(entries.get(i).key);
            if (entries.get(i).isSelected) outState.putInt("SELECTED", i);
        }
        outState.putStringArrayList("PAGES", pages);
    }

    /**
     * Registered as a field initializer, so it runs during construction, before the activity
     * starts, as registerForActivityResult requires.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    // 返って来る結果などを受け取るところ。
                    if (debug > 2)
                        Log.v("HOGE", "onActivityResult : " + activityResult.getResultCode() + " : " + activityResult.getData());
                    int resultCode = activityResult.getResultCode();
                    // A cancelled pick or a missing result leaves the screen as it is, with the
                    // action button still disabled.
                    if (RESULT_OK == resultCode && activityResult.getData() != null) {
                        openPdf(activityResult.getData().getData());
                    }
                }
            });

    private void openPdf(Uri fileUri) {
        // Stored before opening, so that the URI is saved even while the task is still running.
        pdfUri = fileUri;
        try {
            // The file is opened read-only. On failure the error is shown and the screen closes.
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(fileUri, "r");
            startPdfToImage(parcelFileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(LuxSelectPdfImageActivity.this, e.toString(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startPdfToImage(ParcelFileDescriptor parcelFileDescriptor) {
        PdfToImageTask pdfToImageTask = new PdfToImageTask(this, this, null);
        // Completion is handled in taskCompleted under TASK_MODE "PdfToImageTask".
        pdfToImageTask.execute(parcelFileDescriptor);
    }

    protected void onClickActionButton() {
        List<KeyValueEntry> entries = pdfImageAdapter.getItems();
        KeyValueEntry targetEntry = null;
        // The first selected entry is taken; if none is selected, the button does nothing.
        for(int i=0; i<entries.size(); i++) {
            KeyValueEntry entry = entries.get(i);
            if (entry.isSelected) {
                targetEntry = entry;
                break;
            }
        }
        if (targetEntry != null) {
            // The launching intent is reused as the result, so any extras it carried go back along
            // with EXTRA_ENTRY.
            Intent intent = getIntent();
            intent.putExtra("EXTRA_ENTRY", targetEntry);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void taskCompleted(Map<String, ?> dataBundle) {
        String taskMode = (String) dataBundle.get("TASK_MODE");
        if (debug > 2)
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        if ("PdfToImageTask".equals(taskMode)) {
            List<String> result = (List<String>) dataBundle.get("RESULT");
            List<String> error = (List<String>) dataBundle.get("ERROR");
            // Only the first error is shown, and the pages that were returned are still listed.
            if (error != null && !error.isEmpty()) Toast.makeText(this, error.get(0), Toast.LENGTH_LONG).show();

            // Replaces the loading view with the list and enables the action button.
            findViewById(R.id.LuxSelectorPdfImageLoadingView).setVisibility(View.GONE);
            findViewById(R.id.LuxSelectorPdfImageRecyclerView).setVisibility(View.VISIBLE);

            findViewById(R.id.ActionButton).setEnabled(true);

            List<KeyValueEntry> entries = pdfImageAdapter.getItems();
            // New entries are appended to the adapter's list, and the first page is preselected.
            for(int i=0; i<result.size(); i++) {
                KeyValueEntry entry = new KeyValueEntry(result.get(i), result.get(i));
                entry.isSelected = (i == 0);
                entries.add(entry);
            }

            pdfImageAdapter.notifyDataSetChanged();
        }
    }

}
