/*
 * Moves the channel list to and from OPML. toOPML queries every channel row and writes one outline
 * per feed, carrying its auto-download, cache-limit and notify settings as namespaced attributes.
 * importOPMLFile parses outlines back into new channel rows through the content resolver.
 * createFileForBackupManagerAndNotify writes the gzipped backup.sync file under the lock shared
 * with TheBackupAgent, then reports the change to BackupManager. Both toOPMLFile variants only
 * open a stream and hand it to toOPML, which then owns and closes it.
 */
package com.melrolin.backup;

import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.melrolin.R;
import com.melrolin.database.DB.Channel;
import com.melrolin.parser.ParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class Backup {
    private Context mContext;
    /**
     * Namespace URI for the app's own outline attributes; toOPML binds it to the pk prefix and
     * importOPMLFile looks attributes up by it, so both sides must use the same string.
     */
    private final String melrolin_namespace = "http://www.melrolin.com/backup.dtd";

    public Backup(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Writes the gzipped OPML to backup.sync in internal storage, the file TheBackupAgent
     * registers, and asks BackupManager to schedule a backup only after the write has finished.
     */
    public void createFileForBackupManagerAndNotify() {
        // Holding sLOCK keeps the agent's onBackup and onRestore from reading or replacing the
        // file while it is half written.
        synchronized (TheBackupAgent.sLOCK) {
            this.toOPMLFile(new File(this.mContext.getFilesDir(), "backup.sync"), true);
        }
        new BackupManager(this.mContext).dataChanged();
    }

    /**
     * When gzipped is true, the file is read as gzip. Each outline whose xmlUrl passes validateLink
     * becomes a new channel row; all other outlines are skipped. Returns the number of rows
     * bulkInsert reports, which is 0 when nothing was accepted.
     */
    public int importOPMLFile(File file, boolean gzipped) throws Exception {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // Namespace awareness fills localName and lets the attribute lookups below match by
        // namespace URI.
        saxParserFactory.setNamespaceAware(true);
        SAXParser saxParser = saxParserFactory.newSAXParser();
        final List<ContentValues> values = new ArrayList<ContentValues>();
        InputStream inputstream = new FileInputStream(file);
        try {
        // The gzip header is read as soon as the stream is wrapped, so a plain file passed with
        // gzipped true fails here with an IOException.
        if (gzipped)
            inputstream = new GZIPInputStream(inputstream);
        saxParser.parse(inputstream, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, qName, attributes);
                // Elements other than outline, matched by local name ignoring case, are passed
                // over; nested outlines are each handled on their own start tag.
                if (!"outline".equalsIgnoreCase(localName))
                    return;
                // getIndex gives -1 when the attribute is absent and getValue(-1) gives null, so a
                // missing attribute yields null instead of an exception.
                String xmlURL = attributes.getValue(attributes.getIndex("", "xmlUrl"));
                // Folder outlines have no xmlUrl and are skipped.
                if (xmlURL == null)
                    return;
                // Any of these three may be null, and a null is put into the ContentValues as
                // null.
                String autoDownload = attributes.getValue(attributes.getIndex(
                        melrolin_namespace, "autodownload"));
                String cacheLimit = attributes.getValue(attributes.getIndex(
                        melrolin_namespace, "cachelimit"));
                String notifications = attributes.getValue(attributes.getIndex(
                        melrolin_namespace, "notify"));
                String validated = null;
                try {
                    // validateLink signals a rejected link with IllegalArgumentException;
                    // validated then stays null and the check below drops the outline.
                    validated = ParserFactory.validateLink(xmlURL).toString();
                } catch (IllegalArgumentException ex) {
                    // url не пройден валидацию.
                }
                if (!TextUtils.isEmpty(validated)) {
                    ContentValues cv = new ContentValues();
                    cv.put(Channel.FEEDLINK, validated);
                    // The title is a placeholder string until the channel is refreshed from its
                    // feed.
                    cv.put(Channel.TITLE, mContext.getString(R.string.need_refresh));
                    cv.put(Channel.AUTODOWNLOAD, autoDownload);
                    cv.put(Channel.CACHE_LIMIT, cacheLimit);
                    cv.put(Channel.NOTIFICATIONS, notifications);
                    values.add(cv);
                }
            }
        });
        } finally {
            inputstream.close();
        }
        // All rows go to the provider in one bulkInsert after parsing ends, so a parse error
        // partway through inserts nothing.
        ContentValues[] stringarray = values.toArray(new ContentValues[0]);
        values.clear();
        return this.mContext.getContentResolver().bulkInsert(Channel.CONTENT_URI,
                stringarray);
    }

    /**
     * When gzipped is true, the output is gzipped. Returns false if the file cannot be opened or
     * serializing fails. Once the writer exists, it is closed on every path.
     */
    public boolean toOPMLFile(File file, boolean gzipped) {
        OutputStream outputstream;
        try {
            outputstream = new FileOutputStream(file);
            // GZIPOutputStream writes its header on construction, so an IOException raised there
            // is also caught and returned as false.
            if (gzipped)
                outputstream = new GZIPOutputStream(outputstream);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return toOPML(outputstream);
    }

    /**
     * Writes the OPML, not gzipped, to a document the user picked.
     */
    public boolean toOPMLFile(Uri uri) {
        OutputStream outputstream;
        try {
            outputstream = this.mContext.getContentResolver().openOutputStream(uri);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        // openOutputStream can return null, and that case counts as a failed write.
        return outputstream != null && toOPML(outputstream);
    }

    private boolean toOPML(OutputStream outputstream) {
        XmlSerializer serializer = Xml.newSerializer();
        // The writer encodes UTF-8 to match the encoding that startDocument declares.
        OutputStreamWriter outputstreamwriter = new OutputStreamWriter(outputstream, StandardCharsets.UTF_8);
        Cursor cursor = null;
        try {
            serializer.setOutput(outputstreamwriter);
            serializer.startDocument("UTF-8", true);
            // setPrefix must come before the opml start tag so that the pk namespace declaration
            // is emitted on the root element.
            serializer.setPrefix("pk", melrolin_namespace);
            serializer.startTag("", "opml");
            serializer.attribute("", "version", "2.0");
            serializer.startTag("", "head");
            serializer.startTag("", "dateCreated");
            // %tc renders the current local time in Formatter's full date-time form, using the
            // default locale.
            serializer.text(String.format("%tc", Calendar.getInstance()));
            serializer.endTag("", "dateCreated");
            serializer.endTag("", "head");
            serializer.startTag("", "body");
            ContentResolver contentresolver = this.mContext.getContentResolver();
            final String[] rawChannelProjection = new String[] {
                    Channel.FEEDLINK,
                    Channel.TITLE,
                    Channel.AUTODOWNLOAD,
                    Channel.CACHE_LIMIT,
                    Channel.NOTIFICATIONS };
            // With no selection, every channel row is exported; a null cursor just produces an
            // empty body.
            cursor = contentresolver.query(Channel.CONTENT_URI, rawChannelProjection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                serializer.startTag("", "outline");
                serializer.attribute("", "xmlUrl", (cursor.getString(cursor
                        .getColumnIndex(Channel.FEEDLINK))));
                // The three setting columns are read with getInt and written as decimal text,
                // which importOPMLFile later reads back as strings into the same columns.
                serializer.attribute(melrolin_namespace,
                        "autodownload", (cursor.getInt(cursor
                                .getColumnIndex(Channel.AUTODOWNLOAD)) + ""));
                serializer.attribute(melrolin_namespace,
                        "cachelimit", (cursor.getInt(cursor
                                .getColumnIndex(Channel.CACHE_LIMIT)) + ""));
                serializer.attribute(melrolin_namespace,
                        "notify", (cursor.getInt(cursor
                                .getColumnIndex(Channel.NOTIFICATIONS)) + ""));
                serializer.endTag("", "outline");
            }
            serializer.endTag("", "body");
            serializer.endTag("", "opml");
            serializer.endDocument();
            // Flushing and then closing the writer also closes the wrapped stream, which for a
            // GZIPOutputStream writes the gzip trailer the reader needs.
            serializer.flush();
            outputstreamwriter.close();
            return true;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
            try {
                // After a successful close this second close has no effect; on the error path it
                // is the call that releases the stream.
                outputstreamwriter.close();
            } catch (IOException ioexception) {

            }
        }
    }
}
