/*
 * Displays formatted text with tappable links. The text comes from the "html" extra when present,
 * otherwise from the asset file named by the "filename" extra.
 */
package com.melrolin;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrolin.utils.Misc;

public class ActivityHtml extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html);

		Spanned spanned;
		// The html extra takes precedence; without it, Misc.fileToSpanned reads the named asset
		// through getAssets().
		if (getIntent() != null && getIntent().getStringExtra("html") != null) {
			String html = getIntent().getStringExtra("html");
			spanned = Html.fromHtml(html);
		} else
			spanned = Misc.fileToSpanned(getIntent().getStringExtra("filename"), getAssets());

		((TextView) findViewById(R.id.textView6)).setText(spanned);
		((TextView) findViewById(R.id.textView6)).setMovementMethod(LinkMovementMethod.getInstance());
	}

}
