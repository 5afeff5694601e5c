/*
 * Holds a token name and its regeneration period read from JSON, plus a voting power string that
 * starts at "0" until SteemApi.updateVotingPowers sets it.
 */
package com.jalvario.model;

import org.json.JSONObject;

public class Token {
    public final String token;
    public final int regenerationSeconds;
    private String votingPower;

    public Token(JSONObject jsonObject) {
        this.votingPower = "0";
        this.token = jsonObject.optString("token");
        // A missing key gives an empty name or a period of zero instead of an exception.
        this.regenerationSeconds = jsonObject.optInt("vote_regeneration_seconds");
    }

    public String getVotingPower(){
        return this.votingPower;
    }

    public void setVotingPower(String value){
        this.votingPower = value;
    }
}
