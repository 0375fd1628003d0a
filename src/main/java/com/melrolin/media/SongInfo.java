/*
 * Serializable holder for one track's metadata and its playback flags. equals and hashCode use
 * only id, so two instances with the same id match even when every other field differs.
 */
package com.melrolin.media;

import android.graphics.Bitmap;

import com.melrolin.utils.ChapterCursor;

import java.io.Serializable;

public class SongInfo implements Serializable {

    /**
     * A fixed value keeps instances serialized before a compatible change readable afterwards.
     */
    private static final long serialVersionUID = 4840537591840L;
    /**
     * Defaults to -1. equals and hashCode call methods on id, so a null id makes both throw.
     */
    public Long id = -1L;
    public String artist = "";
    public String title = "";
    public int position = 0;
    public int duration;
    public String url = "";
    public String description = "";
    public String filePath = "";
    public String imageUrl = "";
    public boolean isBuffering = false;
    public boolean isSeeking = false;
    public boolean isPlaying = false;
    public boolean isStream = false;
    public boolean isError = false;
	public int bufferingPercent;
	public Bitmap bitmap;
	public ChapterCursor chaptercursor;
	public long pubtime;

	@Override
    public boolean equals(Object other) {
        if (other instanceof SongInfo) {
            SongInfo songInfo = (SongInfo) other;
            return songInfo.id.equals(id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
   	public String toString() {
       // Prints only the identifying and timing fields plus the stream flag.
       return String.format("id:%s artist:%s title:%s position:%s duration:%s stream?:%s", id, artist, title, position, duration, isStream);
   	}
}
