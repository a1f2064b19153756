/*
 * Holds the views of one favorite-filter row. updateDisplayText fills the title and description
 * from a FavoriteFilter. The download and delete icons and the progress bar are handed out through
 * getters, so the adapter can attach click handling and show work in progress.
 */
package com.welnemex.application.chroma.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.datamodel.v2.FavoriteFilter;

public class FavoriteFilterViewHolder extends RecyclerView.ViewHolder {

	private final TextView mTitle;
	private final TextView mDescription;
	private final ImageView imgDownload;
	private final ImageView imgDelete;
	private final ProgressBar progress;

	public FavoriteFilterViewHolder(View itemView) {
		super(itemView);
		mTitle = itemView.findViewById(R.id.header);
		mDescription = itemView.findViewById(R.id.txtDescription);
		imgDelete = itemView.findViewById(R.id.img_delete);
		imgDownload = itemView.findViewById(R.id.img_download);
		progress = itemView.findViewById(R.id.progress);
	}

	public ImageView getDownloadImage() {
		return imgDownload;
	}

	public ImageView getDeleteImage() {
		return imgDelete;
	}


	/**
	 * Shows the bar in spinning mode, with no measured amount, for work whose length is not known.
	 */
	public void showIndeterminateProgress(){
		progress.setVisibility(View.VISIBLE);
		progress.setIndeterminate(true);
		progress.setProgress(-1);
	}


	public ProgressBar getProgressBar(){
		return progress;
	}

	public void updateDisplayText(FavoriteFilter filter) {
		mTitle.setText(filter.getName());
		String description = filter.getDescription();
		// An empty description shows the "all" string instead, so the row does not show a blank
		// second line.
		if (description.length() == 0)
			mDescription.setText(R.string.all);
		else
			mDescription.setText(description);
	}
}
