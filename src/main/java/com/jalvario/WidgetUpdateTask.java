/*
 * Refreshes one widget: reads the stored name and token list, fetches voting powers in the
 * background and draws one row per value. onPreExecute builds the shared views field with the name
 * and the loading state, and doInBackground calls fetchVotingPower. onPostExecute passes the
 * Account to renderWidget, which fills the rows, wires the refresh button and hides the loading
 * state. AsyncTask's call order makes sure views exists before renderWidget uses it.
 */
package com.jalvario;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalvario.model.Account;
import com.jalvario.model.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetUpdateTask extends AsyncTask<Void,Void,Account> {

	private final String logTag = "SteemAsyncTask";
	private Context context;
	private int appWidgetId;
	private AppWidgetManager widgetManager;
	private RemoteViews views;
	private String username;
	private String[] tokens;

	public WidgetUpdateTask(Context context, int appWidgetId) {
		this.context = context;
		this.appWidgetId = appWidgetId;
		this.widgetManager = AppWidgetManager.getInstance(context);
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String storedWidgetData = prefs.getString(String.valueOf(appWidgetId), "");
		Log.d(logTag, "===> storedWidgetData: " + storedWidgetData);
		String[] storedWidgetDataArr = storedWidgetData.split("\\|");
		this.username = storedWidgetDataArr[0];
		// "user1|SCT,ZZZ" gives user1 and [SCT, ZZZ]. An entry with no part after |, including the
		// empty one, falls back to SCT alone.
		this.tokens = storedWidgetDataArr.length > 1 ? storedWidgetDataArr[1].split(",") : new String[]{"SCT"};

		Log.d(logTag, "===> username: " + username);
		Log.d(logTag, "===> tokens: " + tokens);
	}

	/**
	 * Each row is a separate RemoteViews of the charm_vp layout, which renderWidget adds as a
	 * child of charms_layout.
	 */
	RemoteViews buildChartRow(String token, String vp) {
		RemoteViews charmView = new RemoteViews(context.getPackageName(), R.layout.charm_vp);
		charmView.setTextViewText(R.id.symbol, token );
		charmView.setTextViewText(R.id.vp, vp + "%" );
		return charmView;
	}

	protected Account fetchVotingPower(Void ...params) {
		// Returns null without any network call when no name is stored, which renderWidget treats
		// as nothing to draw.
		if (username == null || username.isEmpty()) {
			return null;
		}
		Account account = null;
		String steem = "0";
		ArrayList<Token> scots = new ArrayList<>();
		try {
			SteemApi steemApi = new SteemApi();
			steem = steemApi.getVotingPower(username);
			Log.d(logTag, ">>>>>> " + username +", steem: "+steem);

			ArrayList<Token> chosenTokens = new ArrayList<>();
			JSONArray array = steemApi.getGlobalProperties();
			List<String> allowedTokens = Arrays.asList(tokens);
			for (int i = 0, len = array.length(); i < len; i++) {
				JSONObject obj = array.optJSONObject(i);
				Token token = new Token(obj);
				// Only the tokens the user checked are kept, in the order the global properties
				// list them. A checked token missing from that list is dropped.
				if (allowedTokens.contains(token.token) ) {
					chosenTokens.add(token);
				}
			}

			scots = steemApi.updateVotingPowers(username, chosenTokens);
			Log.d(logTag, ">>>>>> " + username+", scots: "+scots.toString());
			account = new Account(null, username, steem, scots);

		} catch (Exception err) {
			Log.e("ERROR", "initializeWidgetBridge" ,err);
			// The error message goes in as account.errorMessage. renderWidget toasts it when
			// non-empty. scots stays empty when the failure came before the token fetch.
			account = new Account(err.getMessage(), username, steem, scots);
		}
		return account;
	}

	protected void renderWidget(Account account) {
		// A cancelled task, or one without a stored username (no account), leaves the widget in
		// its loading state.
		if (isCancelled() || account == null)
			return;
		// Clearing first means the rows added below are the only children of charms_layout after
		// the update.
		views.removeAllViews(R.id.charms_layout);
		// The STEEM row always comes first, followed by one row per token in the order the fetch
		// returned them.
		views.addView(R.id.charms_layout, buildChartRow("STEEM", account.votingPower));
		for (Token token: account.tokens) {
			views.addView(R.id.charms_layout, buildChartRow(token.token, token.getVotingPower()));
		}


		// Click to refresh
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(WidgetProvider.ACTION_REFRESH);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using the widget id as request code keeps one PendingIntent per widget. Intents that
		// differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite one
		// widget's id with another's.
		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.refresh, pendingIntent);
		views.setViewVisibility(R.id.refresh, View.VISIBLE);
		views.setViewVisibility(R.id.loading, View.GONE);

		widgetManager.updateAppWidget(appWidgetId, views);

		if (account.errorMessage != null && !account.errorMessage.isEmpty()) {
			Toast.makeText(context, "ERROR: " + account.errorMessage, Toast.LENGTH_LONG).show();
		}

	}
	@Override
	protected Account doInBackground(Void... voids) {
		return fetchVotingPower();
	}

	@Override
	protected void onPostExecute(Account resp) {
		renderWidget(resp);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Runs on the thread that calls execute(). The name and the loading state are shown before
		// the fetch starts.
		views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		views.setTextViewText(R.id.username, "@" + username);
		views.setViewVisibility(R.id.loading, View.VISIBLE);
		views.setViewVisibility(R.id.refresh, View.GONE);
		widgetManager.updateAppWidget(appWidgetId, views);

	}
}
