/*
 * Reuses the drawing picture selection screen unchanged, except that the select-by-template button
 * is hidden after the parent has built its views.
 */
package com.syverel.dpm.func.drawing;

import android.os.Bundle;
import android.view.View;

import com.syverel.dpm.R;

public class DrawingTemplateSelectPictureActivity extends DrawingSelectPictureActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		findViewById(R.id.SelectPictureByTemplateButton).setVisibility(View.GONE);
	}
}
