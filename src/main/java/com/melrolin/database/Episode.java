/*
 * Models one feed episode with its text fields, a set of media enclosures and a set of chapters.
 * Enclosure normalizes a URL, size and MIME type and works out whether the media is audio or
 * video, falling back to the file extension when the type names neither. AtomEnclosure and
 * MediaContent differ from Enclosure only in class, which the enclosure set's comparator uses for
 * ordering.
 */
package com.melrolin.database;

import android.text.TextUtils;

import com.melrolin.utils.Misc;

import java.net.URI;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds info about one episode. Deserialized from the RSS/ATOM feed
 * 
 */
public class Episode {
	public long pubtime;
	public String title;
	public String description;
	public String hash;
	public String guid = "";// unique identifier of episode
	public String weblink;
	public String flattr = "";
	public long duration;
	public String parent_feedlink;
	public long parent;

	/**
	 * compare returns -1 whenever rhs is a MediaContent and otherwise 1 for any Enclosure lhs,
	 * never 0, so this TreeSet keeps every enclosure added, even two with the same url, and never
	 * consults equals.
	 */
	public Set<Enclosure> enclosures = new TreeSet<Enclosure>(new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			if (rhs instanceof MediaContent)
				return -1;
			else if (lhs instanceof Enclosure)
				return 1;
			return 0;
		}
	});
	public Set<PodloveSimpleChapters> chapters = new LinkedHashSet<PodloveSimpleChapters>();

	public static class Enclosure {

		public final String type;
		public final String size;
		public final String url;
		public final boolean isAudio;
		public final boolean isVideo;

		public Enclosure(String iurl, String isize, String itype) {
			url = iurl == null ? "" : iurl;
			size = isize == null ? "" : isize;
			// Null inputs become empty strings and the type is lowercased, so the contains checks
			// below are case-insensitive and never see null.
			itype = itype == null ? "" : itype.toLowerCase();

			if (TextUtils.isEmpty(itype)
					|| !(itype.contains("audio") || itype.contains("video"))) {
				String poorUrl;
				try {
					URI uri = Misc.stringURLtoURI(url);
					// drop query and fragment before checking the extension
					poorUrl = new URI(uri.getScheme(), uri.getHost(), uri.getPath(), null).toString();
				} catch (Exception e) {
					// If the URL cannot be parsed, the raw string is checked instead, query and
					// all.
					poorUrl = url;
				}

				if (hasAudioExtension(poorUrl))
					itype = "audio/*";
				else if (hasVideoExtension(poorUrl))
					itype = "video/*";
			}
			// Video wins: a type such as video/mpeg is video only, even though it contains mpeg.
			isVideo = itype.contains("video");
			isAudio = !isVideo
					&& (itype.contains("audio") || itype.contains("mp3")
							|| itype.contains("ogg") || itype.contains("m4a")
							|| itype.contains("mpeg") || itype.contains("mpa") || itype
								.contains("wav"));
			type = itype;
		}

		private boolean hasAudioExtension(String link) {
			final String extensions[] = new String[] { "mp3", "ogg", "m4a",
					"mid", "mpa", "wav" };
			return FilenameUtils.isExtension(link.toLowerCase(), extensions);
		}

		private boolean hasVideoExtension(String link) {
			final String extensions[] = new String[] { "avi", "mp4", "mpg",
					"mov", "m4v", "rm", "srt", "swf", "vob", "wmv", "3g2",
					"3gp", "asx", "asf", "flv" };
			return FilenameUtils.isExtension(link.toLowerCase(), extensions);
		}

		/**
		 * Equality and hash use the url alone, so enclosures that differ only in type or size are
		 * equal.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == null)
				return false;
			if (other == this)
				return true;
			if (other instanceof Enclosure)
				return ((Enclosure) other).url.equals(this.url);
			else
				return false;
		}

		@Override
		public int hashCode() {
			return this.url.hashCode();
		}

	}

	public static class AtomEnclosure extends Enclosure {

		public AtomEnclosure(String iurl, String isize, String itype) {
			super(iurl, isize, itype);
		}
	}

	public static class MediaContent extends Enclosure {

		public MediaContent(String iurl, String isize, String itype) {
			super(iurl, isize, itype);
		}

	}

	/**
	 * An episode counts as a podcast once it has at least one enclosure.
	 */
	public boolean isPodcast() {
		return enclosures.size() > 0;
	}

	public String toString() {
		return "\ntitle: " + this.title + "\nparent: " + this.parent + "\nhash: "
				+ this.hash + "\npodcasts: " + this.enclosures.size();
	}

}
