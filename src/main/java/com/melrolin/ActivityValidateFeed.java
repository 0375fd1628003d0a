/*
 * Shows the feed given as the intent's data in an online feed-validator page inside a WebView,
 * with a button that closes the screen. A missing data URI sends an empty url parameter.
 */
package com.melrolin;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityValidateFeed extends AppCompatActivity
{

	@Override
	public AssetManager getAssets()
	{
		return getResources().getAssets();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validate_feed);
	
		WebView wv = findViewById(R.id.webView1);
		String url = getIntent().getData() != null ? getIntent().getDataString() : "";
		// Encoding turns the whole feed URL into one query value. For example, ':' becomes "%3A",
		// '/' becomes "%2F" and '?' becomes "%3F".
		url = Uri.encode(url);
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		wv.loadUrl("http://feed1.w3.org/check.cgi?url="+url);
		

	}
}
