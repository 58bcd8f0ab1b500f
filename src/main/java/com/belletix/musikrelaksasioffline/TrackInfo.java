/*
 * Holds an audio file's artist, album and year tags as three public strings that the constructor
 * sets.
 */
package com.belletix.musikrelaksasioffline;

/**
 * Tags of an audio file.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
