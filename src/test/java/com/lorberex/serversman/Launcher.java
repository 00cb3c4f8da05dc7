package com.lorberex.serversman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, which plays the phone: starts the stand-in servers, opens
 * what the launcher intent names, follows the screens it hands over to, and prints the one that
 * stays. Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends TestBase {

	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context().getPackageName());
		ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity screen = start(intent);
		while (screen.isFinishing() && shadowOf(screen).peekNextStartedActivity() != null) {
			screen = next(screen);
		}
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		System.out.print(screenText(screen));
	}
}
