/*
 * Shows one color product in a RecyclerView row, in grid or list style, and opens its detail
 * screen on click. The constructor finds the views and sets the margins and rating-bar tint. bind
 * then lays the row out for the display style and stores the ProductSummary as the row's tag for
 * the click listener. It also fills the text, shows either a delta E badge or a star rating, and
 * colors and loads the thumbnail. recycle undoes the tag and image load when the row is reused.
 */
package com.welnemex.application.chroma.ui.viewholder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.controllers.AnalyticsManager;
import com.welnemex.application.chroma.datamodel.v2.ProductSummary;
import com.welnemex.application.chroma.ui.DynamicImageView;
import com.welnemex.application.chroma.ui.fragment.FilterProductsFragment;
import com.welnemex.application.chroma.ui.fragment.PaletteItemDetailsFragment;
import com.welnemex.application.chroma.util.ActivityUtils;
import com.welnemex.application.chroma.util.AppUtils;

import java.util.Locale;

public class ProductViewHolder extends RecyclerView.ViewHolder {


	protected final TextView txtDeltaE;
	protected final TextView txtSwatchName;
	protected final TextView txtSwatchCode;
	protected final TextView txtLibraryName;
	protected final ImageView imgProduct;
	protected final AppCompatRatingBar ratingBar;

	//given view holder, set title, delta E and listener, default text view
	public ProductViewHolder(View itemView) {
		super(itemView);
		// Sets a 5 dp margin on every side. The cast needs itemView to already carry
		// RecyclerView.LayoutParams, meaning it was inflated against the list.
		int px = AppUtils.dpToPx(5);
		((RecyclerView.LayoutParams)itemView.getLayoutParams()).setMargins(px, px, px, px);
		txtDeltaE = itemView.findViewById(R.id.text_delta_e);
		if(txtDeltaE!=null)
			txtDeltaE.setVisibility(View.GONE);
		txtSwatchName = itemView.findViewById(R.id.txtSwatchName);
		txtSwatchCode = itemView.findViewById(R.id.txtSwatchCode);
		txtLibraryName = itemView.findViewById(R.id.txtLibrarySource);
		imgProduct = itemView.findViewById(R.id.imgSwatchColor);
		ratingBar = itemView.findViewById(R.id.rating);
		if(ratingBar!=null) {
			// Gives the rating bar a white track behind the stars and tints the third layer of its
			// progress drawable yellow.
			ratingBar.setProgressBackgroundTintList(ColorStateList.valueOf(
					ContextCompat.getColor(itemView.getContext().getApplicationContext(), R.color.white)));
			((LayerDrawable)ratingBar.getProgressDrawable()).getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
		}
		itemView.findViewById(R.id.content).setTag(this);

	}

	private void adjustLayoutParams(int displayStyle) {
		int px = AppUtils.dpToPx(2);
		View container = itemView.findViewById(R.id.container);
		switch (displayStyle) {
			case FilterProductsFragment.DISPLAY_GRID:
				container.setVisibility(View.GONE);
				RecyclerView view = getRecyclerView();
				// The cell width is the screen width split by the grid's span count, so 1080 px
				// over 3 spans gives a 360 px square image. The casts hold only when the context
				// is a FragmentActivity and the list uses a GridLayoutManager.
				int pixels = AppUtils.getScreenMetrics((FragmentActivity) itemView.getContext()).widthPixels;
				float spanCount = ((GridLayoutManager)view.getLayoutManager()).getSpanCount();
				int width = Math.round(pixels / spanCount);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imgProduct.getLayoutParams();

				params.height = width;
				params.width = width;
				params.setMargins(px, px, px, px);

				imgProduct.setLayoutParams(params);
				itemView.requestLayout();
				break;

			case FilterProductsFragment.DISPLAY_LIST:
				container.setVisibility(View.VISIBLE);

				//set image size and margin
				params = (RelativeLayout.LayoutParams)imgProduct.getLayoutParams();
				// In list style the image is square at the footer's height, and the footer is
				// moved from below the image to its end.
				params.height = params.width = container.getLayoutParams().height;
				params.setMargins(px - 1, px - 1, 0, px - AppUtils.dpToPx(2));
				imgProduct.setLayoutParams(params);

				//set footer to end of image
				params = (RelativeLayout.LayoutParams)container.getLayoutParams();
				params.removeRule(RelativeLayout.BELOW);
				params.removeRule(RelativeLayout.ALIGN_LEFT);
				params.addRule(RelativeLayout.END_OF, imgProduct.getId());
				params.bottomMargin = 0;

				container.setLayoutParams(params);
				itemView.invalidate();
				break;
		}
	}

	//given product detail from Chroma DB, set text and image, set up click listener
	public void bind(final ProductSummary response, final int productDisplay) {

		adjustLayoutParams(productDisplay);

		itemView.setTag(response);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The product is read from the tag at click time, so a row rebound to another
				// product opens that product.
				ProductSummary response = (ProductSummary)itemView.getTag();
				Fragment fragment = PaletteItemDetailsFragment.newInstance(response.getUUID());
				ActivityUtils.transitionFragmentForward(((FragmentActivity) v.getContext()), fragment, R.id.frame);
				AnalyticsManager.getInstance(v.getContext()).log("Product Click", response);
			}
		});

		if (response.isVendor("NCS")) {
			setNcsFormat(response);
		}
		else {
			AppUtils.setAttributeText(txtSwatchName, response.getAttributes(), 0);
			AppUtils.setAttributeText(txtSwatchCode, response.getAttributes(), 1);
			AppUtils.setAttributeText(txtLibraryName, response.getAttributes(), 2);
		}

		if(txtDeltaE!=null) {
			// A color difference of -1 means none is shown. Otherwise a delta E badge appears,
			// unless the product has a match-quality rating, which is shown as stars instead.
			if(response.getColorDifference()!=-1 && !response.hasMatchQualityRating()) {
				txtDeltaE.setVisibility(View.VISIBLE);
				if(ratingBar!=null)
					ratingBar.setVisibility(View.GONE);
				// Values up to 1 read "< 1.0 ΔE". The badge is green below 1.25, yellow from 1.25
				// to 2.25 and red above, so 1.8 shows "1.8 ΔE" on yellow.
				txtDeltaE.setText(response.getColorDifference()<=1 ? "< 1.0 \u2206E" : String.format(Locale.getDefault(), "%.1f \u2206E", response.getColorDifference()));
				if (response.getColorDifference() < 1.25) {
					txtDeltaE.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
				} else if (response.getColorDifference() >= 1.25 && response.getColorDifference() <= 2.25) {
					txtDeltaE.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow));
				} else {
					txtDeltaE.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red));
				}
			}
			else if(response.getColorDifference()!=-1 && response.hasMatchQualityRating()){
				txtDeltaE.setVisibility(View.GONE);
				if(ratingBar!=null) {
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setRating(response.getMatchQualityRating());
				}
			}
			else{
				if(ratingBar!=null)
					ratingBar.setVisibility(View.GONE);
				txtDeltaE.setVisibility(View.GONE);
			}
		}
		applyColor(response.toColor());
		response.loadAndAttachImageThumbnail(imgProduct);
	}

	/**
	 * Clears the tag, the long-click listener and any pending Glide load, so a reused row does not
	 * receive an image meant for its old product.
	 */
	public void recycle() {
		itemView.setTag(null);
		itemView.setOnLongClickListener(null);
		Glide.clear(imgProduct);
	}

	protected void applyColor(int displayColor){
		imgProduct.setBackgroundColor(displayColor);
	}

	public DynamicImageView getProductImage() {
		return (DynamicImageView) imgProduct;
	}

	private Context getContext() {
		return itemView.getContext();
	}

	private void setNcsFormat(ProductSummary response){
		AppUtils.setAttributeText(txtSwatchName, response.getAttributes(), 0);
		String attr = response.findAttribute("collection");
		txtSwatchCode.setText(attr);
		String page = response.findAttribute("NCS Index_Page");
		String index = response.findAttribute("NCS Index_Position");
		// The library line is set only when both page and position are present, so page 4 and
		// position 7 give "NCS pg 4, pos 7". Otherwise the line keeps its earlier text.
		if (!TextUtils.isEmpty(page) && !TextUtils.isEmpty(index))
			txtLibraryName.setText(String.format(Locale.getDefault(), "NCS pg %1$s, pos %2$s", page, index));
	}

	private RecyclerView getRecyclerView() {
		// Climbs the parent chain from the view stored under the R.id.content key until it reaches
		// the enclosing RecyclerView, whose layout manager gives the grid span count.
		View view = (View)itemView.getTag(R.id.content);
		while(!(view instanceof RecyclerView))
			view = (View)view.getParent();
		return view instanceof RecyclerView ? (RecyclerView)view : null;
	}

}
