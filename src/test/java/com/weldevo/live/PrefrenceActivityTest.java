/*
 * Robolectric tests of PrefrenceActivity in both of its modes. Each test opens it from the screen
 * the user would use: main's More button for app info, main's context menu or live's more button
 * for a camera. Values are read from the rows by their VIEW_CTLID_ ids. The storage row arrives
 * only after the device answers, so tests poll for it, and an unreachable camera must end in a
 * connect_fail dialog.
 */
package com.weldevo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefrenceActivityTest extends AppTestBase
{
	/**
	 * Checks that the next activity started is PrefrenceActivity, then builds it from that intent
	 * so the "view" extra is kept.
	 */
	static PrefrenceActivity openFrom(Activity from)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(PrefrenceActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PrefrenceActivity.class, intent).setup().get();
	}
	
	static String value(Activity screen, int row)
	{
		View view = screen.findViewById(row);
		// Returns null while the row has not been added, which lets a test poll until the storage
		// row appears.
		return view == null ? null : ((TextView)view.findViewById(com.prirotro.widget.R.id.text_value)).getText().toString();
	}
	
	static MainActivity moreFromContextMenu(int pos)
	{
		MainActivity main = startMain().get();
		ListView list = (ListView)main.findViewById(R.id.list_view);
		main.onContextItemSelected(new RoboMenuItem(MainActivity.MENU_ID_MORE)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				// The menu info points at the row at pos, as a long press on that row would.
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(pos), pos, pos);
			}
		});
		return main;
	}
	
	@Test
	public void moreButtonShowsAppNameAndVersion()
	{
		MainActivity main = startMain().get();
		main.findViewById(MainActivity.MENU_ID_MORE).performClick();
		PrefrenceActivity info = openFrom(main);
		// The app name and version are read from resources and the package info of the test build.
		assertEquals("Camera Live", value(info, PrefrenceActivity.VIEW_CTLID_NAME));
		assertEquals("1.0", value(info, PrefrenceActivity.VIEW_CTLID_VERSION));
	}
	
	@Test
	public void contextMenuMoreShowsCameraAndItsStorage()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		PrefrenceActivity more = openFrom(moreFromContextMenu(0));
		assertEquals("Front door", value(more, PrefrenceActivity.VIEW_CTLID_NAME));
		assertEquals(GOOD_DID, value(more, PrefrenceActivity.VIEW_CTLID_DID));
		// The device stub reports 16384 MB in total with space left, so the storage row shows the
		// number with " MB".
		assertTrue(pumpUntil(() -> "16384 MB".equals(value(more, PrefrenceActivity.VIEW_CTLID_STORAGE)), 8000));
	}
	
	@Test
	public void liveMoreButtonShowsCamera()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		LiveActivity live = LiveActivityTest.openLive(0).get();
		// The more button is only clicked once it is visible, after the live view has connected.
		assertTrue(pumpUntil(() -> live.findViewById(R.id.more_btn).getVisibility() == View.VISIBLE, 8000));
		live.findViewById(R.id.more_btn).performClick();
		PrefrenceActivity more = openFrom(live);
		assertEquals(GOOD_DID, value(more, PrefrenceActivity.VIEW_CTLID_DID));
		assertTrue(pumpUntil(() -> value(more, PrefrenceActivity.VIEW_CTLID_STORAGE) != null, 8000));
	}
	
	@Test
	public void unreachableCameraShowsConnectFail()
	{
		saveCamera("Nobody", UNKNOWN_DID, "x");
		PrefrenceActivity more = openFrom(moreFromContextMenu(0));
		// An unreachable camera must bring up a connect_fail dialog, while the rows added in
		// onCreate, such as the DID, stay on screen.
		assertTrue(pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
		TextView message = (TextView)ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertEquals(more.getString(R.string.connect_fail), message.getText().toString());
		assertNotNull(more.findViewById(PrefrenceActivity.VIEW_CTLID_DID));
	}
}
