/*
 * Lets the user set up one placed widget by entering a user name and checking at least one token,
 * and saves both under the widget's id. onCreate reads the widget id from the launching intent and
 * starts TokenLoadTask. That task first draws checkboxes from a token set cached in preferences,
 * then fetches the current set in the background and caches it. onClick validates the input and
 * writes the entry as name|token,token. It then returns RESULT_OK with the widget id and, before
 * Android O, also queues an immediate UpdateService run.
 */
package com.jalvario;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class AppWidgetConfigure extends android.support.v7.app.AppCompatActivity implements
		View.OnClickListener {

	private final String logTag = "AppWidgetConfigure";

	private SharedPreferences prefs;
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private EditText usernameInput;
	private Button okButton;
	private CheckBox[] tokenCheckBoxes;
	private ViewGroup checkboxContainer;
	/**
	 * The preferences file is named after the Java package of this class, not after
	 * Context.getPackageName().
	 */
	private final String packageName = getClass().getPackage().getName();
	private final String scotConfigKey = "KEY_SCOT_CONFIG";

	@Override
	public void onClick(View v) {
		String username = usernameInput.getText().toString();

		Log.d(logTag, ">>>>> username: " + username );
		if (username == null || username.isEmpty()) {
			Toast.makeText(this, "Username을 입력하세요.", Toast.LENGTH_SHORT)
					.show();

		} else {
			// Each checked box adds a leading comma, so with SCT and ZZZ checked the buffer is
			// ",SCT,ZZZ". An empty buffer therefore means nothing was checked.
			StringBuffer buffer = new StringBuffer();
			for (CheckBox checkBox : tokenCheckBoxes) {

				if (checkBox.isChecked()) {
					String str = checkBox.getText().toString();
					buffer.append(",");
					buffer.append(str);
				}
			}

			if (buffer.length() == 0) {

				Toast.makeText(this, "Token을 하나 이상 선택해주세요.", Toast.LENGTH_SHORT)
						.show();
			} else {
				// substring(1) drops the first comma. With the name user1 the stored value becomes
				// "user1|SCT,ZZZ", which WidgetUpdateTask splits on | and then on commas.
				String data = username + "|" + buffer.toString().substring(1);

				prefs.edit().putString(String.valueOf(appWidgetId), data)
			            .apply();

				// Update widget for the first time
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				// The host keeps the new widget only when the configure activity returns RESULT_OK
				// with the same widget id. The entry is written before this, so the update that
				// follows can read it.
				setResult(RESULT_OK, resultValue);

				// From Android O on nothing is queued here. Before it, UpdateService fetches and
				// draws the widget right away.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					Intent intent = new Intent();
					intent.putExtra("username", username);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							appWidgetId);
					UpdateService.enqueueUpdate(getApplicationContext(), intent);
				}

				finish();

			}
			
		}

	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.app_widget_configure);
		usernameInput = findViewById(R.id.input_username);
		okButton = findViewById(R.id.button_ok);
		okButton.setOnClickListener(this);
		checkboxContainer = findViewById(R.id.scot_checkbox_area);
		prefs = getSharedPreferences(packageName, MODE_PRIVATE);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Falls back to INVALID_APPWIDGET_ID when the extra is missing.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If this activity was started without an app widget ID, finish.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		new TokenLoadTask().execute();

	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and both go through
	 * renderTokenCheckBoxes. doInBackground only does the network fetch.
	 */
	class TokenLoadTask extends AsyncTask<Void, Void, Set<String>> {
		protected Set<String> doInBackground(Void... voids) {
			Set<String> tokens = null;
			try {
				SteemApi api = new SteemApi();
				JSONArray array = api.getGlobalProperties();
				Log.d(logTag, "==> [GetScotTokensAsync] array:" + array.toString());

				tokens = new HashSet<>();
				for (int i = 0, len = array.length(); i < len; i++) {
					// Only each entry's "token" field is kept, and the set drops duplicates. Any
					// exception makes the task return null, so nothing is cached or drawn.
					tokens.add(array.optJSONObject(i).optString("token"));
				}
			} catch (Exception e) {
				Log.e(logTag, "" ,e);
				return null;
			}

			return tokens;

		}

		public void renderTokenCheckBoxes(Set<String> tokens) {
				View loadingView = findViewById(R.id.configure_loading);
				Log.d(logTag, "===== render() ===="+loadingView.getVisibility());

				// The loading view works as a once-only flag: the first render hides it, so any
				// later call is skipped. With a cached set, onPreExecute draws that set, and the
				// fresh set from onPostExecute is only saved for the next opening.
				if (loadingView.getVisibility() == View.VISIBLE) {
					int i = 0;
					// Checkbox order follows the set's iteration order, which HashSet does not
					// fix.
					tokenCheckBoxes = new CheckBox[tokens.size()];
					for (String token : tokens) {
						tokenCheckBoxes[i] = new CheckBox(AppWidgetConfigure.this);
						tokenCheckBoxes[i].setText(token);
						checkboxContainer.addView(tokenCheckBoxes[i]);
						i++;
					}

					loadingView.setVisibility(View.GONE);
					okButton.setEnabled(true);
				}

		}

		protected void onPostExecute(Set<String> tokens) {
			if (tokens != null && tokens.size() > 0) {
				// An empty or failed fetch leaves the earlier cached set untouched.
				prefs.edit().putStringSet(scotConfigKey, tokens).apply();
				Log.d(logTag, "===== onPostExecute() For Render !!! ====");
				renderTokenCheckBoxes(tokens);
			}

		}

		protected void onPreExecute() {
			Set<String> tokens = prefs.getStringSet(scotConfigKey, null);
			Log.d(logTag, "===> [onPreExecute] tokens: "+tokens);

			if (tokens != null && tokens.size() > 0) {
				renderTokenCheckBoxes(tokens);
			}
		}

	}
}
