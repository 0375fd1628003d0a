/*
 * Base of the feed parsers: parse does the work and returns a count, abort releases held resources
 * early, and the namespace constants let subclasses tell apart elements that share a name.
 */
package com.melrolin.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class FeedParser {

	static final String NS_ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
	static final String NS_MEDIARSS = "http://search.yahoo.com/mrss/";
	static final String NS_ATOM = "http://www.w3.org/2005/Atom";
    static final String NS_PODLOVE_CHAPTERS = "http://podlove.org/simple-chapters";
	
	public abstract int parse() throws XmlPullParserException, IOException, Exception;

	public abstract void abort();
	
	/**
	 * Has an empty body, so a call leaves the parser where it was and the caller's own next call
	 * moves on.
	 */
	@Deprecated
	void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	}
	
}
