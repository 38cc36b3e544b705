/*
 * Builds coloured badge drawables from the shared badge shape resource.
 */
package com.belnonor.agile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class BadgeFactory {
	private static final String TAG = "BadgeFactory";

	private BadgeFactory() {

	}

	public static Drawable getNewBadge(Context context, int colorId) {
		// Creating the badge
		GradientDrawable badge = (GradientDrawable) context.getResources()
				.getDrawable(R.drawable.badge).mutate();
		// mutate() above gives this badge its own state, so setting colorId does not recolour
		// other badges.
		badge.setColor(context.getResources().getColor(colorId));
		return badge;
	}
}
