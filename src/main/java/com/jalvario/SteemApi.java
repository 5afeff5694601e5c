/*
 * Fetches voting power for a Steem account from two HTTP JSON services and turns it into
 * percentage strings through VotingPower. getVotingPower posts a JSON-RPC get_accounts call to the
 * Steem endpoint. updateVotingPowers GETs the account's document from the second service and fills
 * each Token in place. getGlobalProperties GETs that service's config array. All three calls share
 * one client and block until they get a response, and each logs a failure before rethrowing it to
 * the caller.
 */
package com.jalvario;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvario.model.Token;

public class SteemApi {
    private final String logTag = "SteemHelper";
    // Settings: the system properties steem.api.url and scot.api.url point these elsewhere.
    private final String steemApiUrl = System.getProperty("steem.api.url", "https://api.steemit.com");
    private final String scotApiUrl = System.getProperty("scot.api.url", "https://scot-api.steem-engine.com");
    /**
     * Built once in the constructor with 10-second connect, read and write timeouts and no retry,
     * then reused by every request.
     */
    private OkHttpClient httpClient;

    public SteemApi() {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    public String getVotingPower(String account) throws IOException, JSONException {
        String votingPower = "0";

        try {
            String url = steemApiUrl;
            // The params value is an array holding an array of account names; only one name is
            // sent, so the result holds at most one account.
            String data = "{\"jsonrpc\":\"2.0\",\"method\":\"condenser_api.get_accounts\",\"params\":[[\"" + account + "\"]],\"id\": 1}";

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json"), data))
                    .build();
            Response response = httpClient.newCall(request).execute();

            String resString = response.body().string();

            // An empty body returns "0" instead of letting JSONObject fail on it.
            if(resString == null || resString.isEmpty()) {
                return votingPower;
            }

            JSONObject jsonObject = new JSONObject(resString);

            if(jsonObject.has("result")) {
                JSONArray result = jsonObject.optJSONArray("result");
                // An unknown account comes back as an empty result array, so the method returns
                // "0".
                if(result.length() > 0) {
                    JSONObject first = result.optJSONObject(0);
                    // The two-argument overload applies the default regeneration period of 432000
                    // seconds.
                    votingPower = VotingPower.calculateVotingPower(first.optString("last_vote_time", ""), first.optInt("voting_power", 0));
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "getSCOTVotingPower", e);
            // Rethrowing keeps the failure visible to the caller; only the declared checked
            // exceptions or unchecked ones can reach here, so the throws clause covers it.
            throw e;
        }

        return votingPower;
    }

    public ArrayList<Token> updateVotingPowers(String account, ArrayList<Token> tokens) throws IOException, JSONException {
        try {
            String url = scotApiUrl + "/@"+account;

            Request request = new Request.Builder().url(url).build();
            Response response = httpClient.newCall(request).execute();

            String resString = response.body().string();
            if(resString == null || resString.isEmpty()) return tokens;

            JSONObject jsonObject = new JSONObject(resString);

            // Tokens are updated in place and the same list is returned; a token missing from the
            // response keeps its previous voting power.
            for (Token token: tokens) {
                if(jsonObject.has(token.token)) {
                    JSONObject first = jsonObject.optJSONObject(token.token);
                    // Each token uses its own regeneration period rather than the default.
                    token.setVotingPower(VotingPower.calculateVotingPower(first.optString("last_vote_time", ""), first.optInt("voting_power", 0), token.regenerationSeconds));
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "getSCOTVotingPower", e);
            throw e;
        }

        return tokens;
    }

    public JSONArray getGlobalProperties() throws IOException, JSONException {
        try {
            String url = scotApiUrl + "/config";

            Request request = new Request.Builder().url(url).build();
            Response response = httpClient.newCall(request).execute();

            String resString = response.body().string();
            // An empty body yields an empty array rather than a parse error.
            if(resString == null || resString.isEmpty()) return new JSONArray();

            return new JSONArray(resString);

        } catch (Exception e) {
            Log.e(logTag, "getSCOTGlobalProperties", e);
            throw e;
        }
    }
}
