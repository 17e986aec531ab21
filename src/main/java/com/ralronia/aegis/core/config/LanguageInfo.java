package com.ralronia.aegis.core.config;

/**
 * A player language: id, name, language code, text direction and the hash of its dictionary.
 */
public class LanguageInfo {

    private static final int DIRECTION_RTL = 1;

    private static final int DIRECTION_LTR = 0;

    private final String id;
    private final String name;
    private final String language;
    private final int direction;
    private final String hash;

    /**
     * No language given: empty fields, left-to-right.
     */
    public LanguageInfo() {
        this("", "", "", DIRECTION_LTR, "");
    }

    /**
     * @param direction 1 right-to-left, 0 left-to-right
     */
    public LanguageInfo(String id, String name, String language, int direction, String hash) {
        this.id = id;
        this.name = name;
        this.language = language;
        this.direction = direction;
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * @return "rtl" or "ltr", the form the language JSON carries
     */
    public String getDirection() {
        return direction == DIRECTION_RTL ? "rtl" : "ltr";
    }

    public String getHash() {
        return hash;
    }
}
