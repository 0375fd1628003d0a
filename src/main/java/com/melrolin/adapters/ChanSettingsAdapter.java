/*
 * Binds each podcast channel row to a settings list item whose switches and buttons edit that
 * channel. newView inflates the layout and stores a ViewHolder in the view's tag; bindView reads
 * the row's columns, sets the switches with their listeners detached, and then attaches new
 * listeners. Toggles write single columns through the content resolver on background threads, or
 * open the cache-limit and credentials dialogs through the fragment manager. Use the five-argument
 * constructor: only it sets the image loader, fragment manager and fragment that bindView and its
 * listeners depend on.
 */
package com.melrolin.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melrolin.ActivityValidateFeed;
import com.melrolin.CommonMethods;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.dialogs.EditCacheLimit;
import com.melrolin.dialogs.EditUserPass;
import com.melrolin.utils.Misc;

/**
 * Cursor rows must carry _id, ch_title, ch_imageurl, ch_feedlink, ch_autod, ch_notif, ch_disabled
 * and ch_climit, which bindView looks up by name.
 */
public class ChanSettingsAdapter extends CursorAdapter {

	private FragmentManager mFragmentManager;
	private Fragment mFragment;

	public ChanSettingsAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public ChanSettingsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public ChanSettingsAdapter(Context context, Cursor c, int flags, FragmentManager fragmentManager, Fragment fragment) {
		this(context, c, flags);
		mFragmentManager = fragmentManager;
		mFragment = fragment;
		mImageLazy = ImageLazy.getInstance(mContext);
	}
	
	/**
	 * Caches the row's child views so a recycled row is rebound without repeated findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView title;
		public TextView feed;
		public Switch autoDownload;
		public Switch notifications;
		public Switch disabled;
		public ImageView icon;
		public Switch autoCleanup;
		public View delete;
		public View validate;
		public Switch passworded;
	}
	
	private ImageLazy mImageLazy;
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		// The row id is captured as final so each listener below updates or deletes this row, even
		// after the view is recycled and rebound.
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		String title = cursor.getString(cursor.getColumnIndex("ch_title"));
		String imageurl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
		final String feed = cursor.getString(cursor.getColumnIndex("ch_feedlink"));
		final boolean autoDownload = 1 == cursor.getInt(cursor.getColumnIndex("ch_autod"));
		boolean notifications = 1 == cursor.getInt(cursor.getColumnIndex("ch_notif"));
		final boolean disabled = 1 == cursor.getInt(cursor.getColumnIndex("ch_disabled"));
		final int climit = cursor.getInt(cursor.getColumnIndex("ch_climit"));
		// Any nonzero limit turns the auto-cleanup switch on; a limit of 0 shows it off.
		final boolean autoCleanup = climit != 0;
		// The password switch reflects only whether credentials are stored for this feed URL, not
		// a database column.
		final boolean passworded = null != Misc.loadPodcastCredentials(mContext, feed);
		
		mImageLazy.submit(new ImageLazy.ListItemImageLoader(imageurl, holder.icon, mContext));
		
		// Detach listeners so that restoring the switch states does not trigger updates
		holder.autoCleanup.setOnCheckedChangeListener(null);
		holder.autoDownload.setOnCheckedChangeListener(null);
		holder.notifications.setOnCheckedChangeListener(null);
		holder.passworded.setOnCheckedChangeListener(null);
		holder.disabled.setOnCheckedChangeListener(null);
		
		holder.autoDownload.setChecked(autoDownload);
		holder.notifications.setChecked(notifications);
		holder.disabled.setChecked(disabled);
		holder.autoCleanup.setChecked(autoCleanup);
		holder.passworded.setChecked(passworded);
		holder.title.setText(title);
		holder.feed.setText(feed);
		// The cache limit is formatted into the switch label, so a limit of 5 is passed as the
		// format argument to Auto_cleanup.
		holder.autoCleanup.setText(String.format(context.getString(R.string.Auto_cleanup), climit));
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonMethods.deletePodcastWithDialog(mFragment.getActivity(), id);
			}
		});
		holder.validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityValidateFeed.class);
				intent.setData(Uri.parse(feed));
				mContext.startActivity(intent);
			}			
		});
		holder.autoCleanup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking only opens the dialog that collects a limit for this id; the switch is
				// already on even if the dialog is dismissed.
				if (isChecked) {
					EditCacheLimit.newInstance(id).show(mFragmentManager, null);
				} else {
					// The write runs on a new thread to keep the content resolver update off the
					// UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							ContentValues values = new ContentValues();
							// Clearing stores null rather than 0 in ch_climit.
							values.putNull("ch_climit");
							context.getContentResolver().update(DB.Channel.CONTENT_URI, values, "_id = ?", new String[] {String.valueOf(id)});
						}
					}).start();
				}
			}
		});
		holder.notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// Writes 1 or 0 for this row's notification flag on a new thread; the same pattern
				// follows for auto-download.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ContentValues values = new ContentValues();
						values.put("ch_notif", isChecked ? 1 : 0);
						context.getContentResolver().update(DB.Channel.CONTENT_URI, values, "_id = ?", new String[] {String.valueOf(id)});
					}
				}).start();
			}
		});

		holder.autoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						ContentValues values = new ContentValues();
						values.put("ch_autod", isChecked ? 1 : 0);
						context.getContentResolver().update(DB.Channel.CONTENT_URI, values, "_id = ?", new String[] {String.valueOf(id)});
					}
				}).start();
			}
		});
		holder.disabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// Disabling or enabling goes through CommonMethods.disablePodcast on a new thread
				// instead of a direct column update.
				new Thread(new Runnable() {
					@Override
					public void run() {
						CommonMethods.disablePodcast(context, isChecked, id);
					}
				}).start();
			}
		});
		holder.passworded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only checking opens the credentials dialog; unchecking changes nothing stored.
				if (isChecked) {
					EditUserPass.newInstance(id).show(mFragmentManager, null);
				}
			}
		});
	}
	
	/**
	 * Scans the current cursor from the start and returns the first position whose _id matches, or
	 * -1 when none does; e.g. ids 4, 9, 12 with id 9 gives 1. It moves the shared cursor, leaving
	 * it on the match or past the end.
	 */
	public int getPositionById(long id) {
		Cursor c = getCursor();
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			if (c.getLong(c.getColumnIndex("_id")) == id) 
				return c.getPosition();
		}
		return -1;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.listitem_chansettings, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.title = view.findViewById(R.id.textView1);
		holder.feed = view.findViewById(R.id.textView2);
		holder.autoDownload = view.findViewById(R.id.switch1);
		holder.notifications = view.findViewById(R.id.switch2);
		holder.disabled = view.findViewById(R.id.switch3);
		holder.autoCleanup = view.findViewById(R.id.switch4);
		holder.passworded = view.findViewById(R.id.switch5);
		holder.icon = view.findViewById(R.id.imageView1);
		holder.delete = view.findViewById(R.id.button1);
		holder.validate = view.findViewById(R.id.button2);
		// The holder is stored on the view so bindView can fetch it with getTag.
		view.setTag(holder);
		return view;
	}

}
