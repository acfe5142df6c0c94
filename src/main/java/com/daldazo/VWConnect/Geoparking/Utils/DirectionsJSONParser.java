package com.daldazo.VWConnect.Geoparking.Utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lee la respuesta JSON de Google Directions: una lista de rutas, cada una la lista de sus puntos
 * (HashMap con "lat" y "lng"), sacados de las polilineas codificadas de todos los pasos de todos los tramos.
 */
public class DirectionsJSONParser {

    public List<List<HashMap<String, String>>> parse(JSONObject jObject) {

        List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();

        try {
            JSONArray jRoutes = jObject.getJSONArray("routes");

            for (int i = 0; i < jRoutes.length(); i++) {
                List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
                JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");

                for (int j = 0; j < jLegs.length(); j++) {
                    JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");

                    for (int k = 0; k < jSteps.length(); k++) {
                        String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");

                        for (LatLng point : decodePoly(polyline)) {
                            HashMap<String, String> hm = new HashMap<String, String>();
                            hm.put("lat", Double.toString(point.latitude));
                            hm.put("lng", Double.toString(point.longitude));
                            path.add(hm);
                        }
                    }
                }
                routes.add(path);
            }
        } catch (JSONException e) {
            Log.e("DirectionsJSONParser", "Error leyendo la ruta: " + e.toString());
        }

        return routes;
    }

    /**
     * Decodifica una polilinea de Google: cada valor es la diferencia con el anterior, multiplicada por 1e5,
     * con el signo en el bit mas bajo, en trozos de 5 bits (de menor a mayor peso) sumados a 63,
     * con 0x20 marcando que sigue otro trozo.
     */
    private List<LatLng> decodePoly(String encoded) {

        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < encoded.length()) {
            int[] deltas = new int[2];

            for (int n = 0; n < 2; n++) {
                int result = 0;
                int shift = 0;
                int chunk;
                do {
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);

                deltas[n] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }

            lat += deltas[0];
            lng += deltas[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }

        return points;
    }
}
