package com.weldevo.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: the launcher activity that the manifest names, with
 * JCameraApp as the application, then prints what the main screen shows once the first refresh
 * has run. -Dcameras="name/DID/password;..." saves cameras first, as a user would have.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		for (String camera : System.getProperty("cameras", "").split(";"))
		{
			String[] f = camera.split("/", -1);
			if (f.length == 3)
				saveCamera(f[0], f[1], f[2]);
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = (Class<? extends Activity>)Class.forName(launch.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(cls, launch).setup().get();
		pumpUntil(() -> false, 4000);
		System.out.println("application: " + main.getApplication().getClass().getName());
		System.out.println("title: " + ((TextView)main.findViewById(R.id.top_title)).getText());
		ViewGroup bar = (ViewGroup)main.findViewById(R.id.bottom_bar);
		for (int i = 0; i < bar.getChildCount(); i++)
			System.out.println("button: " + main.getResources().getResourceEntryName(
					shadowOf(((android.widget.ImageButton)bar.getChildAt(i)).getDrawable()).getCreatedFromResId()));
		ListView list = (ListView)main.findViewById(R.id.list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("camera: " + rowText(list, i));
	}
}
