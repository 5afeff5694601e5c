/*
 * Holds the result of looking up one account: an error message, the username, the main voting
 * power string and the account's tokens.
 */
package com.jalvario.model;

import java.util.ArrayList;

public class Account {
    public final String errorMessage;
    public final String username;
    public final String votingPower;
    public final ArrayList<Token> tokens = new ArrayList<Token>();

    public Account(String errorMessage, String username, String votingPower, ArrayList<Token> tokens) {
        this.errorMessage = errorMessage;
        this.username = username;
        this.votingPower = votingPower;
        // Copies the elements, so later changes to the caller's list don't change this one, though
        // the Token objects are shared.
        this.tokens.addAll(tokens);
    }
}
