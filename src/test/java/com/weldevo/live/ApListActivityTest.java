/*
 * Robolectric tests of ApListActivity reached through the wizard: Search, AP mode, then Next. A
 * CameraWebApi on port 18081 serves the NETWORKS list and records each settings request it
 * receives as a map in camera.settings. The tests check how the list is drawn, what a choice
 * sends, what happens with an empty password and an open network, and how the wizard moves on to
 * waiting for the green light. The third test starts no server at all, so loading has to end with
 * an empty list.
 */
package com.weldevo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraWebApi;

@RunWith(RobolectricTestRunner.class)
public class ApListActivityTest extends AppTestBase
{
	/**
	 * Three networks; only HomeNet has status "1", and the tests expect that row alone in red.
	 * Each network's encrypt value is checked against the security_mode that is sent for it.
	 */
	static final String NETWORKS = "[{\"ssid\":\"HomeNet\",\"encrypt\":\"6\",\"mode\":\"0\",\"signal\":\"80\",\"status\":\"1\"},"
			+ "{\"ssid\":\"Office 5G\",\"encrypt\":\"4\",\"mode\":\"0\",\"signal\":\"55\",\"status\":\"0\"},"
			+ "{\"ssid\":\"GuestWiFi\",\"encrypt\":\"1\",\"mode\":\"0\",\"signal\":\"40\",\"status\":\"0\"}]";
	/**
	 * Null in the test that starts no server; stopCamera checks for that.
	 */
	CameraWebApi camera;
	WizardActivity wizard;
	
	/**
	 * Stops the server after each test so the next one can bind port 18081 again.
	 */
	@After
	public void stopCamera()
	{
		if (camera != null)
			camera.stop();
	}
	
	/** From the wizard: Search, AP mode, Next; the list once loading ends. */
	ApListActivity openApList(int rows) throws Exception
	{
		// Uses WizardActivityTest's helper to bring up a wizard.
		wizard = new WizardActivityTest().openWizard();
		wizard.findViewById(WizardActivity.VIEW_CTLID_SEARCH).performClick();
		wizard.findViewById(WizardActivity.VIEW_CTLID_APMODE).performClick();
		wizard.findViewById(R.id.apply).performClick();
		// The list is built from the exact intent the wizard started for result, so it carries the
		// wizard's extras.
		ApListActivity apList = Robolectric.buildActivity(ApListActivity.class,
				shadowOf(wizard).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView)apList.findViewById(R.id.strlist);
		// Loading has ended once mLoadingDialog is null; waiting for the row count as well keeps
		// the list from being read before the adapter is filled. Ten seconds allows for the
		// network round trip.
		assertTrue(pumpUntil(() -> ReflectionHelpers.getField(apList, "mLoadingDialog") == null
				&& list.getAdapter().getCount() == rows, 10000));
		return apList;
	}
	
	TextView row(ApListActivity apList, int pos)
	{
		ListView list = (ListView)apList.findViewById(R.id.strlist);
		// A null convertView makes the adapter build a fresh row, so the text and colour come from
		// its data and not from a recycled view.
		return (TextView)list.getAdapter().getView(pos, null, list);
	}
	
	@Test
	public void setsChosenNetworkAndMovesToWaitForGreen() throws Exception
	{
		camera = new CameraWebApi(18081, NETWORKS);
		ApListActivity apList = openApList(3);
		assertEquals("HomeNet", row(apList, 0).getText().toString());
		assertEquals(Color.RED, row(apList, 0).getCurrentTextColor());
		assertTrue(Color.RED != row(apList, 1).getCurrentTextColor());
		
		// Picks Office 5G, which opens the password dialog.
		shadowOf((ListView)apList.findViewById(R.id.strlist)).performItemClick(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView)dialog.findViewById(R.id.edittextpwd)).setText("pa&ss=w 1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(apList::isFinishing, 10000));
		Map<String, String> set = camera.settings.get(0);
		assertEquals("Office 5G", set.get("ssid"));
		assertEquals("4", set.get("security_mode"));
		assertEquals("pa&ss=w 1", set.get("wpa_key"));
		
		// Hands ApListActivity's result back to the wizard, as the platform would after finish().
		shadowOf(wizard).receiveResult(apList.getIntent(), shadowOf(apList).getResultCode(), shadowOf(apList).getResultIntent());
		assertNotNull(wizard.findViewById(WizardActivity.VIEW_CTLID_HINTOFWAITGREEN));
		wizard.findViewById(R.id.apply).performClick();
		assertEquals(DevListActivity.class.getName(),
				shadowOf(wizard).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
	
	/**
	 * HomeNet asks for a password and refuses an empty one with a toast. GuestWiFi is expected to
	 * be sent at once, with security_mode "0" and no dialog.
	 */
	@Test
	public void openNetworkIsSetWithoutPasswordAndEmptyPasswordSendsNothing() throws Exception
	{
		camera = new CameraWebApi(18081, NETWORKS);
		ApListActivity apList = openApList(3);
		shadowOf((ListView)apList.findViewById(R.id.strlist)).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A condition that never holds simply runs the main loop for 300 ms, so any request the
		// empty password might have started would have time to reach the server.
		pumpUntil(() -> false, 300);
		assertEquals(apList.getString(R.string.invalid_pwd), ShadowToast.getTextOfLatestToast());
		
		shadowOf((ListView)apList.findViewById(R.id.strlist)).performItemClick(2);
		assertTrue(pumpUntil(apList::isFinishing, 10000));
		// Exactly one request arrived, from GuestWiFi, which shows the empty password sent
		// nothing.
		assertEquals(1, camera.settings.size());
		assertEquals("GuestWiFi", camera.settings.get(0).get("ssid"));
		assertEquals("0", camera.settings.get(0).get("security_mode"));
	}
	
	@Test
	public void cameraThatDoesNotAnswerLeavesListEmpty() throws Exception
	{
		// With no server answering, loading must still end, with zero rows, and the screen stays
		// open.
		ApListActivity apList = openApList(0);
		assertNull(ReflectionHelpers.getField(apList, "mLoadingDialog"));
		assertTrue(!apList.isFinishing());
	}
}
