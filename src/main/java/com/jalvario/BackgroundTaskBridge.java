/*
 * React Native module, exposed to JavaScript as BackgroundTaskBridge, that lets the app drive the
 * home-screen widgets of WidgetProvider. initializeWidgetBridge asks every placed widget to
 * refresh by broadcasting ACTION_REFRESH. pinWidgetToHomeScreen opens the system widget picker,
 * and taskResult replaces the views of all widgets with a fresh copy of the widget layout. Two
 * private helpers fetch a voting power over HTTP with a caller-supplied OkHttpClient and hand the
 * raw fields to VotingPower.calculateVotingPower.
 */
package com.jalvario;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundTaskBridge extends ReactContextBaseJavaModule {
    private static final String TAG = "SteemWidget";

    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    public BackgroundTaskBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    //
    // 스캇토큰 보팅파워를 가져온다.
    //
    private String getSCOTVotingPower(OkHttpClient client, String account) {
        // "0" is returned when the response is empty, has no SCT entry, or the call throws.
        String vp = "0";
        try {

            Request request = new Request.Builder()
                    .url("https://scot-api.steem-engine.com/@" + account)
                    .build();
            // execute() is synchronous and blocks the calling thread until the response arrives,
            // so this must not run on the main thread.
            Response response = client.newCall(request).execute();
            String result = response.body().string();

            if (result != null && !result.isEmpty()) {

                JSONObject object = new JSONObject(result);
                if (object.has("SCT")) {
                    JSONObject json = object.optJSONObject("SCT");
                    String lastVoteTime = json.optString("last_vote_time", "");
                    int votingPower = json.optInt("voting_power", 0);
                    // last_vote_time falls back to "" and voting_power to 0 when a field is
                    // missing. The returned string comes straight from VotingPower.
                    vp = VotingPower.calculateVotingPower(lastVoteTime, votingPower);
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "getSCOTVotingPower", e);
            Toast.makeText(getReactApplicationContext(), "ERROR "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return vp;
    }

    //
    // 스팀 보팅파워를 가져온다
    //
    private String getSteemVotingPower(OkHttpClient client, String account) {
        String vp = "0";

        try {
            // The account name becomes the single element of a list nested inside params. Below,
            // only the first element of result is read.
            String json = "{\"jsonrpc\":\"2.0\",\"method\":\"condenser_api.get_accounts\",\"params\":[[\"" + account + "\"]],\"id\": 1}";
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url("https://api.steemit.com")
                    .post(RequestBody.create(MediaType.parse("application/json"), json))
                    .build();
            Response response = client.newCall(request).execute();
            String result = response.body().string();
            if (result != null && !result.isEmpty()) {

                JSONObject object = new JSONObject(result);
                if (object.has("result")) {
                    JSONArray array = object.optJSONArray("result");
                    // An empty result array leaves vp at "0".
                    if (array.length() > 0) {
                        JSONObject first = array.optJSONObject(0);
                        String lastVoteTime = first.optString("last_vote_time", "");
                        int votingPower = first.optInt("voting_power", 0);
                        vp = VotingPower.calculateVotingPower(lastVoteTime, votingPower);
                    }

                }
            }

        } catch (Exception e) {
            Log.e(TAG, "getSCOTVotingPower", e);
            Toast.makeText(getReactApplicationContext(), "ERROR "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return vp;
    }

    @Override
    public String getName() {
        return "BackgroundTaskBridge";
    }

    @ReactMethod
    public void initializeWidgetBridge(ReadableMap config) {
        Log.d(TAG, "======================= initializeWidgetBridge() =======================");

        Context context = getReactApplicationContext();
        // The array is empty when no widget of this provider is placed, and then nothing is
        // broadcast.
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        // Sends ACTION_REFRESH to WidgetProvider for each placed widget, which onReceive handles
        // only with the widget id.
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction(WidgetProvider.ACTION_REFRESH);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.sendBroadcast(intent);
        }

    }

    /*
     Pin 위젯 띄우기
     */
    @ReactMethod
    public void pinWidgetToHomeScreen() {
        Context context = getReactApplicationContext();
        // The ComponentName names this app's WidgetProvider, so only its widget ids are listed.
        ComponentName myProvider = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myProvider);

        // The picker is opened for the first existing widget id of this provider. With no widget
        // placed there is no id to open it for.
        if (appWidgetIds.length == 0)
            return;
        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);
        // Started from the application context, so it needs a task of its own.
        pickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(pickIntent);
    }

    @ReactMethod
    public void taskResult(Boolean value) {
        // A fresh RemoteViews carries only the layout's defaults. updateAppWidget with a
        // ComponentName applies it to every placed instance, replacing whatever WidgetUpdateTask
        // drew.
        RemoteViews remoteViews = new RemoteViews(getReactApplicationContext().getPackageName(), R.layout.appwidget);

        // value only picks the log tag; both branches end in the same update.
        if (value) {
            Log.d("TASK_RESULT_TRUE", value.toString());

        } else {
            Log.d("TASK_RESULT_FALSE", value.toString());

        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getReactApplicationContext());
        ComponentName theWidget =
                new ComponentName(getReactApplicationContext(), WidgetProvider.class);
        appWidgetManager.updateAppWidget(theWidget, remoteViews);

    }

}
