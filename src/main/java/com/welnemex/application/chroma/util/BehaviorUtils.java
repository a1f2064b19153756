package com.welnemex.application.chroma.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

public class BehaviorUtils {

	/**
	 * Lifts the view above a snackbar while one shows.
	 */
	public static class MoveUpwardBehaviour extends CoordinatorLayout.Behavior<View> {

		@Override
		public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
			return dependency instanceof Snackbar.SnackbarLayout;
		}

		@Override
		public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
			child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
			return true;
		}

		@Override
		public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
			child.setTranslationY(0);
		}
	}

	/**
	 * The same lift for the floating action menu.
	 */
	public static class CustomBottomBehavior extends MoveUpwardBehaviour {
	}

	/**
	 * Shows the view and fades it in; a visible view stays as it is.
	 */
	public static void animateIn(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
		}
		view.animate().alpha(1f).setDuration(200).setListener(null);
	}

	/**
	 * Fades the view out, then hides it; a hidden view stays as it is.
	 */
	public static void animateOut(final View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		view.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (view.getAlpha() == 0f) {
					view.setVisibility(View.GONE);
				}
			}
		});
	}
}
