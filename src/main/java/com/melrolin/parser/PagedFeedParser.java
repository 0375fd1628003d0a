/*
 * Parser with no work: parse always returns zero and abort does nothing.
 */
package com.melrolin.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PagedFeedParser extends FeedParser {

	@Override
	public int parse() throws XmlPullParserException, IOException, Exception {
		return 0;
	}

	@Override
	public void abort() {
	}

}
