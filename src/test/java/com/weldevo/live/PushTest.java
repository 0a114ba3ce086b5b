/*
 * Robolectric tests of push setup and delivery against a local PushServer, which is created fresh
 * before each test and stopped after it. Starting MainActivity with saved cameras should register
 * all three push channels and bind the camera list, using DIDs joined as "did" and names joined as
 * "alias". Adding a camera should bind again and push a change note to that camera through
 * JniIntf. A push broadcast for a listed camera should post a notification whose tap opens its
 * live view; any other message should post nothing.
 */
package com.weldevo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.prirotro.adpl.JniIntf;
import com.prirotro.util.Util;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase
{
	PushServer server;
	
	@Before
	public void startServer() throws Exception
	{
		server = new PushServer(18090);
	}
	
	@After
	public void stopServer()
	{
		server.stop();
	}
	
	/**
	 * True only when each of the three app ids has a binding whose "did" and "alias" strings equal
	 * the given comma-joined lists exactly, so order matters; a channel with no binding at all
	 * gives false.
	 */
	boolean boundTo(String dids, String aliases)
	{
		for (String appId : new String[] { "bdpush", "gcm", "p2p" })
		{
			Map<String, String> binding = server.bindings.get(appId);
			if (binding == null || !dids.equals(binding.get("did")) || !aliases.equals(binding.get("alias")))
				return false;
		}
		return true;
	}
	
	@Test
	public void startRegistersEveryChannelAndBindsTheList()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		// A camera with an empty name appears in the alias list under its DID, as the expected
		// "Front door," + UNKNOWN_DID shows.
		saveCamera("", UNKNOWN_DID, "x");
		MainActivity main = startMain().get();
		assertTrue(pumpUntil(() -> server.registered.size() == 3 && boundTo(GOOD_DID + "," + UNKNOWN_DID,
				"Front door," + UNKNOWN_DID), 10000));
		// The password must differ from "123456" and must come back the same from a second call.
		String password = main.getPassword();
		assertNotEquals("123456", password);
		assertEquals(password, main.getPassword());
		// For each channel, the id saved under appId + "_regid" in shared preferences must match
		// both what the server registered and the "reg_id" sent with the binding.
		for (int channel = 0; channel < 3; channel++)
		{
			String appId = JCameraApp.getPushAppID(channel);
			assertEquals(Util.getSharedString(main, appId + "_regid"), server.registered.get(appId));
			assertEquals(server.registered.get(appId), server.bindings.get(appId).get("reg_id"));
		}
	}
	
	@Test
	public void addingACameraBindsAgainAndNotifiesIt()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		MainActivity main = startMain().get();
		assertTrue(pumpUntil(() -> boundTo(GOOD_DID, "Front door"), 10000));
		main.onActivityResult(MainActivity.MENU_ID_SCAN, android.app.Activity.RESULT_OK,
				new Intent().putExtra("qrcode", "WDL-000003-LMNPQ"));
		android.app.AlertDialog editor = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((TextView)editor.findViewById(R.id.editTextName)).setText("Garage");
		((TextView)editor.findViewById(R.id.editTextpwd)).setText("secret");
		editor.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(pumpUntil(() -> boundTo(GOOD_DID + ",WDL-000003-LMNPQ", "Front door,Garage"), 10000));
		String p2pId = server.registered.get("p2p");
		// The id registered for "p2p" is sent as "did" in the push to the new camera, with
		// "changed" true.
		assertTrue(pumpUntil(() -> JniIntf.received.contains("push WDL-000003-LMNPQ {\"did\":\"" + p2pId + "\",\"changed\":true}"), 5000));
	}
	
	/**
	 * The broadcast is limited to this package, and the main looper is idled so the receiver runs
	 * before the caller asserts.
	 */
	void pushMessage(Context context, String message)
	{
		context.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE)
				.setPackage(context.getPackageName()).putExtra("message", message));
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	@Test
	public void messageForListedCameraNotifiesAndTapOpensItsLiveView()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		saveCamera("Garden", WRONG_PWD_DID, "admin456");
		MainActivity main = startMain().get();
		// The camera with the wrong password is still listed, so its message must produce a
		// notification.
		pushMessage(main, "{\"did\":\"" + WRONG_PWD_DID + "\",\"event\":1}");
		NotificationManager nm = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id R.string.app_name.
		Notification notification = shadowOf(nm).getNotification(R.string.app_name);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WRONG_PWD_DID, tap.getStringExtra("guest"));
		LiveActivity live = Robolectric.buildActivity(LiveActivity.class, tap).setup().get();
		assertEquals("Garden", ((TextView)live.findViewById(R.id.top_title)).getText().toString());
		// Opening the live view from the tap removes that notification.
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
	}
	
	@Test
	public void messageThatIsNotJsonOrNamesNoListedCameraPostsNothing()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		MainActivity main = startMain().get();
		// Plain text naming a listed DID and JSON naming an unlisted DID must both be ignored.
		pushMessage(main, "alarm at " + GOOD_DID);
		pushMessage(main, "{\"did\":\"" + UNKNOWN_DID + "\"}");
		NotificationManager nm = (NotificationManager)main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}
}
