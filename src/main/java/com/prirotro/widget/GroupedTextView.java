/*
 * Builds a form as a vertical stack of rows inflated from small layouts: label-and-value rows that
 * may be clickable, labelled edit fields, and plain text lines. Every add method goes through
 * inflateRow, which sets the given id and appends the row below the earlier ones, so rows appear
 * in the order of the calls.
 */
package com.prirotro.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical group of form rows. Each row carries the id it was added with, so the screen finds it
 * with findViewById and a click reports it through View.getId().
 */
public class GroupedTextView extends LinearLayout
{
	public GroupedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}
	
	private View inflateRow(int layout, int id)
	{
		// Inflating against this parent without attaching gives the row layout params suited to a
		// LinearLayout before addView appends it.
		View row = LayoutInflater.from(getContext()).inflate(layout, this, false);
		row.setId(id);
		addView(row);
		return row;
	}
	
	public View addLabelTextView(int id, String label, String value, boolean clickable, View.OnClickListener listener)
	{
		View row = inflateRow(R.layout.label_text_view, id);
		((TextView)row.findViewById(R.id.text_label)).setText(label);
		((TextView)row.findViewById(R.id.text_value)).setText(value);
		if (clickable)
		{
			// Appearance.app_button_selector starts out as item_background, so clickable rows look
			// different only if the app changes it. The accessory mark is shown only on clickable
			// rows.
			row.setBackgroundResource(Appearance.app_button_selector);
			row.findViewById(R.id.accessory).setVisibility(View.VISIBLE);
			row.setOnClickListener(listener);
		}
		else
			row.setBackgroundResource(R.drawable.item_background);
		return row;
	}
	
	public View addLabelTextView(int id, int label, String value, boolean clickable, View.OnClickListener listener)
	{
		return addLabelTextView(id, getResources().getString(label), value, clickable, listener);
	}
	
	public View addEditTextView(int id, int label, String value, boolean password)
	{
		View row = inflateRow(R.layout.edit_text_view, id);
		((TextView)row.findViewById(R.id.edit_text_label)).setText(label);
		EditText edit = (EditText)row.findViewById(R.id.edit_text);
		if (password)
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setText(value);
		return row;
	}
	
	public View addPlainTextView(int id, int text, boolean clickable)
	{
		TextView row = (TextView)inflateRow(R.layout.plain_text_view, id);
		row.setText(text);
		// Only the clickable flag is set here; no listener is attached to the row.
		row.setClickable(clickable);
		return row;
	}
}
