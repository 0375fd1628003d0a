/*
 * Shows a FragmentSubscribe for the URI that started the activity, passing it as the "url"
 * argument. Up navigation returns to the parent activity.
 */
package com.melrolin.subscribe;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melrolin.R;

public class ActivityExternalSubscriber extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_subscribe);

        Uri data = getIntent().getData();

        // On recreation the fragment manager restores the earlier FragmentSubscribe, so adding
        // another here would stack a second copy.
        if (savedInstanceState != null) return;
        Bundle args = new Bundle();
        args.putString("url", data.toString());
        Fragment fragment = Fragment.instantiate(this, FragmentSubscribe.class.getName(), args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.linearLayout1, fragment);
        ft.commit();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onNavigateUp() {
        // navigateUpFromSameTask opens the parent activity declared in the manifest and finishes
        // this one.
        NavUtils.navigateUpFromSameTask(this);
        return super.onNavigateUp();
    }

}
