package com.welnemex.application.chroma.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.welnemex.application.chroma.ChromaApplication;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.Colorable;
import com.welnemex.application.chroma.datamodel.v2.Palette;
import com.welnemex.application.chroma.datamodel.v2.PaletteItem;
import com.welnemex.application.chroma.datamodel.v2.ProductDetail;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppUtils {

	private static final Random RANDOM = new Random();

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Drops the alpha byte, e.g. 0xFF00FF00 gives 0x00FF00.
	 */
	public static int toVariableRGB(int color) {
		return color & 0xFFFFFF;
	}

	/**
	 * Black on light colours and white on dark ones, by perceived brightness.
	 */
	public static int getContrastingColor(int color) {
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * "color muse" with "muse" in bold accent colour.
	 */
	public static CharSequence getColorMuseSpecializedTitle(Context context) {
		SpannableString title = new SpannableString("color muse");
		title.setSpan(new StyleSpan(Typeface.BOLD), 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return title;
	}

	public static int generateRandomColor() {
		return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
	}

	public static void hideBanner(View banner) {
		banner.setVisibility(View.GONE);
	}

	/**
	 * The banner takes the colour, shows its hex code in a readable text colour, and calls listener
	 * on a tap.
	 */
	public static void showColorableBanner(View banner, Colorable colorable, View.OnClickListener listener) {
		int color = colorable.toColor();
		banner.setBackgroundColor(color);
		((TextView) banner).setText(colorable.toHexCode());
		((TextView) banner).setTextColor(getContrastingColor(color));
		banner.setOnClickListener(listener);
		banner.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows text on the colour for two seconds, then puts back what the banner showed before.
	 */
	public static void showTimedBanner(final View banner, String text, int color) {
		final TextView textView = (TextView) banner;
		final CharSequence oldText = textView.getText();
		final int oldTextColor = textView.getCurrentTextColor();
		final Drawable oldBackground = banner.getBackground();
		final int oldVisibility = banner.getVisibility();
		banner.setBackgroundColor(color);
		textView.setText(text);
		textView.setTextColor(getContrastingColor(color));
		banner.setVisibility(View.VISIBLE);
		banner.postDelayed(new Runnable() {
			@Override
			public void run() {
				textView.setText(oldText);
				textView.setTextColor(oldTextColor);
				banner.setBackground(oldBackground);
				banner.setVisibility(oldVisibility);
			}
		}, 2000);
	}

	public static void openBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * A new palette holding a copy of the image and one colour item per swatch, in swatch order.
	 */
	public static Palette createNewPaletteFromImage(PaletteItem image, List<Colorable> swatches) {
		Palette palette = new Palette(ChromaApplication.ApplicationContext.getString(R.string.com_welnemex_generated_palette_name), image.getNotes());
		palette.save();
		image.copy(palette).save();
		for (Colorable swatch : swatches) {
			PaletteItem.create(palette, swatch).save();
		}
		return palette;
	}

	/**
	 * A new palette holding a copy of a palette item, or a new item for a product.
	 */
	public static PaletteItem createNewPaletteAndCopyItem(Context context, Colorable colorable) {
		Palette palette = new Palette(context.getString(R.string.com_welnemex_generated_palette_name), "");
		palette.save();
		if (colorable instanceof PaletteItem) {
			PaletteItem item = ((PaletteItem) colorable).copy(palette);
			item.save();
			return item;
		}
		return PaletteItem.create(palette, (ProductDetail) colorable);
	}

	public static String capitalize(String text) {
		return TextUtils.isEmpty(text) ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * Same as java.awt.Color.RGBtoHSB: hue, saturation and brightness, each from 0 to 1.
	 */
	public static void RGBtoHSB(int r, int g, int b, float[] hsb) {
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		float hue = 0;
		if (max != min) {
			float delta = max - min;
			if (r == max) {
				hue = (g - b) / delta;
			} else if (g == max) {
				hue = 2 + (b - r) / delta;
			} else {
				hue = 4 + (r - g) / delta;
			}
			hue /= 6;
			if (hue < 0) {
				hue += 1;
			}
		}
		hsb[0] = hue;
		hsb[1] = max == 0 ? 0 : (max - min) / (float) max;
		hsb[2] = max / 255f;
	}

	public static DisplayMetrics getScreenMetrics(FragmentActivity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * Shows the first non-empty text value among the {key: value} attributes from start on, and
	 * returns its index; with none, clears the text and returns the attribute count.
	 */
	public static int setAttributeText(TextView textView, JsonArray attributes, int start) {
		for (int i = start; i < attributes.size(); i++) {
			for (Map.Entry<String, JsonElement> entry : attributes.get(i).getAsJsonObject().entrySet()) {
				if (entry.getValue().isJsonPrimitive() && !TextUtils.isEmpty(entry.getValue().getAsString())) {
					textView.setText(entry.getValue().getAsString());
					return i;
				}
			}
		}
		textView.setText("");
		return attributes.size();
	}

	/**
	 * Toggles the view's selection and shows or hides the container with that id beside it.
	 */
	public static void selectView(View view, int containerId) {
		view.setSelected(!view.isSelected());
		((View) view.getParent()).findViewById(containerId).setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
	}
}
