package com.welrira.axiom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Vector;

/**
 * Title:		CraftyClicks
 * Description:	Client of the CraftyClicks address lookup web service: a countries call for the
 *				countries it covers, find calls that narrow a postcode or address text down to single
 *				addresses, and a retrieve call for the whole of one address. Each call posts a JSON
 *				request holding the access token (tblParameters.PostcodeAccessToken) to the service and
 *				reads its JSON answer. The service's address is the definition file's PostcodeService
 *				entry (for example PostcodeService=http://localhost:8089/address/1.1/), read by
 *				Params.OpenDefinitionFile, or the public service when the file has none.
 */
public class CraftyClicks {

    /** The service's address; the definition file's PostcodeService entry replaces it. */
    public static String serviceAddress = "https://api.craftyclicks.co.uk/address/1.1/";

    private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

    /**
     * The countries the service covers, with the one it places the caller in.
     */
    public static CCCountry getAvailableCountries(String token) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("key", token);
        request.addProperty("language", "en");

        JsonObject response = post("countries", request);

        CCCountry ccCountry = new CCCountry();
        JsonArray countries = response.has("countries") ? response.getAsJsonArray("countries") : new JsonArray();
        for (JsonElement element : countries) {
            JsonObject country = element.getAsJsonObject();
            ccCountry.countryCodes.addElement(getString(country, "code"));
            ccCountry.countryNames.addElement(getString(country, "country_name"));
        }
        // The country found from the caller's address is sent as a code or as a country entry.
        if (response.has("ip_country") && !response.get("ip_country").isJsonNull()) {
            JsonElement ipCountry = response.get("ip_country");
            if (ipCountry.isJsonObject()) {
                ccCountry.ipCountryCode = getString(ipCountry.getAsJsonObject(), "code");
            } else {
                ccCountry.ipCountryCode = ipCountry.getAsString();
            }
        }
        return ccCountry;
    }

    /**
     * The addresses and groups of addresses matching the query. filterID, the ID of a group found
     * before, limits the search to that group; null searches everything.
     */
    public static Vector<CCAddress> findAddresses(String token, String query, String filterID, String countryCode) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("key", token);
        request.addProperty("query", query);
        request.addProperty("country", countryCode);
        if (filterID != null && !filterID.equals("")) {
            request.addProperty("id", filterID);
        }

        JsonObject response = post("find", request);

        Vector<CCAddress> addresses = new Vector<CCAddress>();
        JsonArray results = response.has("results") ? response.getAsJsonArray("results") : new JsonArray();
        for (JsonElement element : results) {
            JsonObject result = element.getAsJsonObject();
            CCAddress address = new CCAddress();
            address.id = getString(result, "id");
            address.count = result.has("count") && !result.get("count").isJsonNull() ? result.get("count").getAsInt() : 1;
            if (result.has("labels") && result.get("labels").isJsonArray()) {
                JsonArray labels = result.getAsJsonArray("labels");
                if (labels.size() > 0 && !labels.get(0).isJsonNull()) {
                    address.label1 = labels.get(0).getAsString();
                }
                if (labels.size() > 1 && !labels.get(1).isJsonNull()) {
                    address.label2 = labels.get(1).getAsString();
                }
            }
            addresses.addElement(address);
        }
        return addresses;
    }

    /**
     * The whole address with the given ID. The country is left for the caller to set.
     */
    public static Address retrieveAddress(String token, String id, String countryCode) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("key", token);
        request.addProperty("id", id);
        request.addProperty("country", countryCode);
        request.addProperty("lines", 3);

        JsonObject response = post("retrieve", request);
        if (!response.has("result") || !response.get("result").isJsonObject()) {
            throw new Exception("The address lookup service returned no address");
        }
        JsonObject result = response.getAsJsonObject("result");

        String town = getString(result, "locality");
        if (town.equals("")) {
            town = getString(result, "town_or_city");
        }
        String county = getString(result, "province_name");
        if (county.equals("")) {
            county = getString(result, "province");
        }
        return new Address(getString(result, "line_1"), getString(result, "line_2"), getString(result, "line_3"),
                town, county, getString(result, "postal_code"), getString(result, "country_name"));
    }

    /**
     * Base address of the service, ending in "/".
     */
    public static String getServiceAddress() {
        return serviceAddress.endsWith("/") ? serviceAddress : serviceAddress + "/";
    }

    private static JsonObject post(String service, JsonObject request) throws Exception {
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(getServiceAddress() + service))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8))
                .build();

        HttpResponse<String> httpResponse;
        try {
            httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new Exception("The address lookup service could not be reached\n" + ex.getMessage());
        }

        JsonObject response = null;
        try {
            JsonElement body = JsonParser.parseString(httpResponse.body());
            if (body.isJsonObject()) {
                response = body.getAsJsonObject();
            }
        } catch (Exception ex) {
        }

        // The service reports a refused call in an "error" entry, a message or an object holding one.
        if (response != null && response.has("error") && !response.get("error").isJsonNull()) {
            JsonElement error = response.get("error");
            String message = error.toString();
            if (error.isJsonPrimitive()) {
                message = error.getAsString();
            } else if (error.isJsonObject() && error.getAsJsonObject().has("message")) {
                message = getString(error.getAsJsonObject(), "message");
            }
            throw new Exception("Address lookup: " + message);
        }
        if (httpResponse.statusCode() != 200 || response == null) {
            throw new Exception("Address lookup: the service answered with status " + httpResponse.statusCode());
        }
        return response;
    }

    private static String getString(JsonObject object, String member) {
        if (object.has(member) && !object.get(member).isJsonNull()) {
            return object.get(member).getAsString().trim();
        }
        return "";
    }

    /**
     * One result of a find call: a single address (count 1) or a group of count addresses, with
     * the two lines that describe it.
     */
    public static class CCAddress {
        private String id = "";
        private int count = 1;
        private String label1 = "";
        private String label2 = "";

        public String getID() {
            return id;
        }

        public int getCount() {
            return count;
        }

        public String getLabel1() {
            return label1;
        }

        public String getLabel2() {
            return label2;
        }
    }

    /**
     * The answer of a countries call: codes and names in the same order.
     */
    public static class CCCountry {
        private Vector<String> countryCodes = new Vector<String>();
        private Vector<String> countryNames = new Vector<String>();
        private String ipCountryCode = "";

        public Vector<String> getCountryCodes() {
            return countryCodes;
        }

        public Vector<String> getCountryNames() {
            return countryNames;
        }

        public String getIPCountryCode() {
            return ipCountryCode;
        }
    }
}
