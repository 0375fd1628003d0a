/*
 * Stand-in for the email-collection library's generated view binding of its popup layout
 * (res/layout/email_collection_view.xml, a <merge> inflated into the popup view).
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.torverel.email.collection.R;

public final class EmailCollectionViewBinding {
    public final LinearLayout container;
    public final ImageView headerImage;
    public final TextView closeText;
    public final ImageView closeIcon;
    public final View headerSpacer;
    public final ImageView mainImage;
    public final View spacerMainImageTitle;
    public final TextView title;
    public final View spacerTitleFeatures;
    public final View featureIcon1;
    public final TextView featureText1;
    public final View featureIcon2;
    public final TextView featureText2;
    public final View spacerFeaturesEmailContainer;
    public final EditText emailInput;
    public final TextView emailError;
    public final Button submitButton;
    public final CheckBox optInCheckbox;
    public final TextView skipButton;

    /**
     * Each view is looked up with findViewById and left null when the layout lacks it, unlike a
     * generated view binding, which throws NullPointerException naming the ID of a required view
     * that is missing.
     */
    private EmailCollectionViewBinding(View root) {
        container = root.findViewById(R.id.container);
        headerImage = root.findViewById(R.id.header_image);
        closeText = root.findViewById(R.id.close_text);
        closeIcon = root.findViewById(R.id.close_icon);
        headerSpacer = root.findViewById(R.id.header_spacer);
        mainImage = root.findViewById(R.id.main_image);
        spacerMainImageTitle = root.findViewById(R.id.spacer_main_image_title);
        title = root.findViewById(R.id.title);
        spacerTitleFeatures = root.findViewById(R.id.spacer_title_features);
        featureIcon1 = root.findViewById(R.id.feature_icon_1);
        featureText1 = root.findViewById(R.id.feature_text_1);
        featureIcon2 = root.findViewById(R.id.feature_icon_2);
        featureText2 = root.findViewById(R.id.feature_text_2);
        spacerFeaturesEmailContainer = root.findViewById(R.id.spacer_features_email_container);
        emailInput = root.findViewById(R.id.email_input);
        emailError = root.findViewById(R.id.email_error);
        submitButton = root.findViewById(R.id.submit_button);
        optInCheckbox = root.findViewById(R.id.opt_in_checkbox);
        skipButton = root.findViewById(R.id.skip_button);
    }

    /** Inflates the layout into parent (a merge layout needs one) and binds its views. */
    public static EmailCollectionViewBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.email_collection_view, parent);
        return new EmailCollectionViewBinding(parent);
    }
}
