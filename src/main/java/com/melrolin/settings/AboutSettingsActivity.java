/*
 * Shows the About settings screen. After inflating the binding it fills in the privacy center
 * title and the version text, then wires each row to its action. Terms of service opens in the
 * browser, privacy policy and privacy center are shown by the consent SDK, contact opens support,
 * and credits opens an HTML viewer on a bundled file.
 */
package com.melrolin.settings;

import android.content.Intent;
import android.os.Bundle;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;
import com.melrolin.ActivityHtml;
import com.melrolin.R;
import com.melrolin.databinding.ActivitySettingsAboutBinding;
import com.melrolin.utils.BrowserUtils;
import com.melrolin.utils.Misc;
import com.melrolin.utils.SupportHelper;

public class AboutSettingsActivity extends SettingsBaseActivity {

    private ActivitySettingsAboutBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsAboutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Texts are set before listeners are attached, and both steps need the binding assigned
        // just above.
        afterViews();
        observeUi();
    }

    private void afterViews() {
        binding.privacyCenter.setTitle(Ivory_Java.ConsentHelper.GetPrivacyCenterText());
        binding.versionName.setText(getString(R.string.app_version_number, Misc.getVersionNameForUser()));
    }

    private void observeUi() {
        binding.credits.setOnClickListener(v -> creditsClicked());
        binding.contactUs.setOnClickListener(v -> contactUsClicked());
        binding.termsOfService.setOnClickListener(v -> termsOfServiceClicked());
        binding.privacyPolicy.setOnClickListener(v -> privacyPolicyClicked());
        binding.privacyCenter.setOnClickListener(v -> privacyCenterClicked());
    }

    private void termsOfServiceClicked() {
        BrowserUtils.openInBrowser(this, "https://publisher.example/terms-of-service");
    }

    private void privacyPolicyClicked() {
        Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView();
    }

    private void privacyCenterClicked() {
        PlatformHelper.Instance.ShowPrivacyCenter();
    }

    private void contactUsClicked() {
        SupportHelper.contactSupport(this);
    }

    /**
     * Left empty; nothing on this screen is read from preferences.
     */
    @Override
    protected void loadSettings() {

    }

    private void creditsClicked() {
        Intent intent = new Intent(AboutSettingsActivity.this, ActivityHtml.class);
        // The file to show is passed under the key filename.
        intent.putExtra("filename", "credits.html");
        startActivity(intent);
    }
}
