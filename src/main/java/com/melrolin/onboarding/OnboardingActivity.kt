/*
 * Runs a two-page onboarding flow in a ViewPager, with topics first and series suggestions second,
 * driven by back and continue buttons. Every page fragment shares the one OnboardingPresenter and
 * registers as its observer. The presenter and a custom FragmentFactory are set up before
 * super.onCreate, so fragments restored from saved state also get the presenter. Continue moves
 * forward one page. On the last page it shows a non-cancelable progress dialog, asks the presenter
 * to finish onboarding, then opens Melrolin and closes this screen. Initial data loads at creation
 * when online, or later on a network change.
 */
package com.melrolin.onboarding

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.melrolin.Melrolin
import com.melrolin.R
import com.melrolin.billing.BillingActivity
import com.melrolin.databinding.ActivityOnboardingBinding
import com.melrolin.onboarding.utils.OnboardingHelper
import com.melrolin.utils.Events
import com.melrolin.utils.IvoryHelper
import com.melrolin.utils.Misc
import com.melrolin.utils.PermissionUtil
import androidx.appcompat.app.AlertDialog
import dialogs.DialogFactory
import de.greenrobot.event.EventBus

/**
 * Activity responsible for presenting an onboarding UI.
 */
class OnboardingActivity : BillingActivity() {
    private lateinit var binding: ActivityOnboardingBinding
    private lateinit var presenter: OnboardingPresenter
    private var finishingProgressDialog: AlertDialog? = null
    private lateinit var pagerAdapter: PagerAdapter

    override fun autoValidateOwnedProducts(): Boolean {
        return true
    }


    private fun afterViews() {
        configurePages()
        binding.navigateBackButton.setOnClickListener { navigateBack() }
        binding.continueButton.setOnClickListener { continueClicked() }
    }

    /**
     * Calling clearOnPageChangeListeners before adding keeps listeners from stacking if this runs
     * again. An offscreenPageLimit of 2 covers both pages, so neither fragment is torn down while
     * swiping.
     */
    private fun configurePages() {
        pagerAdapter = PagerAdapter(supportFragmentManager, presenter)
        val pager: ViewPager = binding.viewPager
        pager.pageMargin = 0
        pager.offscreenPageLimit = 2
        pager.adapter = pagerAdapter
        pager.clearOnPageChangeListeners()
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The back button shows only on the series suggestions page (position 1) and is hidden
            // on topics (position 0). Selecting that page also posts an event on the default
            // EventBus.
            override fun onPageSelected(position: Int) {
                binding.navigateBackButton.visibility =
                    if (PagerAdapter.Pages.SERIES_SUGGESTIONS.position == position) View.VISIBLE else View.GONE
                if (PagerAdapter.Pages.SERIES_SUGGESTIONS.position == position)
                    EventBus.getDefault().post(Events.OnboardingPageSelectedSeriesSuggestions())
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        pager.currentItem = 0
    }

    /**
     * With a count of 2, being on item 1 finishes onboarding, while being on item 0 animates to
     * item 1.
     */
    private fun continueClicked() {
        val pagerCurrentItem = binding.viewPager.currentItem
        if (pagerCurrentItem == pagerAdapter.count - 1) {
            showFinishingProgressDialog()

            presenter.finishOnboarding {
                // The finish callback can arrive after the user has left or the activity is gone.
                // This guard then skips touching the dialog and launching the next screen.
                if (!isDestroyed && !isFinishing) {
                    hideFinishingProgressDialog()

                    startActivity(Intent(this@OnboardingActivity, Melrolin::class.java))
                    finish()
                }
            }
        } else {
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1, true)
        }
    }

    /**
     * The presenter must exist before super.onCreate, because super.onCreate recreates saved
     * fragments through fragmentFactory. Without this, restored pages would not get the presenter
     * or be registered as observers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val onboardingLanguage = OnboardingHelper.getOnboardingLanguage(applicationContext)
        presenter = OnboardingPresenter(applicationContext, onboardingLanguage)
        // Pages rebuilt by the fragment manager get the presenter and register as observers.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                when (className) {
                    SeriesSuggestionsFragment::class.java.name ->
                        SeriesSuggestionsFragment(presenter).apply { presenter.addObserver(this) }
                    TopicsFragment::class.java.name ->
                        TopicsFragment(presenter).apply { presenter.addObserver(this) }
                    else -> super.instantiate(classLoader, className)
                }
        }
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        afterViews()

        // When offline, the load is not started here and waits for onEvent to see the network come
        // back.
        if (Misc.isOnline(applicationContext))
            presenter.loadInitialData()
        else
            Toast.makeText(this@OnboardingActivity, R.string.alert_offline, Toast.LENGTH_SHORT)
                .show()

        // Posting to the main looper runs the consent request after onCreate returns. The
        // notification permission check runs only from the consent callback.
        Handler(Looper.getMainLooper()).post {
            IvoryHelper.requestConsentAndInitializeModules() {
                // Notifications permission is requested once consent handling has finished.
                PermissionUtil.checkNotificationsPermission(this, false)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Dismissing the dialog here keeps a showing dialog from outliving its window.
     */
    override fun onDestroy() {
        presenter.onDestroy()
        hideFinishingProgressDialog()

        super.onDestroy()
    }

    /**
     * The early return stops repeated continue taps from stacking dialogs. A non-cancelable dialog
     * keeps the user from dismissing it while onboarding finishes.
     */
    private fun showFinishingProgressDialog() {
        if (finishingProgressDialog?.isShowing == true)
            return

        finishingProgressDialog = DialogFactory.DialogBuilder(this)
            .cancelable(false)
            .customView(
                layoutInflater
                    .inflate(R.layout.dialog_onboarding_finishing_progress, null), false
            )
            .show()
    }

    /**
     * Returns null if no dialog was ever built and Unit otherwise. Callers ignore the result.
     */
    private fun hideFinishingProgressDialog(): Unit? =
        finishingProgressDialog?.let {
            if (it.isShowing)
                it.dismiss()

            Unit
        }


    /**
     * Starts the initial load only if it has not started yet, so repeated network-change events do
     * not start it again.
     */
    fun onEvent(event: Events.NetworkStateChanged) {
        if (Misc.isOnline(applicationContext) && !presenter.isInitialDataLoadStarted())
            presenter.loadInitialData()
    }


    /**
     * Back moves to the previous page. The default back handling runs only from the first page.
     */
    override fun onBackPressed() {
        if (!navigateBack()) {
            super.onBackPressed()
        }
    }

    /**
     * Returns true only when the pager actually moved back a page.
     */
    private fun navigateBack(): Boolean {
        var result = false
        if (binding.viewPager.currentItem > 0) {
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem - 1, true)
            result = true
        }
        return result
    }

    /**
     * getItem runs only for positions the fragment manager does not already hold. Restored
     * fragments come through the activity's factory instead, and both paths register the fragment
     * as an observer.
     */
    private class PagerAdapter(fm: FragmentManager, val presenter: OnboardingPresenter) :
        FragmentPagerAdapter(fm) {
        /**
         * These positions must match getItem's mapping, and the number of entries sets the page
         * count.
         */
        enum class Pages(val position: Int) {
            TOPICS(0),
            SERIES_SUGGESTIONS(1);
        }

        override fun getCount(): Int {
            return Pages.values().size
        }

        /**
         * Any position other than 1 yields a TopicsFragment.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == Pages.SERIES_SUGGESTIONS.position)
                SeriesSuggestionsFragment(presenter).apply { presenter.addObserver(this) }
            else
                TopicsFragment(presenter).apply { presenter.addObserver(this) }
        }
    }
}
