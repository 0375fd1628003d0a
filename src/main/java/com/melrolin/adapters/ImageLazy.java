/*
 * Loads list and detail images from a URL, caching them in an in-memory LRU keyed by the URL and
 * as PNG files in the external cache directory keyed by the URL's hash code. List rows go through
 * submit, which shows a cache hit at once or queues a ListItemImageLoader on a small low-priority
 * pool whose queue runs the newest requests first. Before a loader runs, a per-link latch makes
 * later loaders for the same link wait for the first one. After it runs, the bitmap is cached and
 * handed to the main thread, where it is applied only if the view's tag still names that link. The
 * instance is a process-wide singleton, and the LRU is trimmed on memory-pressure callbacks.
 */
package com.melrolin.adapters;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.utils.Misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ImageLazy {


	/**
	 * At most three workers: for example, 8 cores give 3 threads and 2 cores give 2.
	 */
	private static final int NUMBER_OF_THREADS = Math.min(Runtime.getRuntime().availableProcessors(), 3);
	/**
	 * Both placeholders are null, so a row that is empty or still pending is given a null bitmap.
	 */
	private static final Bitmap mEmptyBitmap = null;
	private static final Bitmap mPendingBitmap = null;
	private final ImageCache mImageCache;
	private static ImageLazy INSTANCE = null;
	private final Handler mHandler = new Handler();
	private final ThreadPoolExecutor mExecutor = new Pool();

	public static interface ImageLoadCompletedListener {
		public void imageLoaded(Bitmap b);
	}

	/**
	 * The view's tag is the ownership token: the constructor stamps the link on the view, so a
	 * newer loader for a recycled row overwrites the tag and the older loader stops applying its
	 * result.
	 */
	public static class ListItemImageLoader implements Runnable, Comparable<ListItemImageLoader> {
		final Context context;
		final String weblink;
		Bitmap bitmap;
		final ImageView imageview;
		final long created;

		public ListItemImageLoader(String wl, ImageView iv, Context c) {
			iv.setTag(wl);
			context = c;
			weblink = wl;
			imageview = iv;
			created = System.currentTimeMillis();
		}

		/**
		 * Runs on the main thread, posted from afterExecute; it fades alpha from 0.5 to 1 over 200
		 * ms and grows the scale from 0 to 1 over 240 ms, then sets the bitmap, which may be null
		 * after a failed load.
		 */
		public void addBitmap() {
			if(notRecycled()) {
				float alpha[] = {0.5f, 1f};
				ObjectAnimator oa1 = ObjectAnimator.ofFloat(imageview, View.ALPHA, alpha).setDuration(200);
				oa1.setInterpolator(new AccelerateDecelerateInterpolator());
				oa1.start();
				float size[] = {0f, 1f};
				oa1 = ObjectAnimator.ofFloat(imageview, View.SCALE_X, size).setDuration(240);
				oa1.setInterpolator(new DecelerateInterpolator());
				oa1.start();
				oa1 = ObjectAnimator.ofFloat(imageview, View.SCALE_Y, size).setDuration(240);
				oa1.setInterpolator(new DecelerateInterpolator());
				oa1.start();
				imageview.setImageBitmap(bitmap);
			}
		}

		boolean notRecycled() {
			return imageview.getTag() != null && imageview.getTag().equals(weblink);
		}

		/**
		 * Skips the disk and network work when the row has already been rebound to another link
		 * before this task left the queue.
		 */
		@Override public void run() {
			if(notRecycled())
				bitmap = loadBitmap(context, weblink);
		} 

		/**
		 * Newer loaders sort first: with a created at 100 and b at 200, a.compareTo(b) returns 1,
		 * so the priority queue takes b first; equal times return -1 in both directions.
		 */
		@Override public int compareTo(ListItemImageLoader other) {
			if(created < other.created)
				return 1;
			return -1;
		}
	}

	private static class ImageCache extends LruCache<String, Bitmap> {
		public ImageCache(int maxSize) { super(maxSize); }

		/**
		 * Size is counted in bytes, so the maxSize passed to the constructor is a byte budget.
		 */
		@Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
	}

	private class Pool extends ThreadPoolExecutor {
		/**
		 * One latch per link, never removed: once the first loader counts it down, every later
		 * loader for that link passes await at once.
		 */
		private ConcurrentHashMap<String, CountDownLatch> mFirstExclusive =
				new ConcurrentHashMap<>();

		public Pool() {
			super(NUMBER_OF_THREADS, NUMBER_OF_THREADS, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					t.setPriority(Thread.MIN_PRIORITY);
					t.setName("LazyImage " + t.getId());
					return t;
				}
			});
		}

		/**
		 * Counts the latch down even when the bitmap is null, so waiting loaders are released on
		 * failure too; the latch exists because beforeExecute put it there for this link.
		 */
		@Override protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			if(r instanceof ListItemImageLoader) {
				final ListItemImageLoader imageLoader = (ListItemImageLoader) r;
				if(imageLoader.bitmap != null)
					mImageCache.put(imageLoader.weblink, imageLoader.bitmap);
				mFirstExclusive.get(imageLoader.weblink).countDown();
				mHandler.post(new Runnable() {
					@Override public void run() {
						imageLoader.addBitmap();
					}});
			}
		}

		// later loaders for the same link wait until the first one has finished
		@Override protected void beforeExecute(Thread t, Runnable r) {
			super.beforeExecute(t, r);
			if(r instanceof ListItemImageLoader) {
				ListItemImageLoader imgLoader = (ListItemImageLoader) r;
				CountDownLatch cl = mFirstExclusive.putIfAbsent(imgLoader.weblink,
						new CountDownLatch(1));
				// An interrupt during the wait is swallowed and the loader simply runs.
				if(cl != null)
					try { cl.await(); }
					catch(InterruptedException e) { }
			}
		}
	}

	private ImageLazy(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// One eighth of the memory class in bytes: a 64 MB class gives 8,388,608 bytes.
		int memCacheSize = memClass * 1024 * 1024 / 8;

		mImageCache = new ImageCache(memCacheSize) {};

		context.registerComponentCallbacks(new ComponentCallbacks2() {
			@SuppressWarnings("unused") @Override
			public void onConfigurationChanged(Configuration config) {}

			@SuppressWarnings("unused") @Override
			public void onLowMemory() {
				mImageCache.evictAll();
				System.gc();
			}

			@SuppressWarnings("unused") @Override
			public void onTrimMemory(int level) {
				// TRIM_MEMORY_MODERATE and above clears the cache; from TRIM_MEMORY_BACKGROUND up
				// to just below moderate it is cut to half its current byte size.
				if(level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE)
					mImageCache.evictAll();
				else if(level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
					mImageCache.trimToSize(mImageCache.size() / 2);
			}
		});
	}

	/**
	 * Only the context from the first call builds the instance and registers the callbacks;
	 * contexts passed later are ignored.
	 */
	public static synchronized ImageLazy getInstance(Context context) {
		return INSTANCE == null ?
				(INSTANCE = new ImageLazy(context)) :
					INSTANCE;
	}

	/**
	 * Reads from disk first: a non-empty PNG is decoded, and a zero-length file is a marker that
	 * yields the built-in empty drawable. If decoding gives null, it falls through to a download.
	 */
	private static Bitmap loadBitmap(final Context context, final String weblink) {
		final File fileStored = new File(context.getExternalCacheDir(),
				String.valueOf(weblink.hashCode()) + ".png");
		Bitmap bitmap = null;

		if(fileStored.length() > 0)
			bitmap = Misc.decodeInSampleSize(fileStored.getAbsolutePath(), 150);
		else if(fileStored.exists())
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);

		if(bitmap != null)
			return bitmap;

		File fileDownload = null;
		HttpURLConnection conn = null;
		try {
			// Throws when networking is not allowed; that reaches the generic catch, so no marker
			// is written and a later call tries again.
			Misc.isNetworkingAllowedOrThrow(context, false);
			URL url = new URL(weblink);
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (ClassCastException e) {
				// A URL that does not open an HTTP connection is treated like a missing file and
				// gets a marker.
				throw new FileNotFoundException(e.getMessage());
			}
			conn.setRequestProperty("User-Agent", App.USER_AGENT);
			conn.setReadTimeout(App.HTTP_READ_TIMEOUT);
			conn.setConnectTimeout(App.HTTP_CONNECT_TIMEOUT);

			// The raw download goes to a temporary file named by the hash without an extension,
			// kept apart from the stored PNG and deleted in finally.
			fileDownload = new File(context.getExternalCacheDir(), String.valueOf(weblink.hashCode()));
			if(weblink.toLowerCase().endsWith("mp3"))
				throw new FileNotFoundException("image wrong format");

			// HttpURLConnection reports a 404 here as FileNotFoundException, so a missing image
			// also gets a marker file.
			FileUtils.copyInputStreamToFile(conn.getInputStream(), fileDownload);

			bitmap = Misc.decodeInSampleSize(fileDownload.getAbsolutePath(), 250);
			if(bitmap == null)
				throw new FileNotFoundException("image could not be decoded");
			// The decoded bitmap is written back as PNG, so the next call is served from disk with
			// no network.
			FileOutputStream os = new FileOutputStream(fileStored);
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
			try {
				os.close();
			} catch (IOException ignored) {
			}
		} catch(FileNotFoundException e) {
			// an empty marker file stops further download attempts
			try {
				fileStored.createNewFile();
			} catch (IOException ignored) {
			}
			// Every failure returns null.
			bitmap = mEmptyBitmap;
		} catch(Exception unexpected) {
			bitmap = mEmptyBitmap;
		} finally {
			if(fileDownload != null && fileDownload.exists())
				fileDownload.delete();

			if(conn != null)
				conn.disconnect();
		}
		return bitmap;
	}

	/**
	 * The Handler binds to the calling thread's Looper, so the caller must have one; the listener
	 * runs on that thread and may receive null.
	 */
	public void loadBitmapAsync(final Context context, final String weblink,
			final ImageLoadCompletedListener listener) {
		final Handler h = new Handler();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override public void run() {
				final Bitmap b = loadBitmapSynchronously(context, weblink);
				h.post(new Runnable() {
					@Override public void run() {
						listener.imageLoaded(b);
					}});
			}});
	}

	/**
	 * A cache hit returns at once; a miss goes to disk or network on the calling thread, and the
	 * result is not put into the memory cache.
	 */
	public Bitmap loadBitmapSynchronously(final Context context, final String weblink) {
		if(TextUtils.isEmpty(weblink))
			return null;
		Bitmap b = mImageCache.get(weblink);
		if(b != null)
			return b;
		return loadBitmap(context, weblink);
	}

	/**
	 * Must be called on the main thread because it sets the view directly; an empty link or a
	 * cache hit never reaches the pool.
	 */
	public void submit(ListItemImageLoader imgLoadTask) {
		if(TextUtils.isEmpty(imgLoadTask.weblink))
			imgLoadTask.imageview.setImageBitmap(mEmptyBitmap);
		else {
			Bitmap b = mImageCache.get(imgLoadTask.weblink);
			if(b != null)
				imgLoadTask.imageview.setImageBitmap(b);
			else {
				imgLoadTask.imageview.setImageBitmap(mPendingBitmap);
				mExecutor.execute(imgLoadTask);
			}
		}
	}
}
