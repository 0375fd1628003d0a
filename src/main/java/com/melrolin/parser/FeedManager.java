/*
 * Runs the parser chosen for a link and returns its count; any exception is recorded as that
 * link's parse error and zero is returned.
 */
package com.melrolin.parser;

import android.content.Context;

public class FeedManager {
	
	public static interface ParseListener {
		public void onParseComplete(String feedlink, boolean errorOccured);
	}

	public static int parse(Context context, String link) {
		int result = 0;
		try {
			result = ParserFactory.getParser(context, link, false).parse();
		} catch (Exception e) {
			DatabaseWriter.writeParseError(context, link, e);
		}

		return result;
	}
	
}
