/*
 * Lists the cameras found by a LAN search and returns the tapped one to the caller with RESULT_OK.
 * startSearch clears the list, points the native search notifier at mSearchHandler and starts a
 * search with timeout 5000. The handler adds each newly answering DID, and it stops the search
 * when the native side reports the end. The refresh button restarts the search, and onDestroy
 * stops it. mSearchEnabled guards both calls, so repeated starts or stops do nothing.
 */
package com.weldevo.live;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.SearchInfo;
import com.prirotro.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras that a LAN search finds; a tap returns the chosen DID as extra "did".
 */
public class DevListActivity extends BaseActivity
{
	static final int SEARCH_TIMEOUTS = 5000;
	private DevListAdapter mAdapter = null;
	private boolean mSearchEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.evtlist);
		// The title is the first entry of the search_opt array.
		setWindowText(getResources().getStringArray(R.array.search_opt)[0]);
		
		ListView listView = (ListView)findViewById(R.id.strlist);
		mAdapter = new DevListAdapter(this, new ArrayList<SearchInfo>());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent();
				intent.putExtra("did", mAdapter.getItem(position).getDID());
				setResult(Activity.RESULT_OK, intent);
				// finish hands the DID back to the activity that started this one for a result.
				finish();
			}
		});
		
		ImageButton btn = (ImageButton)findViewById(R.id.refresh_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stop comes first because startSearch does nothing while a search is running;
				// this order is what makes refresh actually restart.
				stopSearch();
				startSearch();
			}
		});
		startSearch();
	}
	
	@Override
	protected void onDestroy()
	{
		stopSearch();
		super.onDestroy();
	}
	
	void startSearch()
	{
		if (!mSearchEnabled)
		{
			mAdapter.clear();
			// The handler is set before the search starts, so no early reply is missed.
			JniIntf.set_search_notifier2(mSearchHandler);
			JniIntf.native_search_start(SEARCH_TIMEOUTS);
			showIndeterminateProgressbar(true);
			mSearchEnabled = true;
		}
	}
	
	void stopSearch()
	{
		if (mSearchEnabled)
		{
			JniIntf.native_search_stop();
			// Clears the notifier only if it is still this handler, which leaves in place a
			// notifier that another screen has set.
			if (JniIntf.get_search_notifier2() == mSearchHandler)
				JniIntf.set_search_notifier2(null);
			showIndeterminateProgressbar(false);
			mSearchEnabled = false;
			// Any search that ends with no rows, whether by the end message, refresh or onDestroy,
			// shows the no-camera toast.
			if (mAdapter.getCount() <= 0)
				DialogUtil.showToast(this, R.string.no_camera_found);
		}
	}
	
	/** what 0: a camera answered (one row per DID); what 1: the search ended. */
	private Handler mSearchHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				SearchInfo info = (SearchInfo)msg.obj;
				// Replies that arrive after stopSearch, or that carry no DID, are dropped.
				if (mSearchEnabled && info != null && info.getDID() != null)
				{
					for (int i = 0; i < mAdapter.getCount(); i++)
					{
						// DIDs are matched with CompareDID, so a repeated reply that differs only
						// in case or spaces adds no second row.
						if (Util.CompareDID(mAdapter.getItem(i).getDID(), info.getDID()))
							return;
					}
					mAdapter.add(info);
				}
				break;
			case 1:
				stopSearch();
				break;
			}
		}
	};
	
	static class DevListAdapter extends ArrayAdapter<SearchInfo>
	{
		public DevListAdapter(Activity activity, List<SearchInfo> data)
		{
			super(activity, 0, data);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.tzitem, parent, false);
			SearchInfo info = getItem(position);
			TextView text = (TextView)convertView.findViewById(R.id.text_label);
			text.setTextColor(getContext().getResources().getColor(R.color.label_color));
			// Shows "DID  name" when a name came back, and the DID alone otherwise.
			text.setText(info.getName() != null ? info.getDID() + "  " + info.getName() : info.getDID());
			return convertView;
		}
	}
}
