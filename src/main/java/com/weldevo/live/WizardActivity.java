/*
 * Runs a camera add/modify wizard inside one activity, rebuilding the same grouped layout for each
 * step rather than starting a new screen per step. The current step is a WIZARD_VIEW_TYPE value.
 * switchView records the previous step and calls buildView. Taps return through onMenuItemSelected
 * as a VIEW_CTLID value or the apply button, and onApply acts on the current step. LAN search, QR
 * scan and AP setup hand off to other activities; their results come back to onActivityResult
 * under the same control id, and a valid DID leads to the device-password step. Smart config runs
 * through native calls, reports on mSearchHandler, and is guarded by mSmartConfigEnabled.
 */
package com.weldevo.live;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirotro.adpl.DeviceInfo;
import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.SearchInfo;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.Util;
import com.prirotro.widget.EditTextView;
import com.prirotro.widget.GroupedTextView;

public class WizardActivity extends ActionActivity {
	/**
	 * Step identifiers. Their numeric order matters: onBackPressed only returns to the previous
	 * step when its value is lower than the current one.
	 */
	public static final int WIZARD_VIEW_TYPE_ADDOPT = 0;
	public static final int WIZARD_VIEW_TYPE_SEARCHOPT = 1;
	public static final int WIZARD_VIEW_TYPE_SEARCHLIST = 2;
	public static final int WIZARD_VIEW_TYPE_INPUT = 3;
	public static final int WIZARD_VIEW_TYPE_MODIFY = 4;
	public static final int WIZARD_VIEW_TYPE_ENTERDEVPWD = 5;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFAP = 6;
	public static final int WIZARD_VIEW_TYPE_DEVAPLIST = 7;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFWPS = 8;
	public static final int WIZARD_VIEW_TYPE_WAITGREEN = 9;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFSMARTCFG = 10;
	public static final int WIZARD_VIEW_TYPE_ENTERWIFIPWD = 11;
	public static final int WIZARD_VIEW_TYPE_FINISH = 12;
	
	/**
	 * Child view ids inside groupedView and request codes for startActivityForResult. onApply
	 * looks up the edit fields with findViewById on these ids, so they must stay distinct from
	 * other ids in the layout.
	 */
	public static final int VIEW_CTLID_NAME = 1;
	public static final int VIEW_CTLID_DID = 2;
	public static final int VIEW_CTLID_PWD = 3;
	public static final int VIEW_CTLID_SEARCH = 4;
	public static final int VIEW_CTLID_QRSCAN = 5;
	public static final int VIEW_CTLID_INPUT = 6;
	public static final int VIEW_CTLID_LANSEARCH = 7;
	public static final int VIEW_CTLID_APMODE = 8;
	public static final int VIEW_CTLID_WPS = 9;
	public static final int VIEW_CTLID_HINTOFWPS = 10;
	public static final int VIEW_CTLID_HINTOFWAITGREEN = 11;
	public static final int VIEW_CTLID_SMARTCFG = 12;
	public static final int VIEW_CTLID_WIFIAPNAME = 13;
	public static final int VIEW_CTLID_WIFIAPPWD = 14;
	public static final int VIEW_CTLID_HINTOFSMARTCFG = 15;
	
	private GroupedTextView groupedView;
	private int mType = WIZARD_VIEW_TYPE_ADDOPT;
	/**
	 * Only one level of history is kept; each real switchView overwrites it. It stays -1 until the
	 * first switch.
	 */
	private int mPrevType = -1;
	private DeviceInfo mDeviceInfo = new DeviceInfo();
	private WifiManagerUtil wifiMgrUtil = null;
	/**
	 * True between startSmartConfig and stopSmartConfig. It makes both calls idempotent and makes
	 * the handler ignore results once stopped.
	 */
	private boolean mSmartConfigEnabled = false;
	/**
	 * DID reported by the search callback. It is reset to null on each smart-config start, so a
	 * stale result cannot be reused.
	 */
	private String mSearchedCamDID = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The launching intent picks the first step with the "view" extra and falls back to the
		// add-options menu.
		mType = getIntent().getIntExtra("view", WIZARD_VIEW_TYPE_ADDOPT);
		buildView(mType);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Non-forced stop, so a running scan ends with its normal outcome (toast or switch to the
		// password step) when the activity leaves the foreground.
		stopSmartConfig(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	public void onBackPressed() {
		// Smart config is stopped before navigating, so its result handling runs first.
		stopSmartConfig(false);
		// These two steps are entry points, so back leaves the activity.
		if(mType == WIZARD_VIEW_TYPE_ADDOPT || mType == WIZARD_VIEW_TYPE_MODIFY)
			super.onBackPressed();
		else {
			// Example: SEARCHOPT(1) to GUIDEOFSMARTCFG(10) to ENTERWIFIPWD(11). Back from 11 goes
			// to 10 because 10 < 11, but that switch sets mPrevType to 11. A second back sees 11 >
			// 10 and falls to ADDOPT.
			if(mPrevType >= 0 && mPrevType < mType)
				switchView(mPrevType, false);
			else
				switchView(WIZARD_VIEW_TYPE_ADDOPT, false);
		}
	}

	public void switchView(int type, boolean waitresult) {
		// Re-selecting the current step is a no-op, which keeps mPrevType from pointing at itself.
		if(mType != type) {
			mPrevType = mType;
			mType = type;
			// Null before the first build; buildView then replaces the content view and finds a
			// new groupedView.
			if(groupedView != null)
				groupedView.removeAllViews();
			buildView(type);
		}
	}
	
	public void buildView(int type) {
		// Types with no case here (SEARCHLIST, DEVAPLIST, FINISH) leave the screen and groupedView
		// as they were.
		switch(type) {
		case WIZARD_VIEW_TYPE_SEARCHOPT:
			setContentView(R.layout.group1withapply);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			groupedView.addLabelTextView(VIEW_CTLID_SMARTCFG, getResources().getString(R.string.smart_config), null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_LANSEARCH, getResources().getStringArray(R.array.search_opt)[0], null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_APMODE, getResources().getStringArray(R.array.search_opt)[1], null, true, this);
			setWindowText(getResources().getStringArray(R.array.add_opt)[0]);
			findViewById(R.id.apply).setVisibility(View.GONE);
			break;
		case WIZARD_VIEW_TYPE_ADDOPT:
			setContentView(R.layout.group1withapply);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			groupedView.addLabelTextView(VIEW_CTLID_SEARCH, getResources().getStringArray(R.array.add_opt)[0], null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_QRSCAN, getResources().getStringArray(R.array.add_opt)[1], null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_INPUT, getResources().getStringArray(R.array.add_opt)[2], null, true, this);
			setWindowText(R.string.add_camera);
			findViewById(R.id.apply).setVisibility(View.GONE);
			break;
		case WIZARD_VIEW_TYPE_INPUT:
		case WIZARD_VIEW_TYPE_MODIFY:
		case WIZARD_VIEW_TYPE_ENTERDEVPWD:
			setContentView(R.layout.group1withapply);
			// Manual entry clears the camera's DID first, so the DID field is built from a cleared
			// value instead of a previous one.
			if(type == WIZARD_VIEW_TYPE_INPUT)
				mCamera.setDID(null);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			groupedView.addEditTextView(VIEW_CTLID_NAME, R.string.system_name, mCamera.getName(), false);
			groupedView.addEditTextView(VIEW_CTLID_DID, R.string.did, mCamera.getDID(), false);
			groupedView.addEditTextView(VIEW_CTLID_PWD, R.string.password, mCamera.getPassword(), true);
			// INPUT, MODIFY and ENTERDEVPWD share the form and differ only in title. The apply
			// button routes to onApply through onMenuItemSelected.
			if(type == WIZARD_VIEW_TYPE_INPUT)
				setWindowText(getResources().getStringArray(R.array.add_opt)[2]);
			else if(type == WIZARD_VIEW_TYPE_MODIFY)
				setWindowText(R.string.modify_camera);
			else
				setWindowText(R.string.enterdevpwd);
			Button btn = (Button)findViewById(R.id.apply);
			btn.setText(R.string.save);
			btn.setOnClickListener(this);
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFWPS:
			setContentView(R.layout.group1withapply);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			groupedView.addPlainTextView(VIEW_CTLID_HINTOFWPS, R.string.hint_wps, false);
			setWindowText(getResources().getStringArray(R.array.search_opt)[2]);
			btn = (Button)findViewById(R.id.apply);
			btn.setText(R.string.next);
			btn.setOnClickListener(this);
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFAP:
			setContentView(R.layout.group1withapply);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			// The AP guide reuses the WPS hint id; only one plain view exists per step, so the ids
			// do not clash.
			groupedView.addPlainTextView(VIEW_CTLID_HINTOFWPS, R.string.hint_ap, false);
			setWindowText(R.string.ap_setup_guide);
			btn = (Button)findViewById(R.id.apply);
			btn.setText(R.string.next);
			btn.setOnClickListener(this);	
			break;
		case WIZARD_VIEW_TYPE_WAITGREEN:
			setContentView(R.layout.group1withapply);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			groupedView.addPlainTextView(VIEW_CTLID_HINTOFWAITGREEN, R.string.waitgreen, false);
			setWindowText(R.string.ap_setup_guide);
			btn = (Button)findViewById(R.id.apply);
			btn.setText(R.string.next);
			btn.setOnClickListener(this);	
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFSMARTCFG:
			setContentView(R.layout.group1withapply);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			groupedView.addPlainTextView(VIEW_CTLID_HINTOFSMARTCFG, R.string.hint_smart_cfg, false);
			setWindowText(R.string.smart_config);
			btn = (Button)findViewById(R.id.apply);
			btn.setText(R.string.next);
			btn.setOnClickListener(this);	
			break;
		case WIZARD_VIEW_TYPE_ENTERWIFIPWD:
			setContentView(R.layout.group1withapply);
			groupedView = (GroupedTextView) findViewById(R.id.grouped_view);
			// Created lazily once and kept for later steps. onApply in ENTERWIFIPWD reads SSID and
			// encryption from it, so that step must have been built first.
			if(wifiMgrUtil == null)
				wifiMgrUtil = new WifiManagerUtil(this);
			groupedView.addLabelTextView(VIEW_CTLID_WIFIAPNAME, R.string.ap_name, wifiMgrUtil.getSSID(), false, null);
			groupedView.addEditTextView(VIEW_CTLID_WIFIAPPWD, R.string.password, mCamera.getPassword(), true);
			setWindowText(R.string.smart_config);
			btn = (Button)findViewById(R.id.apply);
			btn.setText(R.string.next);
			btn.setOnClickListener(this);	
			break;
		}
	}

	/**
	 * Returns the row id from the helper, or -1 if the camera is null or the helper throws.
	 * onApply treats any negative value as failure.
	 */
	long SaveCamera(JCamera camera, boolean modify) {
		ContentValues contentValue = new ContentValues();
		long lid = -1;
		if(contentValue != null && camera != null) {
			contentValue.put("cam_name", camera.getName());
			contentValue.put("cam_did", camera.getDID());
			contentValue.put("cam_pwd", camera.getPassword());
			try {
				if(modify) {
					// Modify updates the row keyed by the camera's unique id, narrowed to int.
					lid = DatabaseHelper.update(this, "TabCameras", contentValue, (int)camera.getUniqueId());
				} else {
					lid = DatabaseHelper.insert(this, "TabCameras", contentValue);
					// Only a successful insert stores the new row id on the camera, so a later
					// modify can target it.
					if(lid >= 0)
						camera.setUniqueId(lid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lid;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String did = null;
		
		Util.trace("request"+requestCode+"result"+resultCode);
		
		// Cancelled or failed results are ignored. requestCode is the control id passed to
		// startActivityForResult.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case VIEW_CTLID_APMODE:
				switch(resultCode) {
				case RESULT_OK:
					switchView(WIZARD_VIEW_TYPE_WAITGREEN, false);
					break;
				}
				break;
			case VIEW_CTLID_LANSEARCH:
				if(data != null)
					did = data.getStringExtra("did");
				switch(resultCode) {
				case RESULT_OK:
					// Accepts 1 to 32 characters. A 33-character or empty DID gives the
					// invalid-info toast and the wizard stays on its step.
					if(did != null && did.length() > 0 && did.length() <= 32) {
						mApp.getImportCamera().setDID(did);
						switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
					}
					else
						DialogUtil.showToast(this, R.string.invalid_camera_info);
					break;					
				}
				break;
			case VIEW_CTLID_QRSCAN:
				if(data != null)
					did = data.getStringExtra("qrcode");
				switch(resultCode) {
				case RESULT_OK:
					if(did != null && did.length() > 0 && did.length() <= 32) {
						mApp.getImportCamera().setDID(did);
						switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
					}
					else
						DialogUtil.showToast(this, R.string.invalid_camera_info);
					break;					
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int id) {
		switch(id) {
		case VIEW_CTLID_SEARCH:
			switchView(WIZARD_VIEW_TYPE_SEARCHOPT, false);
			break;
		case VIEW_CTLID_SMARTCFG:
			switchView(WIZARD_VIEW_TYPE_GUIDEOFSMARTCFG, false);
			break;
		case VIEW_CTLID_LANSEARCH:
			mIntent.setClass(this, DevListActivity.class);
			// The control id doubles as request code, so onActivityResult can tell LAN search from
			// QR scan.
			startActivityForResult(mIntent, id);
			break;
		case VIEW_CTLID_QRSCAN:
			mIntent.setClass(this, ScanActivity.class);
			startActivityForResult(mIntent, id);
			break;
		case VIEW_CTLID_INPUT:
			switchView(WIZARD_VIEW_TYPE_INPUT, false);
			break;
		case VIEW_CTLID_APMODE:
			switchView(WIZARD_VIEW_TYPE_GUIDEOFAP, false);
			break;
		case VIEW_CTLID_WPS:
			switchView(WIZARD_VIEW_TYPE_GUIDEOFWPS, false);
			break;
		case R.id.apply:
			onApply();
			break;
		}
		return true;
	}
	
	public void onApply() {
		switch(mType) {
		case WIZARD_VIEW_TYPE_INPUT:
		case WIZARD_VIEW_TYPE_MODIFY:
		case WIZARD_VIEW_TYPE_ENTERDEVPWD:
			final boolean modify = (mType == WIZARD_VIEW_TYPE_MODIFY);
			String strName = ((EditTextView)findViewById(VIEW_CTLID_NAME)).getText();
			String strDID = ((EditTextView)findViewById(VIEW_CTLID_DID)).getText();
			String strPWD = ((EditTextView)findViewById(VIEW_CTLID_PWD)).getText();
			// Each of the three fields must be non-empty before the duplicate-DID check runs.
			if(strName.length() > 0 && strDID.length() > 0 && strPWD.length() > 0) {
				// The DID may not be another listed camera's. A modified camera may keep its own.
				int existing = FindCameraInExistList(strDID);
				// mPos is compared with an index into the app's camera list, which is how a
				// modified camera's own entry is recognised.
				if(existing < 0 || (modify && existing == mPos)) {
					mCamera.setName(strName);
					mCamera.setDID(strDID);
					mCamera.setPassword(strPWD);
					boolean result = (SaveCamera(mCamera, modify) >= 0);
					// Only new cameras join the in-memory list, under its lock. The index is saved
					// only if the add succeeded, so a failed add leaves result false and shows the
					// add-failed message.
					if(result && !modify) {
						synchronized (mApp.GetCameraList()) {
							result = mApp.GetCameraList().add(mCamera);
						}
						if(result)
							mApp.saveCameraIndex();
					}
					int nHintID = 0;
					if(modify)
						nHintID = (result ? R.string.modify_camera_success : R.string.modify_camera_failed);
					else
						nHintID = (result ? R.string.add_camera_success : R.string.add_camera_failed);
					// After a successful modify, an open native session (sid >= 0) is closed.
					if(modify && result) {
						int sid = mCamera.getSessionId();
						if(sid >= 0)
							JniIntf.native_close_session(sid, false);
					}
					// Copied to a final local so the dialog listener can read the outcome. On
					// failure, OK just dismisses and the form stays open.
					final boolean saved = result;
					showMessageBox(nHintID, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(saved) {
								Intent intent = new Intent();
								intent.putExtra("did", mCamera.getDID());
								setResult(RESULT_OK, intent);
								finish();
							}
						}
					});
				} else
					DialogUtil.showToast(this, R.string.camera_exist);
			} else {
				// The first missing field wins, in DID, password, name order. Example: empty name
				// and empty password shows password_cantbenull.
				int nResHintID = -1;
				if(strDID.length() <= 0)
					nResHintID = R.string.invalid_camera_info;
				else if(strPWD.length() <= 0)
					nResHintID = R.string.password_cantbenull;
				else if(strName.length() <= 0)
					nResHintID = R.string.name_cantbenull;
				DialogUtil.showToast(this, nResHintID);
			}
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFAP:
			mIntent.setClass(this, ApListActivity.class);
			// A successful result from the AP list comes back as VIEW_CTLID_APMODE and moves to
			// the wait-green step.
			startActivityForResult(mIntent, VIEW_CTLID_APMODE);
			break;
		case WIZARD_VIEW_TYPE_WAITGREEN:
			mIntent.setClass(this, DevListActivity.class);
			startActivityForResult(mIntent, VIEW_CTLID_LANSEARCH);
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFWPS:
			mIntent.setClass(this, DevListActivity.class);
			startActivityForResult(mIntent, VIEW_CTLID_LANSEARCH);
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFSMARTCFG:
			switchView(WIZARD_VIEW_TYPE_ENTERWIFIPWD, false);
			break;
		case WIZARD_VIEW_TYPE_ENTERWIFIPWD:
			strPWD = ((EditTextView)findViewById(VIEW_CTLID_WIFIAPPWD)).getText();
			// Ignored while a scan is already running, so repeated taps do not restart it.
			if(!mSmartConfigEnabled) {
				
				startSmartConfig(wifiMgrUtil.getSSID(), strPWD, wifiMgrUtil.getCurrentEncryptString());
			}
			break;
		}
	}

	/**
	 * Linear scan by Util.CompareDID. Returns the first matching index, or -1 when the loop runs
	 * to the end without a break.
	 */
	int FindCameraInExistList(String did) {
		int size =  mApp.GetCameraList().size();
		int i = 0;
		for(i = 0; i < size; i++) {
			if(Util.CompareDID(mApp.GetCameraList().get(i).getDID(), did))
				break;
		}
		return (i >= size ? -1 : i);
	}

	void showMessageBox(int strid, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(WizardActivity.this);
		builder.setTitle(null);
		builder.setMessage(strid);
		builder.setPositiveButton(R.string.ok, listener);
		// The message view only exists after show(), so show() must come before the lookup and
		// centering.
		AlertDialog dialog = builder.show();
		// Must call show() prior to fetching text view
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}

	@Override
	boolean doAction(int action) {
		// Flags are cleared before each new request; bit 1 is set only if the native send returns
		// a non-negative value.
		if(action == 1) {
			if(mActionFlags != 0) {
				mActionFlags = 0;
			}
			if(JniIntf.native_send_ioctrl(mCamera.getSessionId(), 23, 0, 0) >= 0)
				mActionFlags |= 1;
		}
		return true;
	}
	
	@Override
	void endAction(int IOTYP, int result) {
		// A reply of type 23 clears the pending bit set in doAction and loads device info for the
		// current session into mDeviceInfo.
		if(IOTYP == 23) {
			mActionFlags &= (~1);
			JniIntf.native_get_device_info(mCamera.getSessionId(), mDeviceInfo);
		}
	}
	
	void startSmartConfig(String SSID, String SSIDPwd, String EncryptStr) {
		if(!mSmartConfigEnabled) {
			mSearchedCamDID = null;
			// The notifier is registered before the native start, so results from the search reach
			// mSearchHandler.
			JniIntf.set_search_notifier2(mSearchHandler);
			JniIntf.native_smart_config_start(SSID, SSIDPwd, EncryptStr, 60*1000);
			ShowLoadingDialog(R.string.searchingfornew);
			mSmartConfigEnabled = true;
		}
	}
	
	void stopSmartConfig(boolean forced) {
		if(mSmartConfigEnabled) {
			JniIntf.native_smart_config_stop();
			// The notifier is cleared only if it is still this handler, so a notifier set by other
			// code stays in place.
			if(JniIntf.get_search_notifier2() == mSearchHandler)
				JniIntf.set_search_notifier2(null);
			DismissLoadingDialog();
			mSmartConfigEnabled = false;
			// Forced stops skip result handling. Otherwise a found DID is passed to the import
			// camera and leads to the password step; no DID shows a toast.
			if(!forced) {
				if(mSearchedCamDID == null) {
					DialogUtil.showToast(this, R.string.no_camera_found);
				} else {
					mApp.getImportCamera().setDID(mSearchedCamDID);
					switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
				}
			}
		}
	}
	
	/** SmartConfig 模式的回调模式 */
	private Handler mSearchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 0 and 3 may carry a SearchInfo. The first non-empty DID stops the scan, and
			// later messages are dropped because the flag is then false. Any other code ends the
			// scan without a DID.
			switch (msg.what) {
			case 0:
			case 3:
				if (mSmartConfigEnabled) {
					SearchInfo info = (SearchInfo) msg.obj;
					if (info != null && info.getDID() != null && info.getDID().length() > 0) {
						mSearchedCamDID = info.getDID();
						stopSmartConfig(false);
					}
				}
				break;
			default:
				stopSmartConfig(false);
				break;
			}
		}
	};	
}
