/*
 * A TextView whose text is always held as an Editable and which scrolls with
 * ScrollingMovementMethod by default.
 */
package com.fenvador.android.util.view;

import android.content.Context;
import android.text.Editable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class LogTextBox extends TextView {

	public LogTextBox(Context context) {
		this(context, null);
	}

	public LogTextBox(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public LogTextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		return ScrollingMovementMethod.getInstance();
	}

	@Override
	public Editable getText() {
		return (Editable) super.getText();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Any requested buffer type is replaced by EDITABLE, which is what the Editable cast in
		// getText relies on.
		super.setText(text, BufferType.EDITABLE);
	}

}
