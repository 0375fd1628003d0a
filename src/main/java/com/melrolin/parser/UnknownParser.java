/*
 * Fallback for pages that are not recognised feeds: it fetches the final URL of the first response
 * again as HTML and collects absolute anchor hrefs that look feed-related. parse returns how many
 * were found, and getList then exposes them.
 */
package com.melrolin.parser;

import android.content.Context;
import android.text.TextUtils;

import com.melrolin.database.Channel;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UnknownParser extends FeedParser {

	private URL url;
	private List<String> mList;

	/**
	 * conn must not be null. Only its final URL is kept; the reader is closed and conn disconnected here.
	 */
	public UnknownParser(Context context, XmlPullParser parser,
			Channel chan, Reader br, HttpURLConnection conn) {
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.url = conn.getURL();
		conn.disconnect();
	}
	
	/**
	 * Null until parse has completed.
	 */
	public List<String> getList() {
		return mList;
	}

	@Override
	public int parse() throws XmlPullParserException, IOException, Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		final List<String> foundLinks = new ArrayList<String>();
		final int maxLength = 2 * 1024 * 1024; // larger pages are not scanned for links
		
		// getContentLength is -1 when the length is unknown, so such pages are scanned anyway.
		if (conn.getContentLength() > maxLength) {
			conn.disconnect();
			return 0;
		}
		
		// TagSoup is loaded by class name and copes with HTML that is not well-formed XML.
		XMLReader reader = XMLReaderFactory
				.createXMLReader("org.ccil.cowan.tagsoup.Parser");
		
		reader.setContentHandler(new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName,
					String qName, Attributes atts) throws SAXException {
				if ("a".equalsIgnoreCase(localName)) {
					String href = atts.getValue("", "href");
					// Only absolute links count; the keyword test runs on a lowercased copy, so an
					// href containing FEED matches while its original spelling is stored.
					if ( !TextUtils.isEmpty(href) && href.contains("://") ) {
						String hrefLower = href.toLowerCase();
						if ( hrefLower.contains("rss") ||
								hrefLower.contains("xml") ||
								hrefLower.contains("feed") ||
								hrefLower.contains("podcast") ) {
							foundLinks.add(href);
						}
					}
				}
			}
		});
		
		// The connection is dropped even if parsing throws; mList then stays unset.
		try {
			reader.parse(new InputSource(conn.getInputStream()));
		} finally {
			conn.disconnect();
		}
		abort();

		mList = foundLinks;
		
		for (String entry : foundLinks) {
		}

		return mList.size();
	}

	@Override
	public void abort() {
	}

}
