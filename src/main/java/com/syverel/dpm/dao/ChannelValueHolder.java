/*
 * Puts one channel reading, held as a map of strings, onto the views of one row. createHolder
 * looks up the row's child views once and stores the background colours. initView then fills the
 * views from the keys "value", "blink", "mode", "status1", "function", "si", "unit" and
 * "bg_color". The status text or mode icon and the function icon are chosen by the static helpers,
 * with icon ids resolved through AppUtil.
 */
package com.syverel.dpm.dao;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

public class ChannelValueHolder {

	public CheckBox dataCheckBox;
	public View dataLinearLayout;
	public ImageView dataModeImageView;
	public TextView dataModeTextView;
	public TextView dataValueTextView;
	public ImageView dataFunctionImageView;
	public TextView dataUnitTextView;

	/**
	 * Defaults only; createHolder replaces codes 1 and 2 with the colour values passed in, which
	 * are used with setBackgroundColor.
	 */
	public int bg_color_1 = Color.RED;
	public int bg_color_2 = Color.BLUE;
	/**
	 * Unlike the two fields above, this holds a colour resource id, so code 3 is applied with
	 * setBackgroundResource instead of setBackgroundColor.
	 */
	public int bg_color_3 = R.color.bg_color_3;

	/**
	 * The view v must contain every id looked up below, since initView calls methods on each of
	 * these fields.
	 */
	public static ChannelValueHolder createHolder(View v, int c1, int c2) {

		ChannelValueHolder holder = new ChannelValueHolder();

		holder.dataCheckBox = (CheckBox) v.findViewById(R.id.DataCheckBox);
		holder.dataLinearLayout = v.findViewById(R.id.DataLinearLayout);
		holder.dataModeImageView = (ImageView) v
				.findViewById(R.id.DataModeImageView);
		holder.dataModeTextView = (TextView) v
				.findViewById(R.id.DataModeTextView);
		holder.dataValueTextView = (TextView) v
				.findViewById(R.id.DataValueTextView);
		holder.dataFunctionImageView = (ImageView) v
				.findViewById(R.id.DataFunctionImageView);
		holder.dataUnitTextView = (TextView) v
				.findViewById(R.id.DataUnitTextView);
		holder.bg_color_1 = c1;
		holder.bg_color_2 = c2;
		holder.bg_color_3 = R.color.bg_color_3;

		return holder;
	}

	public void initView(KeyValueEntry kve, boolean b) {
		initView(this, kve.optionMap, b);
	}

	public void initView(Map m, boolean b) {
		initView(this, m, b);
	}

	/**
	 * A null map is replaced by an empty one, so every lookup below misses and the views take
	 * their empty states.
	 */
	public static void initView(ChannelValueHolder holder, Map m, boolean b) {
		if (m == null) {
			m = new HashMap();
		}

		// Hides the checkbox when b is false; this method never makes it visible again.
		if (!b) {
			holder.dataCheckBox.setVisibility(View.INVISIBLE);
		}

		initDataModeView(m, holder.dataModeImageView, holder.dataModeTextView);
		holder.dataValueTextView.setText(FenvaDorUtil.replaceIfTxt(
				(String) m.get("value"), null, ""));
		// Blinks only when "blink" is exactly the string "1". Any other value clears the
		// animation, so a view that blinked for an earlier map stops.
		if ("1".equals(m.get("blink"))) {
			holder.dataValueTextView.startAnimation(AppUtil.ANIMATION_BLINK);
		} else {
			holder.dataValueTextView.clearAnimation();
		}
		initDataFunctionView(m, holder.dataFunctionImageView);

		String si = FenvaDorUtil
				.replaceIfTxt((String) m.get("si"), null, "");
		// An SI prefix of "u" is shown as the Greek mu, so si "u" with unit "A" shows "μA".
		if ("u".equals(si)) {
			si = "\u03bc";
		}
		String unit = FenvaDorUtil.replaceIfTxt((String) m.get("unit"), null, "");
		holder.dataUnitTextView.setText(si + unit);

		int bg_color = FenvaDorUtil
				.s2i((String) m.get("bg_color"), 0);
		// The code 1, 2 or 3 picks the background; any other value, including the default 0, makes
		// it transparent.
		if (bg_color == 1) {
			holder.dataLinearLayout.setBackgroundColor(holder.bg_color_1);

		} else if (bg_color == 2) {
			holder.dataLinearLayout.setBackgroundColor(holder.bg_color_2);

		} else if (bg_color == 3) {
			holder.dataLinearLayout.setBackgroundResource(holder.bg_color_3);

		} else {
			holder.dataLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	//
	// Data Mode
	//
	public static void initDataModeView(Map m, ImageView di, TextView tv) {
		String status1 = (String) m.get("status1");
		String mode = (String) m.get("mode");

		initDataModeView(status1, mode, di, tv);
	}

	/**
	 * Status text takes priority over the mode icon. When status1 has content, the icon is hidden
	 * and spaces become line breaks, so "OVER LOAD" shows on two lines. Otherwise the text is
	 * hidden, and the icon is hidden for mode "0" or for a mode that AppUtil resolves to id 0.
	 */
	public static void initDataModeView(String status1, String mode,
			ImageView di, TextView tv) {

		if (FenvaDorUtil.isNullOrNone(status1)) {

			if ("0".equals(mode)) {
				di.setVisibility(View.GONE);

			} else {
				int id = AppUtil.getModeResourceId(mode);

				if (id == 0) {
					di.setVisibility(View.GONE);

				} else {
					di.setVisibility(View.VISIBLE);
					di.setImageResource(id);
				}
			}

			tv.setVisibility(View.GONE);

		} else {

			di.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText(status1.replace(' ', '\n'));
		}
	}

	//
	// Function
	//
	public static void initDataFunctionView(Map m, ImageView di) {
		String function = (String) m.get("function");
		initDataFunctionView(function, di);
	}

	/**
	 * An unknown function, with resource id 0, makes the icon INVISIBLE rather than GONE, so it
	 * keeps its space in the row; the mode icon is removed with GONE instead.
	 */
	public static void initDataFunctionView(String function, ImageView di) {
		int id = AppUtil.getFunctionResourceId(function);

		if (id == 0) {
			di.setVisibility(View.INVISIBLE);

		} else {
			di.setVisibility(View.VISIBLE);
			di.setImageResource(id);
		}
	}
}
