/*
 * Hosts one ExpandedScreenFragment for the message whose id is the last path segment of the
 * launching intent's data URI. It finishes itself, with no transition animation, as soon as that
 * fragment is destroyed.
 */
package com.torverel.trumpet.ui.expanded

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

internal class TrumpetExpandedScreenActivity : AppCompatActivity() {
    
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
            if (fragment is ExpandedScreenFragment) {
                finish()
                @Suppress("DEPRECATION")
                overridePendingTransition(0, 0)
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without intent data or a path segment, no fragment is added and no callback is
        // registered.
        intent?.data?.lastPathSegment?.let { messageId ->
            supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
            // After recreation the fragment manager restores the fragment itself, so the fragment
            // is added only on a first launch.
            if (savedInstanceState == null) {
                val fragment = ExpandedScreenFragment.newInstance(messageId)
                supportFragmentManager.beginTransaction()
                    .add(fragment, "trumpet")
                    .commitNowAllowingStateLoss()
            }
        }
    }
    
    override fun onDestroy() {
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
        super.onDestroy()
    }
}
