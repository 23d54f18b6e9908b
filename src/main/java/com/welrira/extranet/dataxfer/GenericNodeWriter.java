/*
 * Serialises a DOM document to UTF-8 XML in memory, optionally XORs each byte with a value, then
 * writes the bytes to the file, replacing any existing one. Transforming into a byte buffer first
 * means a transform failure throws before the file is opened, so nothing is written.
 */
package com.welrira.extranet.dataxfer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Writes a DOM document to an XML file in UTF-8, optionally with every byte XORed with a value
 * (the form GenericParser reads back with the same value).
 */
public class GenericNodeWriter {

    public static void createXMLFile(Document document, String file) throws IOException {
        // Zero means the bytes are written unchanged.
        createXMLFile(document, file, 0);
    }

    public static void createXMLFile(Document document, String file, int XORVAL) throws IOException {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // The doctype's public and system ids are copied to output properties so the written
            // file keeps its DOCTYPE declaration.
            DocumentType docType = document.getDoctype();
            if (docType != null) {
                if (docType.getPublicId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
                }
                if (docType.getSystemId() != null) {
                    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
                }
            }
            transformer.transform(new DOMSource(document), new StreamResult(xml));
        } catch (TransformerException e) {
            // Rethrown as IOException so callers handle a single exception type; the cause is
            // kept.
            throw new IOException(e.getMessage(), e);
        }

        byte[] bytes = xml.toByteArray();
        if (XORVAL != 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Only the low eight bits of XORVAL take effect: 0x1A5 XORs each byte with 0xA5.
                bytes[i] = (byte) (bytes[i] ^ XORVAL);
            }
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
