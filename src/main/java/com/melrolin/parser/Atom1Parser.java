/*
 * Parses an Atom feed and stores it. The channel metadata is read first, up to the first entry,
 * and written so that a new channel gets its database id. The entries are then read and batched
 * through DatabaseWriter, and finally the channel's last-check time is set. parseChannel must run
 * before parseEpisodes: it leaves the pull parser positioned on the first entry tag, and it sets
 * chan.id, which each episode copies as its parent. The connection and reader are closed whether
 * parsing succeeds or fails.
 */
package com.melrolin.parser;

import android.content.Context;
import android.text.Html;

import com.melrolin.database.Channel;
import com.melrolin.database.Episode;

import java.io.IOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Atom1Parser extends FeedParser {

	    private XmlPullParser xpp;
	    private Channel chan;
	    private Context mContext;
	    private Reader br;
	    private HttpURLConnection conn;

	    public Atom1Parser(Context context, XmlPullParser xpp, Channel chan, Reader br, HttpURLConnection conn) {
	        mContext = context;
	        this.xpp = xpp;
	        this.chan = chan;
	        this.br = br;
	        this.conn = conn;
	    }

	    /**
	     * Closes the network connection and the reader; also called after every parse, so any
	     * later read on them fails.
	     */
	    public void abort() {
	        if(conn != null) {
	            conn.disconnect();
	        }
	        if(br != null) {
	            try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }

	    private DateFormat[] formats = null;


	    /**
	     * Tries four formats from most to least specific and takes the first that yields a date
	     * earlier than now; partial matches count, e.g. "2015-03-02" only fits the date-only
	     * format and gives local midnight.
	     */
	    protected Date atomdateParse(String timeToParse) {
	        if (formats == null) {
	            formats = new DateFormat[]{
	            		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
	            		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
	            		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
	            		new SimpleDateFormat("yyyy-MM-dd", Locale.US)
	            };
	        }

	        final long currentTimeStamp = System.currentTimeMillis();

	        final ParsePosition position = new ParsePosition(0);
	        // Formats are created lazily once per parser and reused across calls.
	        Date date = formats[0].parse(timeToParse, position);

	        //reject publication dates in the future
	        if ((date != null) && (date.getTime() < currentTimeStamp)) {
	            return date;
	        }

	        date = formats[1].parse(timeToParse, position);
	        if ((date != null) && (date.getTime() < currentTimeStamp)) {
	            return date;
	        }

	        date = formats[2].parse(timeToParse, position);
	        if ((date != null) && (date.getTime() < currentTimeStamp)) {
	            return date;
	        }

	        date = formats[3].parse(timeToParse, position);
	        if ((date != null) && (date.getTime() < currentTimeStamp)) {
	            return date;
	        }

	        // Unparseable or future-only dates become epoch 0 instead of null, so callers can call
	        // getTime() directly.
	        Date d = new Date();
	        d.setTime(0);
	        return d;
	    }

	    @Override
		public int parse() throws XmlPullParserException, IOException, Exception {
	        int items = 0;
	        try {
	            // Order matters: parseChannel writes the channel first, so the episodes get its
	            // id.
	            parseChannel(xpp, chan);
	            items = parseEpisodes(xpp, chan);
	            DatabaseWriter.writeLastChecked(mContext, chan);
	        } catch(Exception e) {
	            throw e;
	        } finally {
	            // Runs after the database writes too, releasing the stream on success as well as
	            // on exceptions.
	            abort();
	        }
	        return items;
	    }

	    /**
	     * Reads feed-level elements until the first entry, then inserts or updates the channel;
	     * tags it does not handle are passed to skip.
	     */
	    void parseChannel(XmlPullParser xpp, Channel chan) throws XmlPullParserException, IOException {
	        int eventType = xpp.getEventType();

	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            switch(eventType)
	            {
	                case XmlPullParser.START_TAG:
	                    String tag = xpp.getName();
	                    if("title".equalsIgnoreCase(tag)) {
	                        chan.title = xpp.nextText();
	                    } else if("link".equalsIgnoreCase(tag)) {
	                        chan.weblink = xpp.getAttributeValue(null, "href");
	                    } else if("logo".equalsIgnoreCase(tag)) {
	                        chan.imageurl = xpp.nextText();
	                    } else if("subtitle".equalsIgnoreCase(tag)) {
	                        try {
	                            // Html.fromHtml turns the subtitle's markup into text; the object
	                            // replacement characters it inserts are turned into spaces.
	                            chan.description = Html.fromHtml(xpp.nextText()).toString().replace((char)0xFFFC, ' ');
	                        } catch (XmlPullParserException e) {
	                            e.printStackTrace();
	                        }
	                    } else if("entry".equalsIgnoreCase(tag)) {
	                        // Leaves the loop without calling next(), so the parser stays on this
	                        // entry's start tag for parseEpisodes.
	                        eventType = XmlPullParser.END_DOCUMENT;
	                        continue;
	                    } else {
	                        skip(xpp);
	                    }
	                    break;
	            }
	            eventType = xpp.next();
	        }
	        // Runs even if no entry was seen and the document ended.
	        DatabaseWriter.writeChan(mContext, chan);
	    }

		/**
		 * Builds an Episode per entry and adds it to one DatabaseWriter batch at the entry's end
		 * tag; returns the number of inserted rows and throws when no entry yielded a podcast.
		 */
		int parseEpisodes(XmlPullParser xpp, Channel chan) throws XmlPullParserException, IOException, Exception {
	        // Starts on the entry start tag left by parseChannel, so the first entry is not
	        // missed.
	        int eventType = xpp.getEventType();
	        Episode episode = null;
	        DatabaseWriter dbwriter = new DatabaseWriter(mContext.getApplicationContext());
	        boolean goon = true;
	        while ((eventType != XmlPullParser.END_DOCUMENT) && goon) {
	            String tag = xpp.getName();
	            switch(eventType) {
	                case XmlPullParser.START_TAG:
	                    // Parent id and feed link come from the channel written earlier.
	                    if("entry".equalsIgnoreCase(tag)) {
	                        episode = new Episode();
	                        episode.parent = chan.id;
	                        episode.parent_feedlink = chan.feedlink;
	                    } else if (episode != null) {
	                        if("title".equalsIgnoreCase(tag)) {
	                            episode.title = xpp.nextText();
	                        } else if ("id".equalsIgnoreCase(tag)) {
	                            episode.guid = xpp.nextText();
	                        } else if("summary".equalsIgnoreCase(tag)) {
	                            try {
	                                episode.description = Html.fromHtml(xpp.nextText()).toString().replace((char)0xFFFC, ' ');
	                            } catch (XmlPullParserException e) {
	                                e.printStackTrace();
	                            }
	                        } else if("updated".equalsIgnoreCase(tag)) {
	                            // Feeds with no usable date get epoch 0 from atomdateParse.
	                            episode.pubtime = atomdateParse(xpp.nextText()).getTime();
	                        } else if ("link".equalsIgnoreCase(tag) && (xpp.getAttributeValue(null, "rel") != null) && (xpp.getAttributeValue(null, "rel").equalsIgnoreCase("enclosure"))){
	                            String url = xpp.getAttributeValue(null, "href");
	                            String size = xpp.getAttributeValue(null, "length");
	                            String mime = xpp.getAttributeValue(null, "type");

	                            Episode.Enclosure enc = new Episode.AtomEnclosure(url, size, mime);
	                            // Enclosures that are neither audio nor video are dropped.
	                            if (enc.isAudio || enc.isVideo) {
	                                episode.enclosures.add(enc);
	                            }
	                        } else if ("link".equalsIgnoreCase(tag) && (xpp.getAttributeValue(null, "rel") != null) && (xpp.getAttributeValue(null, "rel").equalsIgnoreCase("payment"))){
	                            xpp.getAttributeValue(null, "href");
	                        } else if ("link".equalsIgnoreCase(tag)) {
	                            // Any other link, with no rel or a different rel, becomes the
	                            // episode's web page.
	                            episode.weblink = xpp.getAttributeValue(null, "href");
	                        } else {
	                            skip(xpp);
	                        }
	                    }
	                    break;
	                case XmlPullParser.END_TAG:
	                    // A finished entry is batched only at its end tag; the reset makes later
	                    // stray children ignored until the next entry.
	                    if("entry".equalsIgnoreCase(tag)) {
	                        dbwriter.batchEpisode(episode, chan);
	                        episode = null;
	                    } if("feed".equalsIgnoreCase(tag)) {
	                        //stop at the end of the feed element
	                        goon = false;
	                    }
	                    break;
	            }
	            eventType = xpp.next();
	        }
	        // With a positive cache limit, only the newest episodes are inserted, and older ones
	        // of the channel are deleted.
	        return dbwriter.writeEpisodeBatch(chan.cachelimit);
	    }

}
