/*
 * Carries media and session identifiers plus metadata and annotation strings, all set in the
 * constructor. Only the metadata and annotations have getters; the identifier fields are reachable
 * only within the package.
 */
package com.ralronia.aegis.core.init;

public class MediaItemDetail {

    String mediaId;
    String sessionId;
    String metaData;
    String annotations;

    public MediaItemDetail(String mediaId, String sessionId, String metaData, String annotations) {
        this.mediaId = mediaId;
        this.sessionId = sessionId;
        this.metaData = metaData;
        this.annotations = annotations;
    }

    public String getAnnotations() {
        return annotations;
    }

    public String getMetaData() {
        return metaData;
    }
}
