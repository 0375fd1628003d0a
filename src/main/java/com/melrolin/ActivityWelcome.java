/*
 * Shows the license text from the eula.txt asset as HTML and reports the choice as the result
 * code. Accept queues a one-off refresh and returns EULA_ACCEPT, reject returns EULA_REJECT, and
 * both close the screen.
 */
package com.melrolin;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.Scanner;

public class ActivityWelcome extends AppCompatActivity
{

	public static final int EULA_ACCEPT = 2184;
	public static final int EULA_REJECT = 2457;
	public static final int REQUEST_ID = 234;

	void accept()
	{
	
		// Unique work "refresh" with KEEP leaves an already queued refresh in place instead of
		// adding a second one. The power-connect receiver uses the same name.
		WorkManager.getInstance().beginUniqueWork("refresh", ExistingWorkPolicy.KEEP,
				OneTimeWorkRequest.from(RefreshWorker.class)).enqueue();
		setResult(EULA_ACCEPT);
		
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		TextView view = findViewById(R.id.textView6);
		
		try (Scanner scanner = new Scanner(getAssets().open("eula.txt")))
		{
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// file as one string.
			String s = scanner.useDelimiter("\\A").next();
			view.setText( Html.fromHtml(s) );
		}
		catch (IOException e)
		{
			// If the asset cannot be opened, the text view keeps its layout text and both buttons
			// still work.
			e.printStackTrace();
		}
		
		findViewById(R.id.button2).setOnClickListener(view1 -> accept());
		findViewById(R.id.button1).setOnClickListener(v -> reject());
	}

	void reject()
	{
		setResult(EULA_REJECT);
		finish();
	}
}
