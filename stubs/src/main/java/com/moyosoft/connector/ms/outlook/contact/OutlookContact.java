package com.moyosoft.connector.ms.outlook.contact;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an Outlook contact of the Java Outlook Connector (com.moyosoft.connector). save() writes the
 * contact as a text file "Contact NNN.txt", one "field: value" line each, into the folder "Outlook Outbox"
 * under java.io.tmpdir.
 */
public class OutlookContact {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void setFirstName(String value) { fields.put("First name", value); }
    public void setLastName(String value) { fields.put("Last name", value); }
    public void setBusinessTelephoneNumber(String value) { fields.put("Business telephone", value); }
    public void setBusinessFaxNumber(String value) { fields.put("Business fax", value); }
    public void setMobileTelephoneNumber(String value) { fields.put("Mobile telephone", value); }
    public void setEmail1Address(String value) { fields.put("Email", value); }
    public void setCompanyName(String value) { fields.put("Company", value); }
    public void setJobTitle(String value) { fields.put("Job title", value); }
    public void setBusinessAddress(String value) { fields.put("Business address", value); }
    public void setBusinessAddressCity(String value) { fields.put("City", value); }
    public void setBusinessAddressState(String value) { fields.put("State", value); }
    public void setBusinessAddressPostalCode(String value) { fields.put("Postal code", value); }
    public void setBusinessAddressCountry(String value) { fields.put("Country", value); }

    public void save() throws IOException {
        File outbox = new File(System.getProperty("java.io.tmpdir"), "Outlook Outbox");
        outbox.mkdirs();
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            lines.add(field.getKey() + ": " + (field.getValue() == null ? "" : field.getValue()));
        }
        // Each call makes a new file with a generated name, so saving one contact twice leaves two
        // files, whereas Outlook would update the single saved item.
        Path file = Files.createTempFile(outbox.toPath(), "Contact ", ".txt");
        Files.write(file, lines);
    }
}
