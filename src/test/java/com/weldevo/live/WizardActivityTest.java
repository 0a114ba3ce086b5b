/*
 * Robolectric tests for adding and editing cameras through WizardActivity and through
 * MainActivity's search and scan menus. In the wizard, cameras come from manual entry, LAN search
 * in DevListActivity, a QR scan in ScanActivity, or smart config over Wi-Fi. Results between
 * activities are not passed back on their own here, so each test hands them back with
 * receiveResult, using the intent that started the child activity. save needs main and
 * wizardRequest, which openWizard sets, and assertSaved checks a camera in three places: the app's
 * list, the database and the last row of the main list.
 */
package com.weldevo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirotro.util.DatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest extends AppTestBase
{
	/**
	 * Set by openWizard or by a test itself; save and assertSaved both use it.
	 */
	MainActivity main;
	ShadowActivity.IntentForResult wizardRequest;
	
	/**
	 * Clicks the add button on the main screen, takes the intent it started for a result, and
	 * builds the wizard from that intent, so the later result can be matched to this request.
	 */
	WizardActivity openWizard()
	{
		main = startMain().get();
		main.findViewById(MainActivity.MENU_ID_ADDOPT).performClick();
		wizardRequest = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(WizardActivity.class, wizardRequest.intent).setup().get();
	}
	
	/**
	 * Each form row is a composite view; its text box is the child with the widget library's
	 * edit_text id, not the row id itself.
	 */
	static void fill(Activity screen, int row, String text)
	{
		((EditText)screen.findViewById(row).findViewById(com.prirotro.widget.R.id.edit_text)).setText(text);
	}
	
	static String field(Activity screen, int row)
	{
		return ((EditText)screen.findViewById(row).findViewById(com.prirotro.widget.R.id.edit_text)).getText().toString();
	}
	
	/** Save, then OK on the message box; hands the result back to the main screen. */
	void save(WizardActivity wizard)
	{
		// Apply shows a message box, and OK on it finishes the wizard. The looper is idled so the
		// finish completes before its result code and intent are read.
		wizard.findViewById(R.id.apply).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wizard.isFinishing());
		shadowOf(main).receiveResult(wizardRequest.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
	}
	
	<T extends Activity> T startedFrom(Activity from, Class<T> cls)
	{
		// Fails fast if the next activity started for a result is not of the expected class, then
		// builds that activity from the same intent.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
	
	/**
	 * The new or renamed camera must be the last in the app's list. At least one database row must
	 * match both DID and name. The last row of the main list must start with "name | did".
	 */
	void assertSaved(String name, String did)
	{
		ArrayList<JCamera> cameras = app().GetCameraList();
		assertEquals(did, cameras.get(cameras.size() - 1).getDID());
		assertEquals(name, cameras.get(cameras.size() - 1).getName());
		boolean found = false;
		// Every database row is checked, so duplicate rows elsewhere would not fail this check.
		for (ContentValues row : DatabaseHelper.queryCameras(main))
			found |= did.equals(row.getAsString("cam_did")) && name.equals(row.getAsString("cam_name"));
		assertTrue(found);
		ListView list = (ListView)main.findViewById(R.id.list_view);
		assertTrue(rowText(list, list.getAdapter().getCount() - 1).startsWith(name + " | " + did));
	}
	
	@Test
	public void manualInputSavesCamera()
	{
		WizardActivity wizard = openWizard();
		wizard.findViewById(WizardActivity.VIEW_CTLID_INPUT).performClick();
		fill(wizard, WizardActivity.VIEW_CTLID_NAME, "Porch");
		fill(wizard, WizardActivity.VIEW_CTLID_DID, GOOD_DID);
		fill(wizard, WizardActivity.VIEW_CTLID_PWD, "admin123");
		save(wizard);
		assertEquals(GOOD_DID, shadowOf(wizard).getResultIntent().getStringExtra("did"));
		assertSaved("Porch", GOOD_DID);
	}
	
	@Test
	public void manualInputRejectsEmptyFieldsAndKnownDID()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		WizardActivity wizard = openWizard();
		wizard.findViewById(WizardActivity.VIEW_CTLID_INPUT).performClick();
		// Case i pairs an expected toast with the name/DID/password values in values[i]: an empty
		// DID gives invalid_camera_info, an empty password gives password_cantbenull, and an empty
		// name gives name_cantbenull. The last case, GOOD_DID in lower case, must give
		// camera_exist, so known DIDs are compared without regard to case.
		int[][] cases = {
			{ R.string.invalid_camera_info }, { R.string.password_cantbenull }, { R.string.name_cantbenull },
			{ R.string.camera_exist } };
		String[][] values = {
			{ "Porch", "", "pw" }, { "Porch", "NEW-1", "" }, { "", "NEW-1", "pw" }, { "Porch", GOOD_DID.toLowerCase(), "pw" } };
		for (int i = 0; i < cases.length; i++)
		{
			fill(wizard, WizardActivity.VIEW_CTLID_NAME, values[i][0]);
			fill(wizard, WizardActivity.VIEW_CTLID_DID, values[i][1]);
			fill(wizard, WizardActivity.VIEW_CTLID_PWD, values[i][2]);
			wizard.findViewById(R.id.apply).performClick();
			assertEquals(wizard.getString(cases[i][0]), ShadowToast.getTextOfLatestToast());
		}
		// None of the four rejected attempts may add a camera, either in memory or in the
		// database.
		assertEquals(1, app().GetCameraList().size());
		assertEquals(1, DatabaseHelper.queryCameras(wizard).size());
	}
	
	@Test
	public void modifyRenamesCamera()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		main = startMain().get();
		ListView list = (ListView)main.findViewById(R.id.list_view);
		// The menu item is subclassed so it carries AdapterContextMenuInfo for list position 0,
		// which is how the main screen picks the row to modify.
		main.onContextItemSelected(new RoboMenuItem(MainActivity.MENU_ID_MODIFY)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		});
		wizardRequest = shadowOf(main).getNextStartedActivityForResult();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, wizardRequest.intent).setup().get();
		// The wizard opened for a modify arrives with the existing camera's DID already filled in.
		assertEquals(GOOD_DID, field(wizard, WizardActivity.VIEW_CTLID_DID));
		fill(wizard, WizardActivity.VIEW_CTLID_NAME, "Back door");
		save(wizard);
		// The rename must update the one camera, not add a second.
		assertEquals(1, app().GetCameraList().size());
		assertSaved("Back door", GOOD_DID);
	}
	
	@Test
	public void lanSearchFillsPasswordForm()
	{
		WizardActivity wizard = openWizard();
		wizard.findViewById(WizardActivity.VIEW_CTLID_SEARCH).performClick();
		wizard.findViewById(WizardActivity.VIEW_CTLID_LANSEARCH).performClick();
		DevListActivity devices = startedFrom(wizard, DevListActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView)devices.findViewById(R.id.strlist);
		// The search lists three cameras after one idle. Refresh clears the list at once and
		// refills it only after the looper is idled again.
		assertEquals(3, list.getAdapter().getCount());
		devices.findViewById(R.id.refresh_btn).performClick();
		assertEquals(0, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is the camera with WRONG_PWD_DID; picking it finishes the device list and fills
		// the wizard's DID field.
		shadowOf(list).performItemClick(1);
		assertTrue(devices.isFinishing());
		shadowOf(wizard).receiveResult(devices.getIntent(), shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		assertEquals(WRONG_PWD_DID, field(wizard, WizardActivity.VIEW_CTLID_DID));
		fill(wizard, WizardActivity.VIEW_CTLID_NAME, "Garden");
		fill(wizard, WizardActivity.VIEW_CTLID_PWD, "admin456");
		save(wizard);
		assertSaved("Garden", WRONG_PWD_DID);
	}
	
	/** Shows a QR code of text to the scanner's camera as an NV21 preview frame. */
	static ScanActivity scan(ScanActivity scanner, String text) throws Exception
	{
		// The scanner's camera is read from its private mCamera field so a frame can be fed
		// straight to its preview callback.
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is a width*height luma plane followed by width*height/2 bytes of chroma,
		// which are left zero. For a 640x480 preview that is 460800 bytes, of which the first
		// 307200 are luma.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte)(code.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		return scanner;
	}
	
	@Test
	public void qrCodeFillsPasswordFormAndRejectsLongCode() throws Exception
	{
		WizardActivity wizard = openWizard();
		wizard.findViewById(WizardActivity.VIEW_CTLID_QRSCAN).performClick();
		ScanActivity scanner = scan(startedFrom(wizard, ScanActivity.class), "WDL-000003-LMNPQ");
		assertTrue(scanner.isFinishing());
		shadowOf(wizard).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals("WDL-000003-LMNPQ", field(wizard, WizardActivity.VIEW_CTLID_DID));
		
		wizard.onBackPressed();
		wizard.findViewById(WizardActivity.VIEW_CTLID_QRSCAN).performClick();
		// A 39-character code is rejected; the wizard shows the invalid_camera_info toast instead
		// of filling the DID.
		scanner = scan(startedFrom(wizard, ScanActivity.class), "WDL-000003-LMNPQ-0123456789-ABCDEFGHIJ");
		shadowOf(wizard).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals(wizard.getString(R.string.invalid_camera_info), ShadowToast.getTextOfLatestToast());
	}
	
	/**
	 * Sets the SSID that the application context's WifiManager reports as the current connection.
	 */
	void connectWifi(String ssid)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager)main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}
	
	/**
	 * Wi-Fi is set before smart config is chosen, because the access point row must show that
	 * SSID. The first apply opens the Wi-Fi form; the second starts the configuration with the
	 * typed password.
	 */
	WizardActivity smartConfig(String ssid)
	{
		WizardActivity wizard = openWizard();
		connectWifi(ssid);
		wizard.findViewById(WizardActivity.VIEW_CTLID_SEARCH).performClick();
		wizard.findViewById(WizardActivity.VIEW_CTLID_SMARTCFG).performClick();
		wizard.findViewById(R.id.apply).performClick();
		TextView apName = (TextView)wizard.findViewById(WizardActivity.VIEW_CTLID_WIFIAPNAME).findViewById(com.prirotro.widget.R.id.text_value);
		assertEquals(ssid, apName.getText().toString());
		fill(wizard, WizardActivity.VIEW_CTLID_WIFIAPPWD, "wifipass");
		wizard.findViewById(R.id.apply).performClick();
		return wizard;
	}
	
	@Test
	public void smartConfigFindsCamera()
	{
		WizardActivity wizard = smartConfig("HomeNet");
		// One idle is enough for the answer to fill the DID field with GOOD_DID.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GOOD_DID, field(wizard, WizardActivity.VIEW_CTLID_DID));
	}
	
	@Test
	public void smartConfigWithoutWifiFindsNone()
	{
		WizardActivity wizard = smartConfig("");
		// With an empty SSID no camera answers, and the test expects the no_camera_found toast
		// once 61 seconds of looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(wizard.getString(R.string.no_camera_found), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void mainLanSearchOffersCamerasAndSavesChosenOne()
	{
		main = startMain().get();
		main.onMenuItemSelected(MainActivity.MENU_ID_SEARCH);
		// Six seconds of looper time are allowed for the search to end and the result dialog to
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, found.getListView().getAdapter().getCount());
		// Item 2 is "WDL-000003-LMNPQ". The editor fills the DID, and the saved name "Garage" is
		// asserted without being typed, so the name must come from the search result.
		shadowOf(found).clickOnItem(2);
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WDL-000003-LMNPQ", ((TextView)editor.findViewById(R.id.editTextdid)).getText().toString());
		((TextView)editor.findViewById(R.id.editTextpwd)).setText("secret");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSaved("Garage", "WDL-000003-LMNPQ");
	}
	
	@Test
	public void mainScanOpensEditorWithCodeAndKnownDIDKeepsOneRow() throws Exception
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		main = startMain().get();
		main.onMenuItemSelected(MainActivity.MENU_ID_SCAN);
		ScanActivity scanner = scan(startedFrom(main, ScanActivity.class), GOOD_DID);
		shadowOf(main).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(GOOD_DID, ((TextView)editor.findViewById(R.id.editTextdid)).getText().toString());
		((TextView)editor.findViewById(R.id.editTextName)).setText("Porch");
		((TextView)editor.findViewById(R.id.editTextpwd)).setText("admin123");
		// Saving a scanned DID that is already known keeps a single camera and database row, and
		// the row takes the new name "Porch".
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, app().GetCameraList().size());
		assertEquals(1, DatabaseHelper.queryCameras(main).size());
		assertEquals("Porch", DatabaseHelper.queryCameras(main).get(0).getAsString("cam_name"));
	}
}
