/*
 * Stand-in for the email-collection library's manager: decides from the stored state whether a
 * popup may show, shows it over the activity's content and hands its events to the listeners.
 */
package emailcollection

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import core.EventBus
import emailstyling.EmailCollectionStyle
import emailtracking.EventTracker
import io.torverel.email.collection.R
import io.torverel.email.collection.ui.MM_EmailCollectionView
import java.util.concurrent.CopyOnWriteArrayList
import model.EmailCollectionConfig
import model.UiType
import utils.CollectionPrefs

class EmailCollectionManager private constructor(private val context: Context) {

  interface Listener {
    fun onClosed()
    fun onEmailSubmitted(email: String, consent: Boolean, upgradeRequested: Boolean)
  }

  private val listeners = CopyOnWriteArrayList<Listener>()
  private var shownView: MM_EmailCollectionView? = null

  init {
    // The popup's events come through the bus: the manager takes its popup down on close and
    // passes every event on to its own listeners.
    EventBus.get().register(object : Listener {
      override fun onClosed() {
        (shownView?.parent as? ViewGroup)?.removeView(shownView)
        shownView = null
        listeners.forEach { it.onClosed() }
      }

      override fun onEmailSubmitted(email: String, consent: Boolean, upgradeRequested: Boolean) {
        listeners.forEach { it.onEmailSubmitted(email, consent, upgradeRequested) }
      }
    })
  }

  fun setEventTracker(tracker: EventTracker) {
    EventBus.get().eventTracker = tracker
  }

  fun addListener(listener: Listener) {
    listeners.addIfAbsent(listener)
  }

  fun removeListener(listener: Listener) {
    listeners.remove(listener)
  }

  fun shouldShowDiscountOffer(isUserSubscribed: Boolean): Boolean =
    canShow(UiType.PRE_DISCOUNT, isUserSubscribed)

  fun shouldShowSessionsPopup(appSessions: Long, appLaunchCount: Long, isUserSubscribed: Boolean): Boolean =
    appLaunchCount >= appSessions && canShow(UiType.IN_APP, isUserSubscribed)

  fun shouldShowOnboardingPopup(isUserSubscribed: Boolean): Boolean =
    canShow(UiType.ONBOARDING, isUserSubscribed)

  fun showDiscountOffer(activity: Activity, withStyle: EmailCollectionStyle) =
    show(activity, UiType.PRE_DISCOUNT, withStyle)

  fun showSessionsPopup(activity: Activity, withStyle: EmailCollectionStyle) =
    show(activity, UiType.IN_APP, withStyle)

  fun showOnboardingPopup(activity: Activity, withStyle: EmailCollectionStyle) =
    show(activity, UiType.ONBOARDING, withStyle)

  /** Not for subscribers, nor once an address is collected, the kind skipped, or a popup is up. */
  private fun canShow(type: UiType, isUserSubscribed: Boolean): Boolean =
    !isUserSubscribed && shownView == null &&
      !CollectionPrefs.isEmailCollected(context) && !CollectionPrefs.isSkipped(context, type)

  private fun show(activity: Activity, type: UiType, withStyle: EmailCollectionStyle) {
    if (shownView != null) return
    val view = MM_EmailCollectionView(activity)
    view.bind(type, toConfig(withStyle), true)
    activity.findViewById<ViewGroup>(android.R.id.content)
      .addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    shownView = view
    view.trackImpression()
  }

  /** The styling's colours and images in the view's terms; the rest from the library's colours. */
  private fun toConfig(popup: EmailCollectionStyle): EmailCollectionConfig {
    val styling = popup.stylerConfiguration
    val style = EmailCollectionConfig.Style().apply {
      backgroundColor = styling.bgColor
      secondaryColor = styling.titleTextColor
      primaryColor = styling.hintTextColor
      imageResource = styling.archImageTopDrawableID
      imageTint = styling.closeButtonTextColor
      mainImageRes = styling.mainImageRes
      ctaTintColor = styling.priceButtonBackgroundColor
      tintColor = styling.priceButtonBackgroundColor
      buttonTint = styling.priceButtonBackgroundColor
      ctaValidBackground = styling.submitButtonDrawableID
      activeTextColor = styling.submitButtonTextColor
      inactiveTextColor = styling.legalLinksTextColor
      validColor = ContextCompat.getColor(context, R.color.a)
      inactiveTintColor = ContextCompat.getColor(context, R.color.c)
      shouldShowOnFirstLoad = styling.startWithKeyboardOpened
    }
    val links = EmailCollectionConfig.Links().apply {
      privacyUrl = popup.legalLinksConfiguration.privacyPolicyUrl
      termsUrl = popup.legalLinksConfiguration.termsAndConditionsUrl
    }
    return EmailCollectionConfig(style, links)
  }

  companion object {
    private var instance: EmailCollectionManager? = null

    fun initialize(context: Context) {
      if (instance == null) instance = EmailCollectionManager(context.applicationContext)
    }

    fun instance(): EmailCollectionManager =
      checkNotNull(instance) { "EmailCollectionManager.initialize has not been called" }
  }
}
