/*
 * Runs one widget refresh per start as a foreground service, the route WidgetProvider takes from
 * Android O on. onCreate posts an ongoing, low-importance notification and calls startForeground
 * before the base setup. onHandleIntent then runs WidgetUpdateTask on the worker thread for the
 * widget id carried in the intent. The IntentService base queues the starts and stops itself after
 * the last intent is handled.
 */
package com.jalvario;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class ForegroundService extends IntentService {

	private final String logTag = getClass().getName();

	public ForegroundService() {
		super("ForegroundService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(logTag, "============= onBind =============");
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		Log.d(logTag, "============= onCreate =============");
		NotificationCompat.Builder notificationBuilder;
		// From Android O a notification needs a channel. Creating the channel again with the same
		// id on later starts is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "jalvario";
			String channelName = "SteemWidget Service Channel";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);
			notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		} else
			notificationBuilder = new NotificationCompat.Builder(this);

		notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setContentTitle(getString(R.string.app_name) + " Updating...");
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// Lights are the only default. Vibration and sound are cleared, so the ongoing
		// notification stays silent.
		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
		notificationBuilder.setVibrate(new long[]{-1});
		notificationBuilder.setVibrate(null);
		notificationBuilder.setSound(null);
		Notification notification = notificationBuilder.build();

		// Notification ID cannot be 0.
		startForeground(1, notification);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "============= onDestroy =============");
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			// The widget id is -1 when absent.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			// get() blocks this worker thread until the task's background fetch returns, so
			// onHandleIntent does not return, and the service does not stop, before the data is
			// in.
			new WidgetUpdateTask( getApplicationContext(), appWidgetId).execute().get();
		} catch (Exception e) {
			Log.d(logTag, "" ,e);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag, "============= onStartCommand =============");
		return super.onStartCommand(intent, flags, startId);
	}

}
