/*
 * Tutorial page that styles its two texts and a continue button. Tapping the button asks the
 * hosting MainActivity to handle navigation-drawer item 1133.
 */
package com.daldazo.VWConnect.Main.Fragments.Tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.Main.MainActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

public class TutorialPageGeoFragment extends Fragment {

    TextView t1, t2;
    Button open;

    public static TutorialPageGeoFragment newInstance() {
        TutorialPageGeoFragment fragment = new TutorialPageGeoFragment();
        return fragment;
    }

    /**
     * Public no-argument constructor, needed for the framework to recreate the fragment.
     */
    public TutorialPageGeoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial_geo, container, false);

        t1 = (TextView) v.findViewById(R.id.t1);
        t2 = (TextView) v.findViewById(R.id.t2);

        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());

        open = (Button) v.findViewById(R.id.continue_button);
        open.setTypeface(VWConnect.getVWNormal());
        // The cast requires the host to be MainActivity; attached to any other activity, the click
        // throws ClassCastException.
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onNavigationDrawerItemSelected(1133);
            }
        });

        return v;
    }
}
