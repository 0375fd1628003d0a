/*
 * Fills list rows from a tag cursor: newView inflates a listitem_tag row, and bindView writes the
 * current row's tag name and shared value into that row's two text views.
 */
package com.melrolin.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melrolin.R;
import com.melrolin.database.DB.Tag;

public class TagsAdapter extends CursorAdapter {
	public TagsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void bindView(View v, Context c, Cursor cu) {
		((TextView) v.findViewById(R.id.textView1)).setText(cu.getString(cu
				.getColumnIndex(Tag.NAME)));
		((TextView) v.findViewById(R.id.textView2)).setText(cu.getString(cu
				.getColumnIndex(Tag.META_SHARED)));		
	}

	@Override
	public View newView(Context c, Cursor cu, ViewGroup vg) {
		// The parent supplies only layout params; attachToRoot is false because the list attaches
		// each returned row itself.
		return  LayoutInflater.from(c).inflate(R.layout.listitem_tag, vg, false);
	}

}
