/*
 * Tutorial page that only inflates fragment_tutorial_camera and sets the app's bold font on t1 and
 * the normal font on t2.
 */
package com.daldazo.VWConnect.Main.Fragments.Tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

public class TutorialPageCameraFragment extends Fragment {

    TextView t1, t2;

    /**
     * Takes no arguments and is equivalent to the empty public constructor, which the framework
     * also needs to recreate the fragment.
     */
    public static TutorialPageCameraFragment newInstance() {
        TutorialPageCameraFragment fragment = new TutorialPageCameraFragment();
        return fragment;
    }

    public TutorialPageCameraFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_camera, container, false);

        t1 = (TextView) v.findViewById(R.id.t1);
        t2 = (TextView) v.findViewById(R.id.t2);

        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());

        return v;
    }
}
