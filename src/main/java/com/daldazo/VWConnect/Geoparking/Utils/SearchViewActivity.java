/*
 * Geocodes the text the user typed to one address and returns its coordinates to the caller.
 * onCreate fills the field from the "address" extra and wires both the keyboard search action and
 * the button to search. search uses the listener API on Android 13 and later, and the blocking
 * call before that. Both paths end in showResult on the UI thread. showResult either shows the
 * not-found text, or sets RESULT_OK with "lat" and "lng" and finishes.
 */
package com.daldazo.VWConnect.Geoparking.Utils;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.VWConnect;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Buscador de direcciones del geoparking: recibe la direccion actual ("address") y devuelve con RESULT_OK
 * la latitud ("lat") y la longitud ("lng") de lo que escriba el usuario.
 */
public class SearchViewActivity extends AppCompatActivity {

    EditText searchText;
    TextView notFoundText;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_view);

        geocoder = new Geocoder(this, Locale.getDefault());

        notFoundText = (TextView) findViewById(R.id.searchNotFound);
        notFoundText.setTypeface(VWConnect.getVWNormal());

        searchText = (EditText) findViewById(R.id.searchText);
        searchText.setTypeface(VWConnect.getVWNormal());
        searchText.setText(getIntent().getCharSequenceExtra("address"));
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a lookup; returning false leaves other actions
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setTypeface(VWConnect.getVWNormal());
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    void search() {
        // Hidden at the start of each search so an earlier not-found message does not stay up
        // while the new lookup runs.
        notFoundText.setVisibility(View.GONE);

        String text = searchText.getText().toString();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Desde Android 13 la respuesta llega por un listener, en otro hilo
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showResult(addresses);
                        }
                    });
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e("SEARCH", "ERROR GEOCODING: " + errorMessage);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A geocoding error is shown to the user the same way as no match.
                            showResult(null);
                        }
                    });
                }
            });
        } else {
            List<Address> addresses = null;
            try {
                // Blocks the calling thread, here the UI thread, until the geocoder answers. An
                // IOException leaves addresses null, which showResult treats as not found.
                addresses = geocoder.getFromLocationName(text, 1);
            } catch (IOException e) {
                Log.e("SEARCH", "ERROR GEOCODING: " + e.toString());
            }
            showResult(addresses);
        }
    }

    void showResult(List<Address> addresses) {
        // Covers both a failed lookup and an empty one. No result is set, and the activity stays
        // open so the user can search again.
        if (addresses == null || addresses.isEmpty()) {
            notFoundText.setVisibility(View.VISIBLE);
            return;
        }

        Intent result = new Intent();
        // Only the first match is used; its coordinates go back as double extras.
        result.putExtra("lat", addresses.get(0).getLatitude());
        result.putExtra("lng", addresses.get(0).getLongitude());
        setResult(RESULT_OK, result);
        finish();
    }
}
