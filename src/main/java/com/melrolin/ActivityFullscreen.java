/*
 * Shows FragmentPlayerLarge filling the window's content area, with no layout of its own.
 */
package com.melrolin;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class ActivityFullscreen extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		ft.replace(android.R.id.content, Fragment.instantiate(this, FragmentPlayerLarge.class.getName()));
		ft.commit();

	}

}
