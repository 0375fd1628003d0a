/*
 * Reads an RSS 2 document from a pull parser already positioned by the factory's root detection.
 * parse first reads channel fields up to the first item and writes the channel, then builds an
 * Episode for each item, queues it and writes the batch with the channel's cache limit, and
 * finally records the check time. The connection and reader handed over by the factory are
 * released in abort, which parse runs on every exit.
 */
package com.melrolin.parser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.melrolin.database.Channel;
import com.melrolin.database.Episode;
import com.melrolin.database.PodloveSimpleChapters;
import com.melrolin.utils.Misc;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressLint("DefaultLocale")
public class Rss2Parser extends FeedParser {

	/**
	 * Shared cursor: parseChannel leaves it on the first item start tag and parseEpisodes
	 * continues from there.
	 */
	private XmlPullParser xpp;
	private Channel chan;
	/**
	 * br is null when the factory fed the parser a raw stream; conn and br are both released by
	 * abort.
	 */
	private Reader br;
	private HttpURLConnection conn;
	private Context mContext;
	
	public Rss2Parser(Context context, XmlPullParser parser,
			Channel chan, Reader br, HttpURLConnection conn) {
		this.mContext = context;
		this.xpp = parser;
		this.chan = chan;
		this.br = br;
		this.conn = conn;
	}

	/**
	 * Stops at the first item start tag without advancing past it, so parseEpisodes sees that tag
	 * as its first event; the channel is written even when the document has no items.
	 */
	private void parseChannel(XmlPullParser xpp, Channel chan) throws XmlPullParserException, IOException, Exception {
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name = xpp.getName();
			String ns = xpp.getNamespace();
			if (eventType == XmlPullParser.START_TAG) {
				if ("title".equalsIgnoreCase(name)) {
					chan.title = xpp.nextText();
				} else if ("link".equalsIgnoreCase(name)) {
					chan.weblink = xpp.nextText();
				} else if ("description".equalsIgnoreCase(name)) {
					try {
						// Markup is turned into plain text and U+FFFC object placeholders become
						// spaces; on a parse error the description keeps its previous value.
						chan.description = Html.fromHtml(xpp.nextText()).toString().replace('\ufffc', ' ');
					} catch (XmlPullParserException e) {
					}
				} else if ("image".equalsIgnoreCase(name) && NS_ITUNES.equalsIgnoreCase(ns)) {
					String href = xpp.getAttributeValue(null, "href");
					chan.imageurl = href;
				} else if ("image".equalsIgnoreCase(name) && TextUtils.isEmpty(ns)) {
					int type = xpp.next();
					while (type != XmlPullParser.END_DOCUMENT
							&& !("image".equalsIgnoreCase(xpp.getName()) && xpp.getEventType() == XmlPullParser.END_TAG)) {
						if ("url".equalsIgnoreCase(xpp.getName())) {
							if (TextUtils.isEmpty(chan.imageurl)) {
								chan.imageurl = xpp.nextText();
							}
						}
						type = xpp.next();
					}
				} else if ("item".equalsIgnoreCase(name)) {
					break;
				} else {
					skip(xpp);
				}
			}
			eventType = xpp.next();
		}
		DatabaseWriter.writeChan(mContext, chan);
	}

	/**
	 * Episodes exist only between item start and end tags: child tags are ignored while curr is
	 * null, and each finished item is queued on the writer. The loop ends at the end of channel or
	 * rss, or at end of document, and returns what writeEpisodeBatch reports.
	 */
	private int parseEpisodes(XmlPullParser xpp, Channel chan) throws XmlPullParserException, IOException, Exception {
		DatabaseWriter writer = new DatabaseWriter(mContext.getApplicationContext());
		int eventType = xpp.getEventType();
		Episode curr = null;
		boolean finished = false;
		while (eventType != XmlPullParser.END_DOCUMENT && !finished) {
			String name = xpp.getName();
			String ns = xpp.getNamespace();
			if (eventType == XmlPullParser.START_TAG) {
				if ("item".equalsIgnoreCase(name)) {
					curr = new Episode();
					curr.parent = chan.id;
					curr.parent_feedlink = chan.feedlink;
				} else if (curr != null) {
					// Title and description count only without a namespace, which the parser
					// reports as an empty string, so namespaced variants do not overwrite them.
					if ("title".equalsIgnoreCase(name) && "".equals(ns)) {
						curr.title = xpp.nextText();
					} else if ("guid".equalsIgnoreCase(name)) {
						curr.guid = xpp.nextText();
					} else if ("description".equalsIgnoreCase(name) && "".equals(ns)) {
						try {
							curr.description = Html.fromHtml(xpp.nextText()).toString()
									.replace('\ufffc', ' ');
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
					} else if ("pubDate".equalsIgnoreCase(name)) {
						// An unparsable date leaves pubtime at 0.
						long pub = 0;
						try {
							pub = ParseDate.parse(xpp.nextText());
						} catch (Exception e) {
						}
						curr.pubtime = pub;
					} else if ("enclosure".equalsIgnoreCase(name)) {
						String url = xpp.getAttributeValue(null, "url");
						String length = xpp.getAttributeValue(null, "length");
						String type = xpp.getAttributeValue(null, "type");
						Episode.Enclosure enclosure = new Episode.Enclosure(url, length, type);
						// Enclosures that are neither audio nor video are dropped.
						if (enclosure.isAudio || enclosure.isVideo) {
							curr.enclosures.add(enclosure);
						}
					} else if ("content".equalsIgnoreCase(name) && FeedParser.NS_MEDIARSS.equals(ns)) {
						String url = xpp.getAttributeValue(null, "url");
						String fileSize = xpp.getAttributeValue(null, "fileSize");
						String type = xpp.getAttributeValue(null, "type");
						// Media content gives its size in fileSize rather than length.
						Episode.Enclosure enclosure = new Episode.MediaContent(url, fileSize, type);
						if (enclosure.isAudio || enclosure.isVideo) {
							curr.enclosures.add(enclosure);
						}
					} else if ("link".equalsIgnoreCase(name) && NS_ATOM.equalsIgnoreCase(ns)) {
						String rel = xpp.getAttributeValue(null, "rel");
						if ("payment".equalsIgnoreCase(rel)) {
							xpp.getAttributeValue(null, "href");
						}
					} else if ("link".equalsIgnoreCase(name)) {
						curr.weblink = xpp.nextText();
					} else if ("duration".equalsIgnoreCase(name) && NS_ITUNES.equals(ns)) {
						try {
							String duration = xpp.nextText();
							// A duration that fails to parse is logged and curr.duration keeps its
							// prior value.
							curr.duration = Misc.parseNormalPlayTime(duration);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("chapters".equalsIgnoreCase(name) && NS_PODLOVE_CHAPTERS.equals(ns)) {
						// Consumes events up to the closing chapters tag, adding one chapter per
						// chapter element; a chapter whose fields fail to parse is skipped.
						while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
							xpp.next();
							if (xpp.getEventType() == XmlPullParser.START_TAG
									&& "chapter".equalsIgnoreCase(xpp.getName())) {
								try {
									PodloveSimpleChapters chapter = new PodloveSimpleChapters(
											xpp.getAttributeValue(null, "start"),
											xpp.getAttributeValue(null, "title"),
											xpp.getAttributeValue(null, "href"),
											xpp.getAttributeValue(null, "image"));
									curr.chapters.add(chapter);
								} catch (ParseException e) {
								}
							}
							if (xpp.getEventType() == XmlPullParser.END_TAG
									&& "chapters".equalsIgnoreCase(xpp.getName())) {
								break;
							}
						}
					} else {
						skip(xpp);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// End tags of nested elements are ignored; only the item end queues the episode
				// and clears curr.
				if ("item".equalsIgnoreCase(name) && curr != null ) {
					writer.batchEpisode(curr, chan);
					curr = null;
				} else if (("channel".equalsIgnoreCase(name) || "rss".equalsIgnoreCase(name))
						&& "".equals(ns)) {
					// Only un-namespaced channel or rss end tags end the loop, so content after
					// them is not read.
					finished = true;
				}
			}
			eventType = xpp.next();
		}
		// The cache limit is passed to the writer, and the writer's return becomes parse's result.
		return writer.writeEpisodeBatch(chan.cachelimit);
	}

	@Override
	public void abort() {
		// conn and br may each be null; a close failure is logged, not thrown.
		if (conn != null) conn.disconnect();
		if (br != null) try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int parse() throws XmlPullParserException, IOException, Exception {
		int result = 0;
		// Channel parsing must run first to bring the parser to the first item; the check time is
		// recorded only if both steps succeed, and abort runs on every exit.
		try {
			parseChannel(xpp, chan);
			result = parseEpisodes(xpp, chan);
			DatabaseWriter.writeLastChecked(mContext, chan);
		} finally {
			abort();
		}
		return result;
	}

}
