/*
 * Registration step whose button shows RegisterActivity's progress dialog and routes
 * ProximityManager callbacks to that activity. It then submits a new user built from the static
 * fields of RegUserFragment and RegCarFragment. It keeps no data of its own, so those fragments
 * must have created their views before register is pressed.
 */
package com.daldazo.VWConnect.Register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Services.ServiceLocator;
import com.daldazo.VWConnect.VWConnect;

public class RegLastFragment extends Fragment {
    Button register;
    TextView title, desc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reg_last, container, false);

        title = (TextView) v.findViewById(R.id.title);
        title.setTypeface(VWConnect.getVWBold());
        desc = (TextView) v.findViewById(R.id.btDescription);
        desc.setTypeface(VWConnect.getVWNormal());

        register = (Button) v.findViewById(R.id.register_button);
        register.setTypeface(VWConnect.getVWNormal());
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RegisterActivity) getActivity()).showProgressDialog();
                // Callbacks are set before registerNewUser so the result reaches RegisterActivity,
                // which also owns the dialog shown just above.
                ServiceLocator.getInstance().getProximityManager(getActivity()).setCallbacks((RegisterActivity) getActivity());
                // Values are read at click time, so any edits made on the earlier pages before
                // this tap are included.
                ServiceLocator.getInstance().getProximityManager(getActivity()).registerNewUser(
                        RegUserFragment.name.getText().toString(),
                        RegUserFragment.surname.getText().toString(),
                        RegUserFragment.mail.getText().toString(),
                        RegUserFragment.password.getText().toString(),
                        RegCarFragment.plate.getText().toString(),
                        RegCarFragment.model.getSelectedItem().toString());
            }
        });

        return v;
    }
}
