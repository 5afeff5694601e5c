package com.jalvario.model;

import java.util.ArrayList;

public class Account {
    public final String id;
    public final String label;
    public final String detail;
    public final ArrayList<Token> tokens = new ArrayList<Token>();

    public Account(String id, String label, String detail, ArrayList<Token> tokens) {
        this.id = id;
        this.label = label;
        this.detail = detail;
        // Copies the list, so later changes to the caller's list are not seen here.
        this.tokens.addAll(tokens);
    }
}
