/*
 * Shows the first intro page and tells callers whether a bubble rectangle may be placed without
 * covering either of the page's two logos. onCreateView inflates the layout and keeps both logo
 * ImageViews. canAppearBubble later reads their laid-out bounds, so it must run only after the
 * view has been created and laid out.
 */
package com.daldazo.VWConnect.Intro.Fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daldazo.VWConnect.R;

public class IntroPage1Fragment extends Fragment {

    /**
     * Both logos are assigned in onCreateView and read by canAppearBubble; they are null before
     * the view exists.
     */
    ImageView _tutorialLogo;
    ImageView _vwLogo;
    public static IntroPage1Fragment newInstance() {
        IntroPage1Fragment fragment = new IntroPage1Fragment();
        return fragment;
    }

    public IntroPage1Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tutorial_page1, container, false);

        _tutorialLogo = (ImageView)v.findViewById(R.id.tutorial_logo);
        _vwLogo = (ImageView)v.findViewById(R.id.vwLogo);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        public void callbackTutorialPage1(Uri uri);
    }

    // The bubble may appear only where it overlaps neither logo
    public boolean canAppearBubble(int minX, int maxX, int minY, int maxY) {
        boolean canAppear = false;

        // getLeft, getTop and the rest are relative to the logo's parent, so the bubble limits
        // must be in that same coordinate space.
        int pX1 = _tutorialLogo.getLeft();
        int pX2 = _tutorialLogo.getRight();
        int pY1 = _tutorialLogo.getTop();
        int pY2 = _tutorialLogo.getBottom();

        Rect r;

        r = new Rect(pX1, pY1, pX2, pY2);

        // Rect.intersect counts only strict overlap, so a bubble touching an edge is allowed: with
        // the logo spanning 0..100 horizontally, minX = 100 gives no overlap. The second logo is
        // checked only when the first is clear.
        if (!r.intersect(minX, minY, maxX, maxY)) {

            pX1 = _vwLogo.getLeft();
            pX2 = _vwLogo.getRight();
            pY1 = _vwLogo.getTop();
            pY2 = _vwLogo.getBottom();

            r = new Rect(pX1, pY1, pX2, pY2);
            if (!r.intersect(minX, minY, maxX, maxY)) {
                canAppear = true;
            }

        }

        return canAppear;
    }
}
