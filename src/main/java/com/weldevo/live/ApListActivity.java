/*
 * Lets the user point the camera at a Wi-Fi network through its HTTP API. doScanAp requests
 * cmd=get_aplist2, and handleHttpResponse turns the reply's "ap_list" JSON array into rows of the
 * adapter, which is backed by mScaned. Tapping a row asks for the password, or skips the prompt
 * for open networks, and doSetWifiAp sends cmd=set_wifi with the chosen settings; a successful
 * reply finishes the screen with RESULT_OK. Every request shows the shared loading dialog, and
 * every reply, success or failure, dismisses it.
 */
package com.weldevo.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotro.adpl.WLANInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApListActivity extends BaseActivity
{
	public static final int AP_ACTION_NONE = 0;
	public static final int AP_ACTION_GET = 1;
	public static final int AP_ACTION_SET = 2;
	/**
	 * Base API address, which can be overridden through the camera.api.url system property.
	 */
	public static final String RequestURL = System.getProperty("camera.api.url", "http://192.168.1.1:80/api.cgi");
	private ListView mListView = null;
	private ApListAdapter mAdapter = null;
	private ArrayList<WLANInfo> mScaned = new ArrayList<WLANInfo>();
		
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.evtlist);
    	setWindowText(R.string.selectap);
    	
    	mListView = (ListView)findViewById(R.id.strlist);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mAdapter.getItem(position) != null)
					ShowWifiInputDialog(position);
			}
		});
    	mAdapter = new ApListAdapter(this, mScaned);
    	mListView.setAdapter(mAdapter);
    	
    	ImageButton btn = (ImageButton)findViewById(R.id.refresh_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doScanAp();
			}
		});
    	doScanAp();
    }

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	static class ApListAdapter extends ArrayAdapter<WLANInfo>
	{    		
		public final class ViewHolder
		{
			public TextView text;
		}
		
		/**
		 * Row ids are just positions.
		 */
		public long getItemId(int position) 
	    {
	        return position;
	    }

		public ApListAdapter(Activity activity, List<WLANInfo> data)
		{
			super(activity, 0, data);
		}
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Activity activity = (Activity)getContext();
			ViewHolder holder;
			// Each row view is inflated once and its label cached in a ViewHolder tag, so recycled
			// rows skip the lookup.
			if (convertView == null)
			{
				convertView = activity.getLayoutInflater().inflate(R.layout.tzitem, null);
				holder = new ViewHolder();
				holder.text = (TextView)convertView.findViewById(R.id.text_label);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			String ssid = getItem(position).GetSSID();
			// The color is reset every time because a recycled row may still be red from another
			// network.
			holder.text.setTextColor(activity.getResources().getColor(R.color.label_color));
			// highlight the currently connected access point
			if (getItem(position).GetState() == 1)
				holder.text.setTextColor(Color.RED);
			holder.text.setText(ssid);
			return convertView;
		}
	}
	
	void doScanAp()
	{
		String url = String.format("%s?cmd=get_aplist2", RequestURL);
		SendHttpRequest(AP_ACTION_GET, url);
	}
	
	void doSetWifiAp(int pos, String pwd)
	{
		WLANInfo info = mAdapter.getItem(pos);
		String url = String.format("%s?cmd=set_wifi", RequestURL);
		String parameters = "";
		String commonparams = String.format(
				"ssid=%s&w80211=1&channel=0&channel_width=0&dhcp=1&ddns=1&reboot=1", encodeParam(info.GetSSID()));
		// Code 1 sends security_mode=0 with no key; 2 sends the wep_* parameters with the password
		// as wep_key; 3 to 6 send the wpa_* parameters with it as wpa_key. Any other code leaves
		// parameters empty, so the URL ends with a bare '&'.
		switch (info.GetEncrypt())
		{
		case 1:
			parameters = "security_mode=0";
			break;
		case 2:
			parameters = String.format(
					"security_mode=1&wep_auth=1&wep_encrypt=1&wep_key=%s", encodeParam(pwd));
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			parameters = String.format(
					"security_mode=4&wpa_alg=2&wpa_key=%s&wpa_key_renew=3600", encodeParam(pwd));
			break;
		}
		// Example: SSID "My Net", code 3 and password "a&b" give
		// ...?cmd=set_wifi&ssid=My+Net&w80211=1&channel=0&channel_width=0&dhcp=1&ddns=1&reboot=1&security_mode=4&wpa_alg=2&wpa_key=a%26b&wpa_key_renew=3600.
		url += "&" + commonparams + "&" + parameters;
		SendHttpRequest(AP_ACTION_SET, url);
	}
	
	private static String encodeParam(String value)
	{
		// Null becomes the text "null" rather than an empty value.
		if (value == null)
			return String.valueOf(value);
		try
		{
			// Form-encoding keeps '&', '=' and spaces in SSIDs or passwords from breaking the
			// query string; a space becomes '+'.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8, so this raw fallback is not expected to run.
			return value;
		}
	}
	
	WLANInfo getWLANInfo(JSONObject obj) throws JSONException
	{
		WLANInfo info = new WLANInfo();
		info.SetSSID(obj.getString("ssid"));
		// Numbers arrive as JSON strings. A missing key throws JSONException, and non-numeric text
		// throws NumberFormatException.
		info.SetEncrypt(Integer.parseInt(obj.getString("encrypt")));
		info.SetMode(Integer.parseInt(obj.getString("mode")));
		info.SetSignal(Integer.parseInt(obj.getString("signal")));
		info.SetState(Integer.parseInt(obj.getString("status")));
		return info;
	}
	
	void updateApList(JSONArray array) throws JSONException
	{
		// The adapter wraps mScaned, so clearing and adding here also rewrites that list.
		mAdapter.clear();
		for (int i = 0; i<array.length(); i++)
		{
			JSONObject obj = array.getJSONObject(i);
			if (obj != null)
			{
				mAdapter.add(getWLANInfo(obj));
			}
		}
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetInvalidated();
	}
	
	void SendHttpRequest(final int action, String strUrl)
	{
		// Scans show the "loading" text and the set command shows "waitsetting".
		ShowLoadingDialog(action == AP_ACTION_GET ? R.string.loading : R.string.waitsetting);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(strUrl, new AsyncHttpResponseHandler()
		{
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] response, Throwable e)
			{
				handleHttpResponse(false, action, null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response)
			{
				// The body is decoded with the platform default charset.
				handleHttpResponse(true, action, new String(response));
			}
		});
	}
	
	void handleHttpResponse(boolean success, int action, String msg)
	{
		if (success)
		{
			if (action == AP_ACTION_GET)
			{
				if (msg != null)
				{
					try
					{
						// A malformed reply, or one without "ap_list", is only logged; the list
						// keeps whatever updateApList had built up to that point.
						JSONObject obj = new JSONObject(msg);
						updateApList(obj.getJSONArray("ap_list"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			} 
			else if (action == AP_ACTION_SET)
			{
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		}
		else
		{
			// Any HTTP failure, for a scan or a set, only shows a toast, and the screen stays
			// open.
			DialogUtil.showToast(this, R.string.connect_fail);
		}
		// Runs on every path, so the dialog shown by SendHttpRequest is always closed.
		DismissLoadingDialog();
	}
	
	void ShowWifiInputDialog(final int pos)
	{	
		final View wifiInputView = LayoutInflater.from(this).inflate(R.layout.wifi_input, null);
		WLANInfo info = mAdapter.getItem(pos);
		((TextView) wifiInputView.findViewById(R.id.editap)).setText(info.GetSSID());
		((TextView) wifiInputView.findViewById(R.id.editsecurity)).setText(info.GetEncryptStr());
		((TextView) wifiInputView.findViewById(R.id.editsecurity)).setKeyListener(null);
		((TextView) wifiInputView.findViewById(R.id.edittextpwd)).setText(null);
		// open networks need no password
		if (info.GetEncrypt() == 1)
			doSetWifiAp(pos, null);
		else
		{
			Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.enter_wifi_pwd)
			.setView(wifiInputView)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					String strPWD = ((TextView)wifiInputView.findViewById(R.id.edittextpwd)).getText().toString();
					// The dialog closes even when the password is empty, so the user must tap the
					// row again.
					if (strPWD.length() <= 0)
						DialogUtil.showToast(ApListActivity.this, R.string.invalid_pwd);
					else
						doSetWifiAp(pos, strPWD);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.create();
			
			dialog.show();
		}
	}
}
