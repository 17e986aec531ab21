/*
 * Wraps a single string value that is fixed at construction.
 */
package com.ralronia.aegis.core.init;

public class Token {

    private final String value;

    public Token(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
