/*
 * Stand-in for the email-collection library's popup configuration: the colours, images and
 * typefaces of the view, and its links. Null image/background resources keep the view's defaults.
 */
package model;

import android.graphics.Typeface;

public class EmailCollectionConfig {
    public final Style style;
    public final Links links;

    public EmailCollectionConfig(Style style, Links links) {
        this.style = style;
        this.links = links;
    }

    public static class Style {
        public int backgroundColor;
        public int primaryColor;
        public int secondaryColor;
        public int validColor;
        public int ctaTintColor;
        public int activeTextColor;
        public int inactiveTintColor;
        public int inactiveTextColor;
        public int tintColor;
        public int buttonTint;
        public int imageTint;
        public Integer imageResource;
        public int mainImageRes;
        public Integer ctaValidBackground;
        public Integer ctaInvalidBackground;
        public Typeface titleTypeface;
        public Typeface bodyTypeface;
        /** Gravity.START or Gravity.END move the close text; any other value keeps the layout's. */
        public int titleGravity;
        /** Focus the address field (and open the keyboard) the first time the view is bound. */
        public boolean shouldShowOnFirstLoad;
        public boolean showsSubmitToast;
    }

    public static class Links {
        public String privacyUrl;
        public String termsUrl;
        public String prefilledEmail;

        public boolean hasPrivacyLink() {
            return privacyUrl != null && !privacyUrl.isEmpty();
        }
    }
}
