package com.melrolin.parser;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads an RSS pubDate (RFC 822, with the usual variants: no weekday, no seconds, two-digit year,
 * a zone as name or offset) into epoch milliseconds.
 */
class ParseDate
{
	// "yy" reads a two-digit year as one from 80 years back to 20 ahead, and a four-digit one as written.
	private static final String[] PATTERNS = {
			"d MMM yy HH:mm:ss Z",
			"d MMM yy HH:mm:ss z",
			"d MMM yyyy HH:mm Z",
			"d MMM yyyy HH:mm z",
			"d MMM yyyy HH:mm:ss",
			"d MMM yyyy"
	};

	/**
	 * Throws ParseException when no pattern reads the whole text.
	 */
	static long parse(String text) throws ParseException
	{
		if (text == null)
			throw new ParseException("no date", 0);
		String s = text.trim().replaceAll("\\s+", " ");
		// The weekday adds nothing and is often misspelled, so it is dropped.
		int comma = s.indexOf(',');
		if (comma >= 0 && comma < 10)
			s = s.substring(comma + 1).trim();
		for (String pattern : PATTERNS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			if (date != null && position.getIndex() == s.length())
				return date.getTime();
		}
		throw new ParseException("unreadable date: " + text, 0);
	}
}
