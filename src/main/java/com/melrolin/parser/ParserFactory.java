/*
 * Picks a parser for a feed link by fetching it: validateLink turns feed-style schemes into http,
 * and analyze requests the URL with any stored ETag and credentials, follows up to five redirects
 * by hand, then lets detect sniff the root element of the XML stream. A 304 yields a parser that
 * only stamps the check time, RSS 2 and Atom 1 get parsers that take over the open connection and
 * reader, and unrecognised or malformed content becomes a link-scanning parser when persistentLink
 * is set, or an exception otherwise.
 */
package com.melrolin.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.melrolin.App;
import com.melrolin.database.Channel;
import com.melrolin.utils.Misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParserFactory {

	public enum FEEDTYPE {
		ATOM_1, ATOM_0_3, RSS_1, RSS_2, UNKNOWN
	}
	
	@SuppressLint("DefaultLocale")
	private static FeedParser analyze(Context context, URL url, boolean persistentLink, int redirects, URL fallbackurl) throws Exception {
		// On the first call fallbackurl is null, so the channel is keyed to the requested URL;
		// each redirect passes this value on, so the channel stays tied to the first URL however
		// many hops follow.
		URL podcastSource = fallbackurl == null ? url : fallbackurl;
		Misc.hasNetworkOrThrow(context);
		
		Channel chan = new Channel(podcastSource, context);
		
		HttpURLConnection.setFollowRedirects(true);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(App.HTTP_READ_TIMEOUT);
        conn.setConnectTimeout(App.HTTP_CONNECT_TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", App.USER_AGENT);
        
        // A stored ETag lets the server answer 304 when nothing changed.
        if (!TextUtils.isEmpty(chan.etag)) {
			conn.setRequestProperty("If-None-Match", chan.etag);
		}
        
        String basicAuth = Misc.loadPodcastCredentials(context, url.toString());
		if (basicAuth != null) {
			conn.setRequestProperty("Authorization", "Basic " + basicAuth);
		}
        conn.connect();
        
        final int responseCode = conn.getResponseCode();
        
        // 304 is tested first because it is itself a 3xx code and would otherwise reach the
        // redirect branch.
        if (responseCode == HttpStatus.SC_NOT_MODIFIED) {
        	conn.disconnect();
        	return new NotModifiedParser(context, chan);
        } else
        if (responseCode / 100 != 2 && responseCode / 100 != 3) {
        	conn.disconnect();
        	throw new Exception(responseCode != -1 ? EnglishReasonPhraseCatalog.INSTANCE.getReason(responseCode, Locale.getDefault()) : "");
        }
        
        // Redirects the connection did not follow itself arrive here; calls with redirects 0 to 4
        // follow Location, so at most five hops, and a 3xx on the call with 5 falls through and
        // its body is parsed.
        if (responseCode / 100 == 3 && redirects < 5) {
        	String newLocation = conn.getHeaderField("Location");
        	if (newLocation != null) {
	        	conn.disconnect();
	        	return analyze(context, new URL(newLocation), persistentLink, redirects+1, podcastSource);
        	} else {
        		// With no Location header the reply goes to the link-scanning parser, which keeps
        		// the connection's URL and disconnects it.
        		return new UnknownParser(context, null, chan, null, conn);
        	}
        }
        
        InputStream in = new BufferedInputStream(conn.getInputStream(), 4096);
        
        // The ETag of this reply is carried on the channel that the returned parser receives.
        chan.etag = conn.getHeaderField("ETag");
        conn.getContentEncoding();
        
        // Example: Content-Type "text/xml; Charset=UTF-8" splits into two chunks; the second,
        // trimmed and matched case-insensitively, leaves "UTF-8" with its case kept. A later
        // charset chunk overrides an earlier one.
        String charset = null;
        String contentType = conn.getContentType();
        if (contentType != null) {
        	String[] chunks = contentType.split(";");
        	for (String chunk : chunks) {
        		chunk = chunk.trim();
        		if (chunk.toLowerCase().startsWith("charset=")) {
        			charset = chunk.substring("charset=".length());
        		}
        	}
        }
        
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Relaxed, non-validating and namespace-aware, so lenient markup still parses and
        // getNamespace returns the URIs the parsers compare against their constants.
        factory.setFeature(Xml.FEATURE_RELAXED, true);
        factory.setValidating(false);
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        
        Charset charsetReader = null;
        // Charset.forName throws for a null or unknown name; the error is ignored and
        // charsetReader stays null.
        try {
			charsetReader = Charset.forName(charset);
		} catch (Exception e) {
		}
        
        InputStreamReader br = null;
        if (charsetReader != null) {
			br = new InputStreamReader(in, charsetReader);
			xpp.setInput(br);
		} else {
        	// With a null encoding the pull parser works out the encoding from the stream itself.
        	xpp.setInput(in, null);
        }
        
		FEEDTYPE feedtype;
		// A detect failure means the body is not readable XML; a persistent link is then scanned
		// for feed links instead of failing.
		try {
			feedtype = detect(xpp);
		} catch (Exception e) {
			if (persistentLink) {
	            return new UnknownParser(context, xpp, chan, br, conn);
			} else {
				conn.disconnect();
				throw new IllegalArgumentException("Not valid xml", e);
			}
		}
		
		// RSS 1 and Atom 0.3 are rejected; the RSS 2 and Atom 1 parsers keep conn and br open for
		// their own parse.
		switch (feedtype) {
		case RSS_1:
		case ATOM_0_3:
			conn.disconnect();
			throw new IllegalArgumentException("Feedtype not supported: " + feedtype.name());
		case RSS_2:
			return new Rss2Parser(context, xpp, chan, br, conn);
		case ATOM_1:
			return new Atom1Parser(context, xpp, chan, br, conn);
		case UNKNOWN:
			if (persistentLink) {
	            return new UnknownParser(context, xpp, chan, br, conn);
			} else {
				conn.disconnect();
				throw new IllegalArgumentException("podcast not found");
			}
		}
		// Each enum case returns or throws, but Java still requires a return after a switch on an
		// enum.
		return null;
	}
	
	/**
	 * Reads at most 100 pull events looking for a known root element. Errors from next are
	 * swallowed, so the event type can stay the same, and the round cap is what still ends the
	 * loop.
	 */
	private static FEEDTYPE detect(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		int rounds = 0;
		while (eventType != XmlPullParser.END_DOCUMENT && rounds < 100) {
			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if ("rss".equalsIgnoreCase(name)) {
					for (int i=0; i<xpp.getAttributeCount(); i++) {
					}
					String version = xpp.getAttributeValue(null, "version");
					// A missing version or 2.0, 0.91 or 0.92 counts as RSS 2; any other version
					// keeps the scan going.
					if (version == null || version.equals("2.0")
							|| version.equals("0.91") || version.equals("0.92")) {
						return FEEDTYPE.RSS_2;
					}
				} else if ("rdf".equalsIgnoreCase(name) && xpp.getNamespace("rdf") != null
						&& xpp.getNamespace("rdf").equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#")) {
					return FEEDTYPE.RSS_1;
				} else if ("feed".equalsIgnoreCase(name)) {
					String version = xpp.getAttributeValue(null, "version");
					if (version == null || "1.0".equals(version) 
							|| FeedParser.NS_ATOM.equalsIgnoreCase(version)) {
						return FEEDTYPE.ATOM_1;
					} else if (version.equals("0.3") || "http://purl.org/atom/ns#".equalsIgnoreCase(xpp.getNamespace())) {
						return FEEDTYPE.ATOM_0_3;
					}
				}
			}
			try {
				eventType = xpp.next();
			} catch (Exception e) {
			}
			rounds += 1;
		}
		return FEEDTYPE.UNKNOWN;
	}
	
	/**
	 * Redirects start at 0 with no fallback URL, so the channel is tied to the given link.
	 */
	public static FeedParser getParser(Context context, String link, boolean persistentLink) throws Exception {
		return analyze(context, validateLink(link), persistentLink, 0, null);
	}
	
	public static URL validateLink(String link) throws IllegalArgumentException {
		URL newURL = null;
		link = link.replace("feed://", "http://");
		link = link.replace("itpc://", "http://");
		link = link.replace("pcast://", "http://");
		link = link.replace("rss://", "http://");
		
		try {
			newURL = new URL(link);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Error parsing URL", e);
		}
		
		return newURL;
	}

}
