/*
 * Subscribes to feeds by inserting one channel row per URL through the channel content URI, with a
 * placeholder title and a validated feed link, then starting a refresh that fills in the real
 * data. subscribe handles a single URL on the disk executor and announces it on the event bus.
 * subscribeSync handles a batch on the caller's thread and posts no event.
 */
package com.melrolin.subscribe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;

import com.melrolin.R;
import com.melrolin.RefreshWorker;
import com.melrolin.database.DB;
import com.melrolin.parser.ParserFactory;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.Events;

import java.util.List;

import de.greenrobot.event.EventBus;

public class SubscribeUtils {

  static public void subscribe(@NonNull Context context, @NonNull String url) {
    AppExecutors.getINSTANCE().getDiskIO().execute(() -> {
      ContentValues values = new ContentValues();
      values.put("ch_title", context.getString(R.string.need_refresh));
      // validateLink normalizes the URL before it is stored.
      values.put("ch_feedlink", ParserFactory.validateLink(url).toString());
      context.getContentResolver().insert(DB.Channel.CONTENT_URI, values);

      // The refresh starts only after the insert, so the new row is present for it.
      RefreshWorker.run(context, true);


      // The event carries the URL as given, not the validated link stored in the row.
      EventBus.getDefault().post(new Events.SubscribedToSeries(url));
    });
  }

  /**
   * Blocks the caller for every insert, so it belongs on a worker thread.
   */
  static public void subscribeSync(@NonNull Context context, @NonNull List<String> urls) {
    ContentResolver resolver = context.getContentResolver();
    for (String url : urls) {
      ContentValues values = new ContentValues();
      values.put("ch_title", context.getString(R.string.need_refresh));
      values.put("ch_feedlink", ParserFactory.validateLink(url).toString());
      resolver.insert(DB.Channel.CONTENT_URI, values);
    }

    // The refresh runs once after the whole batch, and it still runs when the list is empty.
    RefreshWorker.run(context, true);
  }

  public interface SubscribeListener {
    void onSubscribe(String channelUrl, boolean isSubscribed);
  }
}
