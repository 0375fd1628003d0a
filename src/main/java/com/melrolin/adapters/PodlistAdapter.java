/*
 * Binds a list of podcast entries with SimpleAdapter, adding a subscribe button, a title that
 * shows its full text in a toast when tapped, and lazily loaded images. Tapping the button records
 * the feed URL in memory, hides the button, inserts a channel row with a placeholder title on a
 * worker thread, and then starts the refresh service from the main thread. The remembered set
 * keeps the button hidden when rows are recycled.
 */
package com.melrolin.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolin.R;
import com.melrolin.RefreshIntentService;
import com.melrolin.database.DB;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PodlistAdapter extends SimpleAdapter implements View.OnClickListener {
@SuppressWarnings("unused")
 private static final String TAG = "PodlistAdapter";

 private Context mContext;
 private ImageLazy mImageLazy;
 private Animation mFadeOutAnim;
 private Set<String> mSubscribed;

 public PodlistAdapter(Context context, List<? extends Map<String, ?>> data,
		int resource, String[] from, int[] to) {
	super(context, data, resource, from, to);
	mContext = context;
	mSubscribed = new HashSet<>();
	mFadeOutAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	mImageLazy = ImageLazy.getInstance(mContext);

	// Returning true means the view is bound here; false leaves the view to SimpleAdapter's
	// default binding, which for image views calls setViewImage.
	setViewBinder(new ViewBinder() {
		public boolean setViewValue(View view, Object data, String
					textRepresentation) {
			if(view.getId() == R.id.button1) {
				setButton((Button) view, textRepresentation);
				return true;
			}else if(view.getId() == R.id.textView1) {
				TextView tv = (TextView) view;
				tv.setText(textRepresentation);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						Toast.makeText(v.getContext(), textRepresentation, Toast.LENGTH_LONG).show();
					}});
				return true;
			}
			return false;
		}
	});
 }

 /**
  * The tag carries the feed URL to onClick. Visibility is set in both branches because a recycled
  * button may still show the state of another row.
  */
 private void setButton(Button button, String tag) {
	button.setOnClickListener(this);
	button.setTag(tag);
	if(mSubscribed.contains(tag))
		button.setVisibility(View.INVISIBLE);
	else
		button.setVisibility(View.VISIBLE);
 }

 private void subscribe(final View view) {
	final String url = view.getTag().toString();
	// The URL is added before the button is hidden, so any rebind during the insert already sees
	// it as subscribed.
	mSubscribed.add(url);

	Button b = (Button) view;

	b.startAnimation(mFadeOutAnim);
	b.setVisibility(View.INVISIBLE);

	new Thread(new Runnable() {
		@Override public void run() {
			ContentValues cv = new ContentValues();
			// The title is a placeholder string; the refresh request below asks the service to
			// handle only channels that need it.
			cv.put("ch_title", mContext.getString(R.string.need_refresh));
			cv.put("ch_feedlink", url);
			mContext.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
			// The service is started from the main looper after the insert has finished on this
			// worker thread.
			new Handler(Looper.getMainLooper()).post(() -> {
				Intent intent = new Intent(mContext, RefreshIntentService.class);
				intent.putExtra("ACTION_REFRESH_ONLY_REQUIRED", true);
				mContext.startService(intent);
			});
		}
	}).start();
 }

 @Override public void onClick(View view) {
	subscribe(view);
 }

/**
 * Routes every image column through the shared lazy loader instead of SimpleAdapter's own URI
 * loading.
 */
@Override public void setViewImage(ImageView imageView, String url) {
	mImageLazy.submit(new ImageLazy.ListItemImageLoader(url, imageView, mContext));
}

};
