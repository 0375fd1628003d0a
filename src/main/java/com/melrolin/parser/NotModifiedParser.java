/*
 * Used when the server answers that the feed is unchanged: parse reads nothing, only records the
 * channel's last-check time, and returns zero.
 */
package com.melrolin.parser;

import android.content.Context;

import com.melrolin.database.Channel;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class NotModifiedParser extends FeedParser {

	private Channel chan;
	private Context context;

	public NotModifiedParser(Context context, Channel channel) {
		chan = channel;
		this.context = context;
	}

	@Override
	public int parse() throws XmlPullParserException, IOException, Exception {
		DatabaseWriter.writeLastChecked(context, chan);
		return 0;
	}
	
	@Override
	public void abort() {
	}

}
