package com.prirotro.widget;

/**
 * Looks that the app sets for the widgets: the background of clickable rows.
 */
public class Appearance
{
	public static int app_button_selector = R.drawable.item_background;
}
