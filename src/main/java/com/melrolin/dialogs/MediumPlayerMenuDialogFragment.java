/*
 * Shows a small player menu anchored at the bottom end of the screen and forwards each tapped
 * item's view id to the listener set through setClickListener. onCreateDialog positions the window
 * and onCreateView inflates the binding. onViewCreated fills the items from Playback, starts a
 * reveal animation and wires the buttons through observeUi. onStart sizes the window to the
 * content, and onStart and onResume strip padding, margins and backgrounds from the containers
 * around the layout. Speed items leave the menu open, while the other items dismiss it after
 * notifying the listener.
 */
package com.melrolin.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melrolin.R;
import com.melrolin.databinding.MediumPlayerMenuBinding;
import com.melrolin.media.playback.Playback;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.utils.UiUtils;

public class MediumPlayerMenuDialogFragment extends DialogFragment {

	/**
	 * Receives the view id of the tapped item, for example R.id.episode_info, so one callback
	 * serves every menu entry.
	 */
	public interface IMenuItemClickListener {
		public void onItemClicked(int id);
	}
	
	private MediumPlayerMenuBinding binding;

	/**
	 * May be null; every handler checks it, so without a listener a tap only has its dismiss
	 * effect, if any.
	 */
	private IMenuItemClickListener mClickListener;

	private void episodeInfoClicked() {
		if (mClickListener != null) {
			mClickListener.onItemClicked(R.id.episode_info);
		}
		this.dismiss();
	}

	/**
	 * Walks from the layout's parent up through the ViewGroup ancestors, zeroing their padding and
	 * margins and making their backgrounds transparent, so only the menu's own layout is visible
	 * at the position chosen in onCreateDialog. Returns early when the view is destroyed or not
	 * yet attached.
	 */
	private void fixPadding() {
		if (binding == null) return;
		final ViewParent viewParent = binding.getRoot().getParent();
		if (viewParent == null)
			return;

		ViewParent currentParent = viewParent;
		// Stops at the first parent that is not a ViewGroup, which ends the walk at the top of the
		// hierarchy.
		while (currentParent != null && currentParent instanceof ViewGroup) {
			ViewGroup currentContainer = (ViewGroup) currentParent;
			currentContainer.setPadding(0, 0, 0, 0);
			currentContainer.setBackgroundColor(Color.TRANSPARENT);
			if( currentContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) currentContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
			}
			currentParent = currentContainer.getParent();
		}
	}

	private void fullscreenCarModeClicked() {
		if (mClickListener != null) {
			mClickListener.onItemClicked(R.id.fullscreen_carmode);
		}
		this.dismiss();
	}

	private void menuButtonClicked() {
		this.dismiss();
	}

	public static MediumPlayerMenuDialogFragment newInstance() {
		final MediumPlayerMenuDialogFragment dialog = new MediumPlayerMenuDialogFragment();
		return dialog;
	}

	private void observeUi() {

		binding.menuButton.setOnClickListener(v -> menuButtonClicked());

		binding.fullscreenCarmode.setOnClickListener(v -> fullscreenCarModeClicked());
		
		binding.playbackSpeedDecrease.setOnClickListener(v -> playbackSpeedDecreaseClicked());

		binding.playbackSpeed.setOnClickListener(v -> playbackSpeedResetClicked());

		binding.playbackSpeedIncrease.setOnClickListener(v -> playbackSpeedIncreaseClicked());

		binding.episodeInfo.setOnClickListener(v -> episodeInfoClicked());

		binding.removeCurrent.setOnClickListener(v -> removeCurrentClicked());
	}

	/**
	 * None of the three speed handlers dismisses, so the menu stays open while the speed is
	 * stepped several times.
	 */
	private void playbackSpeedDecreaseClicked() {
		if (mClickListener != null) {
			mClickListener.onItemClicked(R.id.playback_speed_decrease);
		}
	}

	private void playbackSpeedIncreaseClicked() {
		if (mClickListener != null) {
			mClickListener.onItemClicked(R.id.playback_speed_increase);
		}
	}

	private void playbackSpeedResetClicked() {
		if (mClickListener != null) {
			mClickListener.onItemClicked(R.id.playback_speed);
		}
	}

	private void removeCurrentClicked() {
		if (mClickListener != null) {
			mClickListener.onItemClicked(R.id.remove_current);
		}
		this.dismiss();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		params.gravity = Gravity.END | Gravity.BOTTOM;
		params.x = 0;
		// Lifts the window 49.8 dp above the bottom edge, plus the ad height when the user is not
		// a premium member, so the menu clears that area; premium members get only the dp offset.
		params.y = UiUtils.dpToPx(getContext(), 49.8f) + (!MembershipUtils.isPremiumMember(getContext()) ? getResources().getDimensionPixelSize(R.dimen.ad_height) : 0) ;

		dialog.getWindow().setAttributes(params);

		return dialog;
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		binding = MediumPlayerMenuBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Dropped so the destroyed view hierarchy is not kept; fixPadding returns early while it
		// is null.
		this.binding = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On Q and later the ancestor padding is reset again on every resume, in addition to the
		// call in onStart.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			fixPadding();
		}
	}

	@Override
	public void onStart() {
		// The attributes, including the gravity and offset set in onCreateDialog, are copied
		// before super.onStart shows the dialog and written back afterwards with width and height
		// set to wrap content, so the window shrinks to the menu.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(getDialog().getWindow().getAttributes());
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;

		super.onStart();

		getDialog().getWindow().setAttributes(params);

		fixPadding();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Episode-specific items appear only while Playback reports a current episode; -1 means
		// none and hides both.
		binding.removeCurrent.setVisibility(Playback.currentId() != -1 ? View.VISIBLE : View.GONE);
		binding.episodeInfo.setVisibility(Playback.currentId() != -1 ? View.VISIBLE : View.GONE);
		this.setSpeed(Playback.getPlaybackSpeed(this.getContext()));

		// The listener removes itself on the first layout, so the reveal runs once and only after
		// the view has a real size.
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				v.removeOnLayoutChangeListener(this);

				final AnimatorSet animatorSet = new AnimatorSet();

				final int cx = view.getWidth();
				final int cy = view.getHeight();

				// The reveal grows from the bottom-right corner, so the radius is the diagonal: a
				// 300 by 400 px view gives 500.
				final float finalRadius = (float) Math.hypot(cx, cy);

				final Animator circularReveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);

				circularReveal.setDuration(350);

				final ValueAnimator alphaAnim = ValueAnimator.ofFloat(0.0f, 1.0f);

				alphaAnim.addUpdateListener(animation -> view.setAlpha((float) animation.getAnimatedValue()));
				alphaAnim.setDuration(350);

				// Both animators last 350 ms and run together, so the menu fades in while it
				// expands.
				animatorSet.playTogether(circularReveal, alphaAnim);
				animatorSet.start();
			}
		});

		observeUi();
	}

	public void setClickListener(IMenuItemClickListener mClickListener) {
		this.mClickListener = mClickListener;
	}

	/**
	 * Writes the speed with one decimal, for example 1.5 becomes "1.5x"; zero or negative values
	 * leave the label unchanged. Must be called only while the view exists, because it goes
	 * through the binding.
	 */
	public void setSpeed(float s) {
		if (s > 0.0f) {
			this.binding.playbackSpeed.setText(String.format("%.1fx", s));
		}
	}
}
