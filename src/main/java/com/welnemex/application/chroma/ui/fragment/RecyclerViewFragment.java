/*
 * A base fragment that inflates a layout holding a RecyclerView and a loading indicator, then
 * switches between them. The layout must contain recyclerView, loading_view (a ProgressView) and
 * txtLoading. onCreateView caches the RecyclerView as a tag on the root, and getRecyclerView reads
 * it back. Both showLoadingView variants do nothing when no view exists.
 */
package com.welnemex.application.chroma.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnemex.application.chroma.R;
import com.welnemex.application.chroma.ui.ProgressView;

public class RecyclerViewFragment extends Fragment {

    /**
     * Subclasses override this to use another layout, which must still contain the three views.
     */
    protected int getLayoutId(){
        return R.layout.fragment_recycler_view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        RecyclerView recyclerView = (RecyclerView)root.findViewById(R.id.recyclerView);
        // The tag is keyed by the RecyclerView's own id, so getRecyclerView avoids a findViewById
        // lookup.
        root.setTag(R.id.recyclerView, recyclerView);
        return root;
    }

    protected RecyclerView getRecyclerView(){
        // Returns null before onCreateView and after the view is destroyed.
        return getView() != null ? (RecyclerView)getView().getTag(R.id.recyclerView) : null;
    }

    /**
     * Showing sets the text, runs the progress view's setAnimation(16, 1000) animation only when
     * spin is true, and hides the list. Hiding brings the list back and clears both loading views.
     */
    public void showLoadingView(boolean show, boolean spin, String loadingText){
        if(getView() == null){
            return;
        }
        if(show){
            ProgressView progressView = (ProgressView)getView().findViewById(R.id.loading_view);

            if(spin) {
                progressView.setAnimation(16, 1000);
            } else {
                progressView.clearAnimation();
            }

            progressView.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.txtLoading)).setText(loadingText);
            getView().findViewById(R.id.txtLoading).setVisibility(View.VISIBLE);


            getRecyclerView().setVisibility(View.GONE);
        } else {
            getRecyclerView().setVisibility(View.VISIBLE);

            getView().findViewById(R.id.txtLoading).setVisibility(View.GONE);
            getView().findViewById(R.id.loading_view).clearAnimation();
            getView().findViewById(R.id.loading_view).setVisibility(View.GONE);
        }
    }

    /**
     * Same as the three-argument version, except that showData decides whether the list stays
     * visible behind the loading indicator.
     */
    public void showLoadingView(boolean show, boolean spin, boolean showData, String loadingText){
        if(getView() == null){
            return;
        }
        if(show){
            ProgressView progressView = (ProgressView)getView().findViewById(R.id.loading_view);

            if(spin) {
                progressView.setAnimation(16, 1000);
            } else {
                progressView.clearAnimation();
            }

            progressView.setVisibility(View.VISIBLE);
            ((TextView)getView().findViewById(R.id.txtLoading)).setText(loadingText);
            getView().findViewById(R.id.txtLoading).setVisibility(View.VISIBLE);


            getRecyclerView().setVisibility(showData ? View.VISIBLE : View.GONE);
        } else {
            getRecyclerView().setVisibility(View.VISIBLE);

            getView().findViewById(R.id.txtLoading).setVisibility(View.GONE);
            getView().findViewById(R.id.loading_view).clearAnimation();
            getView().findViewById(R.id.loading_view).setVisibility(View.GONE);
        }
    }
}
