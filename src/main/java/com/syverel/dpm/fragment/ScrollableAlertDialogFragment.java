/*
 * Shows a titled dialog with long text in a scrollable layout and a single OK button that only
 * closes it. The factory stores title, type and text in the arguments, and initAlertDialogBuilder
 * inflates the layout and delegates filling it to initView, which subclasses may override.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.R;

public class ScrollableAlertDialogFragment extends BaseDialogFragment {

	/**
	 * Assigned in initView and left null until the dialog is built.
	 */
	protected TextView scrollableTextView = null;
	
	/**
	 * ScrollableAlertDialogFragment のインスタンス生成メソッド
	 * @param _title
	 * @param _type
	 * @param _text
     * @return ScrollableAlertDialogFragment 
     */
	public static ScrollableAlertDialogFragment newInstance(String _title, String _type, String _text) {
		Bundle args = new Bundle();
		args.putString("title", _title);
		args.putString("type", _type);
		args.putString("text", _text);
		return newInstance(args);
	}
	
	/**
	 * ScrollableAlertDialogFragment のインスタンス生成メソッド
	 * @param _args
     * @return ScrollableAlertDialogFragment
     */
	public static ScrollableAlertDialogFragment newInstance(Bundle _args) {
		ScrollableAlertDialogFragment frg = new ScrollableAlertDialogFragment();
		frg.setArguments(_args);
		return frg;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title = getArguments().getString("title");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.scrollable_text_view, null);
		
		initView(v);
		
		builder.setTitle(title);
		builder.setView(v);
		// OK has no listener, so it only dismisses the dialog without notifying any task.
		builder.setPositiveButton(android.R.string.ok, null);

		return builder;
	}

	/**
	 * initView
	 * @param _v
     */
	protected void initView(View _v){
		String text = getArguments().getString("text");
		scrollableTextView = (TextView)_v.findViewById(R.id.message1);
		// Null or empty text leaves the layout's default text unchanged.
		if(!FenvaDorUtil.isNullOrNone(text)){
			scrollableTextView.setText(text);
		}
	}
}
