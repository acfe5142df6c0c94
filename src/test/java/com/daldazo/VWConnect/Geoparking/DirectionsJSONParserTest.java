/*
 * Checks that DirectionsJSONParser turns each route of a directions answer into one list of
 * lat/lng points, joining the decoded polylines of every step in every leg. points() prints a path
 * as "lat,lng" pairs separated by spaces, so a whole route compares as one string.
 */
package com.daldazo.VWConnect.Geoparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldazo.VWConnect.Geoparking.Utils.DirectionsJSONParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectionsJSONParserTest {

    private static String points(List<HashMap<String, String>> path) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> point : path) sb.append(point.get("lat")).append(',').append(point.get("lng")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void everyRouteJoinsTheDecodedLinesOfAllItsSteps() throws Exception {
        // Google's own example line, then a step whose line starts again from zero
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject(
                "{'routes':[{'legs':[{'steps':[{'polyline':{'points':'_p~iF~ps|U_ulLnnqC_mqNvxq`@'}}]},"
                        + "{'steps':[{'polyline':{'points':'_p~iF~ps|U'}}]}]}, {'legs':[]}], 'status':'OK'}"));
        // Two routes in, two lists out. The first leg's three points plus the second leg's single
        // point make four, ending back at 38.5,-120.2. The route with no legs gives an empty list.
        assertEquals(2, routes.size());
        assertEquals("38.5,-120.2 40.7,-120.95 43.252,-126.453 38.5,-120.2", points(routes.get(0)));
        assertTrue(routes.get(1).isEmpty());
    }

    @Test
    public void anAnswerWithoutRoutesGivesNone() throws Exception {
        // An answer with no routes key gives an empty list rather than an exception.
        assertTrue(new DirectionsJSONParser().parse(new JSONObject("{'status':'ZERO_RESULTS'}")).isEmpty());
    }
}
