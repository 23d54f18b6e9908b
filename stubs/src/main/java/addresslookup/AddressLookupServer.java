/*
 * Answers address lookups over HTTP on the loopback address from a list read once from a
 * pipe-separated file. The file holds country lines C|code|name and address lines made of A plus
 * eight fields. Each request to /address/1.1/ is routed by its last path segment after the key and
 * country checks, and every reply, errors included, is a JSON object.
 */
package addresslookup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CraftyClicks address lookup web service (its countries, find and retrieve
 * calls, JSON posted to .../address/1.1/), which the program's CraftyClicks client calls and which
 * cannot be reached here. It searches a small file of made-up addresses
 * (stubs/src/main/resources/addresslookup/addresses.txt): a query matches the start of a postcode
 * or any part of an address; a postcode holding several matching addresses is answered as one
 * group, which a find with the group's ID opens. Any non-empty access token is taken.
 *
 * Run: java -cp target/axiom.jar addresslookup.AddressLookupServer [port [address file]]
 * and point the program at it with PostcodeService=http://localhost:PORT/address/1.1/ in the
 * definition file.
 */
public class AddressLookupServer {

    public static final String defaultAddressFile = "stubs/src/main/resources/addresslookup/addresses.txt";
    private static final String groupPrefix = "PC|";

    private final Map<String, String> countryNames = new LinkedHashMap<String, String>();
    private final List<String[]> addresses = new ArrayList<String[]>();
    private final String homeCountry;
    private HttpServer server;

    public AddressLookupServer(InputStream addressFile, String homeCountry) throws IOException {
        this.homeCountry = homeCountry;
        BufferedReader reader = new BufferedReader(new InputStreamReader(addressFile, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\\|", -1);
            if (fields.length == 3 && fields[0].equals("C")) {
                countryNames.put(fields[1], fields[2]);
            } else if (fields.length == 9 && fields[0].equals("A")) {
                // id, line 1, line 2, line 3, town, county, postcode, country code
                String[] address = new String[8];
                System.arraycopy(fields, 1, address, 0, 8);
                addresses.add(address);
            }
        }
        reader.close();
    }

    /**
     * Starts answering on the port (0 takes a free one) of the loopback address.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/address/1.1/", exchange -> handle(exchange));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject response;
        try {
            String path = exchange.getRequestURI().getPath();
            String service = path.substring(path.lastIndexOf('/') + 1);
            JsonObject request = readRequest(exchange);

            if (string(request, "key").equals("")) {
                status = 401;
                response = error(status, "No access token");
            } else if (service.equals("countries")) {
                response = countries();
            } else if (!countryNames.containsKey(string(request, "country").toLowerCase())) {
                status = 400;
                response = error(status, "Unknown country: " + string(request, "country"));
            } else if (service.equals("find")) {
                response = find(string(request, "query"), string(request, "id"), string(request, "country").toLowerCase());
            } else if (service.equals("retrieve")) {
                response = retrieve(string(request, "id"));
                if (response == null) {
                    status = 404;
                    response = error(status, "No address with ID " + string(request, "id"));
                }
            } else {
                status = 404;
                response = error(status, "Unknown service: " + service);
            }
        } catch (Exception ex) {
            status = 400;
            response = error(status, "Bad request: " + ex.getMessage());
        }

        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject readRequest(HttpExchange exchange) throws IOException {
        // Parameters come as a JSON body.
        JsonObject request = new JsonObject();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!body.equals("")) {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                request = element.getAsJsonObject();
            }
        }
        return request;
    }

    private JsonObject countries() {
        JsonArray countries = new JsonArray();
        for (Map.Entry<String, String> entry : countryNames.entrySet()) {
            JsonObject country = new JsonObject();
            country.addProperty("code", entry.getKey());
            country.addProperty("country_name", entry.getValue());
            countries.add(country);
        }
        JsonObject response = new JsonObject();
        response.add("countries", countries);
        // A caller on this machine has no country of its own: the service's home country is given.
        response.addProperty("ip_country", homeCountry);
        return response;
    }

    private JsonObject find(String query, String id, String country) {
        String search = normalise(query);
        List<String[]> matches = new ArrayList<String[]>();
        for (String[] address : addresses) {
            if (!address[7].equals(country)) {
                continue;
            }
            if (id.startsWith(groupPrefix)) {
                if (address[6].equals(id.substring(groupPrefix.length()))) {
                    matches.add(address);
                }
            } else if (!search.equals("")
                    && (normalise(address[6]).startsWith(search)
                        || normalise(address[1] + address[2] + address[3] + address[4]).contains(search))) {
                matches.add(address);
            }
        }

        // Addresses sharing a postcode are answered as one group, unless a group is being opened.
        Map<String, List<String[]>> postcodes = new LinkedHashMap<String, List<String[]>>();
        for (String[] address : matches) {
            postcodes.computeIfAbsent(id.startsWith(groupPrefix) ? address[0] : address[6], k -> new ArrayList<String[]>()).add(address);
        }
        JsonArray results = new JsonArray();
        for (Map.Entry<String, List<String[]>> entry : postcodes.entrySet()) {
            List<String[]> group = entry.getValue();
            String[] first = group.get(0);
            JsonObject result = new JsonObject();
            JsonArray labels = new JsonArray();
            if (group.size() == 1) {
                result.addProperty("id", first[0]);
                result.addProperty("count", 1);
                labels.add(join(", ", first[1], first[2], first[3]));
                labels.add(join(", ", first[4], first[6]));
            } else {
                result.addProperty("id", groupPrefix + first[6]);
                result.addProperty("count", group.size());
                labels.add(first[6]);
                labels.add(first[4]);
            }
            result.add("labels", labels);
            results.add(result);
        }
        JsonObject response = new JsonObject();
        response.addProperty("query", query);
        response.add("results", results);
        return response;
    }

    private JsonObject retrieve(String id) {
        for (String[] address : addresses) {
            if (address[0].equals(id)) {
                JsonObject result = new JsonObject();
                result.addProperty("line_1", address[1]);
                result.addProperty("line_2", address[2]);
                result.addProperty("line_3", address[3]);
                result.addProperty("locality", address[4]);
                result.addProperty("province_name", address[5]);
                result.addProperty("postal_code", address[6]);
                result.addProperty("country_name", countryNames.get(address[7]));
                JsonObject response = new JsonObject();
                response.add("result", result);
                return response;
            }
        }
        return null;
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        JsonObject response = new JsonObject();
        response.add("error", error);
        return response;
    }

    private static String string(JsonObject object, String member) {
        if (object.has(member) && !object.get(member).isJsonNull()) {
            return object.get(member).getAsString().trim();
        }
        return "";
    }

    private static String normalise(String text) {
        return text == null ? "" : text.replaceAll("\\s", "").toUpperCase();
    }

    private static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.equals("")) {
                if (joined.length() > 0) {
                    joined.append(separator);
                }
                joined.append(part);
            }
        }
        return joined.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File addressFile = new File(args.length > 1 ? args[1] : defaultAddressFile);
        AddressLookupServer lookupServer = new AddressLookupServer(new FileInputStream(addressFile), "gbr");
        port = lookupServer.start(port);
        System.out.println("Address lookup stand-in on http://localhost:" + port + "/address/1.1/ (" + addressFile + ")");
    }
}
