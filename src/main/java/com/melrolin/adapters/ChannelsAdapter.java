/*
 * Binds podcast channel rows to list items showing title, icon, status icons and a secondary line.
 * The secondary line shows either the latest episode time, faded from orange toward the secondary
 * text color over a week, or a count of new items; the last-check status can then overwrite it
 * with a load error or a marker. Calling swapCursor with a Filter switches to the latest-episode
 * mode when the filter orders by ch_leptime descending. isEmpty is overridden to report false in
 * every case.
 */
package com.melrolin.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melrolin.Filter;
import com.melrolin.R;
import com.melrolin.utils.Misc;
import com.melrolin.utils.TimeFormatter;

import org.xmlpull.v1.XmlPullParserException;

public class ChannelsAdapter extends CursorAdapter {
	
	private Context mContext;
	private TimeFormatter mFtime;
	/**
	 * Colors are resolved once in the constructor and reused for each bind.
	 */
	private final int colorOrange;
	private final int color_secondarytext;
	/**
	 * Set only by swapCursor(Cursor, Filter); while true, the secondary line shows the latest
	 * episode time instead of the new count.
	 */
	private boolean showLatest = false;
	
	public ChannelsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mFtime = new TimeFormatter(context);
		mContext = context.getApplicationContext();
		colorOrange = context.getResources().getColor(R.color.ics_orange);
		color_secondarytext = context.getResources().getColor(android.R.color.secondary_text_dark);
		mImageLazy = ImageLazy.getInstance(mContext);
	}

	private static class ViewHolder {
		public TextView title;
		public TextView text2;
		public ImageView icon;
		public ImageView autodownload;
		public ImageView autonotification;
		public ImageView disabled;
	}
	
	private ImageLazy mImageLazy;
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		boolean autoDownload = 1 == cursor.getInt(cursor.getColumnIndex("ch_autod"));
		boolean autoNotification = 1 == cursor.getInt(cursor.getColumnIndex("ch_notif"));
		boolean disabled = 1 == cursor.getInt(cursor.getColumnIndex("ch_disabled"));
		long lastCheck = cursor.getLong(cursor.getColumnIndex("ch_lastcheck"));
		long newCount = cursor.getLong(cursor.getColumnIndex("ch_newcount"));
		// ch_stacktrace holds a Base64-serialized exception, used below to explain a failed load.
		Exception ex = (Exception) Misc.deserializeBase64Object(cursor.getString(cursor.getColumnIndex("ch_stacktrace")));
		
		// The color is reset first because recycled views may still carry a faded color from an
		// earlier bind.
		holder.text2.setTextColor(color_secondarytext);
		if (showLatest) {
			long leptime = cursor.getLong(cursor.getColumnIndex("ch_leptime"));
			final long week = 24*60*60*1000*7;
			// Fades from orange to the secondary text color over a week
			float progress = (((float) (System.currentTimeMillis() - leptime)) / (float) week);
			int color = Misc.fadeColor(colorOrange, color_secondarytext, progress);
			holder.text2.setTextColor(color);
			holder.text2.setText(mFtime.format(leptime));
		} else if (newCount > 0) {
			// A positive count shows as "+3"; zero clears the line.
			String text = "+" + newCount;
			holder.text2.setText(text);
		} else {
			holder.text2.setText(null);
		}
		holder.autodownload.setVisibility(!disabled && autoDownload ? View.VISIBLE : View.GONE);
		holder.autonotification.setVisibility(!disabled && autoNotification ? View.VISIBLE : View.GONE);
		// The status icons for auto-download and notifications are hidden while the channel is
		// disabled, and only the disabled icon shows.
		holder.disabled.setVisibility(!disabled ? View.GONE : View.VISIBLE);
		String title = cursor.getString(cursor.getColumnIndex("ch_title"));
		if (TextUtils.isEmpty(title)) {
			title = context.getString(R.string.podcast_list_item_missing_title);
		}
		// -1: the feed could not be loaded
		if (lastCheck == -1L) {
			// When the stored title is the need_refresh placeholder, the feed link is shown
			// instead.
			if (mContext.getString(R.string.need_refresh).equals(title)) {
				title = cursor.getString(cursor.getColumnIndex("ch_feedlink"));
			}
			holder.text2.setTextColor(color_secondarytext);
			holder.text2.setText(R.string.podcast_list_item_unable_to_load);
			if (ex != null) {
				// A parse error replaces the text with the error string; any other exception with
				// a message appends it, giving "<unable to load> - <message>".
				if (ex instanceof XmlPullParserException) {
					holder.text2.setText(R.string.podcast_list_item_error);
				}
				else if (!TextUtils.isEmpty(ex.getMessage())) {
					holder.text2.append(" - " + ex.getMessage());
				}
			}
		} else if (lastCheck == -2L) {
			holder.text2.setTextColor(color_secondarytext);
			// A last-check value of -2 replaces the secondary line with a single asterisk.
			holder.text2.setText("*");
		}
		holder.title.setText(title);
		
		String imageurl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
		mImageLazy.submit(new ImageLazy.ListItemImageLoader(imageurl, holder.icon, mContext));
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.listitem_channel, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = view.findViewById(R.id.title);
		holder.icon = view.findViewById(R.id.icon_series);
		holder.text2 = view.findViewById(R.id.textView7);
		holder.autodownload = view.findViewById(R.id.imageViewAutoDownload);
		holder.autonotification = view.findViewById(R.id.imageViewAutonotification);
		holder.disabled = view.findViewById(R.id.imageViewDisabled);
		view.setTag(holder);
		return view;
	}

	public Cursor swapCursor(Cursor cursor, Filter filter) {
		// The order string must match exactly, trailing space included, for the latest mode to
		// turn on; it is set before the swap so the rebinds use the new mode.
		showLatest = "ch_leptime DESC ".equals(filter.getOrder(null));
		return swapCursor(cursor);
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}
}
