/*
 * Limits the text input dialog so that OK is enabled only while the input is non-empty. The button
 * state is set once when the dialog is first shown, based on the preset text. After that, a text
 * watcher updates it on every change, whether the change comes from typing, the clear button or a
 * scan.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

import com.fenvador.android.util.FenvaDorUtil;

public class EditTextMandatoryDialogFragment extends EditTextDialogFragment {

	public static EditTextMandatoryDialogFragment newInstance(final String title, final String uri, final String text, final String hint, final int inputType, final String annotation) {
		return newInstance(title, uri, text, hint, inputType, annotation, null);
	}

	public static EditTextMandatoryDialogFragment newInstance(final String title, final String uri, final String text, final String hint, final int inputType, final String annotation, final String number) {
		return newInstance(title, uri, text, hint, inputType, annotation, number, -1);
	}

	public static EditTextMandatoryDialogFragment newInstance(final String title, final String uri, final String text, final String hint, final int inputType, final String annotation, final String number, final int maxLength) {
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

	public static EditTextMandatoryDialogFragment newInstance(final Bundle args) {
		EditTextMandatoryDialogFragment fragment = new EditTextMandatoryDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// An AlertDialog's buttons exist only once it has been shown, so the initial disable is
		// done in an OnShowListener rather than here.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				String text = getArguments().getString("text");
				// With no preset text the field starts empty, so OK starts disabled; with preset
				// text it stays enabled.
				if (FenvaDorUtil.isNullOrNone(text)){
					AlertDialog dialog = (AlertDialog) dialogInterface;
					Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setEnabled(false);
				}
			}
		});

		return dialog;
	}

	@Override
	protected void initFilter() {
		// The watcher is attached after initView has set the preset text, so that text does not
		// trigger it; only later changes do.
		super.initFilter();

		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each change checks for emptiness again, so clearing the field disables OK and
				// typing one character enables it again.
				if (TextUtils.isEmpty(editable)) {
					AlertDialog dialog = (AlertDialog) getDialog();
					Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setEnabled(false);
				} else {
					AlertDialog dialog = (AlertDialog) getDialog();
					Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					positiveButton.setEnabled(true);
				}
			}
		});
	}
}
