package com.melrolin.models.playerfm;

import java.util.ArrayList;

/**
 * Built by TypeableResourceGsonAdapter when the JSON type is "channel".
 */
public class Channel extends TypeableResource {

	public ArrayList<Series> series;

}
