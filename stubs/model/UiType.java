/* Stand-in for the email-collection library's popup kinds. */
package model;

public enum UiType {
    ONBOARDING,
    IN_APP,
    PRE_DISCOUNT
}
