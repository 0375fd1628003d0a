/*
 * Plain stand-in for the in-app message library's email collection popup configuration: the
 * styling and legal links the app hands to the email collection screens.
 */
package emailstyling

class TrumpetNewsfeedFragment(
    val stylerConfiguration: Styling,
    val legalLinksConfiguration: LegalLinks
) {
    class Styling(
        val bgColor: Int,
        val titleTextColor: Int,
        val hintTextColor: Int,
        val archImageTopDrawableID: Int,
        val priceButtonBackgroundColor: Int,
        val submitButtonDrawableID: Int,
        val submitButtonTextColor: Int,
        val legalLinksTextColor: Int,
        val closeButtonTextColor: Int,
        val mainImageRes: Int,
        val startWithKeyboardOpened: Boolean
    )

    class LegalLinks(
        val termsAndConditionsUrl: String,
        val privacyPolicyUrl: String,
        val discountPercent: Boolean
    )
}
