// Stand-in for LTA's DataMall server, which these machines cannot reach (see README): a small HTTP server
// on 127.0.0.1 serving BusArrivalv2, BusRoutes, BusServices and BusStops from the made-up data set in
// stubs/datamall.json, in pages of 500 by $skip. Arrivals are computed from that data and the clock:
// buses leave each service's first stop from its first to its last bus, every so many minutes by its
// frequency for that time of day, at 3 minutes a km; a stop lists the next three arriving within the
// hour, load by the bus's place in the day, type and wheelchair feature from the service.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DataMallServer {
    private static final ZoneId SINGAPORE = ZoneId.of("Asia/Singapore");
    private static final String[] LOADS = {"SEA", "SDA", "LSD"};
    private final JSONObject data;
    private final HttpServer server;

    public DataMallServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/datamall.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ltaodataservice/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ltaodataservice/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String name = exchange.getRequestURI().getPath().substring("/ltaodataservice/".length());
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            // Everything after the first '=' is taken as the one value, whatever the parameter is
            // called. A second parameter such as ServiceNo is therefore joined onto the stop code,
            // and then no route matches. DataMall filters arrivals by ServiceNo instead.
            String value = query.substring(query.indexOf('=') + 1);
            // Any value of the header is accepted, unlike DataMall, which rejects a key it did not
            // issue.
            if (exchange.getRequestHeaders().getFirst("AccountKey") == null) {
                status = 401;
                body = "{\"fault\":\"AccountKey missing\"}";
            } else if (name.equals("BusArrivalv2")) {
                body = arrivals(value, ZonedDateTime.now(SINGAPORE)).toString();
            } else if (data.has(name)) {
                JSONArray all = data.getJSONArray(name);
                JSONArray page = new JSONArray();
                int skip = query.startsWith("$skip=") ? Integer.parseInt(value) : 0;
                for (int i = skip; i < Math.min(all.length(), skip + 500); i++) {
                    page.put(all.get(i));
                }
                body = new JSONObject().put("value", page).toString();
            } else {
                status = 404;
                body = "{}";
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = "{\"fault\":\"" + e + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject arrivals(String busStopCode, ZonedDateTime now) throws JSONException {
        TreeMap<String, JSONObject> services = new TreeMap<>();
        TreeMap<String, TreeMap<ZonedDateTime, JSONObject>> buses = new TreeMap<>();
        JSONArray routes = data.getJSONArray("BusRoutes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            if (!route.getString("BusStopCode").equals(busStopCode)) continue;
            JSONObject service = service(route.getString("ServiceNo"), route.getInt("Direction"));
            services.put(route.getString("ServiceNo"), service);
            TreeMap<ZonedDateTime, JSONObject> next = buses.computeIfAbsent(route.getString("ServiceNo"), k -> new TreeMap<>());
            for (int day = -1; day <= 1; day++) {
                ZonedDateTime midnight = now.toLocalDate().plusDays(day).atStartOfDay(SINGAPORE);
                String prefix = midnight.getDayOfWeek() == DayOfWeek.SUNDAY ? "SUN" : midnight.getDayOfWeek() == DayOfWeek.SATURDAY ? "SAT" : "WD";
                int first = minutes(route.getString(prefix + "_FirstBus"));
                int last = minutes(route.getString(prefix + "_LastBus"));
                int count = 0;
                for (int minute = first; minute <= (last < first ? last + 1440 : last); minute += headway(service, minute % 1440)) {
                    ZonedDateTime arrival = midnight.plusMinutes(minute).plusSeconds(Math.round(route.getDouble("Distance") * 180));
                    if (arrival.isAfter(now.minusSeconds(90)) && arrival.isBefore(now.minusSeconds(90).plusHours(1))) {
                        next.put(arrival, bus(service, arrival, LOADS[count % 3]));
                    }
                    count++;
                }
            }
        }
        JSONArray list = new JSONArray();
        for (String serviceNo : services.keySet()) {
            List<JSONObject> three = new ArrayList<>(buses.get(serviceNo).values());
            JSONObject entry = new JSONObject().put("ServiceNo", serviceNo).put("Operator", services.get(serviceNo).getString("Operator"));
            for (int n = 0; n < 3; n++) {
                entry.put(n == 0 ? "NextBus" : "NextBus" + (n + 1), n < three.size() ? three.get(n) : bus(null, null, ""));
            }
            list.put(entry);
        }
        return new JSONObject().put("BusStopCode", busStopCode).put("Services", list);
    }

    private JSONObject service(String serviceNo, int direction) throws JSONException {
        JSONArray services = data.getJSONArray("BusServices");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            if (service.getString("ServiceNo").equals(serviceNo) && service.getInt("Direction") == direction) {
                return service;
            }
        }
        throw new JSONException("no service " + serviceNo + " direction " + direction);
    }

    private static JSONObject bus(JSONObject service, ZonedDateTime arrival, String load) throws JSONException {
        return new JSONObject()
                .put("OriginCode", service == null ? "" : service.getString("OriginCode"))
                .put("DestinationCode", service == null ? "" : service.getString("DestinationCode"))
                .put("EstimatedArrival", arrival == null ? "" : arrival.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")))
                .put("Load", load)
                .put("Feature", service == null ? "" : service.getString("Feature"))
                .put("Type", service == null ? "" : service.getString("Type"));
    }

    /** "0530" as minutes of the day. */
    private static int minutes(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(2));
    }

    /** The lower of the service's "08-12" frequency for that time of day, in minutes. */
    private static int headway(JSONObject service, int minute) throws JSONException {
        String period = minute >= 390 && minute <= 510 ? "AM_Peak_Freq" : minute > 510 && minute < 1020 ? "AM_Offpeak_Freq"
                : minute >= 1020 && minute <= 1140 ? "PM_Peak_Freq" : "PM_Offpeak_Freq";
        return Math.max(1, Integer.parseInt(service.getString(period).split("-")[0]));
    }
}
