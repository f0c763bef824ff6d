/*
 * Holds the four string fields of an episode that Realm persists. Realm uses the no-argument
 * constructor, and the four-argument one builds an episode before it is copied into Realm.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/** A stored podcast episode; Realm queries its fields by name. */
public class Podcast extends RealmObject {

    private String podcastId;
    private String podcastURL;
    private String title;
    /**
     * Compared with the playlist id passed to generateAndroidAutoPodcastItems. It has no getter
     * and is read only through Realm queries.
     */
    private String playlistId;

    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
