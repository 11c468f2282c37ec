/*
 * Plain holder of one saved video: display name, Uri, file path and file name, each set by the
 * constructor. ViratGalleryAdapter reads the name for the label, the path for the thumbnail and
 * the Uri for playback.
 */
package com.lorsatix.xxhdvideodownloader;

import android.net.Uri;

/**
 * One saved file of the video list.
 */
public class ViratGalleryModel {
    private String name;
    private Uri uri;
    private String path;
    private String filename;

    public ViratGalleryModel(String name, Uri uri, String path, String filename) {
        this.name = name;
        this.uri = uri;
        this.path = path;
        this.filename = filename;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
