/*
 * Robolectric tests of MainActivity, the camera list. Cameras saved to the database appear as rows
 * of "name | DID  status". Refresh opens a session per camera and updates each status, and the
 * tests wait for this with pumpUntil. Other tests cover the push setting, refresh without a
 * network, deleting through the context menu, dropping sessions when the app goes to the
 * background, and pressing back twice to exit.
 */
package com.weldevo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotro.util.DatabaseHelper;
import com.prirotro.util.Util;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase
{
	@Test
	public void startShowsTitleButtonsAndSavedCameras()
	{
		// A camera saved with an empty name is expected to show its DID in the name line.
		saveCamera("Front door", GOOD_DID, "admin123");
		saveCamera("", UNKNOWN_DID, "x");
		MainActivity main = startMain().get();
		assertEquals("My Cameras", ((TextView)main.findViewById(R.id.top_title)).getText().toString());
		LinearLayout bar = (LinearLayout)main.findViewById(R.id.bottom_bar);
		// The bottom bar must hold exactly add, refresh and more, in that order.
		assertEquals(3, bar.getChildCount());
		assertEquals(MainActivity.MENU_ID_ADDOPT, bar.getChildAt(0).getId());
		assertEquals(MainActivity.MENU_ID_REFRESH, bar.getChildAt(1).getId());
		assertEquals(MainActivity.MENU_ID_MORE, bar.getChildAt(2).getId());
		ListView list = (ListView)main.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Front door | " + GOOD_DID + "  Offline", rowText(list, 0));
		assertEquals(UNKNOWN_DID + " | " + UNKNOWN_DID + "  Offline", rowText(list, 1));
	}
	
	@Test
	public void refreshOpensSessionsAndShowsOnlineOrFailed()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		saveCamera("Garden", WRONG_PWD_DID, "wrong");
		saveCamera("Nobody", UNKNOWN_DID, "x");
		MainActivity main = startMain().get();
		// The good camera ends Online; a wrong password and an unknown DID both end Failed.
		main.findViewById(MainActivity.MENU_ID_REFRESH).performClick();
		ListView list = (ListView)main.findViewById(R.id.list_view);
		assertTrue(pumpUntil(() -> rowText(list, 0).endsWith("Online") && rowText(list, 1).endsWith("Failed")
				&& rowText(list, 2).endsWith("Failed"), 8000));
		assertTrue(app().GetCamera(0).getSessionId() >= 0);
	}
	
	@Test
	public void pushSettingKeepsTheServiceRunning()
	{
		// With push set to 1 before start, main is expected to start JCameraService and leave the
		// setting unchanged.
		Util.setSharedInt(app(), "push", 1);
		MainActivity main = startMain().get();
		assertEquals(1, Util.getSharedInt(main, "push"));
		assertEquals(JCameraService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}
	
	@Test
	public void refreshWithoutNetworkWarns()
	{
		MainActivity main = startMain().get();
		ConnectivityManager cm = (ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes refresh show the network-error toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(MainActivity.MENU_ID_REFRESH).performClick();
		assertEquals(main.getString(R.string.warning_networkerror), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void deleteRemovesRowRecordAndSession()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		saveCamera("Garden", WRONG_PWD_DID, "admin456");
		MainActivity main = startMain().get();
		ListView list = (ListView)main.findViewById(R.id.list_view);
		// Waits for camera 0 to reach state 3 so that it has a session to close.
		pumpUntil(() -> app().GetCamera(0).getState() == 3, 8000);
		int sid = app().GetCamera(0).getSessionId();
		assertTrue(sid >= 0);
		// The menu item is given position 0 through an AdapterContextMenuInfo, as a long press on
		// the first row would.
		main.onContextItemSelected(new RoboMenuItem(MainActivity.MENU_ID_DELETE)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		});
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pumpUntil(() -> list.getAdapter().getCount() == 1, 2000);
		assertEquals(main.getString(R.string.del_camera_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(rowText(list, 0).startsWith("Garden"));
		assertEquals(1, DatabaseHelper.queryCameras(main).size());
		// After deletion the old session must be closed in the native layer, not just removed from
		// the list.
		assertEquals(-1, com.prirotro.adpl.JniIntf.native_check_session(sid, GOOD_DID));
	}
	
	@Test
	public void backTwiceExitsAndBackgroundDropsSessions()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		pumpUntil(() -> app().GetCamera(0).getState() == 3, 8000);
		int sid = app().GetCamera(0).getSessionId();
		
		ActivityManager am = (ActivityManager)main.getSystemService(Context.ACTIVITY_SERVICE);
		// Marking the app's process as cached makes stop treat it as being in the background,
		// which drops every session: -1 in the app and in the native layer.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
				main.getPackageName(), 1, null);
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Arrays.asList(info));
		controller.pause().stop();
		assertEquals(-1, app().GetCamera(0).getSessionId());
		assertEquals(-1, com.prirotro.adpl.JniIntf.native_check_session(sid, GOOD_DID));
		
		controller.start().resume();
		// The first back only shows the warningexit2 toast; the second finishes the activity.
		main.onBackPressed();
		assertEquals(main.getString(R.string.warningexit2), ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
