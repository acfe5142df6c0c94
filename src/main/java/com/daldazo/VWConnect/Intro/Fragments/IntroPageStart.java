/*
 * Intro page that styles its two texts and the start button with the app fonts. Tapping start
 * opens MainActivity and finishes the hosting activity, so that activity is not left behind it in
 * the back stack.
 */
package com.daldazo.VWConnect.Intro.Fragments;

import android.content.Intent;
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

public class IntroPageStart extends Fragment {

    TextView t1;
    TextView t2;
    Button start;

    public static IntroPageStart newInstance() {
        return new IntroPageStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_intro_page_start, container, false);
        t1 = (TextView)v.findViewById(R.id.t1);
        t2 = (TextView)v.findViewById(R.id.t2);
        start = (Button)v.findViewById(R.id.start_button);

        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());
        start.setTypeface(VWConnect.getVWNormal());

        // Fin del tour: se entra en la aplicación
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses getActivity() both to build the intent and to finish. The click therefore
                // works only while the fragment is attached, since getActivity() is null once it
                // is detached.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return v;
    }

}
