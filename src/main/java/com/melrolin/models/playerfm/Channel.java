package com.melrolin.models.playerfm;

import java.util.ArrayList;

/**
 * Built by TypeableResourceGsonAdapter when the JSON type is "channel".
 */
public class Channel extends TypeableResource {

	public ArrayList<Series> series;

	public String id;
	public String slug;
	public String title;
	public String shortTitle;
	public Filter filter;

	public Channel() {
	}

	public Channel(String id, String slug, String title) {
		this.id = id;
		this.slug = slug;
		this.title = title;
	}

	/**
	 * The short title as given, without falling back to the title.
	 */
	public String shortTitleExact() {
		return shortTitle;
	}

}
