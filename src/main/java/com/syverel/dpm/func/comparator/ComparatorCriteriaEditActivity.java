/*
 * Edits one comparator criterion for a channel and returns it to the caller as a text-encoded map.
 * onCreate reads the channel, an optional saved criterion and a label text from the launching
 * intent, cancels when there is no channel, builds the unit list, and then calls initView, which
 * wires the widgets and restores the saved criterion. Four checkboxes act as a single type choice,
 * and checkTypeChanged enables only the inputs that belong to the chosen type. Values and units
 * are picked in dialog fragments, and their results come back through taskCompleted, matched by a
 * URI string. onClickOkayButton validates the form and returns type, inequality, value, unit,
 * absolute and offset under EXTRA_DATA with RESULT_OK.
 */
package com.syverel.dpm.func.comparator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * チャンネルのコンパレータ 画面.
 */
public class ComparatorCriteriaEditActivity extends FragmentActivity implements TaskCompleteListener
{
	/**
	 * Verbosity level: above 2 enables Log.v traces, above 0 enables stack-trace printing in
	 * onClickOkayButton. At 3, both are on.
	 */
	private int debug = 3;

	/**
	 * Unit choices built in onCreate from AppUtil.SI_MAP. Both unit selector dialogs receive this
	 * same list, and setSi updates isSelected on its entries, so the selection marks are shared
	 * between the fixed and average units.
	 */
	protected List<KeyValueEntry> valueSiList = new ArrayList<KeyValueEntry>();

	/**
	 * Channel from EXTRA_CHANNEL, required by onCreate. initView reads its last value to decide
	 * whether the channel type can be chosen.
	 */
	protected ChannelData channelData = null;

	/**
	 * The four type boxes, made mutually exclusive by initCheckBox. getComparatorCriteriaType
	 * reads them in declaration order.
	 */
	protected CheckBox comparatorNoneCheckBox = null;
	protected CheckBox comparatorChannelCheckBox = null;
	protected CheckBox comparatorFixedValueCheckBox = null;
	protected CheckBox comparatorAverageValueCheckBox = null;

	/**
	 * Fixed-value inputs, enabled by checkTypeChanged only for the fixed type.
	 */
	protected CheckBox comparatorFixedAbsoluteValueCheckBox = null;
	protected EditText comparatorFixedValueEditText = null;
	protected RadioGroup comparatorFixedValueInequalityTypeRadioGroup = null;
	protected View comparatorFixedValueSiLinearLayout = null;
	protected TextView comparatorFixedValueSiTextView = null;

	/**
	 * Average inputs. The value and unit are active only while the offset box is checked.
	 */
	protected CheckBox comparatorAverageOffsetCheckBox = null;
	protected EditText comparatorAverageValueEditText = null;
	protected RadioGroup comparatorAverageValueInequalityTypeRadioGroup = null;
	protected View comparatorAverageValueSiLinearLayout = null;
	protected TextView comparatorAverageValueSiTextView = null;

	/**
	 * Shows criteriaText. initView hides it when no EXTRA_TEXT was given.
	 */
	protected TextView comparatorChannelCurrentValueTextView = null;

	/**
	 * Parsed from EXTRA_DATA. It stays null when the extra is absent or blank, or when parsing
	 * throws; initView then sets up defaults instead of restoring.
	 */
	protected ComparatorCriteria criteria = null;
	/**
	 * Null hides the label, "" shows the label with whatever text the layout gives it, and any
	 * other value replaces that text.
	 */
	protected String criteriaText = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_comparator_criteria_edit);

		Intent intent = getIntent();
		if(intent != null)
		{
			channelData = intent.getParcelableExtra("EXTRA_CHANNEL");

			// A parse failure is not fatal: the screen opens as if no criterion had been saved.
			try
			{
				String criteriaStr = intent.getStringExtra("EXTRA_DATA");
				if(!FenvaDorUtil.isNullOrNone(criteriaStr))
				{
					criteria = new ComparatorCriteria(criteriaStr);
				}
			}
			catch(Exception ex)
			{
				criteria = null;
			}

			criteriaText = intent.getStringExtra("EXTRA_TEXT");
		}

		// The return keeps initView from running, because initView dereferences channelData at its
		// last-value lookup.
		if(channelData == null)
		{
			this.setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		// the unit-less entry goes first in the list
		for(Entry<String, BigDecimal> entry : AppUtil.SI_MAP.entrySet())
		{
			String si = entry.getKey();
			// toPlainString keeps a multiplier such as 1E+3 written as "1000" rather than in
			// exponent form.
			BigDecimal value = entry.getValue();
			if("".equals(si))
			{
				valueSiList.add(0, new KeyValueEntry(value.toPlainString(), si));
			}
			else
			{
				valueSiList.add(new KeyValueEntry(value.toPlainString(), si));
			}
		}

		// Must run after the channel check and the list build: initView reads channelData and,
		// when restoring a unit, setSi searches valueSiList.
		initView();

		findViewById(R.id.OkayButton).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickOkayButton();
			}
		});
		// Cancel finishes with RESULT_CANCELED and puts no EXTRA_DATA.
		findViewById(R.id.CancelButton).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * setChecked does not fire the boxes' OnClickListeners, so clearing here cannot re-enter
	 * initCheckBox's handler.
	 */
	private void clearCheckBox()
	{
		comparatorNoneCheckBox.setChecked(false);
		comparatorChannelCheckBox.setChecked(false);
		comparatorFixedValueCheckBox.setChecked(false);
		comparatorAverageValueCheckBox.setChecked(false);
	}

	/**
	 * Makes a checkbox behave like a radio button while still allowing it to be unchecked. By the
	 * time onClick runs, the box has already toggled. If the user unchecks the current type,
	 * nothing is checked, getComparatorCriteriaType returns "", and OK shows the missing-type
	 * alert.
	 */
	private void initCheckBox(CheckBox checkBox, final String type)
	{
		checkBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CheckBox checkbox = (CheckBox)view;
				boolean flag = checkbox.isChecked();

				if(flag)
				{
					clearCheckBox();
					// Passing false lets a user switch to the fixed type open the value dialog.
					checkTypeChanged(type, false);
				}

				// clearCheckBox also unchecked the clicked box, so its state is restored here.
				// Without this line, checking a box would leave none checked.
				checkbox.setChecked(flag);
			}
		});
	}

	/**
	 * Disabling a RadioGroup does not disable its children, so each child button is toggled as
	 * well.
	 */
	private void setInequalityEnabled(android.widget.RadioGroup root, boolean enabled)
	{
		root.setEnabled(enabled);
		for(int ii = 0, count = root.getChildCount(); ii < count; ii++)
		{
			View child = root.getChildAt(ii);
			child.setEnabled(enabled);
		}
	}

	/**
	 * Type last passed to checkTypeChanged, including during initialisation. It is read only to
	 * decide whether switching to fixed opens the value dialog.
	 */
	private String lastSelectedType = null;

	/**
	 * Sets the enabled state of every fixed and average input for the given type. None and channel
	 * disable them all. An unrecognised type, such as "" or an unknown saved value, changes no
	 * widget but is still recorded in lastSelectedType.
	 */
	private void checkTypeChanged(String type, boolean isInitializing)
	{
		if("COMPARATOR_CRETERIA_TYPE_NONE".equals(type))
		{
			comparatorAverageOffsetCheckBox.setEnabled(false);
			comparatorFixedValueEditText.setEnabled(false);
			comparatorAverageValueEditText.setEnabled(false);
			comparatorFixedValueSiLinearLayout.setEnabled(false);
			comparatorAverageValueSiLinearLayout.setEnabled(false);
			comparatorFixedAbsoluteValueCheckBox.setEnabled(false);
			setInequalityEnabled(comparatorFixedValueInequalityTypeRadioGroup, false);
			setInequalityEnabled(comparatorAverageValueInequalityTypeRadioGroup, false);
		}
		else if("COMPARATOR_CRETERIA_TYPE_CHANNEL".equals(type))
		{
			comparatorAverageOffsetCheckBox.setEnabled(false);
			comparatorFixedValueEditText.setEnabled(false);
			comparatorAverageValueEditText.setEnabled(false);
			comparatorFixedValueSiLinearLayout.setEnabled(false);
			comparatorAverageValueSiLinearLayout.setEnabled(false);
			comparatorFixedAbsoluteValueCheckBox.setEnabled(false);
			setInequalityEnabled(comparatorFixedValueInequalityTypeRadioGroup, false);
			setInequalityEnabled(comparatorAverageValueInequalityTypeRadioGroup, false);
		}
		else if("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(type))
		{
			comparatorAverageOffsetCheckBox.setEnabled(false);
			comparatorFixedValueEditText.setEnabled(true);
			comparatorAverageValueEditText.setEnabled(false);
			comparatorFixedValueSiLinearLayout.setEnabled(true);
			comparatorAverageValueSiLinearLayout.setEnabled(false);
			comparatorFixedAbsoluteValueCheckBox.setEnabled(true);
			setInequalityEnabled(comparatorFixedValueInequalityTypeRadioGroup, true);
			setInequalityEnabled(comparatorAverageValueInequalityTypeRadioGroup, false);

			// Opens the value dialog right after the user picks fixed. Example: none→fixed calls
			// performClick, which runs the EditText listener and shows the dialog. Average→fixed
			// and initialisation do not open it.
			if(!isInitializing)
			{
				if(!"COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(lastSelectedType))
				{
					comparatorFixedValueEditText.performClick();
				}
			}
		}
		else if("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type))
		{
			comparatorAverageOffsetCheckBox.setEnabled(true);
			comparatorFixedValueEditText.setEnabled(false);
			// Value and unit follow the offset box, so returning to average keeps the earlier
			// offset choice.
			comparatorAverageValueEditText.setEnabled(comparatorAverageOffsetCheckBox.isChecked());
			comparatorFixedValueSiLinearLayout.setEnabled(false);
			comparatorAverageValueSiLinearLayout.setEnabled(comparatorAverageOffsetCheckBox.isChecked());
			comparatorFixedAbsoluteValueCheckBox.setEnabled(false);
			setInequalityEnabled(comparatorFixedValueInequalityTypeRadioGroup, false);
			setInequalityEnabled(comparatorAverageValueInequalityTypeRadioGroup, true);
		}

		lastSelectedType = type;
	}

	/**
	 * Returns the first checked box's type, or "" when none is checked; onClickOkayButton treats
	 * "" as a missing type.
	 */
	private String getComparatorCriteriaType()
	{
		if(comparatorNoneCheckBox.isChecked())
		{
			return "COMPARATOR_CRETERIA_TYPE_NONE";
		}
		else if(comparatorChannelCheckBox.isChecked())
		{
			return "COMPARATOR_CRETERIA_TYPE_CHANNEL";
		}
		else if(comparatorFixedValueCheckBox.isChecked())
		{
			return "COMPARATOR_CRETERIA_TYPE_FIXED_VALUE";
		}
		else if(comparatorAverageValueCheckBox.isChecked())
		{
			return "COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE";
		}

		return "";
	}

	/**
	 * UI 初期化処理.
	 */
	protected void initView()
	{
		// Every field that checkTypeChanged touches is looked up before its first call in the
		// channel-availability step, so these lookups must stay above that step.
		comparatorChannelCurrentValueTextView = (TextView)findViewById(R.id.ComparatorChannelCurrentValueTextView);
		comparatorNoneCheckBox = (CheckBox)findViewById(R.id.ComparatorNoneCheckBox);
		comparatorChannelCheckBox = (CheckBox)findViewById(R.id.ComparatorChannelCheckBox);
		comparatorFixedValueCheckBox = (CheckBox)findViewById(R.id.ComparatorFixedValueCheckBox);
		comparatorAverageValueCheckBox = (CheckBox)findViewById(R.id.ComparatorAverageValueCheckBox);
		initCheckBox(comparatorNoneCheckBox, "COMPARATOR_CRETERIA_TYPE_NONE");
		initCheckBox(comparatorChannelCheckBox, "COMPARATOR_CRETERIA_TYPE_CHANNEL");
		initCheckBox(comparatorFixedValueCheckBox, "COMPARATOR_CRETERIA_TYPE_FIXED_VALUE");
		initCheckBox(comparatorAverageValueCheckBox, "COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE");

		comparatorFixedValueSiLinearLayout = findViewById(R.id.ComparatorFixedValueSiLinearLayout);
		comparatorFixedValueSiLinearLayout.setClickable(true);
		comparatorFixedValueSiLinearLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The "fixed_si" URI is matched in taskCompleted to route the chosen unit to the
				// fixed unit label.
				DialogFragment df = SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_SINGLE", "fixed_si", valueSiList);
				df.show(getSupportFragmentManager(), "SelectorDialogFragment");
			}
		});

		comparatorAverageValueSiLinearLayout = findViewById(R.id.ComparatorAverageValueSiLinearLayout);
		comparatorAverageValueSiLinearLayout.setClickable(true);
		comparatorAverageValueSiLinearLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// "average_si" routes the chosen unit to the average unit label. Both dialogs are
				// given the same valueSiList.
				DialogFragment df = SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_SINGLE", "average_si", valueSiList);
				df.show(getSupportFragmentManager(), "SelectorDialogFragment");
			}
		});

		comparatorAverageOffsetCheckBox = (CheckBox)findViewById(R.id.ComparatorAverageOffsetCheckBox);
		// Only toggles the average value and unit inputs; the box itself is enabled only while the
		// average type is active.
		comparatorAverageOffsetCheckBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CheckBox checkbox = (CheckBox)view;
				boolean flag = checkbox.isChecked();

				comparatorAverageValueEditText.setEnabled(flag);
				comparatorAverageValueSiLinearLayout.setEnabled(flag);
			}
		});

		comparatorFixedValueEditText = (EditText)findViewById(R.id.ComparatorFixedValueEditText);
		// A click opens a numeric dialog prefilled with the current text. The absolute box decides
		// whether a minus sign may be entered.
		comparatorFixedValueEditText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showEditTextDialogFragment(comparatorFixedAbsoluteValueCheckBox.isChecked(), "fixed_comparator_criteria_value", comparatorFixedValueEditText.getText().toString());
			}
		});

		comparatorAverageValueEditText = (EditText)findViewById(R.id.ComparatorAverageValueEditText);
		comparatorAverageValueEditText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showEditTextDialogFragment(false, "average_comparator_criteria_value", comparatorAverageValueEditText.getText().toString());
			}
		});

		// Checking shows the absolute label, drops a leading minus (for example "-2.5" becomes
		// "2.5") and swaps the fixed inequality labels to their absolute forms. Unchecking
		// restores the plain labels and hides the label, but the sign is not put back.
		comparatorFixedAbsoluteValueCheckBox = (CheckBox)findViewById(R.id.ComparatorFixedAbsoluteValueCheckBox);
		comparatorFixedAbsoluteValueCheckBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckBox checkBox = (CheckBox)v;
				if(checkBox.isChecked())
				{
					findViewById(R.id.ComparatorFixedAbsoluteValueTextView).setVisibility(View.VISIBLE);

					String value = comparatorFixedValueEditText.getText().toString();
					if(!FenvaDorUtil.isNullOrNone(value))
					{
						if(value.charAt(0) == '-')
						{
							comparatorFixedValueEditText.setText(value.substring(1));
						}
					}

					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeGTRadioButton, R.string.function_comparator_criteria_value_inequality_type_gt_absolute);
					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeGERadioButton, R.string.function_comparator_criteria_value_inequality_type_ge_absolute);
					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeLERadioButton, R.string.function_comparator_criteria_value_inequality_type_le_absolute);
					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeLTRadioButton, R.string.function_comparator_criteria_value_inequality_type_lt_absolute);
				}
				else
				{
					findViewById(R.id.ComparatorFixedAbsoluteValueTextView).setVisibility(View.INVISIBLE);

					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeGTRadioButton, R.string.function_comparator_criteria_value_inequality_type_gt);
					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeGERadioButton, R.string.function_comparator_criteria_value_inequality_type_ge);
					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeLERadioButton, R.string.function_comparator_criteria_value_inequality_type_le);
					setRadioButtonText(R.id.ComparatorFixedValueInequalityTypeLTRadioButton, R.string.function_comparator_criteria_value_inequality_type_lt);
				}
			}
		});

		comparatorFixedValueInequalityTypeRadioGroup = (RadioGroup)findViewById(R.id.ComparatorFixedValueInequalityTypeRadioGroup);
		comparatorAverageValueInequalityTypeRadioGroup = (RadioGroup)findViewById(R.id.ComparatorAverageValueInequalityTypeRadioGroup);

		comparatorFixedValueSiTextView = (TextView)findViewById(R.id.ComparatorFixedValueSiTextView);
		// Unit labels start empty with no tag. An empty label is saved as comparator_si "" unless
		// setSi or the selector later sets it.
		comparatorFixedValueSiTextView.setText("");
		comparatorFixedValueSiTextView.setTag(null);

		comparatorAverageValueSiTextView = (TextView)findViewById(R.id.ComparatorAverageValueSiTextView);
		comparatorAverageValueSiTextView.setText("");
		comparatorAverageValueSiTextView.setTag(null);

		// The channel type is offered only when the last value's status2 contains both "(" and
		// ")". Example: a null status2, or "abc", pre-checks none, disables the channel box and
		// greys its title.
		ChannelValue channelValue = channelData.getLastChannelValue();
		String status2 = (channelValue != null) ? channelValue.status2 : null;
		if(FenvaDorUtil.isNullOrNone(status2) || (!status2.contains(")") || !status2.contains("(")))
		{
			comparatorNoneCheckBox.setChecked(true);
			comparatorChannelCheckBox.setEnabled(false);
			checkTypeChanged("COMPARATOR_CRETERIA_TYPE_NONE", true);

			TextView comparatorChannelTitleTextView = (TextView)findViewById(R.id.ComparatorChannelTitleTextView);
			comparatorChannelTitleTextView.setTextColor(ContextCompat.getColor(this, R.color.list_no_text_color));
		}
		else
		{
			// Otherwise channel is pre-checked, which disables all value inputs.
			comparatorChannelCheckBox.setChecked(true);
			checkTypeChanged("COMPARATOR_CRETERIA_TYPE_CHANNEL", true);
			status2 = status2.substring(status2.indexOf(":") + 1, status2.length() - 1);
			String valueSi = channelValue.getValueSi();
			status2 = FenvaDorUtil.replace(status2, "<", valueSi + "<");
			status2 = FenvaDorUtil.replace(status2, ">", valueSi + ">");
			int count2 = status2.indexOf(":");
			if(count2 != -1)
			{
				status2 = status2.substring(0, count2);
			}
		}

		if(criteriaText == null)
		{
			comparatorChannelCurrentValueTextView.setVisibility(View.GONE);
		}
		else if("".equals(criteriaText))
		{
			comparatorChannelCurrentValueTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			comparatorChannelCurrentValueTextView.setVisibility(View.VISIBLE);
			comparatorChannelCurrentValueTextView.setText(criteriaText);
		}

		// With nothing to restore, both inequality groups default to ">", and the type stays as
		// chosen by the channel check.
		if(criteria == null)
		{
			checkFixedInequality(">");
			checkAverageInequality(">");
		}
		else
		{
			if(debug > 2)
			{
				Log.v("HOGE", "comparatorCriteriaMap=" + criteria.criteriaMap);
			}

			// A saved type overrides the default. All boxes are cleared, enabled states are set
			// without opening any dialog, and then the matching box is checked. An unknown type
			// leaves no box checked.
			String type = criteria.get("type");
			clearCheckBox();
			checkTypeChanged(type, true);

			if("COMPARATOR_CRETERIA_TYPE_NONE".equals(type))
			{
				comparatorNoneCheckBox.setChecked(true);
			}
			else if("COMPARATOR_CRETERIA_TYPE_CHANNEL".equals(type))
			{
				comparatorChannelCheckBox.setChecked(true);
			}
			else if("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(type))
			{
				comparatorFixedValueCheckBox.setChecked(true);

				if(criteria.isAbsolute())
				{
					// setChecked does not run the absolute box's click listener, so the absolute
					// label's visibility is set explicitly.
					comparatorFixedAbsoluteValueCheckBox.setChecked(true);
					findViewById(R.id.ComparatorFixedAbsoluteValueTextView).setVisibility(View.VISIBLE);
				}

				comparatorFixedValueEditText.setText(FenvaDorUtil.replaceIfTxt(criteria.get("comparator_value"), null, ""));
				// Selects the list entry whose unit text equals the saved comparator_si. With no
				// match, the label stays empty.
				setSi(comparatorFixedValueSiTextView, criteria.get("comparator_si"));

				checkFixedInequality(criteria.get("inequality"));
			}
			else if("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type))
			{
				comparatorAverageValueCheckBox.setChecked(true);

				if(criteria.isOffset())
				{
					comparatorAverageOffsetCheckBox.setChecked(true);
				}

				// Needed because checkTypeChanged ran earlier in this branch, while the offset box
				// was still unchecked, and so disabled these two inputs.
				comparatorAverageValueEditText.setEnabled(criteria.isOffset());
				comparatorAverageValueSiLinearLayout.setEnabled(criteria.isOffset());

				comparatorAverageValueEditText.setText(FenvaDorUtil.replaceIfTxt(criteria.get("comparator_value"), null, ""));
				setSi(comparatorAverageValueSiTextView, criteria.get("comparator_si"));
				checkAverageInequality(criteria.get("inequality"));
			}
		}
	}

	private void setRadioButtonText(int id, int resId)
	{
		RadioButton radioButton = (RadioButton)findViewById(id);
		radioButton.setText(resId);
	}

	/**
	 * Scans every entry and sets isSelected only on those whose unit text equals si, so the list
	 * passed to the selector dialogs carries the current choice. The label shows the unit text and
	 * keeps the last matching entry as its tag. With no match, the label keeps its previous text.
	 */
	private void setSi(TextView textView, String si)
	{
		for(int ii = 0; ii < valueSiList.size(); ii++)
		{
			KeyValueEntry entry = valueSiList.get(ii);
			entry.isSelected = entry.value.equals(si);
			Log.v("HOGE", "[" + ii + "]" + entry.key + " : " + entry.value + " : " + si);

			if(entry.isSelected)
			{
				textView.setText(entry.value);
				textView.setTag(entry);
			}
		}
	}

	/**
	 * The input type is always signed decimal. The allowed-character set omits '-' when absolute
	 * is true. The URI is handed back in taskCompleted to tell the fixed value from the average
	 * value.
	 */
	private void showEditTextDialogFragment(boolean absolute, String uri, String value)
	{
		Resources resources = getResources();
		String title = resources.getString(R.string.function_comparator_criteria_value_edit_dialog_title);
		String numberChars = absolute ? "0123456789." : "-0123456789.";
		DialogFragment df = EditTextDialogFragment.newInstance(title, uri, value, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, null, numberChars);
		df.show(getSupportFragmentManager(), "EditTextDialogFragment");
	}

	/**
	 * Maps ">", ">=", "<=" and "<" to the fixed group's buttons. Any other string, including null,
	 * leaves the group's check unchanged; for example, a saved "<=" checks the LE button.
	 */
	private void checkFixedInequality(String type)
	{
		if(">".equals(type))
		{
			comparatorFixedValueInequalityTypeRadioGroup.check(R.id.ComparatorFixedValueInequalityTypeGTRadioButton);
		}
		else if(">=".equals(type))
		{
			comparatorFixedValueInequalityTypeRadioGroup.check(R.id.ComparatorFixedValueInequalityTypeGERadioButton);
		}
		else if("<=".equals(type))
		{
			comparatorFixedValueInequalityTypeRadioGroup.check(R.id.ComparatorFixedValueInequalityTypeLERadioButton);
		}
		else if("<".equals(type))
		{
			comparatorFixedValueInequalityTypeRadioGroup.check(R.id.ComparatorFixedValueInequalityTypeLTRadioButton);
		}
	}

	/**
	 * Same mapping as checkFixedInequality, applied to the average group.
	 */
	private void checkAverageInequality(String type)
	{
		if(">".equals(type))
		{
			comparatorAverageValueInequalityTypeRadioGroup.check(R.id.ComparatorAverageValueInequalityTypeGTRadioButton);
		}
		else if(">=".equals(type))
		{
			comparatorAverageValueInequalityTypeRadioGroup.check(R.id.ComparatorAverageValueInequalityTypeGERadioButton);
		}
		else if("<=".equals(type))
		{
			comparatorAverageValueInequalityTypeRadioGroup.check(R.id.ComparatorAverageValueInequalityTypeLERadioButton);
		}
		else if("<".equals(type))
		{
			comparatorAverageValueInequalityTypeRadioGroup.check(R.id.ComparatorAverageValueInequalityTypeLTRadioButton);
		}
	}

	/**
	 * OK ボタン 押下イベント.
	 */
	public void onClickOkayButton()
	{
		// Returns the launching intent itself, so its other extras go back to the caller. putExtra
		// below replaces the incoming EXTRA_DATA.
		Intent intent = getIntent();

		Map<String, Object> criteriaMap = new HashMap<String, Object>();

		// Checks run in the order type, then inequality, then value. Each failure shows an alert
		// and returns with the screen still open.
		String type = getComparatorCriteriaType();
		if(FenvaDorUtil.isNullOrNone(type))
		{
			FenvaDorAndroidUtil.showAlertDialog(ComparatorCriteriaEditActivity.this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.function_comparator_criteria_error_no_type));
			return;
		}

		criteriaMap.put("type", type);

		// Stays "" for the none and channel types and is stored that way.
		String inequality = "";
		if("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(type))
		{
			int comparatorCriteriaTypeFixedValueInequalityTypeRadioButtonId = comparatorFixedValueInequalityTypeRadioGroup.getCheckedRadioButtonId();
			// getCheckedRadioButtonId gives -1 when nothing is checked, so this test skips the
			// lookup.
			if(comparatorCriteriaTypeFixedValueInequalityTypeRadioButtonId > 0)
			{
				RadioButton comparatorCriteriaTypeFixedValueInequalityTypeRadioButton = (RadioButton)findViewById(comparatorCriteriaTypeFixedValueInequalityTypeRadioButtonId);
				if(comparatorCriteriaTypeFixedValueInequalityTypeRadioButton != null)
				{
					// The inequality comes from the checked button's tag. String.valueOf turns a
					// null tag into "null", which is mapped to "" and then rejected as missing.
					inequality = String.valueOf(comparatorCriteriaTypeFixedValueInequalityTypeRadioButton.getTag());
					if("null".equals(inequality))
					{
						inequality = "";
					}
				}
			}

			if(FenvaDorUtil.isNullOrNone(inequality))
			{
				FenvaDorAndroidUtil.showAlertDialog(ComparatorCriteriaEditActivity.this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.function_comparator_criteria_error_no_inequality));
				return;
			}
		}
		else if("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type))
		{
			int comparatorCriteriaTypeAverageValueInequalityTypeRadioButtonId = comparatorAverageValueInequalityTypeRadioGroup.getCheckedRadioButtonId();
			if(comparatorCriteriaTypeAverageValueInequalityTypeRadioButtonId > 0)
			{
				RadioButton comparatorCriteriaTypeAverageValueInequalityTypeRadioButton = (RadioButton)findViewById(comparatorCriteriaTypeAverageValueInequalityTypeRadioButtonId);
				if(comparatorCriteriaTypeAverageValueInequalityTypeRadioButton != null)
				{
					inequality = String.valueOf(comparatorCriteriaTypeAverageValueInequalityTypeRadioButton.getTag());
					if("null".equals(inequality))
					{
						inequality = "";
					}
				}
			}

			if(FenvaDorUtil.isNullOrNone(inequality))
			{
				FenvaDorAndroidUtil.showAlertDialog(ComparatorCriteriaEditActivity.this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.function_comparator_criteria_error_no_inequality));
				return;
			}
		}

		criteriaMap.put("inequality", inequality);

		String comparatorValue = "";
		String siValue = "";
		boolean absolute = false;
		boolean offset = false;
		if("COMPARATOR_CRETERIA_TYPE_FIXED_VALUE".equals(type))
		{
			comparatorValue = comparatorFixedValueEditText.getText().toString();
			// The fixed type requires a value, but its unit may be empty.
			if(FenvaDorUtil.isNullOrNone(comparatorValue))
			{
				FenvaDorAndroidUtil.showAlertDialog(ComparatorCriteriaEditActivity.this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.function_comparator_criteria_error_no_value));
				return;
			}

			siValue = comparatorFixedValueSiTextView.getText().toString();

			absolute = comparatorFixedAbsoluteValueCheckBox.isChecked();
		}
		else if("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(type))
		{
			// Value and unit are read even when offset is off and are saved as they are. Example:
			// offset off with "5" in the field gives comparator_value "5" and offset false.
			comparatorValue = comparatorAverageValueEditText.getText().toString();
			siValue = comparatorAverageValueSiTextView.getText().toString();

			if(comparatorAverageOffsetCheckBox.isChecked())
			{
				if(FenvaDorUtil.isNullOrNone(comparatorValue))
				{
					FenvaDorAndroidUtil.showAlertDialog(ComparatorCriteriaEditActivity.this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.function_comparator_criteria_error_no_value));
					return;
				}
				else
				{
					offset = true;
				}
			}

			// The absolute flag is never set for the average type.
			absolute = false;
		}
		// Uses the keys initView reads back through criteria.get, so an edited criterion can be
		// restored on the next launch.
		criteriaMap.put("comparator_value", comparatorValue);
		criteriaMap.put("comparator_si", siValue);
		criteriaMap.put("absolute", absolute);
		criteriaMap.put("offset", offset);

		try
		{
			// If serialising throws, a toast is shown and the screen stays open without a result.
			String data = AppUtil.map2json2text(criteriaMap);
			intent.putExtra("EXTRA_DATA", data);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		catch(Exception ex)
		{
			if(debug > 0)
			{
				ex.printStackTrace();
			}

			FenvaDorAndroidUtil.showToast(ComparatorCriteriaEditActivity.this, getResources().getString(R.string.function_battery_threshold_error_invalid));
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> result)
	{
		// Dispatches dialog results by TASK_MODE and then by URI. The casts assume RESULT is a
		// KeyValueEntry for the selector and a String for text edits.
		String taskMode = (String)result.get("TASK_MODE");

		if(debug > 2)
		{
			Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		}

		if("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode))
		{
			KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");
			String uri = (String)result.get("URI");
			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			// A URI other than the two unit keys is ignored.
			if("fixed_si".equals(uri))
			{
				setSi(comparatorFixedValueSiTextView, entry.value);
			}
			else if("average_si".equals(uri))
			{
				setSi(comparatorAverageValueSiTextView, entry.value);
			}
		}
		else if("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode))
		{
			String uri = (String)result.get("URI");
			String value = (String)result.get("RESULT");
			if(value == null)
			{
				value = "";
			}

			// an input that is not a number reopens the dialog
			if("fixed_comparator_criteria_value".equals(uri))
			{
				// Parsing only validates the input; the text as typed is what gets stored. The
				// reopened dialog is prefilled with the field's old text, and the field itself is
				// left unchanged.
				BigDecimal bigDecimal = AppUtil.getBigDecimal(value, (BigDecimal)null);
				if(bigDecimal == null)
				{
					// The absolute box is re-read so that the reopened dialog keeps the minus-sign
					// restriction.
					boolean absolute = comparatorFixedAbsoluteValueCheckBox.isChecked();
					showEditTextDialogFragment(absolute, "fixed_comparator_criteria_value", comparatorFixedValueEditText.getText().toString());
				}
				else
				{
					comparatorFixedValueEditText.setText(value);
				}
			}
			else if("average_comparator_criteria_value".equals(uri))
			{
				BigDecimal bigDecimal = AppUtil.getBigDecimal(value, (BigDecimal)null);
				if(bigDecimal == null)
				{
					// The average value is always edited with the minus sign allowed.
					showEditTextDialogFragment(false, "average_comparator_criteria_value", comparatorAverageValueEditText.getText().toString());
				}
				else
				{
					comparatorAverageValueEditText.setText(value);
				}
			}
		}
	}
}
