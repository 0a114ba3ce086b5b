/*
 * Adapts the shared camera list to two-line rows. The top line shows the name, or the DID when
 * unnamed; the bottom line shows the DID followed by a state label.
 */
package com.weldevo.live;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the camera list: the camera's name, then its DID and state.
 */
public class JCameraListAdapter extends ArrayAdapter<JCamera>
{
	private final String[] mStates;
	
	public JCameraListAdapter(Activity activity, ListView listView, ArrayList<JCamera> cameras)
	{
		super(activity, android.R.layout.simple_list_item_2, cameras);
		// Labels are indexed by camera state, so state 3 shows the fourth entry of camera_states.
		mStates = activity.getResources().getStringArray(R.array.camera_states);
	}
	
	@Override
	public JCamera getItem(int position)
	{
		// Out-of-range positions give null instead of throwing.
		return (position >= 0 && position < getCount()) ? super.getItem(position) : null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = ((Activity)getContext()).getLayoutInflater().inflate(
					android.R.layout.simple_list_item_2, parent, false);
		JCamera camera = getItem(position);
		int state = camera.getState();
		((TextView)convertView.findViewById(android.R.id.text1)).setText(camera.getIdStr());
		((TextView)convertView.findViewById(android.R.id.text2)).setText(camera.getDID() + "  "
				+ (state >= 0 && state < mStates.length ? mStates[state] : ""));
		return convertView;
	}
}
