/*
 * Runs the camera list screen: it shows the application's camera list, opens the live view, wizard
 * and settings screens, and lets the user add, edit, delete, search for and refresh cameras. A
 * one-second Timer posts message 100 to mSearchHandler, whose pass on the main thread drives the
 * refresh steps and retries push bindings, while the timer thread itself opens or checks native
 * sessions through updateCameraState. Push ids are kept for three channels, indexed 0 (Baidu
 * push), 1 (GCM) and 2 (the native P2P user), each stored in shared settings. Each id is re-sent
 * when it changes or when its last successful send is a week old. Any camera list change marks all
 * three channels for rebinding. Native notifiers are installed in onCreate and onResume, and
 * onDestroy removes them only if they still point at this activity's handlers.
 */
package com.weldevo.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prirotro.adpl.JniIntf;
import com.prirotro.adpl.SearchInfo;
import com.prirotro.util.CalendarUtil;
import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.NetworkCheck;
import com.prirotro.util.SSLSocketFactoryEx;
import com.prirotro.util.Util;
import com.prirotro.widget.Appearance;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	
	/**
	 * Ids used by the context menu, the menu buttons and as startActivityForResult request codes;
	 * onActivityResult switches on MENU_ID_MODIFY, MENU_ID_ADDOPT and MENU_ID_SCAN as request
	 * codes.
	 */
	static final int MENU_ID_VIEW = 0;
	static final int MENU_ID_MODIFY = 1;
	static final int MENU_ID_DELETE = 2;
	static final int MENU_ID_MORE = 3; 
    static final int MENU_ID_ADD = 4;
    static final int MENU_ID_SEARCH = 5;
    static final int MENU_ID_REFRESH = 6;
    static final int MENU_ID_ABOUT = 7;
    static final int MENU_ID_EXIT = 8;
    static final int MENU_ID_ADDOPT = 9;
    static final int MENU_ID_SCAN = 10;
    
    /**
     * Milliseconds after which refreshOnTimer ends a manual or automatic refresh, measured from
     * mRefreshStartTime.
     */
    static final long REFRESH_TIMEOUTS = 5000;
    static final long SEARCH_TIMEOUTS = 5000;
    /**
     * Gap between automatic refreshes: with the one-second timer, a refresh starts on the first
     * tick at least 60 000 ms after the previous one began.
     */
    static final long AUTO_REFRESH_TIME = 60 * 1000;
    
	private JCameraApp mApp = null;
    /**
     * The list returned by the application's GetCameraList at creation; the adapter is built on
     * this same reference, so edits here show in the list view after a notify call.
     */
    private ArrayList<JCamera> mCameras = null;
    /**
     * Results of the current LAN search, kept one per DID and cleared by startSearch.
     */
    private ArrayList<SearchInfo> mSearched = new ArrayList<SearchInfo>();
    /**
     * DIDs of cameras added, edited or deleted since the last P2P binding; postP2PNotify sends
     * each one a change notice and then empties the list.
     */
    private ArrayList<String> mNotifyList = new ArrayList<String>();
    private JCameraListAdapter mAdapter = null;
    private ListView mListView = null;

    private boolean mRefreshEnabled = false;
    /**
     * 0 when idle, 1 when the next timer tick must force-open sessions, 2 while ticks only
     * re-check them; written from both the main and timer threads through setRefreshStep.
     */
    private int mRefreshStep = 0;
    private long mRefreshStartTime = 0;
    /**
     * True while the user is adding a camera picked from search results; search results that
     * arrive meanwhile are dropped.
     */
    private boolean mSearchConfirm = false;
    private boolean mSearchEnabled = false;
    private long mSearchStartTime = 0;
    
    private ProgressDialog mSearchingDialog = null;

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * Reused for every launch, so a key put for one launch stays in the extras of later launches
     * unless overwritten.
     */
    private final Intent mIntent = new Intent();
    private final Bundle mBundle = new Bundle();
    /**
     * Tick at which the last refresh began; 0 makes refreshOnTimer start a refresh on the next
     * tick even when the push setting is off.
     */
    private long mLastRefreshTime = 0;
    
    /**
     * Indexed by push channel 0 to 2: bindingFlags marks a binding request in flight, pendingFlags
     * marks a list change that arrived during that request and needs another binding.
     */
    private boolean[] bindingFlags = new boolean[3];
    private boolean[] pendingFlags = new boolean[3];


    /**
     * Created lazily inside the registerGCM background task.
     */
    private GoogleCloudMessaging mGCMCtx = null;
    
    /**
     * Offers four entries on a long press; onContextItemSelected handles them by the same ids.
     */
    View.OnCreateContextMenuListener menulistener = new View.OnCreateContextMenuListener(){
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
        	menu.add(0, MENU_ID_VIEW, 0, R.string.menu_item_view);
        	menu.add(0, MENU_ID_MODIFY, 0, R.string.menu_item_modify);
        	menu.add(0, MENU_ID_DELETE, 0, R.string.menu_item_delete);
        	menu.add(0, MENU_ID_MORE, 0, R.string.menu_item_more);
        }
    };
    
    /**
     * Created on the main thread, so every message runs there: native search results (what 0),
     * search end (what 1) and the timer tick (what 100).
     */
    private Handler mSearchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // A result is kept only while a search runs and no pick is being confirmed, and only
            // if FindCameraInSearchedList finds no entry with the same DID.
            case 0:
                if (mSearchEnabled) {
                    SearchInfo info = (SearchInfo) msg.obj;
                    if (!mSearchConfirm) {
                        if (info != null && info.getDID() != null) {
                            if (FindCameraInSearchedList(info.getDID()) < 0) {
                                mSearched.add(info);
                            }
                        }
                    }
                }
                break;
            // Shows the picker only when something was found; stopSearch then closes the progress
            // dialog and shows the no-camera toast when the list is empty.
            case 1:
                if (mSearched.size() > 0)
                    ShowCameraSearchResult();
                stopSearch(false);
                break;
            // One tick's main-thread work: refresh bookkeeping first, then a binding attempt for
            // each of the three push channels.
            case 100:
                searchOnTimer();
                refreshOnTimer();
                bindOnTimer(0);
                bindOnTimer(1);
                bindOnTimer(2);
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Installed as the native session notifier; every message falls to the default branch and is
     * ignored.
     */
    private Handler mSessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            default:
                break;
            }
        }
    };

    /**
     * Installed on the Baidu push receiver by registerBaiduPush and removed in onDestroy; a bind
     * result with arg1 0 hands the id in obj to sendRegIdToServer as channel 0, and any other
     * result is dropped.
     */
    private Handler mBCMPushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BaiduPushMessageReceiver.PUSH_ACTION_BIND:
                if (msg.arg1 == 0) {
                    // 注册成功
                    sendRegIdToServer(0, (String)msg.obj);
                }
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Handles native register replies. For what 0, arg1 0 saves and uploads the new id as channel
     * 2 and starts listening with it, while -5 listens with the install's unique id instead. For
     * what 1, a new id that differs from the stored one is uploaded, and -1 triggers a fresh
     * registration. Example: stored id A and reply id B lead to sendRegIdToServer(2, B), which
     * stores B and zeroes its time, so the upload happens at once.
     */
    private Handler mRegisterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (msg.arg1 == 0) {
                    String regID = msg.obj.toString();
                    Util.trace("newUser: " + regID);
                    sendRegIdToServer(2, regID);
                    JniIntf.native_listen(regID, getPassword());
                } else if (msg.arg1 == -5) {
                    JniIntf.native_listen(getUniqueID(), getPassword());
                }
                break;
            case 1:
                if (msg.arg1 == 0) {
                    String regID = msg.obj.toString();
                    String old = getRegisterId(2);
                    if (regID.compareTo(old) != 0) {
                        Util.trace("ExistUser: " + regID);
                        sendRegIdToServer(2, regID);
                    }
                } else if (msg.arg1 == -1) {
                    JniIntf.native_register_user(getUniqueID(), getPassword());
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * Set-up order: the list view is bound to the app's camera list first, then the native layer
     * is initialised and given its notifiers, and only then does registerP2P call
     * native_register_user, so its reply can reach mRegisterHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.main);
    	
        Appearance.app_button_selector = R.drawable.flat_selector;
    	addMenuItem(MENU_ID_ADDOPT, R.drawable.ic_new);
    	addMenuItem(MENU_ID_REFRESH, R.drawable.ic_refresh);
    	addMenuItem(MENU_ID_MORE, R.drawable.ic_about);
    	setWindowText(R.string.activity_name);

    	mApp = (JCameraApp)this.getApplication();
        if (mApp != null) {
        	mCameras = mApp.GetCameraList();
        }
        
        mListView = (ListView)this.findViewById(R.id.list_view);
        mAdapter = new JCameraListAdapter(this, mListView, mCameras);
        mListView.setAdapter(mAdapter);
        
        // A tap opens the live view on the tapped row's position, passed as "focused".
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		        if (mAdapter.getItem(position) != null) {
		        	mBundle.putSerializable("focused", position);
		        	mIntent.putExtras(mBundle);
					mIntent.setClass(MainActivity.this, LiveActivity.class);
					startActivity(mIntent); 
		        }
			}
        });
        
        mListView.setOnCreateContextMenuListener(menulistener);

        mApp.LoadCameraListIfNecessary();
        
        JniIntf.native_initialize(3);
        JniIntf.native_media_initialize(this);
        JniIntf.set_session_notifier(mSessionHandler);
        JniIntf.set_register_notifier(mRegisterHandler);

        // First tick one second from now, then one every second until stopTimer.
        startTimer(1000, 1000);
        DialogUtil.checkNetwork(this);
        
        // The "push" setting is created as 0 the first time; when it is above 0 the background
        // service runs and refreshes repeat every minute, otherwise the service is stopped.
        if (Util.getSharedInt(this, "push", -1) < 0) {
            Util.setSharedInt(this, "push", 0);
        }

        Intent intent = new Intent(this, JCameraService.class);
        if (Util.getSharedInt(this, "push") > 0) {
            startService(intent);
        }
        else {
            stopService(intent);
        }
        registerP2P();
        registerBaiduPush();
        registerGCM();
    }
    
    /**
     * Registers with GCM off the main thread and hands a non-null id to sendRegIdToServer as
     * channel 1; an IOException is caught and turned into a message that onPostExecute ignores.
     */
    public void registerGCM() {
        new AsyncTask<Void, String, String>() {
     
            @Override
            protected String doInBackground(Void... params) {
     
                String msg = "";
                try {
                    if (mGCMCtx == null) {
                        mGCMCtx = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }
                    String strRegId = mGCMCtx.register("YOUR_GCM_SENDER_ID");
                    if (strRegId != null) {
                        sendRegIdToServer(1, strRegId);
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
     
            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }
    
    public String getUniqueID() {
        String uniqueID = Util.getSharedString(this, "unique_id");
        if (uniqueID == null || uniqueID.isEmpty()) {
            uniqueID = Util.getUniqueID(this, "@jcamlive");
        }
        Util.setSharedString(this, "unique_id", uniqueID);

        return uniqueID;
    }
    
    /**
     * Like getUniqueID: a random password made once for this install and kept in shared settings.
     */
    public String getPassword() {
        String password = Util.getSharedString(this, "user_pwd");
        if (password == null || password.isEmpty()) {
            password = Util.getUniqueID(this, "");
            Util.setSharedString(this, "user_pwd", password);
        }
        return password;
    }
    
    /**
     * Registers a native user only while no channel 2 id is stored; the answer goes to the
     * register notifier set in onCreate.
     */
    public void registerP2P() {
        String registerId = getRegisterId(2);
        if (registerId == null || registerId.isEmpty()) {
            // 如果还没注册,则先注册用户
            Util.trace("Register Id is null, try Register User");
            JniIntf.native_register_user(getUniqueID(), getPassword());
        }
        Util.trace("regID: " + registerId);
    }
    
    public void registerBaiduPush() {
        // The handler is set before startWork so that the bind callback already has a receiver.
        BaiduPushMessageReceiver.setPushNotifierHandler(mBCMPushHandler);
        // 启动百度云推送服务。
        PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");

    }
    
    /**
     * Per-channel shared-settings keys are built as getPushAppID(appid) plus "_regid", "_regtime"
     * or "_listchanged".
     */
    private String getRegisterId(int appid) {
        return Util.getSharedString(
                this, JCameraApp.getPushAppID(appid) + "_regid"); 
    }

    private void setRegisterId(int appid, String strId) {
        Util.setSharedString(
                this, JCameraApp.getPushAppID(appid) + "_regid", strId);
    }

    private long getLastRegisterTime(int appid) {
        return Util.getSharedLong(
                this, JCameraApp.getPushAppID(appid) + "_regtime");
    }

    private void setLastRegisterTime(int appid, long time) {
        Util.setSharedLong(
                this, JCameraApp.getPushAppID(appid) + "_regtime", time);
    }
    
    /**
     * Defaults to 1, so a channel that has never bound counts as changed and is bound on the first
     * tick that finds a stored id.
     */
    private boolean getCameraListChanged(int appid) {
        return Util.getSharedInt(
                this, JCameraApp.getPushAppID(appid) + "_listchanged", 1) != 0;
    }
    
    private void setCameraListChanged(int appid, boolean flag) {
        Util.setSharedInt(
                this, JCameraApp.getPushAppID(appid) + "_listchanged", flag ? 1 : 0);
    }
    
    /**
     * These flags live only in memory and start false for each new activity instance.
     */
    private boolean getBindProcessing(int appid) {
        return bindingFlags[appid];
    }
    
    private void setBindProcessing(int appid, boolean flag) {
        bindingFlags[appid] = flag;
    }
    
    private boolean getBindPending(int appid) {
        return pendingFlags[appid];
    }
    
    private void setBindPending(int appid, boolean flag) {
        pendingFlags[appid] = flag;
    }

    /**
     * Stores a changed id and zeroes its time, so a new id is always uploaded; an unchanged id is
     * uploaded again only after a week. Example: a last success at T and a call at T + 604 800 000
     * ms sends again. Only a 200 reply records the send time, so after a failure the next call
     * retries.
     */
    private void sendRegIdToServer(int appid, String strId) {
        String strStoredId = getRegisterId(appid);
        long LastRegTime = getLastRegisterTime(appid);
        if (strId != null) {
            if (strStoredId == null || strStoredId.compareTo(strId) != 0) {
                setRegisterId(appid, strId);
                strStoredId = strId;
                // 新的ID需要每次都更新
                LastRegTime = 0;
            }
        }
        // The Date is built only for the trace line.
        Date date = new Date();
        date.setTime(LastRegTime);
        Util.trace("LastRegisterTime: " + CalendarUtil.convertDateTimeToString(date));
        final String strRegisterId = strStoredId;
        
        // 每隔一周重新更新一次regid(ms)
        if (LastRegTime == 0 ||
                Util.getSystemTick() - LastRegTime >= 7 * 24 * 60 * 60 * 1000) {

            new AsyncTask<Void, String, String>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected String doInBackground(Void... params) {
                    // Stays "404" when the request throws, so onPostExecute treats that case as a
                    // failure.
                    String strResponseCode = "404";
                    try {
                        HttpResponse response = SSLSocketFactoryEx.postRegisterId(strRegisterId, JCameraApp.getPushAppID(appid));
                        strResponseCode = String.valueOf(response.getStatusLine().getStatusCode());                            
                        Util.trace(strResponseCode);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return strResponseCode;
                }
                
                @Override
                protected void onPostExecute(String msg) {
                    // Runs on the main thread; any status other than 200 leaves the stored time as
                    // it was.
                    if (msg != null) {
                        if (Integer.valueOf(msg) == 200) {
                            setLastRegisterTime(appid, Util.getSystemTick());
                        }
                    }
                }
            }.execute(null, null, null);
        }
    }
    
    /**
     * Builds {"did": regID, "changed": true} and pushes it to every DID queued since the last
     * binding, then clears the queue. If the JSON cannot be built, content stays null, nothing is
     * sent and the queue is kept.
     */
    void postP2PNotify(String regID) {
        String content = null;
        JSONObject object = new JSONObject();
        try {
            object.put("did", regID);
            object.put("changed", true);
            content = object.toString();
        }
        catch (JSONException e) {
            
        }
        if (content != null && mNotifyList != null) {
            for (int i = 0; i < mNotifyList.size(); i++){
                JniIntf.native_push_data(mNotifyList.get(i), content);
            }
            mNotifyList.clear();
        }        
    }
    
    /**
     * A binding starts when the channel's changed flag or pending flag is set and no request is in
     * flight. AsyncTask.execute calls onPreExecute at once on this thread, so once the first
     * branch starts a binding, the second branch sees it in flight and leaves the pending flag for
     * a later tick.
     */
    private void bindOnTimer(int appid) {
        String strStoredId = getRegisterId(appid);
        if (getCameraListChanged(appid) && !getBindProcessing(appid)) {
            // 必须要有注册的Id
            if (strStoredId.length() > 0) {
                sendBindingToServer(appid);
            }
        }
        if (getBindPending(appid) && !getBindProcessing(appid)) {
            if (strStoredId.length() > 0) {
                sendBindingToServer(appid);
                setBindPending(appid, false);
            }
        }
    }
    
    /**
     * The id and parameters are captured on the main thread before the background request. A 200
     * reply clears the changed flag. Channel 2 then notifies the P2P devices whatever the reply
     * was, and the in-flight flag is cleared last so bindOnTimer can start the next binding.
     */
    private void sendBindingToServer(int appid) {
        final String strStoredId = getRegisterId(appid);
        final String bindParams = this.buildBindingParams();
        new AsyncTask<Void, String, String>() {

            @Override
            protected void onPreExecute() {
                // 启动绑定处理
                setBindProcessing(appid, true);
            }

            @Override
            protected String doInBackground(Void... params) {
                String strResponseCode = "404";
                try {
                    HttpResponse response = SSLSocketFactoryEx.postBinding(strStoredId, bindParams, JCameraApp.getPushAppID(appid));
                   
                    strResponseCode = String.valueOf(response.getStatusLine().getStatusCode());                            
                    Util.trace(strResponseCode);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                

                return strResponseCode;
            }
            
            @Override
            protected void onPostExecute(String msg) {
                if (msg != null) {
                    if (Integer.valueOf(msg) == 200) {
                        // A change made while this request ran has also set the pending flag
                        // through notifyCamListChanged, so clearing this flag does not lose that
                        // change.
                        setCameraListChanged(appid, false);
                    }
                }                
                if (appid == 2) {
                    // 通知P2P版的用户
                    postP2PNotify(getRegisterId(appid));
                }
                // 绑定处理结束
                setBindProcessing(appid, false);
            }
        }.execute(null, null, null);
    }
    
    /**
     * Joins with commas the trimmed DIDs and the URL-encoded id strings of cameras whose DID is
     * not empty, so the two lists stay aligned. Example: cameras ("A1", "cam one") and ("B2", "x")
     * give "did=A1,B2&alias=cam+one,x&dev_keys=". Without cameras the result is
     * "did=&alias=&dev_keys=".
     */
    private String buildBindingParams() {
        String strAliasSet = "";
        String strDidSet = "";
        String strKeySet = ""; // 这个先为空

        String str;
        
        int total = 0;
        if (mCameras != null) {
            total = mCameras.size();
        } 
        for(int i=0; i < total; i++) {
            str = mCameras.get(i).getDID().trim();
            if (str != null && !str.isEmpty()) {
                if (!strDidSet.isEmpty()) {
                    strDidSet += ","; 
                }
                strDidSet += str;
                
                str = mCameras.get(i).getIdStr();
                try {
                    str = URLEncoder.encode(str, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the raw, trimmed id string if UTF-8 is not available.
                    str = mCameras.get(i).getIdStr().trim();
                }
                if (!strAliasSet.isEmpty()) {
                    strAliasSet += ","; 
                }
                strAliasSet += str;
            }
        }      
        
        return "did=" + strDidSet + "&alias=" + strAliasSet 
                + "&dev_keys=" + strKeySet;
    } 
    
    /**
     * Queues the DID for the P2P notice (null is skipped) and marks all three channels changed. A
     * channel with a binding in flight is also marked pending, so the change is bound again after
     * that request ends.
     */
    private void notifyCamListChanged(String did) {
        if (did != null) {
            mNotifyList.add(did);
        }
        int[] appids = new int[] {0, 1, 2};
        for (int i = 0; i < appids.length; i++) {
            if (getBindProcessing(appids[i])) {
                // 如果正在绑定,就等回调再绑定
                setBindPending(appids[i], true);
            }
            setCameraListChanged(appids[i], true);
        }
    }
    
    /**
     * An existing Timer and TimerTask are reused. Each tick first posts message 100 to the main
     * thread, then does the session work on the timer thread.
     */
    public void startTimer(long delay, long interval) {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 100;
                    mSearchHandler.sendMessage(message);

                    // Step 1 runs one forced update that opens sessions. It then moves to step 2,
                    // where each tick only re-checks sessions until stopRefresh sets 0. The app's
                    // camera list is locked meanwhile, as the main thread locks it to change it.
                    if (mRefreshStep >= 1) {
                        synchronized (mApp.GetCameraList()) {
                            updateCameraState(mRefreshStep == 1, true);
                        }
                        setRefreshStep(2);
                    }
                }
            };
        }
        mTimer.schedule(mTimerTask, delay, interval);
    }

    /**
     * Called only from onDestroy; the search and refresh ticks end here.
     */
    public void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager)getSystemService(ns);
        // Clears the status-bar notification posted under the id R.string.app_name.
        nm.cancel(R.string.app_name);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }

    /**
     * Leaving the screen ends any search and sets the refresh step to 0, so timer ticks stop
     * opening and checking sessions.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	stopSearch(false);
    	stopRefresh();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // Takes back the session notifier if another screen replaced it while this one was hidden.
        if (JniIntf.get_session_notifier() != mSessionHandler) {
            JniIntf.set_session_notifier(mSessionHandler);
        }
        mAdapter.notifyDataSetInvalidated();
        // Zero makes the next tick start a background refresh even when the push setting is off.
        mLastRefreshTime = 0;
    }

    /**
     * Tears down in order: search and refresh end, the timer is cancelled, then the shared camera
     * list is cleared under its lock. Native notifiers are removed only if they still point at
     * this activity's handlers, so a handler another screen installed is kept.
     */
    @Override
    protected void onDestroy() { 
    	super.onDestroy();
    	stopSearch(false);
    	stopRefresh();
    	stopTimer();
    	if (mAdapter != null) {
    		mAdapter = null;
    	}
        if (mSearched != null) {
            mSearched.clear();
            mSearched = null;
        }
        if (mNotifyList != null) {
            mNotifyList.clear();
            mNotifyList = null;
        }
        
        mListView.setAdapter(null);
        synchronized (mApp.GetCameraList()) {
            mApp.ClearCameraList();
            
            if (mCameras != null){
            	mCameras = null;
            }
        }
        if (JniIntf.get_search_notifier2() == mSearchHandler) {
            JniIntf.set_search_notifier2(null);
        }
        if (JniIntf.get_session_notifier() == mSessionHandler) {
            JniIntf.set_session_notifier(null);
        }
        if (JniIntf.get_register_notifier() == mRegisterHandler) {
            JniIntf.set_register_notifier(null);
        }
        
        JniIntf.native_media_finalize();
        
        // 清除百度推送回调。
        BaiduPushMessageReceiver.setPushNotifierHandler(null);
    }

    /**
     * Set by the first back press and reset 2000 ms later by a posted Runnable; a second press
     * within that time exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed()
    {
        if (doubleBackToExitPressedOnce) {
            JniIntf.native_media_finalize();
            exitCurrentApp(true);
        } else {
            doubleBackToExitPressedOnce = true;
            DialogUtil.showToast(this, R.string.warningexit2);
            
            new Handler().postDelayed(new Runnable() {
 
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;                       
                }
            }, 2000);
        }
    }

    /**
     * A modify or add result carrying a DID of 1 to 32 characters marks the camera list changed. A
     * scan result of 1 to 32 characters opens the add editor prefilled with that string, and any
     * other scan result only shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode){
    	case MENU_ID_MODIFY:
    	case MENU_ID_ADDOPT:
            String did =  null;
            if (data != null) {
                did = data.getStringExtra("did"); 
            }
    		switch (resultCode) {
			case Activity.RESULT_OK:
                if (did != null) {
                    if (did.length()> 0 && did.length() <= 32) {
                        notifyCamListChanged(did);
                    }
                }
				break;
			default:
				break;
			}
    		break;
    	case MENU_ID_SCAN:
            String strCamString =  null;
            if (data != null) {
                strCamString = data.getStringExtra("qrcode"); 
            }
    	    switch (resultCode) {
            case Activity.RESULT_OK:
                if (strCamString != null && strCamString.length()> 0 && strCamString.length() <= 32) {
                    ShowCameraEditorDialog(4, -1, strCamString, null);
                }
                else {
                    DialogUtil.showToast(this, R.string.invalid_camera_info);
                }
                break;
            default:
                break;
            }
    	    break;
    	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The position comes from the long-pressed row and indexes both the adapter and mCameras.
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final int position = menuInfo.position;
        switch (item.getItemId()) {
        case MENU_ID_VIEW:
        	mBundle.putSerializable("focused", position);
        	mIntent.putExtras(mBundle);
        	mIntent.setClass(MainActivity.this, LiveActivity.class);
        	startActivity(mIntent); 
        	break;
        case MENU_ID_MODIFY:
        	mBundle.putSerializable("focused", position);
        	mBundle.putSerializable("view", WizardActivity.WIZARD_VIEW_TYPE_MODIFY);
        	mIntent.putExtras(mBundle);
        	mIntent.setClass(MainActivity.this, WizardActivity.class);
        	startActivityForResult(mIntent, item.getItemId());
        	break;
        // After confirmation this closes the camera's native session if one is open and deletes
        // its database row by unique id (an error is only printed). It then removes the entry
        // under the list's lock, which is the lock the timer thread holds while updating states,
        // and queues the DID for rebinding.
        case MENU_ID_DELETE:
            String delInfo = mAdapter.getItem(position).getName();
            final String did = mAdapter.getItem(position).getDID();
            if(delInfo == null || delInfo.length() <= 0)
            	delInfo = mAdapter.getItem(position).getDID();
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
        	adb.setTitle(R.string.del_camera);
        	adb.setMessage(R.string.del_camera_confirm);
        	adb.setNegativeButton(R.string.no, null); 
        	adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			if (mCameras.get(position).getSessionId() >= 0) {
        				JniIntf.native_close_session(
        						mCameras.get(position).getSessionId(), true);        				
                    }
        			try{//delete from database
        				DatabaseHelper.delete(MainActivity.this, 
        						(int)mCameras.get(position).getUniqueId());
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        			synchronized (mCameras) {
        				mCameras.remove(position);
        			}
        			mAdapter.notifyDataSetChanged();
                    notifyCamListChanged(did);
        			DialogUtil.showToast(MainActivity.this, R.string.del_camera_success);
        		}
        	}); 
        	adb.show(); 
        	break;
        case MENU_ID_MORE:
        	mBundle.putSerializable("focused", position);
        	mBundle.putSerializable("view", PrefrenceActivity.PREF_VIEW_TYPE_MORE);
        	mIntent.putExtras(mBundle);
        	mIntent.setClass(MainActivity.this, PrefrenceActivity.class);
        	startActivity(mIntent);
        	break;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Returns true for each id it handles and false otherwise. Search and refresh act as toggles:
     * a press while one is running stops it, and either is refused with a toast when no network is
     * available.
     */
    @Override
    public boolean onMenuItemSelected(int id){
    	switch(id){
    	case MENU_ID_MORE:
    	    mBundle.putSerializable("focused", 0);
            mBundle.putSerializable("view", PrefrenceActivity.PREF_VIEW_TYPE_APPINFO);
            mIntent.putExtras(mBundle);
            mIntent.setClass(MainActivity.this, PrefrenceActivity.class);
            startActivityForResult(mIntent, id);
            break;
    	case MENU_ID_ADDOPT:
    	case MENU_ID_ADD:
    	    showAddOpt();
    		break;
    	case MENU_ID_SCAN:
    	    mIntent.setClass(MainActivity.this, ScanActivity.class);
            startActivityForResult(mIntent, id);
            break;
    	case MENU_ID_SEARCH:
    	    if (!NetworkCheck.isNetworkAvailable(this)) {
                DialogUtil.showToast(this, R.string.warning_networkerror);
            }
    		else if (!mSearchEnabled)
    			startSearch();
    		else
    			stopSearch(true);
    		break;
    	case MENU_ID_REFRESH:
    		if (!NetworkCheck.isNetworkAvailable(this)) {
    		    DialogUtil.showToast(this, R.string.warning_networkerror);
    		}
    		else if (!mRefreshEnabled)
    			startRefresh(false);
    		else
    			stopRefresh();
    		break;
    	// Popup entries close the popup before acting.
    	case R.id.btn_about:
    		if (popupMenu != null) {
    			popupMenu.dismiss();
    		}
    	    mBundle.putSerializable("focused", 0);
            mBundle.putSerializable("view", PrefrenceActivity.PREF_VIEW_TYPE_APPINFO);
            mIntent.putExtras(mBundle);
            mIntent.setClass(MainActivity.this, PrefrenceActivity.class);
            startActivityForResult(mIntent, id);
    	    break;
    	case R.id.btn_exit:
    		if (popupMenu != null) {
    			popupMenu.dismiss();
    		}
    		AlertDialog.Builder adb = new AlertDialog.Builder(this);
        	adb.setTitle(R.string.app_name);
        	adb.setMessage(R.string.warningexit);
        	adb.setNegativeButton(R.string.no, null); 
        	adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
                    JniIntf.native_media_finalize();
                    // Exits, passing whether the push setting is on.
                    exitCurrentApp(Util.getSharedInt(MainActivity.this, "push") > 0);
        		}
        	}); 
        	adb.show();
    		break;
    	default:
    		return false;
    	}
    	return true;
    }

    /**
     * Opens the wizard in add mode with no camera focused (-1); MENU_ID_ADDOPT is used as the
     * request code so onActivityResult picks up the returned DID.
     */
    void showAddOpt() {
        mApp.cleanImortCamera();
        mBundle.putSerializable("focused", -1);
        mBundle.putSerializable("view", WizardActivity.WIZARD_VIEW_TYPE_ADDOPT);
        mIntent.putExtras(mBundle);
        mIntent.setClass(MainActivity.this, WizardActivity.class);
        startActivityForResult(mIntent, MENU_ID_ADDOPT);
    }
    
    /**
     * Writes name, DID and password. An update goes by the camera's unique id; an insert stores
     * the new row id back into the camera. A database error leaves the result at -1. The list
     * change is reported whether or not the write succeeded.
     */
    long SaveCamera(JCamera camera, boolean update) {
    	long save = -1;
    	ContentValues contentValue = new ContentValues();
        if (contentValue != null && camera != null) {
        	contentValue.put("cam_name", camera.getName());
            contentValue.put("cam_did", camera.getDID());
            contentValue.put("cam_pwd", camera.getPassword());
            try{
            	if (update) 
            		save = DatabaseHelper.update(this, 
            				"TabCameras", contentValue, 
            				(int)camera.getUniqueId());
            	else {
            		save = DatabaseHelper.insert(
            				this, "TabCameras", contentValue);
            		if (save >= 0) {
                		camera.setUniqueId(save);
                	}
            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
        notifyCamListChanged(camera.getDID());
        return save;
    }
    
    /**
     * Clears old results, routes native search results to mSearchHandler, starts the native search
     * and shows a searching dialog. The dialog is reused if one is still held, otherwise a new one
     * is created.
     */
    void startSearch() {
    	if(!mSearchEnabled)	{
    		mSearched.clear();
    		JniIntf.set_search_notifier2(mSearchHandler);
    		JniIntf.native_search_start(5000);
    		if (mSearchingDialog == null)
        		mSearchingDialog = DialogUtil.showDialog(this, 
        				getResources().getString(R.string.searchingfornew));
			else
				mSearchingDialog.show();
    		mSearchEnabled = true;
    		mSearchConfirm = false;
    		mSearchStartTime = Util.getSystemTick();
		}
    }
    
    /**
     * Does nothing unless a search is running. The manual flag only adds a "stopped" toast when
     * results were found; an empty result always shows the no-camera toast.
     */
    void stopSearch(boolean manual) {
    	if(mSearchEnabled){
    		JniIntf.native_search_stop();
    		if (mSearchingDialog != null){
				DialogUtil.dismissDialog(mSearchingDialog);
    			mSearchingDialog = null;
    		}
    		mSearchEnabled = false;
    		if(mSearched.size() <= 0){
        		DialogUtil.showToast(this, R.string.no_camera_found);
            }
            else {
            	mAdapter.notifyDataSetInvalidated();
            	if (manual) {
            		DialogUtil.showToast(this, R.string.stop_search);   
            	}
            }
    	}
    }
    
    void searchOnTimer() {
    }
        
    /**
     * Sets every camera to state 1, the state updateCameraState gives a session that opened or
     * checked with result 0, and sets step 1 so the next timer tick force-opens sessions. The flag
     * controls whether the spinner shows: a background refresh runs without it.
     */
    void startRefresh(boolean bRunningInBackground) {
    	if (!mRefreshEnabled)	{
    		showIndeterminateProgressbar(!bRunningInBackground);
    		mRefreshEnabled = true;
    		mRefreshStartTime = Util.getSystemTick();
    		mLastRefreshTime = Util.getSystemTick();
    		if (mCameras != null) {
    			for(int i=0; i<mCameras.size(); i++) {
    				if (mCameras.get(i).getState() != 1) {
    					mCameras.get(i).setState(1);
    				}
    			}
    		}
    		if (mAdapter != null) {
    			mAdapter.notifyDataSetInvalidated();
    		}
    		setRefreshStep(1);
		}
    }
    
    void stopRefresh() {
    	if (mRefreshEnabled) {
    		showIndeterminateProgressbar(false);
    		mRefreshEnabled = false;
    		setRefreshStep(0);
    	}
    }
    
    /**
     * Ends a running refresh after REFRESH_TIMEOUTS and redraws while it is at step 2. When idle
     * it does a light check and redraws only if something changed. Example: a refresh started at 0
     * s ends on the tick at 5 s; mLastRefreshTime is still 0 s, so the auto-refresh check below
     * waits until 60 s, and even then starts a refresh only if the push setting is on.
     */
    void refreshOnTimer() {
        if (mRefreshEnabled && 
            	Util.getSystemTick() - mRefreshStartTime >= REFRESH_TIMEOUTS)
    		stopRefresh();
    	else if (mRefreshEnabled) {
    		if (mRefreshStep == 2) {
    			// Refresh UI
    			mAdapter.notifyDataSetInvalidated();
    		}
    	}
    	else if (updateCameraState(false, false)) {
    		mAdapter.notifyDataSetInvalidated();
    	}
    	// Refresh every minute
    	if (!mRefreshEnabled && 
    			(mLastRefreshTime == 0 || 
    					Util.getSystemTick() - mLastRefreshTime >= AUTO_REFRESH_TIME)) {
    	    if (Util.getSharedInt(this, "push") > 0 || mLastRefreshTime == 0) {
    	        startRefresh(true);
    	    }
    	}
    }
    
    /**
     * Synchronized on the activity so the main and timer threads do not write at the same moment;
     * the timer task reads the step without this lock.
     */
    public synchronized void setRefreshStep(int value) {
    	if (mRefreshStep != value) {
    		mRefreshStep = value;
    	}
    }

    /**
     * Works in three modes and returns true if any session id or state changed. Forced mode opens
     * missing sessions and checks open ones: a check result above 0 gives 3, 0 gives 1, and a
     * negative result reopens the session. Check mode re-checks states 1 and 3. Plain mode, used
     * when idle, re-checks only state 1. In the last two modes a camera without a session gets 0.
     * Example: sid 5 in state 1 with a check result of -1 becomes 2 in check mode.
     */
    boolean updateCameraState(boolean forceRefresh, boolean check) {
    	int total = 0;
        boolean changed = false;
        int state, sid, rst;
        
    	if (mCameras != null) {
    		total = mCameras.size();
    	}
    	for(int i=0; i<total; i++) {
    		sid = mCameras.get(i).getSessionId();
    		if (forceRefresh) {
    			if (sid < 0) {
        			sid = JniIntf.native_open_session(
        					mCameras.get(i).getDID(), mCameras.get(i).getPassword());
        			// After an open attempt, a valid session id gives 1 and a failed open gives 2.
        			state = sid >= 0 ? 1 : 2;
        		} else {
                    rst = JniIntf.native_check_session(sid, mCameras.get(i).getDID());
                    if (rst > 0)
                        state = 3;
                    else if ( rst == 0)
                        state = 1;
        			else {
            				sid = JniIntf.native_open_session(
                					mCameras.get(i).getDID(), mCameras.get(i).getPassword());
            				state = sid >= 0 ? 1 : 2;
        			}
        		}
        		if (sid != mCameras.get(i).getSessionId()) {
        			mCameras.get(i).setSessionId(sid);
                    if (!changed)
                    	changed = true;
        		}
        		if (state != mCameras.get(i).getState()) {
        			mCameras.get(i).setState(state);
                    if (!changed)
                    	changed = true;
        		}
    		} else if (check) {
    			if (sid < 0) {
    				state = 0;
    			} else {
		    		state = mCameras.get(i).getState();
		    		switch (state) {
		    		case 1:
                        rst = JniIntf.native_check_session(sid, mCameras.get(i).getDID());
                        if (rst > 0)
                            state = 3;
		    			else if (rst < 0){
                            state = 2;
		    			} 
		    			break;
		    		case 3:
		    		    rst = JniIntf.native_check_session(sid, mCameras.get(i).getDID());
                        if (rst == 0)
                            state = 1;
		    			else if (rst < 0){
                            state = 2;
		    			} 
		    			break;
		    		default:
		    			break;
		    		}
    			}
        		if (state != mCameras.get(i).getState()) {
        			mCameras.get(i).setState(state);
                    if (!changed)
                    	changed = true;
        		}
    		} else {
    			if (sid < 0) {
    				state = 0;
    			} else {
    	    		state = mCameras.get(i).getState();
    	    		switch (state) {
    	    		case 1:
                        rst = JniIntf.native_check_session(sid, mCameras.get(i).getDID());
                        if (rst > 0) {
                        	state = 3;
                        }
    	    			else if (rst < 0){
                            state = 2;
    	    			} 
    	    			break;
    	    		default:
    	    			break;
    	    		}
    			}
        		if (state != mCameras.get(i).getState()) {
        			mCameras.get(i).setState(state);
                    if (!changed)
                    	changed = true;
        		}
    		}
    	}
    	
    	return changed;
    }
    
    /**
     * Linear scan using Util.CompareDID; returns the first matching index, or -1 when the list is
     * empty or has no match.
     */
    int FindCameraInSearchedList(String did) {
        int total = mSearched.size();
    	int i = 0;
        while (i < total) {
        	if (Util.CompareDID(mSearched.get(i).getDID(), did))
        		break;
        	i++;
        }
        return i >= total ? -1 : i;
    }
    
    /**
     * Same scan over the saved cameras, used to prevent duplicate entries.
     */
    int FindCameraInExistList(String did) {
        int total = mCameras.size();
    	int i = 0;
        while (i < total) {
        	if (Util.CompareDID(mCameras.get(i).getDID(), did))
        		break;
        	i++;
        }
        return i >= total ? -1 : i;
    }
    
    /**
     * DIDs in list order, so a picker index equals its index in mSearched; returns null when
     * nothing was found.
     */
    String[] getSearchedItems(){
    	int i, count = mSearched.size();
    	if (count > 0) {
    		String[] items = new String[count];
    		for(i = 0; i < count; i++) {
        		items[i] = mSearched.get(i).getDID();
        	}
    		return items;
    	}
    	return null;
    }
    
    /**
     * Picking a DID that is already saved only shows a toast. Any other pick sets mSearchConfirm,
     * which blocks new search results, and opens the add editor prefilled with that DID and name.
     */
    void ShowCameraSearchResult() {
        if(mSearched.size() > 0) {
            Dialog alertDialog = new AlertDialog.Builder(this). 
                setTitle(R.string.search_list).
                setItems(getSearchedItems(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SearchInfo info = mSearched.get(which);
                        if (FindCameraInExistList(info.getDID()) >= 0)
                        	DialogUtil.showToast(MainActivity.this, R.string.camera_exist);
                        else {
	                        mSearchConfirm = true;
	                        ShowCameraEditorDialog(4, -1, info.getDID(), info.getName());
                        }
                    }
                }).setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create(); 
            alertDialog.show();
        }
    }

    /**
     * Type 1 edits the camera at position and returns silently if there is none; any other type
     * prefills the DID and name given. Saving needs a non-empty DID and password and cuts the name
     * to 64, the DID to 32 and the password to 16 characters. Example: a 40-character DID keeps
     * its first 32 characters.
     */
    void ShowCameraEditorDialog(int type, int position, String did, String name) {
        JCamera camera = null;
        final View camInputView = LayoutInflater.
            from(MainActivity.this).inflate(R.layout.cam_input, null); 
        if (position >= 0)
        	camera = mCameras.get(position);
        if (type == 1) {
        	if (camera == null)
        		return;
        	((TextView)camInputView.findViewById(R.id.editTextName)).setText(camera.getName());
        	((TextView)camInputView.findViewById(R.id.editTextdid)).setText(camera.getDID());
        	((TextView)camInputView.findViewById(R.id.editTextpwd)).setText(camera.getPassword());
		} else {
        	((TextView)camInputView.findViewById(R.id.editTextdid)).setText(did);
        	((TextView)camInputView.findViewById(R.id.editTextName)).setText(name);
		}
            
        final JCamera editedCamera = camera;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);  
        Dialog dialog = builder.setTitle(
        		type == 1 ? R.string.modify_camera : R.string.add_camera).setView(
        				camInputView).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {  
        	public void onClick(DialogInterface dialog, int whichButton) {
        	    String strName = ((TextView)camInputView.findViewById(R.id.editTextName)).getText().toString();
            	String strDID = ((TextView)camInputView.findViewById(R.id.editTextdid)).getText().toString();
            	String strPWD = ((TextView)camInputView.findViewById(R.id.editTextpwd)).getText().toString();
            	if (strDID.length() > 0 && strPWD.length() > 0) {
            	    if (strName.length() > 64) {
            	        strName = strName.substring(0, 64);	
            	    }
            	    if (strDID.length() > 32) {
            	        strDID = strDID.substring(0, 32);	
            	    }
            	    if (strPWD.length() > 16) {
            	        strPWD = strPWD.substring(0, 16);	
            	    }
            		if (type == 1) {
            			editedCamera.setName(strName);
            			editedCamera.setDID(strDID);
            			editedCamera.setPassword(strPWD);
                    	if (SaveCamera(editedCamera, true) >= 0) {
                    		mAdapter.notifyDataSetChanged();
                    		DialogUtil.showToast(MainActivity.this, R.string.modify_camera_success);
                    	}
        			} else {
        				// An added DID that already exists updates that entry rather than adding a
        				// second one. Only a new camera is appended, under the list's lock, before
        				// it is saved.
        				JCamera newCam = null;
        				int position = FindCameraInExistList(strDID);
        				if (position >= 0)
        					newCam = mCameras.get(position);
        				else
        					newCam = new JCamera();
        				if (newCam != null) {	    					
    		            	newCam.setName(strName);
    		            	newCam.setDID(strDID);
    		            	newCam.setPassword(strPWD); 
    		            	if (position < 0) {
    		            		synchronized (mCameras) {
    		            			mCameras.add(newCam);
    		            		}
    		            	}
    			            if (SaveCamera(newCam, position >= 0) >= 0) {    	 
    		                	mAdapter.notifyDataSetChanged();
    		                	DialogUtil.showToast(MainActivity.this, R.string.add_camera_success);
    			            }
        				}
        			}
                    if (mSearchConfirm)
                    	mSearchConfirm = false;
            	}else{
            		DialogUtil.showToast(MainActivity.this, R.string.invalid_camera_info);
            	}
        	} 
        }).setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mSearchConfirm)
                	mSearchConfirm = false;
            }
        }).create();  
        dialog.show();  
    }

    /**
     * Built on first use by showPopupMenu and kept for later shows.
     */
    protected PopupWindow popupMenu = null;
    
    void showPopupMenu(View anchor, int w, int h){
    	if (popupMenu == null) {
    		popupMenu = createPopupMenu(R.layout.popupmenu, w, h);
    	}
    	if (popupMenu != null) {
    		popupMenu.showAsDropDown(anchor);
    	}    	
    }
    
    /**
     * Both buttons send their clicks to this activity. Setting a background drawable is what lets
     * PopupWindow's outside-touch setting dismiss the popup when the user taps elsewhere.
     */
    protected PopupWindow createPopupMenu(int layout, int w, int h) {

    	View v = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE))
        	.inflate(layout, null);
    	((Button)v.findViewById(R.id.btn_about)).setText(R.string.app_info);
    	v.findViewById(R.id.btn_about).setOnClickListener(this);
    	v.findViewById(R.id.btn_exit).setOnClickListener(this);
        PopupWindow popupMenu = new PopupWindow(
        		v, w, h, true);
        if (popupMenu != null) {
        	popupMenu.setBackgroundDrawable(new BitmapDrawable());
        	popupMenu.setFocusable(true);
        	popupMenu.setOutsideTouchable(true);
        	popupMenu.update();
        }
        return popupMenu;
    }
}
