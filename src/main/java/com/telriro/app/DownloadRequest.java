/*
 * One track the page asks to download: its id, the API path to fetch and the page's metadata as
 * JSON text.
 */
package com.telriro.app;

public final class DownloadRequest {
    public final String id;
    public final String path;
    public final String meta;

    public DownloadRequest(String id, String path, String meta) {
        this.id = id;
        this.path = path;
        this.meta = meta;
    }
}
