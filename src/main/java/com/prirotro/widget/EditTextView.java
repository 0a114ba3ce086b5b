/*
 * Exposes the typed text of a labelled input row. getText reads the edit_text child from the
 * inflated layout and throws NullPointerException if no such child exists.
 */
package com.prirotro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A labelled input row of GroupedTextView (layout edit_text_view).
 */
public class EditTextView extends LinearLayout
{
	public EditTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public String getText()
	{
		return ((EditText)findViewById(R.id.edit_text)).getText().toString();
	}
}
