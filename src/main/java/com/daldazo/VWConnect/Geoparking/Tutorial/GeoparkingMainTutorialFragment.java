/*
 * Shows the geoparking introduction: the two text views get the app's bold and normal typefaces,
 * and the start button hands control to the hosting MainActivity through geoStartPressed. The
 * fragment only works inside a MainActivity, because the click casts getActivity() to that type.
 */
package com.daldazo.VWConnect.Geoparking.Tutorial;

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

public class GeoparkingMainTutorialFragment extends Fragment {

    /**
     * Set only by newInstance; when the system re-creates the fragment through the empty
     * constructor it stays null.
     */
    MainActivity mActivity = null;
    TextView t1, t2;
    Button start;

    /**
     * Empty constructor so the framework can re-create the fragment on its own.
     */
    public GeoparkingMainTutorialFragment() {}

    public static GeoparkingMainTutorialFragment newInstance(MainActivity activity) {
        GeoparkingMainTutorialFragment fragment = new GeoparkingMainTutorialFragment();
        fragment.mActivity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geoparking_main_tutorial, container, false);

        t1 = (TextView) v.findViewById(R.id.t1);
        t2 = (TextView) v.findViewById(R.id.t2);
        t1.setTypeface(VWConnect.getVWBold());
        t2.setTypeface(VWConnect.getVWNormal());

        // Empezar a usar el geoparking: desde ahora se muestra el mapa
        start = (Button) v.findViewById(R.id.start_button);
        start.setTypeface(VWConnect.getVWNormal());
        // getActivity() is cast on each click, so a host other than MainActivity fails with a
        // ClassCastException here.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).geoStartPressed();
            }
        });

        return v;
    }
}
