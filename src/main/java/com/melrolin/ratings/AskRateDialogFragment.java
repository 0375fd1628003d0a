/*
 * Builds the ask-to-rate dialog from a custom layout and routes its three buttons to a presenter.
 * The trigger passed to newInstance travels in the fragment arguments, is read back in
 * onCreateDialog and handed to the presenter. The presenter is told the dialog was displayed
 * before the view is built. Rate and contact support call the presenter and then dismiss, while
 * close only dismisses.
 */
package com.melrolin.ratings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melrolin.databinding.AskRateDialogFragmentBinding;

import logging.Logger;

import dialogs.DialogFactory;

public class AskRateDialogFragment extends DialogFragment {

    private final static String TAG = "AskRateDialogFragment";
    private static final String ARG_TRIGGER = "ARG_TRIGGER";

    private AskRateDialogPresenter mPresenter;
    private AskRateDialogFragmentBinding binding;

    public static AskRateDialogFragment newInstance(@NonNull String trigger) {
        Bundle args = new Bundle();
        args.putString(ARG_TRIGGER, trigger);
        AskRateDialogFragment fragment = new AskRateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = getContext();
        // Without arguments or without the key, trigger is null and the presenter receives null.
        final String trigger = getArguments() != null ? getArguments().getString(ARG_TRIGGER, null) : null;
        mPresenter = new AskRateDialogPresenter(context.getApplicationContext(), trigger);

        // Runs each time onCreateDialog runs, so every creation of the dialog is reported.
        mPresenter.rateDisplayed();

        DialogFactory.DialogBuilder builder = new DialogFactory.DialogBuilder(context);
        // Inflated with no parent and not attached, because the builder takes the root as its
        // custom view.
        binding = AskRateDialogFragmentBinding.inflate(LayoutInflater.from(getActivity()), null, false);
        observeUi();
        builder.customView(binding.getRoot(), false);
        return builder.build();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that no view references outlive the fragment's view.
        binding = null;
    }

    private void observeUi() {
        binding.closeButton.setOnClickListener(v -> cancel());
        binding.rateButton.setOnClickListener(v -> rate());
        binding.contactSupportButton.setOnClickListener(v -> contactSupport());
    }

    private void rate() {
        Logger.tag(TAG).log("rate");
        // Rating needs the hosting activity, so requireActivity is used; it throws if the fragment
        // is no longer attached.
        mPresenter.rateTheApp(requireActivity());
        dismiss();
    }

    private void contactSupport() {
        Logger.tag(TAG).log("contactSupport");
        mPresenter.contactSupport();
        dismiss();
    }

    private void cancel() {
        Logger.tag(TAG).log("close");
        dismiss();
    }
}
