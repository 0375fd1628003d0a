package com.torverel.trumpet.ui.newsfeed

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Activity container for [TrumpetNewsfeedFragment].
 */
class TrumpetNewsfeedActivity : AppCompatActivity() {

    /**
     * Reacts to the newsfeed fragment being destroyed, so leaving the fragment also finishes this
     * activity.
     */
    private val lifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
            if (fragment is TrumpetNewsfeedFragment) {
                // The activity only hosts the newsfeed fragment, so it closes together with it.
                finish()
                // Zero for both animations closes the activity with no transition animation.
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the fragment is added so its destruction is observed. false limits
        // callbacks to this manager's own fragments, not nested child fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(lifecycleCallbacks, false)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(TrumpetNewsfeedFragment.newInstance(), TAG)
                .commitNowAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so the fragment it destroys doesn't finish a
        // recreated screen.
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "trumpet_newsfeed"
    }
}
