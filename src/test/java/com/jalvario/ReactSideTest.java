/*
 * Checks the React Native side of the app under Robolectric with PhoneRun's helpers. The module
 * list gathered from the app's packages must hold BackgroundTaskBridge, and the launcher
 * activity's content must be a ReactRootView for the JS component jalvario. The bridge must queue
 * one update service per placed widget and pin the widget placed first.
 */
package com.jalvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactSideTest {

	@Test
	public void appStartListsTheBridgeModule() throws Exception {
		assertNotNull(PhoneRun.bridge());
	}

	@Test
	public void mainScreenIsReactRootForJalvario() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// getJSModuleName is not public, so it is read by reflection from the root view, which is
		// expected as the content's first child.
		Method getJSModuleName = ReactRootView.class.getDeclaredMethod("getJSModuleName");
		getJSModuleName.setAccessible(true);
		assertEquals("jalvario", getJSModuleName.invoke((ReactRootView) content.getChildAt(0)));
	}

	@Test
	public void bridgeRefreshesEachPlacedWidgetAndPinsTheFirst() throws Exception {
		PhoneRun.bridge().pinWidgetToHomeScreen();
		// With no widget placed yet, pinning starts no activity.
		assertNull(shadowOf(PhoneRun.app()).getNextStartedActivity());

		int first = PhoneRun.configuredWidget("alice|SCT");
		int second = PhoneRun.configuredWidget("bob|SCT");
		BackgroundTaskBridge bridge = PhoneRun.bridge();

		bridge.initializeWidgetBridge(null);
		shadowOf(Looper.getMainLooper()).idle();
		Set<Integer> updated = new HashSet<>();
		// Draining the queue into a set checks that each widget got an update, in any order; the
		// services are only collected, never run.
		for (Intent service; (service = shadowOf(PhoneRun.app()).getNextStartedService()) != null; ) {
			updated.add(service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
		assertEquals(Set.of(first, second), updated);
		// Because no service ran, the second widget still shows its username with the loading
		// state.
		assertEquals("@bob | loading", PhoneRun.widgetText(second));

		bridge.pinWidgetToHomeScreen();
		Intent picker = shadowOf(PhoneRun.app()).getNextStartedActivity();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.getAction());
		assertEquals(first, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
}
