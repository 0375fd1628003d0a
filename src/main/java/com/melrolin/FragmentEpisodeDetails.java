/*
 * Shows the details of one episode, chosen by the "id" argument, and offers download, play, stream
 * and cast actions for it. onCreate reads the id and keeps the application context, onCreateView
 * binds the views, and onActivityCreated then starts a DataLoader. The loader reads the episode
 * row, its chapters and a cached channel image off the main thread, then builds an HTML summary
 * and sets the button labels on the main thread. mIsVideo and mIsInDownloads are copied over only
 * when loading finishes, so onClick treats the episode as not downloaded and not video until then.
 */
package com.melrolin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.framework.CastContext;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentEpisodeDetails extends Fragment implements View.OnClickListener
{

	private DataLoader		mLoaderTask;
	/**
	 * Row id of the episode to show; it stays 0 when the fragment has no arguments.
	 */
	private Long			mID			= (long) 0;
	private boolean			mIsVideo	= false;
	private ImageView		vImage;
	private TextView		vDescription;
	private View			vDivider;
	private Button			vButtonDownload;
	private Button			vButtonStream;
	private Context			mContext;
	/**
	 * Set from the loader result; it switches both buttons between their local-playback and remote
	 * actions.
	 */
	private boolean			mIsInDownloads;



	/**
	 * Its fields are written on the background thread in doInBackground and read on the main
	 * thread in onPostExecute.
	 */
	private class DataLoader extends AsyncTask<Void, Void, Void>
	{

		/**
		 * These stay null when no episode row matches; onPostExecute tests size to detect that
		 * case.
		 */
		private String	imageURL, chanTitle, size, listened, duration, mime, url, epHash, title;
		private CharSequence	pubtime;
		private String			description			= "";
		private List<String>	chapters			= new ArrayList<String>();
		private Bitmap			imagebitmap			;
		private boolean			isVideo;
		private boolean			isInDownloads		;

		@Override
		protected Void doInBackground(Void... params)
		{

			// Selects by _id, and the code also reads ch_title and ch_imageurl from the same
			// cursor, so the episode URI must return those channel columns alongside the episode
			// ones.
			Cursor episodecursor = mContext.getContentResolver().query(DB.Episode.CONTENT_URI, null, "_id = ?",
					new String[] { String.valueOf(mID) }, null);

			if (episodecursor.moveToFirst())
			{
				title = episodecursor.getString(episodecursor.getColumnIndex("ep_title"));
				epHash = episodecursor.getString(episodecursor.getColumnIndex("ep_hash"));
				chanTitle = episodecursor.getString(episodecursor.getColumnIndex("ch_title"));
				int listenedPos = episodecursor.getInt(episodecursor.getColumnIndex("ep_listened"));
				mime = episodecursor.getString(episodecursor.getColumnIndex("ep_type"));
				url = episodecursor.getString(episodecursor.getColumnIndex("ep_url"));
				isVideo = (1 == episodecursor.getShort(episodecursor.getColumnIndex("ep_isvideo")));
				imageURL = episodecursor.getString(episodecursor.getColumnIndex("ch_imageurl"));

				// A stored size of 0 is shown as the "unknown" string rather than as "0 B".
				if (episodecursor.getLong(episodecursor.getColumnIndex("ep_size")) != 0)
					size = Formatter.formatFileSize(mContext, episodecursor.getLong(episodecursor.getColumnIndex("ep_size")));
				else
					size = mContext.getString(R.string.episode_detail_metadata_size_unknown);

				// listenedPos goes through integer division by 100 before it is inserted, so 2599
				// becomes "25".
				listened = Phrase.from(mContext.getString(R.string.episode_play_progress)).put("value", String.valueOf(listenedPos / 100))
						.format().toString();
				description = episodecursor.getString(episodecursor.getColumnIndex("ep_description"));

				duration = Misc.formatDuration(episodecursor.getLong(episodecursor.getColumnIndex("ep_dur")));
				pubtime = DateUtils.formatDateTime(mContext, episodecursor.getLong(episodecursor.getColumnIndex("ep_pubtime")),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
				
				// Any nonzero ep_queue value counts as being in downloads.
				isInDownloads = (episodecursor.getLong(episodecursor.getColumnIndex("ep_queue")) !=0);

			}

			episodecursor.close();

			// Cancellation is checked between steps so a cancelled task skips the chapter query
			// and the image decode.
			if (isCancelled())
				return null;

			// Chapters are keyed by the episode hash, not by _id, so they are skipped when no row
			// was found.
			if (epHash != null)
			{
				Cursor chaptercursor = mContext.getContentResolver().query(DB.Chapter.CONTENT_URI, null, "cp_ep = ?",
						new String[] { epHash }, null);

				while (chaptercursor.moveToNext())
				{
					// Each chapter line is its formatted start time, a space, then its title.
					String chapTitle = Misc.formatDuration(chaptercursor.getLong(chaptercursor.getColumnIndex("cp_st")));
					String chapTitle2 = chaptercursor.getString(chaptercursor.getColumnIndex("cp_tt"));
					chapters.add(chapTitle + " " + chapTitle2);
				}
				chaptercursor.close();
			}

			if (isCancelled())
				return null;

			if (!TextUtils.isEmpty(imageURL))
			{
				// The image comes only from the external cache, from a file named after the URL's
				// hashCode plus ".png"; no download happens here.
				imagebitmap = Misc.decodeInSampleSize(new File(mContext.getExternalCacheDir(), String.valueOf(imageURL.hashCode()) + ".png")
						.getAbsolutePath(), 300);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// The fragment may have been detached while loading, and then its views must not be
			// touched. Without an episode row there is nothing to show.
			if (!isAdded() || size == null)
				return;

			// The metadata paragraph is appended after the episode's own HTML description, and the
			// combined string then replaces the description field.
			StringBuilder sb = new StringBuilder(description == null ? "" : description);
			sb.append("<p>");
			sb.append("<b>");
			sb.append(title);
			sb.append("</b>");

			sb.append("<br/>");
			sb.append(Phrase.from(mContext.getString(R.string.episode_detail_metadata_size)).put("value", size).format());
			sb.append("<br/>");
			sb.append(Phrase.from(mContext.getString(R.string.episode_detail_metadata_duration)).put("value", duration).format());
			sb.append("<br/>");
			sb.append(listened);
			sb.append("<br/>");

			sb.append(chanTitle);
			sb.append("<br/>");

			sb.append("<b>");
			sb.append(pubtime);
			sb.append("</b>");
			sb.append("<br/>");

			if (!chapters.isEmpty())
			{
				sb.append("<br/>");
				sb.append("<b>");
				sb.append(mContext.getString(R.string.episode_detail_metadata_chapters_title));
				sb.append("</b>");
				sb.append("<br/>");

				for (String mtitle : chapters)
				{
					sb.append(mtitle);
					sb.append("<br/>");
				}
			}
			sb.append("</p>");

			description = sb.toString();
			vDescription.setText(Html.fromHtml(description));
			mIsVideo=isVideo;

			vImage.setImageBitmap(imagebitmap);
			
			// A downloaded episode turns Download into external play and Stream into Play.
			vButtonDownload.setText(isInDownloads?R.string.action_external_play:R.string.perform_download);
			vButtonStream.setText(isInDownloads?R.string.play:R.string.stream);

		    // An active cast session overrides the stream label set just above.
		    if (CommonMethods.isCastConnected(CastContext.getSharedInstance()))
			{
		    	vButtonStream.setText(mContext.getString(R.string.media_route_menu_item_title).toUpperCase());
			}

			mIsInDownloads=isInDownloads;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Runs on the thread pool so it does not wait behind other AsyncTasks on the default
		// serial executor.
		mLoaderTask = new DataLoader();

		mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
			mID = getArguments().getLong("id");
		// The application context outlives the fragment, so the loader can still use it after the
		// fragment is detached.
		mContext = getActivity().getApplicationContext();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_episode_details, container, false);

		vImage = view.findViewById(R.id.imageView1);
		vDescription = view.findViewById(R.id.textView3);
		vDivider = view.findViewById(R.id.thing);
		vButtonDownload = view.findViewById(R.id.button2);
		vButtonStream = view.findViewById(R.id.button1);

		vButtonDownload.setOnClickListener(this);
		vButtonStream.setOnClickListener(this);

		return view;
	}

	@Override
	public void onDestroy()
	{
		// Once cancelled, AsyncTask delivers onCancelled instead of onPostExecute, so the views
		// are not updated after destroy.
		if (mLoaderTask != null)
			mLoaderTask.cancel(true);

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
        // Shared by every stream branch below, including the popup listener; it is final so the
        // anonymous class can capture it.
        final Intent	newIntent	= new Intent(getActivity(), Melrolin.class);
		// CLEAR_TOP with SINGLE_TOP brings back an existing Melrolin instance instead of stacking
		// a new one.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		switch (v.getId())
		{
		// Download this
			case R.id.button2:
			{
				// Already downloaded means play locally, with video or audio chosen by mIsVideo;
				// otherwise the download starts, both buttons are disabled and the host activity
				// is closed.
				if (mIsInDownloads)
				{
					if (mIsVideo)
						CommonMethods.playVideo(getActivity(), mID, true);
					else
						CommonMethods.play(getActivity(), mID, true);
				}
				else
				{
					CommonMethods.download(getActivity(), mID);
					vButtonDownload.setEnabled(false);
					vButtonStream.setEnabled(false);
					getActivity().finish();
				}
				break;
			}
			// Stream this
			case R.id.button1:
			{
			    // An active cast session takes priority over every local playback path.
			    if (CommonMethods.isCastConnected(CastContext.getSharedInstance(getActivity())))
			    {
			    	CommonMethods.castIfConnected(mContext,CastContext.getSharedInstance(getActivity()), mID);
			    }
			    else
			    {
					// Video always goes to playVideo; for audio, a downloaded episode plays at
					// once and the main activity is brought forward.
					if (mIsVideo)
						CommonMethods.playVideo(getActivity(), mID, false);		
					else if (mIsInDownloads)
					{
						CommonMethods.play(getActivity(), mID, false);		
						newIntent.setAction("a");
				
						startActivity(newIntent);
					}
					else 
					{
						
						// With the preference on, a popup lets the user choose: item 1 streams
						// now, and any other item adds the episode to the secondary queue.
						if (Preferences.playlistStreamsEnabled(getActivity()))
						{
							PopupMenu mPopup = new PopupMenu(getActivity(), v);
							mPopup.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.menu_stream_now);
							mPopup.getMenu().add(Menu.NONE, 2, Menu.NONE, R.string.menu_add_to_queue);
		
							mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
							{
		
								@Override
								public boolean onMenuItemClick(MenuItem item)
								{
									switch (item.getItemId())
									{
										case 1:
										{
											CommonMethods.play(getActivity(), mID, false);
											
											newIntent.setAction("a");
									
											startActivity(newIntent);
		
											break;
										}
										default:
										{
											CommonMethods.addToSecondaryQueue(getActivity().getApplicationContext(), mID);
											break;
		
										}
									}
									return true;
								}
							});
							mPopup.show();
						}
						else
						{
							CommonMethods.play(getActivity(), mID, false);
							newIntent.setAction("a");
					
							startActivity(newIntent);
							

						}
			    
			    }
			}
			}
		}
	}
}
