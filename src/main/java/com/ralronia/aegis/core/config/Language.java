package com.ralronia.aegis.core.config;

/**
 * The language a media's meta names (see {@link ConfigLoader#getLanguage()}); the same thing as
 * {@link LanguageInfo}.
 */
public class Language extends LanguageInfo {

    public Language() {
        super();
    }

    public Language(String id, String name, String language, int direction, String hash) {
        super(id, name, language, direction, hash);
    }
}
