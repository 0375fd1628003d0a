/*
 * Stand-in for the email-collection library's popup styling, which the app builds and hands to
 * EmailCollectionManager's show calls: the popup's colours and images, and its legal links.
 */
package emailstyling

class EmailCollectionStyle(
  val stylerConfiguration: Styling,
  val legalLinksConfiguration: LegalLinks,
) {
  class Styling(
    val bgColor: Int,
    val titleTextColor: Int,
    val hintTextColor: Int,
    val archImageTopDrawableID: Int?,
    val priceButtonBackgroundColor: Int,
    val submitButtonDrawableID: Int?,
    val submitButtonTextColor: Int,
    val legalLinksTextColor: Int,
    val closeButtonTextColor: Int,
    val mainImageRes: Int,
    val startWithKeyboardOpened: Boolean,
  )

  class LegalLinks(
    val termsAndConditionsUrl: String?,
    val privacyPolicyUrl: String?,
    val discountPercent: Boolean,
  )
}
