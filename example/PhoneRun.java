/*
 * Plays the phone's part around the app under Robolectric and prints each step. It places a
 * widget, fills and confirms the configuration screen, sends the update broadcast, runs the
 * services the app starts, taps refresh, and then calls the React Native bridge the way JS would.
 * The main looper runs queued work only when idled, so each helper that triggers app code idles
 * it, and waitFor keeps doing so until a condition holds. startStandIn must run before anything
 * that reaches the network, because it starts the SteemStub server and points both API URL
 * properties at it. WidgetJobsTest and ReactSideTest reuse these static helpers.
 */
package com.jalvario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.jalvario.stubs.SteemStub;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric, doing only what a phone does around it, against the
 * stand-in in stubs/. Not part of `mvn test`; the README runs it by name:
 * mvn -q test -Dtest=PhoneRun -Dwidget.user=alice -Dwidget.tokens=SCT,ZZAN
 * Its static methods are the phone's part, which the tests use too.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
	/**
	 * One server per JVM: the first startStandIn creates it and nothing stops it, so every later
	 * test in the run reuses the same port.
	 */
	private static SteemStub standIn;

	/** Starts the stand-in once and points SteemApi's settings at it. */
	static void startStandIn() throws Exception {
		if (standIn == null) {
			// Port 0 lets the system pick a free port, which url() reads back. The data file path
			// is relative, so the run must start from the project root.
			standIn = new SteemStub(0, Paths.get("stubs/steem-data.txt"));
		}
		// Both properties are set on every call, not only the first, so a test that aimed a
		// property at a dead address is undone by the next call.
		System.setProperty("steem.api.url", standIn.url());
		System.setProperty("scot.api.url", standIn.url());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until done holds, for at most 15 seconds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round idles the main looper, checks done and then sleeps 20 ms. Past 15000 ms it
		// returns without failing, which leaves the caller's own assertions to show the miss.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
		}
	}

	/** The launcher places a widget; the system sends it no update before it is configured. */
	static int placeWidget() {
		// The returned id is the key used for preferences, for EXTRA_APPWIDGET_ID and for
		// widgetView.
		return shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.appwidget);
	}

	/** The app's preferences file, where each widget's "username|tokens" entry is stored. */
	static SharedPreferences prefs() {
		return app().getSharedPreferences("com.jalvario", Context.MODE_PRIVATE);
	}

	/** A placed widget with the entry that the configuration screen stores, e.g. "alice|SCT". */
	static int configuredWidget(String data) {
		int appWidgetId = placeWidget();
		// commit writes synchronously, so the entry, keyed by the widget id as text, is in place
		// before any broadcast the caller sends next.
		prefs().edit().putString(String.valueOf(appWidgetId), data).commit();
		return appWidgetId;
	}

	/** The launcher opens the configuration screen for the widget, which then shows its token list. */
	static AppWidgetConfigure openConfiguration(int appWidgetId) throws InterruptedException {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// setup runs create, start and resume. The loading view turns GONE once the token list is
		// drawn, so the checkboxes exist when this returns.
		AppWidgetConfigure screen = Robolectric.buildActivity(AppWidgetConfigure.class, intent).setup().get();
		waitFor(() -> screen.findViewById(R.id.configure_loading).getVisibility() == View.GONE);
		return screen;
	}

	/** The user types the username, ticks the tokens and taps OK. */
	static void configure(AppWidgetConfigure screen, String username, List<String> tokens) {
		((EditText) screen.findViewById(R.id.input_username)).setText(username);
		// Every child of this area is cast to CheckBox. A box ends up ticked only when its label
		// equals a given token exactly, so boxes ticked by an earlier call are cleared.
		ViewGroup checkBoxes = screen.findViewById(R.id.scot_checkbox_area);
		for (int i = 0; i < checkBoxes.getChildCount(); i++) {
			CheckBox checkBox = (CheckBox) checkBoxes.getChildAt(i);
			checkBox.setChecked(tokens.contains(checkBox.getText().toString()));
		}
		// The click runs the screen's own checks: on failure the screen stays open with a toast,
		// and on success it finishes with a result.
		screen.findViewById(R.id.button_ok).performClick();
	}

	/** The system delivers a broadcast to the app. */
	static void broadcast(Intent intent) {
		// Making the intent explicit delivers it straight to WidgetProvider, and idling the looper
		// lets onReceive run before this returns.
		app().sendBroadcast(intent.setComponent(new ComponentName(app(), WidgetProvider.class)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system runs each service that the app started; the widgets redraw when they are done. */
	@SuppressWarnings("unchecked")
	static void runStartedServices(int... appWidgetIds) throws Exception {
		// getNextStartedService removes each intent from the queue, so every queued service runs
		// once, including any started while the loop runs. Each intent must name a component for
		// Class.forName.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// startCommand(0, 1) passes flags 0 and start id 1.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
		// Waits until no listed widget's text ends in loading. With no ids, allMatch on an empty
		// stream is true at once, so only one idle happens.
		waitFor(() -> Arrays.stream(appWidgetIds).allMatch(id -> !widgetText(id).endsWith("loading")));
	}

	static View widgetView(int appWidgetId) {
		// The view Robolectric inflated from the widget's latest RemoteViews.
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(appWidgetId);
	}

	/** What the widget shows, e.g. "@alice | STEEM 60.0% | SCT 85.0% | refresh". */
	static String widgetText(int appWidgetId) {
		View view = widgetView(appWidgetId);
		StringBuilder text = new StringBuilder(((TextView) view.findViewById(R.id.username)).getText());
		// Each row must hold symbol and vp views. An unconfigured widget with no rows and only the
		// loading view visible reads "@ | loading".
		ViewGroup rows = view.findViewById(R.id.charms_layout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			text.append(" | ").append(((TextView) row.findViewById(R.id.symbol)).getText())
					.append(' ').append(((TextView) row.findViewById(R.id.vp)).getText());
		}
		text.append(view.findViewById(R.id.loading).getVisibility() == View.VISIBLE ? " | loading" : "");
		text.append(view.findViewById(R.id.refresh).getVisibility() == View.VISIBLE ? " | refresh" : "");
		return text.toString();
	}

	/** The module JS reaches by name, gathered from the app's packages as React Native gathers them. */
	static BackgroundTaskBridge bridge() throws Exception {
		ReactNativeHost host = ((MainApplication) app()).getReactNativeHost();
		// getPackages is protected on ReactNativeHost, hence the reflection. It yields the same
		// package list the host itself gathers.
		Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
		getPackages.setAccessible(true);
		// Each call builds a new registry over a new ReactApplicationContext, so nothing is kept
		// between calls.
		NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(
				new ReactApplicationContext(app()), host.getReactInstanceManager());
		for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
			builder.processPackage((ReactPackage) reactPackage);
		}
		return (BackgroundTaskBridge) builder.build().getModule("BackgroundTaskBridge");
	}

	@Test
	public void run() throws Exception {
		startStandIn();
		// Defaults are alice and SCT,ZZAN. Tokens are split on bare commas and must match checkbox
		// labels exactly, so a space after a comma stays part of the name.
		String username = System.getProperty("widget.user", "alice");
		List<String> tokens = Arrays.asList(System.getProperty("widget.tokens", "SCT,ZZAN").split(","));

		int appWidgetId = placeWidget();
		System.out.println("Placed widget " + appWidgetId + ": " + widgetText(appWidgetId));
		AppWidgetConfigure screen = openConfiguration(appWidgetId);
		System.out.println("Configuration screen lists " + ((ViewGroup) screen.findViewById(R.id.scot_checkbox_area)).getChildCount()
				+ " tokens; typing \"" + username + "\", ticking " + tokens + ", tapping OK");
		configure(screen, username, tokens);
		// A failed check leaves the screen open, so the run prints the toast and stops there.
		if (!screen.isFinishing()) {
			System.out.println("Configuration screen stays open, toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		Intent result = shadowOf(screen).getResultIntent();
		System.out.println("Configuration done: " + (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "cancelled")
				+ " for widget " + result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// The broadcast only shows the loading state and queues the update service; the values
		// appear after runStartedServices.
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId}));
		System.out.println("After the update broadcast: " + widgetText(appWidgetId));
		runStartedServices(appWidgetId);
		System.out.println("After the update service: " + widgetText(appWidgetId));
		printToast();

		// The click fires the widget's refresh intent, and idling delivers the service start it
		// queues.
		widgetView(appWidgetId).findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Tapped refresh: " + widgetText(appWidgetId));
		runStartedServices(appWidgetId);
		System.out.println("After the update service: " + widgetText(appWidgetId));
		printToast();

		BackgroundTaskBridge bridge = bridge();
		// As ReactSideTest shows, this queues an update service for every placed widget;
		// runStartedServices below runs them.
		bridge.initializeWidgetBridge(null);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("JS initializeWidgetBridge: " + widgetText(appWidgetId));
		runStartedServices(appWidgetId);
		System.out.println("After the update service: " + widgetText(appWidgetId));
		bridge.pinWidgetToHomeScreen();
		// Takes the next activity start the bridge queued. ReactSideTest shows it is
		// ACTION_APPWIDGET_PICK for the first placed widget.
		Intent picker = shadowOf(app()).getNextStartedActivity();
		System.out.println("JS pinWidgetToHomeScreen started " + picker.getAction()
				+ " for widget " + picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		bridge.taskResult(true);
		System.out.println("JS taskResult(true) returned (its layout push is not visible under Robolectric)");
	}

	private static void printToast() {
		// The latest toast stays recorded for the rest of the run, so a toast from an earlier step
		// is printed again here.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
