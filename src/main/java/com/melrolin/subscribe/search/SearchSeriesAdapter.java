/*
 * Supplies search results to a list view, reusing SearchSeriesItem rows and registering itself as
 * the subscribe listener of each row it creates. A set of subscribed URLs remembers taps made in
 * the rows. Results bound later, including those from a new list passed to setData, are then still
 * shown as subscribed.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melrolin.subscribe.SubscribeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchSeriesAdapter extends BaseAdapter implements SubscribeUtils.SubscribeListener {
  private ArrayList<SearchSeries> mData;
  private Context mContext;
  /**
   * Holds URLs subscribed through the rows; it outlives any single data list.
   */
  private Set<String> mSubscribedStatusCache;

  SearchSeriesAdapter(Context context, ArrayList<SearchSeries> data) {
    mContext = context;
    mData = data;
    mSubscribedStatusCache = new HashSet<>();
  }

  @Override
  public int getCount() {
    // Null data counts as zero rows, so the list view asks for no items.
    return mData != null ? mData.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return mData.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids do not stay with an item when the data is replaced.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    SearchSeriesItem item;
    if (!(convertView instanceof SearchSeriesItem)) {
      item = new SearchSeriesItem(mContext);
      // The listener is attached only when a row is created; recycled rows keep it.
      item.setSubscribeListener(this);
    } else {
      item = (SearchSeriesItem) convertView;
    }

    SearchSeries s = (SearchSeries) getItem(position);
    // The cache only ever raises the flag; a URL missing from the set leaves the model's own value
    // untouched.
    if (mSubscribedStatusCache.contains(s.url)) {
      s.isSubscribed = true;
    }
    item.bind(s);

    return item;
  }

  @Override
  public void onSubscribe(String channelUrl, boolean isSubscribed) {
    if (isSubscribed) {
      mSubscribedStatusCache.add(channelUrl);
    } else {
      mSubscribedStatusCache.remove(channelUrl);
    }
  }

  /**
   * Replaces the list only; refreshing the view is left to the caller.
   */
  public void setData(ArrayList<SearchSeries> data) {
    mData = data;
  }
}
