/*
 * Receives the widget broadcasts and turns each refresh request into an update job. onUpdate,
 * onAppWidgetOptionsChanged and the custom ACTION_REFRESH broadcast all go through updateWidget,
 * which shows the loading state. If a user name is stored for that widget id, updateWidget hands
 * the id to ForegroundService on Android O and later, or to UpdateService before it. onDeleted and
 * onDisabled remove the stored entries.
 */
package com.jalvario;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

	String getStoredUsername(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String storedWidgetData = prefs.getString(String.valueOf(appWidgetId), "");
		Log.d("SteemWidget", "==> getStoredWidgetData: " + storedWidgetData);

		// The entry has the form name|token,token, and split puts the name first. A missing entry
		// "" splits to [""], so the result is "" rather than null.
		String[] storedWidgetDataArr = storedWidgetData.split("\\|");
		return storedWidgetDataArr[0];
	}

	/**
	 * Sent by BackgroundTaskBridge and by the refresh button that WidgetUpdateTask wires up;
	 * handled in onReceive.
	 */
	public static final String ACTION_REFRESH = "com.jalvario.ACTION_REFRESH";

	void updateWidget(Context context, AppWidgetManager widgetManager, int appWidgetId) {
		String username = getStoredUsername(context, appWidgetId);
		Log.d("SteemWidget", "===> username: " + username);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		remoteViews.setTextViewText(R.id.username, "@" + username);
		remoteViews.setViewVisibility(R.id.loading, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.refresh, View.GONE);

		Intent launchIntent = new Intent(context, MainActivity.class);
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The loading state is pushed before any work starts, so the widget shows it even when no
		// user name is stored.
		widgetManager.updateAppWidget(appWidgetId, remoteViews);

		if (username == null || username.isEmpty()) {
			// only update view
		} else {
			Intent serviceIntent = new Intent();
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// From Android O the id goes to a foreground service. Before it, the id goes to
			// UpdateService's job queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				serviceIntent.setClass(context, ForegroundService.class);
				context.startForegroundService(serviceIntent);
			} else {
				UpdateService.enqueueUpdate(context, serviceIntent);
			}
		}

	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Log.d("SteemWidget", "======================= onAppWidgetOptionsChanged() =======================");
		// Resizing or other option changes redraw the widget through the same path as a refresh.
		updateWidget(context, appWidgetManager, appWidgetId);
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("SteemWidget", "======================= onDeleted =======================");
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		for (int appWidgetId : appWidgetIds) {

			Log.d("SteemWidget", "delete: "+appWidgetId );

			// Each deleted widget loses only its own entry, keyed by its id as a string.
			editor
					.remove(String.valueOf(appWidgetId))
					.apply();

		}

		super.onDeleted(context, appWidgetIds);
	}

	//
	// 마지막 위젯까지 삭제되었을 때.
	//
	@Override
	public void onDisabled(Context context) {
		Log.d("SteemWidget", "======================= onDisabled() =======================");
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		// clear removes every key in this preferences file, not only the widget entries.
		editor.clear().apply();

		super.onDisabled(context);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("SteemWidget","======================= onReceive() =======================");
		// super handles the standard widget broadcasts first, dispatching to onUpdate, onDeleted
		// and the rest. The extras check below therefore only affects the custom action.
		super.onReceive(context, intent);
		final Bundle extras = intent.getExtras();
		if (extras == null)
			return;

		String action = intent.getAction();
		Log.d("SteemWidget",">>>> action: "+action);

		// A missing id yields -1, which updateWidget and the update task then use as the key "-1".
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		Log.d("SteemWidget",">>>> appWidgetId: "+appWidgetId);

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		if (ACTION_REFRESH.equals(action)) {
			updateWidget(context, widgetManager, appWidgetId);

		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("SteemWidget","======================= onUpdate() =======================");

		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

}
