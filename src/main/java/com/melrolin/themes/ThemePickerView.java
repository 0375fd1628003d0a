/*
 * Builds a picker view that inflates its layout into itself, wires one click handler per theme
 * button plus a close button, and forwards each theme click to a matching select method on a
 * presenter created in the constructor. Closing is reported outward only through a listener the
 * owner sets with setCloseListener; close itself only notifies that listener.
 */
package com.melrolin.themes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.melrolin.databinding.ThemePickerViewBinding;

class ThemePickerView extends FrameLayout {
    private ThemePickerViewBinding binding;

    private ICloseListener mCloseListener;
    private ThemePickerPresenter mPresenter;

    //region Lifecycle

    public ThemePickerView(@NonNull Context context) {
        super(context);

        // Passing this as the parent attaches the inflated layout as children of this FrameLayout,
        // and the binding must exist before observeUi reads its buttons.
        binding = ThemePickerViewBinding.inflate(LayoutInflater.from(context), this);

        // The presenter receives the application context rather than the view's own context.
        mPresenter = new ThemePickerPresenter(getContext().getApplicationContext());

        // Every theme button and the close button get their click handlers here, once, at
        // construction.
        observeUi();
    }

    //endregion

    //region Observe

    private void close() {
        // A click on the close button before any listener is set does nothing.
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }
    }

    private void observeUi() {
        binding.buttonClose.setOnClickListener(v -> close());

        binding.themeClassic.setOnClickListener(v -> themeClassic());
        binding.themeClassicLight.setOnClickListener(v -> themeClassicLight());
        binding.themeEmpire.setOnClickListener(v -> themeEmpire());
        binding.themePodcastAndWine.setOnClickListener(v -> themePodcastAndWine());
        binding.themeBeach.setOnClickListener(v -> themeBeach());
        binding.themeMint.setOnClickListener(v -> themeMint());
        binding.themeGraphite.setOnClickListener(v -> themeGraphite());
        binding.themeFormal.setOnClickListener(v -> themeFormal());
        binding.themeLunar.setOnClickListener(v -> themeLunar());
    }

    //endregion

    //region Action

    private void themeBeach() {
        mPresenter.selectBeachTheme();
    }

    private void themeClassic() {
        mPresenter.selectClassicTheme();
    }

    private void themeClassicLight() {
        mPresenter.selectClassicLightTheme();
    }

    private void themeEmpire() {
        mPresenter.selectEmpireTheme();
    }

    private void themeFormal() {
        mPresenter.selectFormalTheme();
    }

    private void themeGraphite() {
        mPresenter.selectGraphiteTheme();
    }

    private void themeLunar() {
        mPresenter.selectLunarTheme();
    }

    private void themeMint() {
        mPresenter.selectMintTheme();
    }

    private void themePodcastAndWine() {
        mPresenter.selectPodcastAndWineTheme();
    }

    /**
     * Replaces any earlier listener; passing null makes later close clicks do nothing.
     */
    public void setCloseListener(ICloseListener mCloseListener) {
        this.mCloseListener = mCloseListener;
    }

    //endregion

    interface ICloseListener {
        void onClose();
    }
}
