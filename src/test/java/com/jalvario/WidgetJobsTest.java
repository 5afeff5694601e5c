/*
 * Exercises the widget's cycle under Robolectric against the SteemStub server: configuration
 * checks and saving, update broadcasts and the services they queue, refresh taps, removal cleanup
 * and the voting power arithmetic. Each test builds its scenario with PhoneRun's helpers, which
 * act as launcher and system. Results are read from preferences, the widget's drawn text, toasts
 * and notifications. The @Before step re-points both API URLs at the server, undoing tests that
 * aim them at a closed port.
 */
package com.jalvario;

import static com.jalvario.PhoneRun.app;
import static com.jalvario.PhoneRun.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	@Before
	public void pointAtStandIn() throws Exception {
		PhoneRun.startStandIn();
	}

	/**
	 * An update carrying several ids, which the provider handles per widget.
	 */
	private static Intent update(int... appWidgetIds) {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	}

	@Test
	public void configurationSavesUserAndTokensAndReturnsTheId() throws Exception {
		int appWidgetId = PhoneRun.placeWidget();
		AppWidgetConfigure screen = PhoneRun.openConfiguration(appWidgetId);
		PhoneRun.configure(screen, "alice", Arrays.asList("SCT", "ZZAN"));

		// The entry is "username|tokens"; split takes a regex, so the pipe is escaped. Tokens are
		// compared as a set because their saved order need not follow the ticking order.
		String[] saved = prefs().getString(String.valueOf(appWidgetId), "").split("\\|");
		assertEquals("alice", saved[0]);
		assertEquals(Set.of("SCT", "ZZAN"), Set.of(saved[1].split(",")));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(appWidgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void configurationRefusesEmptyUsernameOrNoTokenOrNoWidgetId() throws Exception {
		int appWidgetId = PhoneRun.placeWidget();
		AppWidgetConfigure screen = PhoneRun.openConfiguration(appWidgetId);
		PhoneRun.configure(screen, "", Arrays.asList("SCT"));
		// The empty username is checked before the empty token selection; neither failure stores
		// an entry or finishes the screen.
		assertEquals("Username을 입력하세요.", ShadowToast.getTextOfLatestToast());
		PhoneRun.configure(screen, "alice", Arrays.asList());
		assertEquals("Token을 하나 이상 선택해주세요.", ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString(String.valueOf(appWidgetId), null));
		assertFalse(screen.isFinishing());

		// A configuration screen opened without a widget id finishes at once.
		assertTrue(Robolectric.buildActivity(AppWidgetConfigure.class).setup().get().isFinishing());
	}

	@Test
	public void configurationDrawsTheCachedTokenListWhenTheServerIsDown() throws Exception {
		PhoneRun.openConfiguration(PhoneRun.placeWidget());
		// The first screen loaded the token list from the server. Port 1 on the loopback address
		// has no listener, so the second screen's 4 boxes come from what the first load kept.
		System.setProperty("scot.api.url", "http://127.0.0.1:1");
		AppWidgetConfigure screen = PhoneRun.openConfiguration(PhoneRun.placeWidget());
		assertEquals(4, ((ViewGroup) screen.findViewById(R.id.scot_checkbox_area)).getChildCount());
	}

	@Test
	public void updateAndRefreshShowSteemAndChosenTokensPerWidget() throws Exception {
		int alice = PhoneRun.configuredWidget("alice|ZZAN,SCT");
		int bob = PhoneRun.configuredWidget("bob|SCT");
		PhoneRun.broadcast(update(alice, bob));
		// Before any service runs, the widget shows only its username and the loading state.
		assertEquals("@alice | loading", PhoneRun.widgetText(alice));

		PhoneRun.runStartedServices(alice, bob);
		// Rows start with STEEM and show SCT before ZZAN, although alice's entry lists ZZAN first.
		assertEquals("@alice | STEEM 60.0% | SCT 85.0% | ZZAN 30.0% | refresh", PhoneRun.widgetText(alice));
		assertEquals("@bob | STEEM 99.9% | SCT 30.0% | refresh", PhoneRun.widgetText(bob));
		// The update runs with a notification titled this, as a foreground service posts.
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		assertEquals("jalvario Updating...", shadowOf(notifications).getAllNotifications().get(0)
				.extras.getString("android.title"));

		// The tap queues a service carrying only bob's id.
		PhoneRun.widgetView(bob).findViewById(R.id.refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(bob, shadowOf(app()).peekNextStartedService().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		PhoneRun.runStartedServices(bob);
		assertEquals("@bob | STEEM 99.9% | SCT 30.0% | refresh", PhoneRun.widgetText(bob));
	}

	@Test
	public void updateWithoutUserOnlyLoadsAndUnknownUserOrDownServerShowZero() throws Exception {
		// A widget with no entry draws "@ | loading" and queues no service.
		int unconfigured = PhoneRun.placeWidget();
		PhoneRun.broadcast(update(unconfigured));
		assertEquals("@ | loading", PhoneRun.widgetText(unconfigured));
		assertNull(shadowOf(app()).getNextStartedService());
		int removed = PhoneRun.configuredWidget("alice|SCT");
		PhoneRun.broadcast(update(removed));
		PhoneRun.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
		// The update was queued before the deletion, so handling it afterwards finds no entry and
		// leaves the widget loading.
		Robolectric.buildService(ForegroundService.class).create().get().onHandleIntent(shadowOf(app()).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("@ | loading", PhoneRun.widgetText(removed));

		// An options change also triggers an update. An account the server does not know gives 0%
		// in every row, with no toast.
		int nobody = PhoneRun.configuredWidget("nobody|SCT");
		PhoneRun.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nobody)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
		PhoneRun.runStartedServices(nobody);
		assertEquals("@nobody | STEEM 0% | SCT 0% | refresh", PhoneRun.widgetText(nobody));
		assertNull(ShadowToast.getTextOfLatestToast());

		// With the Steem API unreachable, STEEM reads 0%, the SCT row is absent and an ERROR toast
		// is shown.
		System.setProperty("steem.api.url", "http://127.0.0.1:1");
		int alice = PhoneRun.configuredWidget("alice|SCT");
		PhoneRun.broadcast(update(alice));
		PhoneRun.runStartedServices(alice);
		assertEquals("@alice | STEEM 0% | refresh", PhoneRun.widgetText(alice));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: "));
	}

	@Test
	public void updateBelowOreoRunsInUpdateService() throws Exception {
		int appWidgetId = PhoneRun.configuredWidget("bob|SCT");
		// onHandleWork is called directly; its result arrives later, so waitFor idles the looper
		// until refresh shows.
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		service.onHandleWork(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		PhoneRun.waitFor(() -> PhoneRun.widgetText(appWidgetId).endsWith("refresh"));
		assertEquals("@bob | STEEM 99.9% | SCT 30.0% | refresh", PhoneRun.widgetText(appWidgetId));
	}

	@Test
	public void removalDropsDeletedEntriesAndTheLastClearsAll() {
		int first = PhoneRun.configuredWidget("alice|SCT");
		int second = PhoneRun.configuredWidget("bob|SCT");
		// Deletion drops only that widget's entry, while the disabled broadcast for the last
		// widget empties the whole preferences file.
		PhoneRun.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
		assertFalse(prefs().contains(String.valueOf(first)));
		assertTrue(prefs().contains(String.valueOf(second)));

		PhoneRun.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(prefs().getAll().isEmpty());
	}

	/**
	 * Formats now minus the given seconds in UTC without a zone, the same form SteemStub sends.
	 */
	private static String secondsAgo(long seconds) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(new Date(System.currentTimeMillis() - seconds * 1000));
	}

	@Test
	public void votingPowerRegeneratesFromLastVoteCappedAtFull() {
		// The expected values fit linear regeneration. 5000 + 10000·43200/432000 = 6000 is shown
		// as 60.0, and with 864000 as the third argument, 2000 + 10000·86400/864000 = 3000 is
		// shown as 30.0. 9500 plus a full 432000 s is capped at 10000, and an unparsable time
		// gives "0".
		assertEquals("60.0", VotingPower.calculateVotingPower(secondsAgo(43200), 5000));
		assertEquals("30.0", VotingPower.calculateVotingPower(secondsAgo(86400), 2000, 864000));
		assertEquals("100.0", VotingPower.calculateVotingPower(secondsAgo(432000), 9500));
		assertEquals("0", VotingPower.calculateVotingPower("not a time", 5000));
	}
}
