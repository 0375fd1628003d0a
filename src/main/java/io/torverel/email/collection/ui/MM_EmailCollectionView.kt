/*
 * Shows an email sign-up screen inside a FrameLayout, in one of three variants (onboarding, in-app
 * and pre-discount), and reports what the user does through analytics and EventBus events. Nothing
 * is styled until bind stores the variant and config and runs setupView. setupView builds the
 * legal text with tappable links, applies the variant layout, applies the config colours and
 * fonts, prefills the email and wires the listeners. Each keystroke re-validates the email, and
 * lastCtaValid ensures the submit button is restyled only when validity flips. Submit, back and
 * skip each log their event and end in closeCollection, while keyboard callbacks active between
 * attach and detach resize the images and spacers.
 */
package io.torverel.email.collection.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat

import input.EmailValidator
import input.KeyboardHelper

import core.EventBus

import databinding.EmailCollectionViewBinding

import model.EmailCollectionConfig
import model.UiType

import utils.CollectionPrefs
import utils.ViewUtils

import io.torverel.email.collection.R

class MM_EmailCollectionView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

  private val binding = EmailCollectionViewBinding.inflate(LayoutInflater.from(context), this)
  /**
   * The boolean resource is read once, on first use, and then cached for the life of the view.
   */
  private val tabletLayout by lazy { resources.getBoolean(R.bool.a) }

  /**
   * type and config stay null until bind. With a null type, every analytics `when` takes its no-op
   * branch.
   */
  private var type: UiType? = null
  private var config: EmailCollectionConfig? = null
  /**
   * Set when focus is requested before the view is attached; onAttachedToWindow consumes it.
   */
  private var pendingFocus: Boolean = false
  private val keyboardHelper by lazy { KeyboardHelper() }
  private val analyticsWrapper by lazy { EventBus.get().analytics() }

  /**
   * These start from colour resources and are replaced by applyConfig only when the config has a
   * style.
   */
  private var colorBrand: Int = resolveColor(R.color.b)
  private var colorValid: Int = resolveColor(R.color.a)
  private var colorCtaPrimary: Int = resolveColor(R.color.d)
  private var colorCtaTextActive: Int = resolveColor(R.color.e)
  private var colorTextPrimary: Int = resolveColor(R.color.c)
  private var colorTextDisabled: Int = resolveColor(R.color.e)
  /**
   * A tri-state flag where null means no validation has run yet. Because null equals neither true
   * nor false, the first validation always applies the button styling.
   */
  private var lastCtaValid: Boolean? = null

  /**
   * type and config must be assigned before setupView, because every styling step reads them. Each
   * call to bind also registers another TextWatcher on the email field.
   */
  fun bind(uiType: UiType, config: EmailCollectionConfig, compact: Boolean) {
    this.type = uiType
    this.config = config
    setupView(compact)
  }

  /**
   * Logs one shown event per variant and logs nothing before bind.
   */
  fun trackImpression() {
    when (type) {
      UiType.ONBOARDING -> analyticsWrapper.trackOnboardingShown()
      UiType.IN_APP -> analyticsWrapper.trackInAppShown()
      UiType.PRE_DISCOUNT -> analyticsWrapper.trackPreDiscountShown()
      null -> Unit
    }
  }

  /**
   * Keyboard visibility callbacks only arrive when the context resolves to an Activity. Focus that
   * applyConfig deferred before attachment is scheduled here.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    ViewUtils.findActivity(context)?.let { activity ->
      keyboardHelper.attach(activity) { adjustForKeyboard(it) }
    }

    if (pendingFocus) {
      pendingFocus = false
      scheduleFocus()
    }
  }

  /**
   * The keyboard helper is detached before super so that no visibility callback reaches a view
   * that is leaving the window.
   */
  override fun onDetachedFromWindow() {
    ViewUtils.findActivity(context)?.let { activity ->
      keyboardHelper.detach(activity)
    }
    super.onDetachedFromWindow()
  }

  /**
   * The order of steps matters. applyUiStyle sets the header image visibility that applyConfig
   * reads to tint the close icon, and prefill runs before the TextWatcher exists.
   */
  private fun setupView(compact: Boolean) {
    // Auto-size the email error text
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
      binding.emailError,
      resources.getDimensionPixelSize(R.dimen.n),
      resources.getDimensionPixelSize(R.dimen.m),
      resources.getDimensionPixelSize(R.dimen.o),
      TypedValue.COMPLEX_UNIT_PX,
    )

    // The same marker wraps both sides of each link label. ViewUtils.spanTokens receives the
    // markers and span arrays in matching index order, so the privacy span goes with the privacy
    // marker.
    val legalFormat = resources.getString(
      R.string.c,
      "[token-privacy-link]${resources.getString(R.string.d)}[token-privacy-link]",
      "[token-terms-link]${resources.getString(R.string.f)}[token-terms-link]",
    )
    val privacyLink = object : ClickableSpan() {
      override fun onClick(widget: View) {
        // Cancelling pending input stops a tap on the link from also toggling the checkbox that
        // owns this text.
        widget.cancelPendingInputEvents()
        openPrivacyPolicy()
      }
    }
    val termsLink = object : ClickableSpan() {
      override fun onClick(widget: View) {
        widget.cancelPendingInputEvents()
        openTermsOfService()
      }
    }
    // ClickableSpans only receive taps when the TextView uses LinkMovementMethod.
    binding.optInCheckbox.movementMethod = LinkMovementMethod.getInstance()
    binding.optInCheckbox.setText(
      ViewUtils.spanTokens(
        legalFormat,
        arrayOf("[token-privacy-link]", "[token-terms-link]"),
        arrayOf(arrayOf<CharacterStyle>(privacyLink), arrayOf<CharacterStyle>(termsLink)),
      ),
      TextView.BufferType.SPANNABLE,
    )

    applyUiStyle()

    applyConfig(compact)
    prefillEmailIfNeeded()

    // Listeners
    binding.closeText.setOnClickListener { onPrimaryClick(it) }
    binding.closeIcon.setOnClickListener { onBackClick(it) }

    // Every edit re-runs validation, so pasting or deleting text restyles the button as well as
    // typing.
    binding.emailInput.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {}
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateContinueState(s)
      }
    })

    binding.submitButton.setOnClickListener { onSubmitClick(it) }
    binding.skipButton.setOnClickListener { onSkipClick(it) }
  }

  private fun applyConfig(compact: Boolean) {
    // Without a style the function returns here, and the resource default colours, fonts and
    // layout gravity stay in place.
    val style = config?.style ?: return

    style.also {
      colorBrand = it.primaryColor
      colorValid = it.validColor
      colorCtaPrimary = it.ctaTintColor
      colorCtaTextActive = it.activeTextColor
      // The inactive tint is later used as the disabled submit button background in applyCtaStyle.
      colorTextPrimary = it.inactiveTintColor
      colorTextDisabled = it.inactiveTextColor
    }

    val binding = binding
    binding.container.setBackgroundColor(style.backgroundColor)

    // A header image resource clears the tint so the picture keeps its own colours. Without a
    // resource, the existing drawable is tinted with imageTint instead.
    style.imageResource?.let { resId ->
      binding.headerImage.imageTintList = null
      binding.headerImage.setImageResource(resId)
    } ?: run {
      binding.headerImage.setImageTintList(ColorStateList.valueOf(style.imageTint))
    }

    binding.closeText.typeface(style.bodyTypeface)
    binding.closeText.setTextColor(style.primaryColor)

    // Only START and END move the close text, pinned to the top; any other gravity value leaves
    // the layout's gravity unchanged.
    if (style.titleGravity == Gravity.START || style.titleGravity == Gravity.END) {
      val params = binding.closeText.layoutParams as FrameLayout.LayoutParams
      params.gravity = Gravity.TOP or style.titleGravity
    }

    // The close icon is white when the header image is visible, so it shows against the image, and
    // uses the secondary colour otherwise.
    binding.closeIcon.imageTintList = ColorStateList.valueOf(
      if (binding.headerImage.isVisible) Color.WHITE else style.secondaryColor,
    )

    binding.mainImage.setImageResource(style.mainImageRes)

    binding.title.typeface(style.titleTypeface)
    binding.title.setTextColor(style.secondaryColor)
    binding.featureIcon1.backgroundTintList = ColorStateList.valueOf(style.tintColor)

    binding.featureText1.typeface(style.bodyTypeface)
    binding.featureText1.setTextColor(style.secondaryColor)
    binding.featureIcon2.backgroundTintList = ColorStateList.valueOf(style.tintColor)

    binding.featureText2.typeface(style.bodyTypeface)
    binding.featureText2.setTextColor(style.secondaryColor)

    binding.emailInput.typeface(style.bodyTypeface)
    binding.emailInput.backgroundTintList = ColorStateList.valueOf(colorBrand)
    binding.emailInput.setTextColor(style.secondaryColor)
    binding.emailInput.setHintTextColor(style.primaryColor)

    binding.submitButton.typeface(style.bodyTypeface)

    // A null lastCtaValid counts as invalid, so the button starts in its disabled look until a
    // valid email is seen.
    val isValid = lastCtaValid == true
    binding.submitButton.setTextColor(if (isValid) colorCtaTextActive else colorTextDisabled)

    applyCtaStyle(isValid)

    binding.emailError.typeface(style.bodyTypeface)
    binding.emailError.setTextColor(style.validColor)

    binding.optInCheckbox.typeface(style.bodyTypeface)
    binding.optInCheckbox.setTextColor(style.primaryColor)
    binding.optInCheckbox.setLinkTextColor(style.primaryColor)
    binding.optInCheckbox.buttonTintList = ColorStateList.valueOf(style.buttonTint)

    binding.skipButton.typeface(style.bodyTypeface)
    binding.skipButton.setTextColor(style.primaryColor)

    // The flag is cleared on the shared style object, so a later bind with the same config does
    // not steal focus again. Focus waits for attachment when needed.
    if (style.shouldShowOnFirstLoad && compact) {
      style.shouldShowOnFirstLoad = false
      if (isAttachedToWindow) {
        scheduleFocus()
      } else {
        pendingFocus = true
      }
    }
  }

  /**
   * The pre-discount variant keeps the fixed sizes set by applyUiStyle. For the other variants, a
   * visible keyboard on the wide layout collapses the main image to zero height; otherwise the
   * image switches between two dimension resources.
   */
  private fun adjustForKeyboard(keyboardVisible: Boolean) {
    if (!isAttachedToWindow) return
    val binding = binding

    if (UiType.PRE_DISCOUNT != type) {
      binding.mainImage.updateLayoutParams { height = if (useWideLayout() && keyboardVisible) 0 else resources.getDimensionPixelSize(if (keyboardVisible) R.dimen.j else R.dimen.i) }

      // The three spacers share one height, so they shrink and grow together when the keyboard
      // opens and closes.
      val preHeight = resources.getDimensionPixelSize(if (keyboardVisible) R.dimen.l else R.dimen.k)
      binding.spacerMainImageTitle.updateLayoutParams { height = preHeight }
      binding.spacerTitleFeatures.updateLayoutParams { height = preHeight }
      binding.spacerFeaturesEmailContainer.updateLayoutParams { height = preHeight }
    }
    // Skip is hidden while the keyboard is up, but only in variants where skip appears at all.
    if (isSkipVisible()) {
      binding.skipButton.isVisible = !keyboardVisible
    }
  }

  private fun scheduleFocus() {
    // The focus request runs 200 ms later on the main thread. The runnable is never cancelled, so
    // requestEmailFocus checks attachment again before acting.
    Handler(Looper.getMainLooper()).postDelayed({ requestEmailFocus() }, 200L)
  }

  private fun requestEmailFocus() {
    if (!isAttachedToWindow) return
    binding.emailInput.apply {
      requestFocus()
      keyboardHelper.show(this)
    }
  }

  /**
   * Unlike scheduleFocus, this shows the IME through the window's insets controller, right away
   * and without checking attachment.
   */
  fun showKeyboard(window: Window) {
    binding.emailInput.requestFocus()
    WindowCompat.getInsetsController(window, binding.emailInput)?.show(WindowInsetsCompat.Type.ime())
  }

  private fun updateContinueState(s: CharSequence?) {
    val isValid = EmailValidator.isValid(s)
    // When validity has not changed, the function returns before any restyling. For example, each
    // extra character typed into an already-valid address stops here.
    if (isValid == lastCtaValid) return
    lastCtaValid = isValid
    if (config?.style != null) {
      binding.submitButton.setTextColor(if (isValid) colorCtaTextActive else colorTextDisabled)
    }

    // Becoming valid clears the error tint and label. Becoming invalid does not show the error;
    // only a failed submit does that.
    if (isValid) {
      applyCtaStyle(true)
      updateEmailFieldStyle(false)
    } else {
      applyCtaStyle(false)
    }
  }

  /**
   * An error uses the colorValid tint and shows the error label; clearing it restores the brand
   * tint.
   */
  private fun updateEmailFieldStyle(isError: Boolean) {
    binding.emailInput.backgroundTintList = ColorStateList.valueOf(
      if (isError) colorValid else colorBrand,
    )
    binding.emailError.isVisible = isError
  }

  /**
   * A configured background drawable takes precedence, and the tint list is cleared so the
   * drawable keeps its own colours. Without a drawable, the button is tinted with the active or
   * inactive colour.
   */
  private fun applyCtaStyle(enabled: Boolean) = with(binding.submitButton) {
    if (enabled) {
      config?.style?.ctaValidBackground?.let { bg ->
        backgroundTintList = null
        setBackgroundResource(bg)
      } ?: run {
        backgroundTintList = ColorStateList.valueOf(colorCtaPrimary)
      }
    } else {
      config?.style?.ctaInvalidBackground?.let { bg ->
        backgroundTintList = null
        setBackgroundResource(bg)
      } ?: run {
        backgroundTintList = ColorStateList.valueOf(colorTextPrimary)
      }
    }
  }

  private fun prefillEmailIfNeeded() {
    val prefill = config?.links?.prefilledEmail
    // Prefill is skipped when the prefilled value is blank or the field already holds text, so
    // text the user typed is never overwritten.
    if (prefill.isNullOrBlank() || binding.emailInput.text.isNotBlank()) {
      return
    }
    binding.emailInput.setText(prefill)
    binding.emailInput.setSelection(binding.emailInput.text.length)
    // The TextWatcher is not yet registered when setupView calls this function, so the button
    // state has to be updated by hand.
    updateContinueState(binding.emailInput.text)
  }

  private fun onPrimaryClick(view: View) {
    handlePrimaryBackAction()
  }

  private fun onBackClick(view: View) {
    handlePrimaryBackAction()
  }

  /**
   * The close text and the close icon share this path: one back event per variant, then close.
   */
  private fun handlePrimaryBackAction() {
    when (type) {
      UiType.ONBOARDING -> analyticsWrapper.trackOnboardingBack()
      UiType.IN_APP -> analyticsWrapper.trackInAppBack()
      UiType.PRE_DISCOUNT -> analyticsWrapper.trackPreDiscountBack()
      null -> Unit
    }
    closeCollection()
  }

  /**
   * An invalid email keeps the screen open with the error shown, and only onboarding logs the
   * invalid attempt. A valid email marks collection as done, logs the submit with the opt-in
   * state, emits onEmailSubmitted, optionally shows a toast, then closes.
   */
  private fun handleSubmit() {
    val emailText = binding.emailInput.text?.toString()
    val subscribe = binding.optInCheckbox.isChecked
    if (!EmailValidator.isValid(emailText)) {
      updateEmailFieldStyle(true)
      if (type == UiType.ONBOARDING) {
        analyticsWrapper.trackInvalidEmail()
      }
      return
    }

    CollectionPrefs.markEmailCollected(context.applicationContext, true)
    when (type) {
      UiType.ONBOARDING -> analyticsWrapper.trackOnboardingSubmit(subscribe)
      UiType.IN_APP -> analyticsWrapper.trackInAppSubmit(subscribe)
      // Pre-discount also reports whether the links config has a privacy link.
      UiType.PRE_DISCOUNT -> analyticsWrapper.trackPreDiscountSubmit(
        config?.links?.hasPrivacyLink() == true,
        subscribe,
      )
      null -> Unit
    }

    val isPreDiscount = type == UiType.PRE_DISCOUNT
    EventBus.get().emitEvent {
      onEmailSubmitted(emailText.toString(), subscribe, isPreDiscount)
    }

    if (config?.style?.showsSubmitToast == true) {
      Toast.makeText(context, R.string.b, Toast.LENGTH_SHORT).show()
    }
    closeCollection()
  }

  private fun onSubmitClick(view: View) {
    handleSubmit()
  }

  private fun onSkipClick(view: View) {
    handleSkip()
  }

  private fun handleSkip() {
    // The skip is stored per variant. Onboarding logs no close event, and its skip button is
    // hidden anyway.
    type?.let {
      CollectionPrefs.recordSkip(context, it, true)
    }
    when (type) {
      UiType.IN_APP -> analyticsWrapper.trackInAppClose()
      UiType.PRE_DISCOUNT -> analyticsWrapper.trackPreDiscountClose()
      else -> Unit
    }
    closeCollection()
  }

  /**
   * Skip is shown for every variant except ONBOARDING, including a null type.
   */
  private fun isSkipVisible(): Boolean = type != UiType.ONBOARDING

  private fun openPrivacyPolicy() {
    config?.links?.privacyUrl?.let(::openUrl)
  }

  private fun openTermsOfService() {
    config?.links?.termsUrl?.let(::openUrl)
  }

  /**
   * A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. If no app can handle
   * the URL, the tap does nothing.
   */
  private fun openUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (context !is Activity) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
      context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
    }
  }

  /**
   * The view does not remove itself. It hides the keyboard and emits onClosed.
   */
  private fun closeCollection() {
    keyboardHelper.hide(this)
    EventBus.get().emitEvent { onClosed() }
  }

  private fun useWideLayout(): Boolean = tabletLayout

  private fun resolveColor(@ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

  /**
   * A null typeface leaves the font from the layout in place.
   */
  private fun TextView.typeface(typeface: Typeface?) {
    if (typeface != null) {
      this.typeface = typeface
    }
  }

  /**
   * Every variant gets the skip visibility and underline. Everything else in this function applies
   * only to pre-discount, which sits at the bottom as a sheet sized to its content.
   */
  private fun applyUiStyle() = with(binding.skipButton) {
    isVisible = isSkipVisible()
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    with(binding) {
      if (UiType.PRE_DISCOUNT == type) {
        // Pre-discount is shown as a bottom-aligned sheet with a rounded outline
        container.updateLayoutParams<FrameLayout.LayoutParams> {
          height = FrameLayout.LayoutParams.WRAP_CONTENT
          gravity = Gravity.BOTTOM
        }
        // Clipping to the outline keeps child views inside the rounded top corners.
        container.clipToOutline = true
        container.outlineProvider = RoundedOutlineProvider(container)
        container.setPaddingRelative(
          container.paddingStart,
          container.paddingTop,
          container.paddingEnd,
          container.resources.getDimensionPixelSize(R.dimen.b),
        )
        // The wide layout drops the header image, the main image and its spacer, and adds a top
        // margin to the title instead.
        if (useWideLayout()) {
          // Hide the header image, the main image and its spacer on the wide layout
          headerImage.isVisible = false
          mainImage.isVisible = false
          spacerMainImageTitle.isVisible = false

          title.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = resources.getDimensionPixelSize(R.dimen.h)
          }
        } else {
          headerImage.isVisible = true
        }

        // Use the icon close button instead of the text one
        closeText.isVisible = false
        closeIcon.isVisible = true
        headerSpacer.isVisible = false
        spacerTitleFeatures.isVisible = false
        mainImage.updateLayoutParams<ViewGroup.MarginLayoutParams> {
          height = resources.getDimensionPixelSize(R.dimen.d)
          topMargin = resources.getDimensionPixelSize(R.dimen.e)
        }

        title.setText(R.string.e)

        // One dimension sets both remaining spacers. adjustForKeyboard leaves them alone for this
        // variant.
        val textHeight = resources.getDimensionPixelSize(R.dimen.g)
        spacerMainImageTitle.updateLayoutParams { height = textHeight }
        spacerFeaturesEmailContainer.updateLayoutParams { height = textHeight }

        optInCheckbox.updateLayoutParams<ViewGroup.MarginLayoutParams> {
          topMargin = resources.getDimensionPixelSize(R.dimen.f)
        }

        skipButton.updateLayoutParams<ViewGroup.MarginLayoutParams> {
          topMargin = skipButton.resources.getDimensionPixelSize(R.dimen.c)
        }
        skipButton.setText(R.string.a)
      }
    }
  }

  /**
   * Builds a rounded rectangle that extends below the bottom edge by the corner radius, so the
   * bottom corners fall outside the view and only the top ones show. For example, with a radius of
   * 16 px and a height of 300 px, the rectangle spans 0 to 316 px. The radius is read again on
   * each getOutline call.
   */
  private class RoundedOutlineProvider(private val target: View) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
      val radius = target.resources.getDimension(R.dimen.a)
      // Extend below the bottom edge so only the top corners are rounded
      outline.setRoundRect(0, 0, view.width, view.height + radius.toInt(), radius)
    }
  }
}
