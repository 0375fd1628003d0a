/*
 * Runs Download tasks on two low-priority threads and tracks each submitted download by id until
 * it finishes. execute records the download before passing it on. afterExecute removes it and, on
 * a successful finish, increments the lifetime download count and posts a DownloadCompleted event.
 * sizeOfActiveOrPending reports how many are still tracked.
 */
package com.melrolin.download.worker;

import android.content.Context;

import com.melrolin.download.Download;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.Events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

public class DownloadThreadPoolExecutor extends ThreadPoolExecutor {
	private final Map<Long, Download> mActiveDownloads = new ConcurrentHashMap<>();
	private final Context context;

	public DownloadThreadPoolExecutor(final Context context) {
		// Two fixed threads; further downloads wait in an unbounded queue, so the discard policy
		// only comes into play after shutdown.
		super(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
				new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r);
						thread.setName("dl-thread" + thread.getId());
						thread.setPriority(Thread.MIN_PRIORITY);
						return thread;
					}
				}, new DiscardPolicy());

		this.context = context;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// Runs on the worker thread after the download returns, also when it threw, so the entry
		// is removed either way.
		Download download = (Download) r;
		mActiveDownloads.remove(download.id);

		if (download.getState() == Download.state.FINISHED_OK) {
			PrefUtils.setDownloadsCountSinceAppInstall(context,
					PrefUtils.getDownloadsCountSinceAppInstall(context) + 1
			);
			EventBus.getDefault().post(new Events.DownloadCompleted(download.id));
		}

		super.afterExecute(r, t);
	}

	@Override
	public void execute(Runnable command) {
		// Only Download instances may be submitted; any other Runnable fails this cast.
		final Download download = (Download) command;
		mActiveDownloads.put(download.id, download);

		super.execute(command);
	}

	/**
	 * Counts running and queued downloads alike; ids are keys, so two downloads with the same id
	 * count once.
	 */
	public int sizeOfActiveOrPending() {
		return this.mActiveDownloads.size();
	}
}
