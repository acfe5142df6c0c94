/*
 * Fragment that shows the activity_support_attention layout with no logic of its own; newInstance
 * builds it without arguments.
 */
package com.daldazo.VWConnect.Main.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldazo.VWConnect.R;

public class UserAttentionFragment extends Fragment {

    public static UserAttentionFragment newInstance() {
        UserAttentionFragment fragment = new UserAttentionFragment();
        return fragment;
    }

    /**
     * Public no-argument constructor, which lets the framework recreate the fragment.
     */
    public UserAttentionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Misma pantalla de atención al cliente que SupportAttentionActivity
        return inflater.inflate(R.layout.activity_support_attention, container, false);
    }
}
