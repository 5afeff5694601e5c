/*
 * Estimates current voting power as a percentage from the stored mana and the last vote time,
 * assuming mana refills linearly at 10000 units per regeneration period.
 */
package com.jalvario;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VotingPower {
    private static final int VOTING_MANA_REGENERATION_SECONDS = 432000;

    public static String calculateVotingPower(String lastVoteTimeString, int votingPower) {
        return calculateVotingPower(lastVoteTimeString, votingPower, VOTING_MANA_REGENERATION_SECONDS);
    }

    public static String calculateVotingPower(String lastVoteTimeString, int votingPower, int regenerationSeconds) {
        double regeneratedMana = 0;
        long currentManaLong = votingPower;
        long elapsedSeconds = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // The timestamp carries no zone, so "+0000" is appended to read it as UTC; if parsing
            // fails, the method returns "0".
            Date lastVoteTime = sdf.parse(lastVoteTimeString + "+0000");
            elapsedSeconds = (new Date().getTime() - lastVoteTime.getTime()) / 1000;
        } catch (Exception e) {
            Log.e("SteemUtil", "", e);
            return "0";
        }

        try {
            regeneratedMana = (double)elapsedSeconds * 10000 / regenerationSeconds;
            // With 8000 stored, 86400 seconds elapsed and a 432000-second period, 2000 is
            // regenerated, giving floor(10000)/100 = 100.0; larger totals are capped at 100.0.
            return String.valueOf(Math.min(Math.floor(currentManaLong + regeneratedMana) / 100, 100.0));
        } catch (Exception e) {
            Log.e("SteemUtil", "", e);
        }
        return "0";
    }
}
