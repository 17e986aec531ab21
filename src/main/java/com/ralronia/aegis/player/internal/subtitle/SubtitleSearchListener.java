package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

/**
 * Receives the result of a search in the selected subtitle.
 */
public interface SubtitleSearchListener {

    enum Error {
        CAPTION_NOT_SELECTED,
        NETWORK_ERROR,
        INVALID_FILE_URL,
        UNABLE_TO_PARSE_CAPTION_FILE
    }

    /**
     * @param results the cues whose text contains the query
     */
    void onResult(List<SubtitleCue> results);

    void onError(Error error);
}
