/*
 * Runs a widget refresh through JobIntentService, the route used before Android O. enqueueUpdate
 * queues an intent carrying a widget id, and onHandleWork runs WidgetUpdateTask for it, blocking
 * until the background fetch returns.
 */
package com.jalvario;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class UpdateService extends JobIntentService {

	private final String logTag = "UpdateService";

	static void enqueueUpdate(Context context, Intent intent) {
		// JobIntentService needs the same job id, 1001 here, on every enqueue for this class.
		UpdateService.enqueueWork(context, UpdateService.class, 1001, intent);
	}

	final Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleWork(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			try {
				new WidgetUpdateTask(this, appWidgetId).execute().get();
			} catch (Exception e) {
				Log.e(logTag, "" ,e);
			}

	}

}
