/*
 * Stand-in for the email-collection library's event hub: delivers the popup's events to the
 * registered listeners, and its analytics events to the event tracker.
 */
package core

import android.os.Bundle
import emailcollection.EmailCollectionManager
import emailtracking.EventTracker
import java.util.concurrent.CopyOnWriteArrayList

class EventBus private constructor() {
  private val listeners = CopyOnWriteArrayList<EmailCollectionManager.Listener>()
  private val analytics = Analytics()
  var eventTracker: EventTracker? = null

  fun register(listener: EmailCollectionManager.Listener) {
    listeners.addIfAbsent(listener)
  }

  fun emitEvent(event: EmailCollectionManager.Listener.() -> Unit) {
    listeners.forEach { it.event() }
  }

  fun analytics(): Analytics = analytics

  /** Each popup event goes to the tracker (if one is set) under its own name. */
  inner class Analytics {
    fun trackOnboardingShown() = track("onboarding_shown")
    fun trackInAppShown() = track("in_app_shown")
    fun trackPreDiscountShown() = track("pre_discount_shown")
    fun trackOnboardingBack() = track("onboarding_back")
    fun trackInAppBack() = track("in_app_back")
    fun trackPreDiscountBack() = track("pre_discount_back")
    fun trackInAppClose() = track("in_app_close")
    fun trackPreDiscountClose() = track("pre_discount_close")
    fun trackInvalidEmail() = track("onboarding_invalid_email")
    fun trackOnboardingSubmit(consent: Boolean) = track("onboarding_submit", consentParams(consent))
    fun trackInAppSubmit(consent: Boolean) = track("in_app_submit", consentParams(consent))

    fun trackPreDiscountSubmit(hasPrivacyLink: Boolean, consent: Boolean) =
      track("pre_discount_submit", consentParams(consent).apply { putBoolean("has_privacy_link", hasPrivacyLink) })

    private fun consentParams(consent: Boolean) = Bundle().apply { putBoolean("consent", consent) }

    private fun track(event: String, params: Bundle? = null) {
      eventTracker?.trackEvent(event, params)
    }
  }

  companion object {
    private val instance = EventBus()

    fun get(): EventBus = instance
  }
}
