/*
 * Stand-in for the VW Connect REST server (the calls of ProximityManager and VWVersions) and for
 * Google's walking directions (/maps/api/directions/json), started by the tests and by the README's
 * start command on 127.0.0.1 (port and paths from the system properties proximity.url and
 * directions.url). It keeps users, cars, events, installs and saved places in memory.
 */
package com.daldazo.VWConnect.Server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Each request is logged in requests, then routed by path. An exact match with directionsPath gets
 * a computed walking route. Anything under restPath has its body parsed as JSON and is dispatched
 * on the remaining path segment, and any other path gets 404. All state sits in public fields for
 * callers to seed and inspect.
 */
public class StandInServer implements HttpHandler {

    // The running HttpServer is kept in the system properties: each Robolectric sandbox loads its own
    // copy of this class, so a static field alone would try to bind the port once per sandbox.
    private static final String HTTP_SERVER_KEY = "standInServer.httpServer";
    /**
     * One per class copy; start() points the shared HttpServer at the newest one.
     */
    private static StandInServer instance;

    public static class User {
        public String password, nombre, apellido, usuarioPortal;

        public User(String password, String nombre, String apellido, String usuarioPortal) {
            this.password = password;
            this.nombre = nombre;
            this.apellido = apellido;
            this.usuarioPortal = usuarioPortal;
        }
    }

    /**
     * One car per e-mail; the two key fields stay empty until establecerKeyCar fills them.
     */
    public static class Car {
        public String matricula, dscrModelo, tipoLlavero, keyfixLlavero;

        public Car(String matricula, String dscrModelo, String tipoLlavero, String keyfixLlavero) {
            this.matricula = matricula;
            this.dscrModelo = dscrModelo;
            this.tipoLlavero = tipoLlavero;
            this.keyfixLlavero = keyfixLlavero;
        }
    }

    public static class Event {
        public final String email, tag, comentarios;

        Event(String email, String tag, String comentarios) {
            this.email = email;
            this.tag = tag;
            this.comentarios = comentarios;
        }
    }

    /**
     * Keyed by e-mail and written from the server thread; iterating over these maps needs a
     * synchronized block on the map itself.
     */
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
    public final Map<String, Car> cars = Collections.synchronizedMap(new LinkedHashMap<String, Car>());
    /**
     * Copy-on-write lists let callers iterate while the server thread appends, without locking.
     */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<JSONObject> installs = new CopyOnWriteArrayList<>();
    public final List<JSONObject> places = new CopyOnWriteArrayList<>();
    /**
     * Holds each request URI with its query, recorded before routing, so 404s and failed calls
     * appear too.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so values set by a caller's thread are seen by the server thread.
     */
    public volatile String versionMinima, versionActual, urlActualizacion;

    private final String restPath;
    private final String directionsPath;

    private StandInServer(URI proximityUrl, URI directionsUrl) {
        restPath = proximityUrl.getPath();
        // The directions URL must end in a slash: the default path /maps/api/directions/ becomes
        // /maps/api/directions/json.
        directionsPath = directionsUrl.getPath() + "json";
        reset();
    }

    /**
     * Synchronized and idempotent per class copy: later calls return the same object without
     * touching the HttpServer.
     */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                // Only the proximity URL's host and port are bound; of the directions URL only the
                // path is used, so both must name this same server.
                URI proximityUrl = new URI(System.getProperty("proximity.url", "http://127.0.0.1:18089/service/v1/rest/"));
                URI directionsUrl = new URI(System.getProperty("directions.url", "http://127.0.0.1:18089/maps/api/directions/"));
                instance = new StandInServer(proximityUrl, directionsUrl);
                synchronized (System.getProperties()) {
                    HttpServer http = (HttpServer) System.getProperties().get(HTTP_SERVER_KEY);
                    if (http == null) {
                        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(proximityUrl.getHost()), proximityUrl.getPort()), 0);
                        // One worker thread handles requests one at a time in arrival order, and
                        // as a daemon it never keeps the JVM alive.
                        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
                            Thread t = new Thread(r, "StandInServer");
                            t.setDaemon(true);
                            return t;
                        }));
                        // The dispatcher thread takes its daemon flag from the thread that starts it
                        Thread starter = new Thread(http::start);
                        starter.setDaemon(true);
                        starter.start();
                        // Waits until start() has returned, so the server is listening when this
                        // method ends.
                        starter.join();
                        System.getProperties().put(HTTP_SERVER_KEY, http);
                    } else {
                        // A server bound by an earlier class copy is reused: its handler is
                        // swapped for this instance, so older instances stop receiving requests.
                        http.removeContext("/");
                    }
                    http.createContext("/", instance);
                }
            } catch (Exception e) {
                // Clearing instance lets a later call try again instead of returning a half-built
                // server.
                instance = null;
                throw new IllegalStateException("StandInServer could not start", e);
            }
        }
        return instance;
    }

    /**
     * Empties every collection and restores the version defaults; the HttpServer and its handler
     * are left as they are.
     */
    public void reset() {
        users.clear();
        cars.clear();
        events.clear();
        installs.clear();
        places.clear();
        requests.clear();
        versionMinima = "1.0";
        versionActual = "1.0";
        urlActualizacion = "http://127.0.0.1:18089/app";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        try {
            // Checked first because it is an exact match; with the defaults it does not fall under
            // restPath.
            if (path.equals(directionsPath)) {
                answer(exchange, 200, directions(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith(restPath)) {
                // An empty or non-JSON body makes the JSONObject constructor throw, which the
                // catch below turns into a 400 ERROR_CODE_REQUEST_KO.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                rest(exchange, path.substring(restPath.length()), new JSONObject(body));
            } else {
                answer(exchange, 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(exchange, 400, "{\"error\":\"ERROR_CODE_REQUEST_KO\"}");
        }
    }

    private void rest(HttpExchange exchange, String name, JSONObject req) throws IOException, JSONException {
        // optString gives "" for a missing field, so a request without email finds no user and is
        // never signed in.
        String email = req.optString("email");
        User user = users.get(email);
        boolean signedIn = user != null && user.password.equals(req.optString("password"));
        JSONObject res = new JSONObject();
        switch (name) {
            case "obtenerDatosUsuario":
                if (!signedIn) {
                    error(exchange, "ERROR_CODE_USER_OR_PASS_NC");
                    return;
                }
                res.put("nombre", user.nombre).put("apellido", user.apellido).put("usuarioPortal", user.usuarioPortal);
                break;
            case "obtenerKeyCar":
                Car car = cars.get(email);
                // Credentials are judged first: a wrong password gives USER_OR_PASS_NC even when
                // no car exists.
                if (!signedIn || car == null) {
                    error(exchange, signedIn ? "ERROR_CODE_NO_CARS" : "ERROR_CODE_USER_OR_PASS_NC");
                    return;
                }
                res.put("keycar", new JSONArray().put(new JSONObject().put("matricula", car.matricula)
                        .put("dscrModelo", car.dscrModelo).put("tipoLlavero", car.tipoLlavero)
                        .put("keyfixLlavero", car.keyfixLlavero)));
                break;
            case "emailPassword":
                // Needs only a registered e-mail; the password is not checked.
                if (user == null) {
                    error(exchange, "ERROR_EMAIL_NOT_FOUND");
                    return;
                }
                res.put("respuesta", "Te hemos enviado tu contraseña a " + email + ".");
                break;
            case "regUsuarioVehiculo":
                if (user != null) {
                    error(exchange, "ERROR_CODE_NEW_EMAIL_EXISTS");
                    return;
                }
                // New accounts get usuarioPortal N and a car with empty key fields; a car already
                // stored for that e-mail is overwritten.
                users.put(email, new User(req.optString("password"), req.optString("nombre"), req.optString("apellido"), "N"));
                cars.put(email, new Car(req.optString("matricula"), req.optString("dscrModelo"), "", ""));
                res.put("respuesta", "OK");
                break;
            case "instalarDispositivo":
                // installs, events and places take any request without credentials; installs and
                // places keep the request object as sent.
                installs.add(req);
                res.put("respuesta", "OK");
                break;
            case "guardarEvento":
                events.add(new Event(email, req.optString("tag"), req.optString("comentarios")));
                res.put("respuesta", "OK");
                break;
            case "guardarGeolocalizacion":
                places.add(req);
                res.put("respuesta", "OK");
                break;
            case "establecerKeyCar":
                if (!signedIn) {
                    error(exchange, "ERROR_CODE_USER_OR_PASS_NC");
                    return;
                }
                Car keyCar = cars.get(email);
                // A signed-in user without a car gets one from this request; an existing car keeps
                // its plate and model, and only its key fields change.
                if (keyCar == null) {
                    keyCar = new Car(req.optString("matricula"), req.optString("dscrModelo"), "", "");
                    cars.put(email, keyCar);
                }
                keyCar.tipoLlavero = req.optString("tipoLlavero");
                keyCar.keyfixLlavero = req.optString("keyfixLlavero");
                res.put("respuesta", "OK");
                break;
            case "obtenerVersiones":
                // Needs no credentials; answers whatever the public version fields hold.
                res.put("versionMinima", versionMinima).put("versionActual", versionActual)
                        .put("urlActualizacion", urlActualizacion);
                break;
            default:
                // A name under restPath with no case gets 404 with an empty body.
                answer(exchange, 404, null);
                return;
        }
        answer(exchange, 200, res.toString());
    }

    // A straight walking route from origin to destination, shaped like Google's Directions answer
    private String directions(String query) throws IOException, JSONException {
        double[] origin = null;
        double[] dest = null;
        // A missing query, origin or destination leaves a null that throws below, which handle
        // answers with 400.
        for (String param : query.split("&")) {
            String[] kv = param.split("=", 2);
            // Decoding turns 40.4%2C-3.7 into 40.4,-3.7 before latLng splits it at the comma.
            if (kv[0].equals("origin")) origin = latLng(URLDecoder.decode(kv[1], "UTF-8"));
            if (kv[0].equals("destination")) dest = latLng(URLDecoder.decode(kv[1], "UTF-8"));
        }
        long metres = Math.round(haversine(origin, dest));
        // Walking at 5 km/h, about 1.389 m/s: 1000 m takes 720 s.
        long seconds = Math.round(metres / (5000.0 / 3600.0));
        String points = encodePolyline(new double[][]{origin, dest});

        JSONObject distance = new JSONObject().put("text", distanceText(metres)).put("value", metres);
        JSONObject duration = new JSONObject().put("text", durationText(seconds)).put("value", seconds);
        JSONObject start = new JSONObject().put("lat", origin[0]).put("lng", origin[1]);
        JSONObject end = new JSONObject().put("lat", dest[0]).put("lng", dest[1]);
        JSONObject step = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_location", start).put("end_location", end)
                .put("polyline", new JSONObject().put("points", points)).put("travel_mode", "WALKING");
        JSONObject leg = new JSONObject().put("distance", distance).put("duration", duration)
                .put("start_location", start).put("end_location", end).put("steps", new JSONArray().put(step));
        JSONObject route = new JSONObject().put("legs", new JSONArray().put(leg))
                .put("overview_polyline", new JSONObject().put("points", points));
        // Always one route with one leg and one step, all sharing the same distance, duration and
        // endpoints.
        return new JSONObject().put("routes", new JSONArray().put(route)).put("status", "OK").toString();
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Great-circle distance on a sphere of radius 6,371,000 m; 0.01 degrees of latitude gives
        // about 1112 m.
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static String distanceText(long metres) {
        // Under 1000 m it prints metres; above that, tenths of a km with a decimal comma: 1549
        // rounds to 15 tenths, giving 1,5 km.
        if (metres < 1000) return metres + " m";
        long tenths = Math.round(metres / 100.0);
        return tenths / 10 + "," + tenths % 10 + " km";
    }

    static String durationText(long seconds) {
        // Rounded to whole minutes, never below 1: 30 s gives 1 min, 720 s gives 12 mins, 3900 s
        // gives 1 hour 5 mins and 3600 s gives 1 hour 0 mins.
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String mins = (minutes % 60) + ((minutes % 60) == 1 ? " min" : " mins");
        if (minutes < 60) return mins;
        long hours = minutes / 60;
        return hours + (hours == 1 ? " hour " : " hours ") + mins;
    }

    // Google's encoded polyline: each coordinate in 1e-5 degrees, as the difference to the previous point
    static String encodePolyline(double[][] points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (double[] p : points) {
            // Degrees scaled by 1e5 and rounded: 38.5 becomes 3850000.
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lng - prevLng, sb);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long value, StringBuilder sb) {
        // Zigzag step: shifting left frees the low bit for the sign, and negatives are inverted,
        // so 1 becomes 2 and -1 becomes 1.
        value = value < 0 ? ~(value << 1) : value << 1;
        // Five bits at a time, lowest first; 0x20 marks that more follow and 63 is added to each:
        // 100 zigzags to 200, written as (0x20 | 8) + 63 then 6 + 63.
        while (value >= 0x20) {
            sb.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        sb.append((char) (value + 63));
    }

    private static void error(HttpExchange exchange, String code) throws IOException {
        answer(exchange, 400, "{\"error\":\"" + code + "\"}");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (json == null) {
            // Length -1 tells HttpServer there is no body, and closing the exchange then ends the
            // response.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The exact byte length is announced, and closing the body stream in try-with-resources
        // finishes the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
