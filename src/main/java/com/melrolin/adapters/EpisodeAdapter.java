/*
 * Binds episode rows to list items, each showing the channel image, the episode title, the channel
 * title and the publish time. newView builds a ViewHolder and stores it as the view's tag, and
 * bindView reads it back to fill in one cursor row. Title colors depend on whether the episode has
 * been listened to and whether it is queued. The time color shifts from orange toward gray as the
 * episode gets older.
 */
package com.melrolin.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melrolin.Filter;
import com.melrolin.R;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;
import com.melrolin.utils.TimeFormatter;

public class EpisodeAdapter extends CursorAdapter {
    private Context mContext;
    private TimeFormatter mTimeFormatter;
    private ImageLazy mImageLazy;
	/**
	 * Resolved once in the constructor so that bindView only assigns them.
	 */
	private final int colorOrange, colorBlue1, colorBlue3, colorPrimary, colorListened;

    public EpisodeAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mTimeFormatter = new TimeFormatter(context);
        final Resources rs = context.getResources();
		colorOrange = rs.getColor(R.color.ics_orange);
		colorBlue1 = rs.getColor(R.color.ics_blue);
		colorBlue3 = rs.getColor(R.color.ics_blue3);
		colorPrimary = context.getResources().getColor(android.R.color.primary_text_dark);
        colorListened = context.getResources().getColor(android.R.color.tertiary_text_dark);
        mContext = context.getApplicationContext();
        mImageLazy = ImageLazy.getInstance(mContext);
    }

    private static class ViewHolder {
        public TextView title;
        public TextView time;
        public TextView chanTitle;
        public ImageView icon;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v= LayoutInflater.from(context).inflate(R.layout.listitem_episodes, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = v.findViewById(R.id.textView1);
        holder.time = v.findViewById(R.id.textView2);
        holder.chanTitle = v.findViewById(R.id.textView3);
        holder.icon = v.findViewById(R.id.imageView1);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // String concatenation produces a non-null String even when the column holds null.
        String title = "" + cursor.getString(cursor.getColumnIndex("ep_title"));
        String chanTitle = "" + cursor.getString(cursor.getColumnIndex("ch_title"));
        final boolean isVideo = 1 == cursor.getShort(cursor.getColumnIndex("ep_isvideo"));
        long queue = cursor.getLong(cursor.getColumnIndex("ep_queue"));
        final int listened = cursor.getInt(cursor.getColumnIndex("ep_listened"));
        final String imageurl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
        final boolean inPlaylist = cursor.getLong(cursor.getColumnIndex("ep_splaylist")) > 0;
        long pubTime = cursor.getLong(cursor.getColumnIndex("ep_pubtime"));
        mImageLazy.submit(new ImageLazy.ListItemImageLoader(imageurl, holder.icon, mContext));
        // Listened and queued gives blue3, listened only gives the dimmed color, queued only gives
        // blue1, and otherwise the primary color is used.
        if(listened > 0)
			holder.title.setTextColor((queue > 0 ? colorBlue3 : colorListened));
		else
			holder.title.setTextColor((queue > 0 ? colorBlue1 : colorPrimary));
        if (listened > 0) {
			// listened episodes get a dimmed channel title
			holder.chanTitle.setTextColor(colorListened);
		}
		else
			holder.chanTitle.setTextColor(colorPrimary);
        if (isVideo) {
			final String wrappedEpTitle = Phrase.from(mContext, R.string.podcast_list_item_video_title).put("episode_title", title).format().toString();
			holder.title.setText(wrappedEpTitle);
		} else {
			holder.title.setText(title);
		}
		
        holder.chanTitle.setText(chanTitle);
        String fitted = mTimeFormatter.format(pubTime);
        // fade the time color from orange to gray over one week
        float fadePercent = (System.currentTimeMillis() - pubTime) / ((float) 1000 * 60 * 60 * 24 * 7);
        final int newColor = Misc.fadeColor(colorOrange, Color.GRAY, fadePercent);
        holder.time.setTextColor(newColor);
		// A bullet prefix marks playlist entries.
		final String listMark = inPlaylist ? "\u2022 " : "";
		// An unknown publish time shows "n/a", with no playlist bullet.
		if (pubTime == 0)
			holder.time.setText("n/a");
		else
			holder.time.setText(listMark + fitted);
    }
    
    /**
     * Hands the cursor to swapCursor and returns the cursor it replaced.
     */
    public Cursor swapCursor(Cursor cursor, Filter filter) {
		return swapCursor(cursor);
	}
    
    /**
     * Always reports content, even when there are no rows, so a list consulting isEmpty never
     * switches to its empty view.
     */
    @Override
    public boolean isEmpty()
	{
		return false;
	}
}
