/*
 * Drives the home-screen widget. A 2x1 widget is created for ServersManWidget, and its MyService
 * is run to draw it. Clicks on its buttons go through that service, which logs in or out or opens
 * the main screen. Two shadows play the system's part: ImplicitServices lets implicit service
 * intents through below target SDK 21, and ProviderUpdates hands a provider-wide update to each
 * widget. After every click, runServices must run the services again for the click to take effect.
 */
package com.lorberex.serversman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ServersManWidgetTest.ProviderUpdates.class, ServersManWidgetTest.ImplicitServices.class })
public class ServersManWidgetTest extends ServerTestBase {

	/** As the platform does for apps that target SDK 19: implicit service intents are let through. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ImplicitServices extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// From target SDK 21 on, the shadow's usual check applies; below it the check is
			// skipped, so implicit intents start.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}

	/** The system's part Robolectric lacks: an update for the provider goes to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Views are kept per widget id, so the provider's update is sent on to every id of
			// that provider.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void buttonLogsInAndOutAndTopOpensMain() throws Exception {
		signUp(false);
		AppWidgetManager manager = AppWidgetManager.getInstance(context());
		int id = shadowOf(manager).createWidget(ServersManWidget.class, R.layout.serversman_widget_2x1);
		// The first run draws the widget, so its views and buttons exist before they are looked
		// up.
		runServices(ServersManWidget.MyService.class);
		View widget = shadowOf(manager).getViewFor(id);
		Button button = (Button) widget.findViewById(R.id.Button01);

		button.performClick();
		runServices(ServersManWidget.MyService.class, ServersManLighttpdService.class);
		// The first click still shows Login; only the second one starts logging in, as the next
		// assertion requires.
		assertEquals("Login", button.getText().toString());
		button.performClick();
		runServices(ServersManWidget.MyService.class, ServersManLighttpdService.class);
		assertEquals("Logging in…", button.getText().toString());
		idleUntil(() -> button.getText().toString().equals("Logout"));
		ImageView under = (ImageView) widget.findViewById(R.id.Button01_under);
		// The image under the button is blue while logged in and gray after logout.
		assertEquals(R.drawable.blue, shadowOf(under.getDrawable()).getCreatedFromResId());
		assertTrue(get("/" + node + "/").startsWith("200"));

		widget.findViewById(R.id.Button02).performClick();
		runServices(ServersManWidget.MyService.class);
		// Button02 starts ServersManMain from the application context.
		Intent top = shadowOf((android.app.Application) context()).getNextStartedActivity();
		assertEquals(ServersManMain.class.getName(), top.getComponent().getClassName());
		// the views the widget was last given, as a host that builds it anew shows them
		View fresh = ServersManWidget.remoteViews.apply(context(), null);
		assertEquals("Logout", ((Button) fresh.findViewById(R.id.Button01)).getText().toString());
		// as the system restarts the service
		Robolectric.buildService(ServersManWidget.MyService.class).create().get().onStart(null, 1);

		button.performClick();
		runServices(ServersManWidget.MyService.class, ServersManLighttpdService.class);
		idleUntil(() -> button.getText().toString().equals("Login"));
		assertEquals(R.drawable.gray, shadowOf(under.getDrawable()).getCreatedFromResId());
		// After logout the address is empty again.
		assertFalse(serving());
	}
}
