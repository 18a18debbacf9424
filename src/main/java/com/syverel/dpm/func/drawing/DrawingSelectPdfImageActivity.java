/*
 * Lets the user pick one page of a PDF as a drawing image. On first creation the system document
 * picker opens for "application/pdf", and the chosen file is opened read-only and handed to
 * PdfToImageTask. When the task reports back through taskCompleted, its page image paths fill the
 * adapter, the first page is selected and the action button is enabled. Tapping a row makes it the
 * only selected page, and the action button returns it as EXTRA_ENTRY. onSaveInstanceState keeps
 * the URI, the page paths and the selected index, so a rebuilt screen can restore the pages or
 * convert them again.
 */
package com.syverel.dpm.func.drawing;

import android.app.Activity;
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

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.PdfImageAdapter;
import com.syverel.dpm.dao.PdfToImageTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingSelectPdfImageActivity extends FragmentActivity  implements TaskCompleteListener {

	private int debug = 3;

	private PdfImageAdapter pdfImageAdapter = null;
	/**
	 * Last opened document; it is saved so a screen rebuilt during conversion can open the same
	 * file again.
	 */
	private Uri pdfUri = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_drawing_selector_pdf_image);
		
		// キーボードを表示しない
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.DrawingSelectorPdfImageRecyclerView);
		// A span count of 1 gives a single-column list.
		recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));

		// Starts empty; taskCompleted appends the pages.
		pdfImageAdapter = new PdfImageAdapter(getApplicationContext(), new ArrayList(), false, false);
		pdfImageAdapter.setOnItemClickListener(new PdfImageAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				List<KeyValueEntry> list = pdfImageAdapter.getItems();
				// Single selection: every entry is cleared except the tapped one, e.g. tapping
				// position 2 of 3 leaves only index 2 selected.
				for (int i=0; i<list.size(); i++) {
					KeyValueEntry keyValueEntry = list.get(i);
					if (i == position) {
						keyValueEntry.isSelected = true;
					}
					else {
						keyValueEntry.isSelected = false;
					}
				}
				pdfImageAdapter.notifyDataSetChanged();
			}
		});
		recyclerView.setAdapter(pdfImageAdapter);

		// アクションボタン
		View actionButton = findViewById(R.id.ActionButton);
		if (actionButton!=null) {
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					onClickActionButton();
				}
			});
			// Stays disabled until taskCompleted has received pages.
			actionButton.setEnabled(false);
		}

		Intent openDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		openDocumentIntent.setType("application/pdf");
		// The picker opens at once. This works because the launcher is registered as a field
		// initializer, and AndroidX requires registration before the activity is started.
		// A screen made again (a rotation) shows the pages it had, or waits for the picker.
		if (savedInstanceState == null) {
			activityResultLauncher.launch(openDocumentIntent);
		} else if (savedInstanceState.getStringArrayList("PAGES") != null) {
			Map<String, Object> pages = new HashMap<String, Object>();
			pages.put("TASK_MODE", "PdfToImageTask");
			pages.put("RESULT", savedInstanceState.getStringArrayList("PAGES"));
			taskCompleted(pages);
			List<KeyValueEntry> list = pdfImageAdapter.getItems();
			for (int i=0; i<list.size(); i++) {
				list.get(i).isSelected = i == savedInstanceState.getInt("SELECTED");
			}
			pdfImageAdapter.notifyDataSetChanged();
		} else if (savedInstanceState.getParcelable("URI") != null) {
			// Made again while the pages were being made: they are made again from the same file.
			openPdf((Uri) savedInstanceState.getParcelable("URI"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The URI is saved even before any page exists (null if nothing was picked). With an empty
		// list the method returns before "PAGES" is written, so a rebuilt screen takes the URI
		// branch.
		outState.putParcelable("URI", pdfUri);
		List<KeyValueEntry> list = pdfImageAdapter.getItems();
		if (list.isEmpty()) return;
		ArrayList<String> pages = new ArrayList<String>();
		for (int i=0; i<list.size(); i++) {
			pages.add(list.get(i).key);
			// If no entry is selected, "SELECTED" is not written and the restore falls back to
			// index 0.
			if (list.get(i).isSelected) outState.putInt("SELECTED", i);
		}
		outState.putStringArrayList("PAGES", pages);
	}

	/**
	 * Only RESULT_OK with data opens a file; a cancelled picker leaves the list empty and the
	 * action button disabled.
	 */
	private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (debug>2) Log.v("HOGE", "onActivityResult : "+result.getResultCode()+" : "+result.getData());
			if (result.getResultCode() == Activity.RESULT_OK) {
				if (result.getData() != null) {
					openPdf(result.getData().getData());
				}
			}
		}
	});

	private void openPdf(Uri uri) {
		pdfUri = uri;
		try {
			// Opened read-only; any exception is printed and no conversion starts.
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
			startPdfToImage(parcelFileDescriptor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startPdfToImage(ParcelFileDescriptor parcelFileDescriptor) {
		// This activity is both the context and the listener, so the pages arrive in
		// taskCompleted.
		new PdfToImageTask(this, this, null).execute(parcelFileDescriptor);
	}

	/**
	 * The first selected entry is returned, its key being the page image path; with none selected
	 * nothing happens.
	 */
	protected void onClickActionButton() {
		KeyValueEntry selectedEntry = null;
		List<KeyValueEntry> list = pdfImageAdapter.getItems();
		for (int i=0; i<list.size(); i++) {
			selectedEntry = list.get(i);
			if (selectedEntry.isSelected) break;
			selectedEntry = null;
		}
		if (selectedEntry != null) {
			Intent intent = getIntent();
			intent.putExtra("EXTRA_ENTRY", selectedEntry);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	
	@Override
	public void taskCompleted(Map<String, ?> resultMap){

		// 実行
		String taskMode = (String) resultMap.get("TASK_MODE");
		if (debug>2) Log.v("HOGE", "taskMode="+taskMode+"@"+getClass().getSimpleName());

		// 実行
		if ("PdfToImageTask".equals(taskMode)) {
			List<String> pdfImagePaths = (List<String>) resultMap.get("RESULT");
			List<String> errorList = (List<String>) resultMap.get("ERROR");
			// Errors only raise a toast; any pages that were produced are still shown.
			if (errorList != null && !errorList.isEmpty()) FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_import_error));

			findViewById(R.id.DrawingSelectorPdfImageLoadingView).setVisibility(View.GONE);
			findViewById(R.id.DrawingSelectorPdfImageRecyclerView).setVisibility(View.VISIBLE);

			findViewById(R.id.ActionButton).setEnabled(true);

			List<KeyValueEntry> pdfImageList = pdfImageAdapter.getItems();
			// Each page becomes an entry whose key and value are both its path; entries are
			// appended to the existing list, and only the first new one is selected.
			for (int i=0; i<pdfImagePaths.size(); i++) {
				KeyValueEntry keyValueEntry = new KeyValueEntry(pdfImagePaths.get(i), pdfImagePaths.get(i));
				keyValueEntry.isSelected = i==0;
				pdfImageList.add(keyValueEntry);
			}
			pdfImageAdapter.notifyDataSetChanged();
		}

	}
}
