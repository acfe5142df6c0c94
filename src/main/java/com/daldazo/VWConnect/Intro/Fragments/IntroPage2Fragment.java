/*
 * Intro page that inflates its layout and sets the app's bold font on t1 and the normal font on
 * t2; it keeps no other state.
 */
package com.daldazo.VWConnect.Intro.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

public class IntroPage2Fragment extends Fragment {

    TextView t1;
    TextView t2;

    public static IntroPage2Fragment newInstance() {
        return new IntroPage2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_intro_page2, container, false);
        // Both ids must exist in fragment_intro_page2, otherwise findViewById returns null and the
        // setTypeface calls below throw.
        t1 = (TextView)v.findViewById(R.id.t1);
        t2 = (TextView)v.findViewById(R.id.t2);

        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());

        return v;
    }

}
