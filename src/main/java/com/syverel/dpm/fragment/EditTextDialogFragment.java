/*
 * Shows a single-line text input dialog. Its title, preset text, hint, input type, annotation,
 * allowed characters and maximum length all come from the argument Bundle built by newInstance.
 * initAlertDialogBuilder inflates the view, and initView fills it, calling initFilter to install
 * the character and length filters. Pressing OK hands the typed text to the task listener through
 * onEditTextCompleted. An optional barcode button starts a camera permission check: it either
 * launches the scanner at once or shows a permission confirmation dialog, whose reply is handled
 * in taskCompleted. A scanned value replaces the input text.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditTextDialogFragment extends BaseDialogFragment implements TaskCompleteListener {
	private final int debug = 3;
	protected EditText inputEditText = null;

	/**
	 * Registered in a field initializer so it exists before the fragment starts, as the Activity
	 * Result API requires. A cancelled scan gives null contents and leaves the current text as it
	 * was.
	 */
	private final ActivityResultLauncher<ScanOptions> launcher = registerForActivityResult(new ScanContract(),
			new ActivityResultCallback<ScanIntentResult>() {
				@Override
				public void onActivityResult(ScanIntentResult result) {
					if (result.getContents() != null) {
						inputEditText.setText(result.getContents());
					}
				}
			});

	/**
	 * Receives the system's permission answers. The scanner opens only when no answer came back
	 * false and a fresh check finds no camera permission still ungranted; otherwise nothing
	 * happens.
	 */
	private final ActivityResultLauncher<String[]> requestPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
			new ActivityResultCallback<Map<String, Boolean>>() {
				@Override
				public void onActivityResult(Map<String, Boolean> isGranted) {
					if (debug > 2) Log.v("HOGE", "ActivityResultLauncher.onActivityResult(" + isGranted + ")");
					if (debug > 2) Log.v("HOGE", "task=" + task);

					boolean isNotPermitted = isGranted.containsValue(false);
					if (debug > 2) Log.v("HOGE", "AppUtil.PERMISSION_TYPE_CAMERA : " + !isNotPermitted);
					if (!isNotPermitted && AppUtil.getRequestPermissions(getActivity(), "PERMISSION_TYPE_CAMERA").isEmpty()) {
						ScanOptions scanOptions = new ScanOptions();
						scanOptions.setOrientationLocked(false);
						launcher.launch(scanOptions);
					}
				}
			});

	public static EditTextDialogFragment newInstance(final String title, final String uri, final String text, final String hint, final int inputType, final String annotation) {
		return newInstance(title, uri, text, hint, inputType, annotation, null);
	}

	public static EditTextDialogFragment newInstance(final String title, final String uri, final String text, final String hint, final int inputType, final String annotation, final String number) {
		return newInstance(title, uri, text, hint, inputType, annotation, number, -1);
	}

	/**
	 * The uri is stored under the key "type", which onEditTextCompleted reads back as the result
	 * URI. A maxLength of 0 or below, such as the default -1, adds no length filter, and a number
	 * for which isNullOrNone is true adds no character filter.
	 */
	public static EditTextDialogFragment newInstance(final String title, final String uri, final String text, final String hint, final int inputType, final String annotation, final String number, final int maxLength) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("type", uri);
		args.putString("text", text);
		args.putString("hint", hint);
		args.putInt("inputType", inputType);
		args.putString("annotation", annotation);
		args.putString("digit", number);
		args.putInt("maxlength", maxLength);

		return newInstance(args);
	}

	public static EditTextDialogFragment newInstance(final Bundle args) {
		EditTextDialogFragment fragment = new EditTextDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title = getArguments().getString("title");

		// initView assigns inputEditText, which the scan callback, the filters, the clear button
		// and onEditTextCompleted all rely on, so it must run before the dialog is shown.
		View editView = getEditView();
		initView(editView);

		builder.setTitle(title);
		builder.setView(editView);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onEditTextCompleted(dialog);
			}
		});
		// Cancel has a null listener, so cancelling reports nothing to the task.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	/**
	 * Subclasses may override this to supply another layout; initView expects InputEditText,
	 * InputClearButton and AnnotationTextView in it, while BarcodeButton may be absent.
	 */
	protected View getEditView() {
		return getActivity().getLayoutInflater().inflate(R.layout.edit_text_view, null);
	}

	protected void initView(final View editView) {
		String text = getArguments().getString("text");
		String hint = getArguments().getString("hint");
		// -1 marks "not given" and keeps the layout's own input type; it only applies when the
		// Bundle lacks the key.
		int inputType = getArguments().getInt("inputType", -1);

		String annotation = getArguments().getString("annotation");

		inputEditText = editView.findViewById(R.id.InputEditText);
		if (FenvaDorUtil.isNullOrNone(text) == false) inputEditText.setText(text);
		if (FenvaDorUtil.isNullOrNone(hint) == false) inputEditText.setHint(hint);
		if (inputType != -1) inputEditText.setInputType(inputType);

		final Button clearButton = editView.findViewById(R.id.InputClearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputEditText.setText("");
			}
		});

		// Called after the preset text is set, so the filters act on later edits and not on that
		// text.
		initFilter();

		TextView annotationTextView = editView.findViewById(R.id.AnnotationTextView);
		if (FenvaDorUtil.isNullOrNone(annotation)) {
			annotationTextView.setVisibility(View.GONE);
		} else {
			annotationTextView.setText(annotation);
		}

		View barcodeButton = editView.findViewById(R.id.BarcodeButton);
		// Null-checked because a layout from getEditView may lack the barcode button.
		if (barcodeButton != null) {
			barcodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					checkCameraPermission();
				}
			});
		}

	}

	/**
	 * Starts a scan with unlocked orientation when nothing is left to grant; otherwise it passes
	 * the ungranted permissions to requestCameraPermission.
	 */
	protected void checkCameraPermission() {

		// 未許諾のパーミッションを取得する
		List<String> listPermissionsNeeded = AppUtil.getRequestPermissions(getActivity(), "PERMISSION_TYPE_CAMERA");

		// 未許諾のパーミッションがある場合
		if (listPermissionsNeeded.isEmpty() == false) {
			requestCameraPermission(listPermissionsNeeded.toArray(new String[0]));
		} else {
			ScanOptions scanOptions = new ScanOptions();
			scanOptions.setOrientationLocked(false);
			launcher.launch(scanOptions);
		}
	}

	// 許可取得(アラートダイアログ表示)
	private void requestCameraPermission(final String[] listPermissionsNeeded) {
		// Both branches show the same message in a child confirmation dialog. Only the second
		// passes the launcher name and the camera request code; the first passes an empty string
		// and 0.
		if (AppUtil.shouldShowRequestPermissionRationale(getActivity(), listPermissionsNeeded)) {
			PermissionConfirmDialogFragment fragment = PermissionConfirmDialogFragment.newInstance("PERMISSION_TYPE_CAMERA",
					getString(R.string.permission_camera_request_simple_message), "", null, 0);
			fragment.show(getChildFragmentManager(), "PermissionConfirmDialogFragment");
		} else {
			PermissionConfirmDialogFragment fragment = PermissionConfirmDialogFragment.newInstance("PERMISSION_TYPE_CAMERA",
					getString(R.string.permission_camera_request_simple_message), "requestPermissionsLauncher", null, AppUtil.REQUEST_PERMISSION_CAMERA);
			fragment.show(getChildFragmentManager(), "PermissionConfirmDialogFragment");
		}
	}

	/**
	 * Builds at most two filters, the character filter first and the length filter second. It
	 * calls setFilters only when there is at least one, because setFilters replaces any filters
	 * the EditText already had.
	 */
	protected void initFilter() {
		String digit = getArguments().getString("digit");
		int maxLength = getArguments().getInt("maxlength", -1);

		List<InputFilter> inputFilters = new ArrayList<>();

		if (FenvaDorUtil.isNullOrNone(digit) == false) {
			InputFilter filter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (digit.indexOf(source.charAt(i)) == -1) {
							return "";
						}
					}
					return null;
				}
			};
			inputFilters.add(filter);
		}

		if (maxLength > 0) {
			InputFilter filter = new InputFilter.LengthFilter(maxLength);
			inputFilters.add(filter);
		}

		if (inputFilters.size() != 0) {
			InputFilter[] filters = inputFilters.toArray(new InputFilter[0]);
			inputEditText.setFilters(filters);
		}
	}

	/**
	 * The dialog is dismissed even when no task is set, so OK always closes it; the reported text
	 * may be empty.
	 */
	protected void onEditTextCompleted(final DialogInterface dialog) {
		String uri = getArguments().getString("type");

		if (task != null) {
			String text = inputEditText.getText().toString();
			if (debug > 2) Log.v("HOGE", "text=" + text);

			Map<String, Object> result = new HashMap<>();
			result.put("TASK_MODE", "TASK_MODE_EDIT_TEXT_COMPLETED");
			result.put("RESULT", text);
			result.put("URI", uri);

			task.taskCompleted(result);
		}

		dialog.dismiss();
	}

	@Override
	public void taskCompleted(Map<String, ?> result) {
		// Only the permission confirmation mode is acted on; any other mode is ignored.
		String taskMode = (String) result.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

		if ("TASK_MODE_PERMISSION_SET_OR_NOT".equals(taskMode)) {
			Boolean isTransit = (Boolean) result.get("RESULT");
			String uri = (String) result.get("URI");

			// A null RESULT asks the system for whatever permissions in the URI group are still
			// missing; true opens the app's settings screen; false does nothing.
			if (isTransit == null) {

				// 未許諾のパーミッションを取得する
				List<String> listPermissionsNeeded = AppUtil.getRequestPermissions(getActivity(), uri);

				// 未許諾のパーミッションがある場合
				if (listPermissionsNeeded.isEmpty() == false) {

					if (debug > 2) {
						Log.v("HOGE", "listPermissionsNeeded=" + listPermissionsNeeded);
					}

					// 未許諾のパーミッションを許可要求する。
					requestPermissionsLauncher.launch(listPermissionsNeeded.toArray(new String[0]));
				}

			} else if (isTransit == true) {
				AppUtil.startAppSettingsConfigActivity(getActivity());
			}
		}
	}
}
