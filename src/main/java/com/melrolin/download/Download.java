/*
 * Downloads one episode's media file into the app download directory as a Runnable, resuming from
 * an existing partial file with an HTTP Range request. run calls performDownload, which looks up
 * the episode hash and the channel feed link and builds an Apache HTTP client with any stored
 * credentials. It then streams the body to disk and records the expected size. Failures become
 * DownloadException values carrying a state, which run stores before writing the status message to
 * the episode row. cancel may be called from another thread; it sets a flag and aborts the
 * request, and the flag turns the resulting failure into STOPPED.
 */
package com.melrolin.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class Download implements Runnable {

	/**
	 * Status message used when the user cancels before or during the request.
	 */
	public static final String CANCELED_BY_USER = "cancelled";
	/**
	 * Both timeouts are 60 seconds (60 * 1000 ms) and are applied to the HTTP params in
	 * performDownload.
	 */
	public static final int SOCKET_TIMEOUT = 60 * 1000;
	public static final int CONNECTION_TIMEOUT = 60 * 1000;

	/**
	 * ERROR_RETRY is used for connection and read failures. ERROR is used for a non-2xx status, a
	 * Content-Length of -1, or any exception that is not a DownloadException.
	 */
	public enum state {
		DOWNLOADING,
		STOPPED,
		ERROR, // permanent
		ERROR_RETRY, // temporary error
		FINISHED_OK
	};

	private long mFileSizeOnServer; // already downloaded bytes plus length reported by the server
	private File mDownloadFile;
	/**
	 * Starts as the length of any partial file and grows with each chunk read. It is reset to 0
	 * when the server does not answer with 206.
	 */
	private long mDownloadedBytes;

	public String downloadURL;
	private DefaultHttpClient mHttpClient = null;
	/**
	 * volatile because cancel reads it from another thread to abort the request.
	 */
	private volatile HttpGet mHttpGet = null;
	private HttpResponse mHttpResponse = null;
	/**
	 * Null until run finishes.
	 */
	private state mState;
	private String mStatusMessage = "";
	private Context mContext;
	private boolean isStartedAutomatic;
	public long id;
	short errorRetries = 0; // was already retried 'n' times

	/** users cancel is final! */
	private volatile boolean mUserCancelled = false;

	public Download(long id, String file, boolean isStartedAutomatic, Context context) {
		downloadURL = file;
		mContext = context;
		this.isStartedAutomatic = isStartedAutomatic;
		this.id = id;
	}

	private void performDownload() throws DownloadException, IOException {

		// Checked before any database or network work, so a download cancelled while queued ends
		// at once as STOPPED.
		if (mUserCancelled) {
			throw new DownloadException(CANCELED_BY_USER, state.STOPPED, null);
		}

		Misc.isNetworkingAllowedOrThrow(mContext, isStartedAutomatic);

		Cursor c = mContext.getContentResolver().query(DB.Episode.CONTENT_URI,
				new String[]{"ep_hash", "ep_parent"},
				"_id = ?",
				new String[]{String.valueOf(id)},
				null);
		String title = null;
		String channel = null;
		// If no episode row matches, title and channel stay null.
		while (c.moveToNext()) {
			title = c.getString(c.getColumnIndex("ep_hash"));
			channel = c.getString(c.getColumnIndex("ep_parent"));
		}
		c.close();

		// channel holds the episode's parent id read above, matched here against the channel _id.
		c = mContext.getContentResolver().query(DB.Channel.CONTENT_URI, null,
				String.format("%s = ?", "_id"),
				new String[]{channel},
				null);
		String channelURL = null;
		while (c.moveToNext()) {
			channelURL = c.getString(c.getColumnIndex("ch_feedlink"));
		}
		c.close();

		// The file name comes from the URL and the episode hash, so a later run finds the same
		// partial file.
		mDownloadFile = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(downloadURL, title));
		// File.length() returns 0 for a missing file, so a fresh download sends no Range header.
		mDownloadedBytes = mDownloadFile.length();

		// create objects for this HTTP session
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		ThreadSafeClientConnManager cm = null;
		try {
			// An empty key store is loaded and passed to MySSLSocketFactory. The sockets
			// themselves come from an SSLContext that uses the platform's default trust managers.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			cm = new ThreadSafeClientConnManager(params, registry);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | KeyManagementException | UnrecoverableKeyException e1) {
			e1.printStackTrace();
		}

		// If building the TLS setup threw, cm is still null and the client falls back to its
		// default connection manager.
		if (cm != null) {
			mHttpClient = new DefaultHttpClient(cm, params);
		} else {
			mHttpClient = new DefaultHttpClient(params);
		}

		// The redirect target is parsed with Misc.stringURLtoURI. Any failure, including a missing
		// Location header, becomes a ProtocolException.
		mHttpClient.setRedirectHandler(new DefaultRedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				try {
					return Misc.stringURLtoURI(response.getFirstHeader("location").getValue());
				} catch (Exception e) {
					throw new ProtocolException("redirect error", e);
				}
			}

			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return super.isRedirectRequested(response, context);
			}
		});

		URI uri = Misc.stringURLtoURI(downloadURL);
		// Also stored in the volatile field so cancel can abort this request.
		HttpGet httpGet = mHttpGet = new HttpGet(uri);

		if (mDownloadedBytes > 0) {
			// Example: with 1500 bytes already on disk, the header is "bytes=1500-", asking only
			// for the rest.
			httpGet.setHeader(new BasicHeader("Range", "bytes=" + mDownloadedBytes + "-"));
		}

		mHttpGet.setHeader(new BasicHeader("User-Agent", App.USER_AGENT));
		// Asking for identity encoding keeps the body uncompressed, so the bytes written match the
		// reported length.
		mHttpGet.setHeader(new BasicHeader("Accept-Encoding", "identity"));

		// Credentials stored for the channel's feed URL, if any, are offered for any auth scope.
		Pair<String, String> creds = Misc.loadPodcastCredentialsPlain(mContext, channelURL);
		if (creds != null) {
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(creds.first, creds.second));
			mHttpClient.setCredentialsProvider(credProvider);
		}

		// Checked again just before the request, since setup may take a while.
		if (mUserCancelled) {
			throw new DownloadException(CANCELED_BY_USER, state.STOPPED, null);
		}

		try {
			mHttpResponse = mHttpClient.execute(mHttpGet);
		} catch (Exception e) {
			// An abort from cancel surfaces as an exception here, so the flag decides between
			// STOPPED and a retryable error.
			if (mUserCancelled) {
				throw new DownloadException(CANCELED_BY_USER, state.STOPPED, e);
			}
			mDownloadFile.createNewFile(); // creates an empty file if not already present
			throw new DownloadException(TextUtils.isEmpty(e.getMessage()) ? mContext.getString(R.string.dl_connection_failed) : e.getMessage(),
					state.ERROR_RETRY,
					e);
		}

		Header contentLengthHeader = mHttpResponse.getFirstHeader("Content-Length");
		// A missing or unparsable Content-Length counts as 0.
		long serverReportedContentLength = 0;

		if (contentLengthHeader != null) {
			String contentLength = contentLengthHeader.getValue();
			try {
				serverReportedContentLength = Long.parseLong(contentLength);
			} catch (NumberFormatException e1) {
				serverReportedContentLength = 0;
			}
		}

		// Only an explicit value of -1 is rejected, as a permanent error.
		if (serverReportedContentLength == -1) {
			throw new DownloadException(mContext.getString(R.string.dl_error_length_1),
					state.ERROR,
					null);
		}

		int status = mHttpResponse.getStatusLine().getStatusCode();
		// Any status outside 200–299 is a permanent ERROR, with the standard English reason phrase
		// as its message.
		if (status / 100 != 2) {
			throw new DownloadException(EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.getDefault()),
					state.ERROR,
					null);
		}

		// A 206 means the server honoured the Range header and the file is appended. Any other 2xx
		// restarts the count from byte 0.
		boolean isPartialContent = (status == 206);
		if (!isPartialContent) {
			mDownloadedBytes = 0;
		}

		// Space is checked only for the bytes still to come.
		Misc.discspaceAvailableOrThrow(serverReportedContentLength, mContext);
		// Example: 1500 bytes on disk and a 206 with Content-Length 3500 give 5000. A 200 with
		// Content-Length 5000 resets the count and also gives 5000.
		mFileSizeOnServer = serverReportedContentLength + mDownloadedBytes;

		ContentValues cv = new ContentValues();
		cv.put("ep_size", mFileSizeOnServer);
		// While the transfer runs, ep_error holds the "downloading" text; run later overwrites it.
		cv.put("ep_error", mContext.getString(R.string.downloading));
		mContext.getContentResolver().update(DB.Episode.CONTENT_URI, cv,
				"_id = ?", new String[]{String.valueOf(id)});

		FileOutputStream fileOutPutStream = null;
		FileDescriptor fd = null;
		BufferedOutputStream bufferedOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			// Appends for a 206 and truncates the file otherwise, matching the reset of
			// mDownloadedBytes above.
			fileOutPutStream = new FileOutputStream(mDownloadFile, isPartialContent);
			// The descriptor is kept so the data can be forced to storage with sync.
			fd = fileOutPutStream.getFD();

			bufferedInputStream = new BufferedInputStream(mHttpResponse.getEntity().getContent(), 8192);
			bufferedOutputStream = new BufferedOutputStream(fileOutPutStream, 8192);

			byte[] bytes = new byte[1024 * 4];
			int length = 0;
			while ((length = bufferedInputStream.read(bytes, 0, bytes.length)) != -1) {
				// The counter is updated as each chunk arrives, so getDownloadedBytes can report
				// progress while the loop runs.
				mDownloadedBytes += length;
				bufferedOutputStream.write(bytes, 0, length);
			}
			bufferedOutputStream.flush();
			// sync forces the written bytes to storage before the download can be reported as
			// finished.
			fd.sync();
		} catch (Exception e) {
			// A read interrupted by cancel also lands here, and the flag chooses STOPPED over a
			// retry.
			if (!mUserCancelled) {
				// either an IOException or a minor protocol exception
				throw new DownloadException(TextUtils.isEmpty(e.getMessage()) ? "unknown error" : e.getMessage(),
						state.ERROR_RETRY,
						e);
			} else {
				throw new DownloadException("cancelled", state.STOPPED, e);
			}
		} finally {
			try {
				// Closing the input also ends the network stream.
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (bufferedOutputStream != null) {
					// Flush, then sync to storage, then close. Errors here are only logged; a
					// failed flush or sync after a complete read already failed in the try block.
					bufferedOutputStream.flush();
					if (fd != null) {
						fd.sync();
					}
					bufferedOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sets the flag first, then aborts the request if one exists. The flag is never cleared, so
	 * any later run of this object stops at its first check.
	 */
	public void cancel() {
		mUserCancelled = true;
		if (mHttpGet != null) {
			mHttpGet.abort();
		}
	}

	/**
	 * Expected total size of the file; 0 until the response headers have been processed.
	 */
	long getContentLength() {
		return mFileSizeOnServer;
	}

	long getDownloadedBytes() {
		return mDownloadedBytes;
	}

	public state getState() {
		return mState;
	}

	@Override
	public void run() {
		try {
			performDownload();
			mState = state.FINISHED_OK;
		} catch (DownloadException e) {
			e.printStackTrace();
			// The exception's state becomes the download state; any other exception counts as a
			// permanent ERROR.
			mState = e.getState();
			mStatusMessage = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			mState = state.ERROR;
			mStatusMessage = e.getMessage();
		} finally {
			// The connection manager is shut down whether the download succeeded or not.
			if (mHttpClient != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
			// On success mStatusMessage is still the empty string it started as, so the
			// "downloading" text in ep_error is replaced by an empty string.
			ContentValues cv = new ContentValues(1);
			cv.put("ep_error", mStatusMessage);

			mContext.getContentResolver().update(DB.Episode.CONTENT_URI,
					cv,
					"_id = ?",
					new String[]{String.valueOf(id)});

		}
	}

	/**
	 * Carries the state that run assigns when performDownload fails.
	 */
	private class DownloadException extends Exception {

		private static final long serialVersionUID = 1L;
		state mState;

		/**
		 * Create a new Exception
		 *
		 * @param string Message that gets returned by getMessage()
		 * @param state  State this exception carries
		 */
		public DownloadException(String string, state state, Throwable cause) {
			super(string, cause);
			mState = state;
		}

		public state getState() {
			return mState;
		}
	}

	/**
	 * Builds sockets from a TLS SSLContext using the platform's default trust managers. After
	 * creating each layered socket, it checks the host name with the factory's verifier.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// default trust managers of the platform
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			// Verification runs before the socket is returned, so a host name mismatch throws from
			// createSocket.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected socket from the same context; no host check happens here.
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
