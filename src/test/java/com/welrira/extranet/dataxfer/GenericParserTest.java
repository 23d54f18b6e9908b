/*
 * Checks that EncryptXMLFile reads back the same document whether it was written with the key 255
 * or plainly. Also checks that a GenericParser subclass is walked through elements, attributes and
 * text in document order. Both tests parse one small table document written to temporary files.
 */
package com.welrira.extranet.dataxfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welrira.axiom.EncryptXMLFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Node;

public class GenericParserTest {
    /**
     * The é and the escaped ampersand make the round trip check both UTF-8 bytes and entity
     * handling; the text read back is Café & Bar.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<tables><table name=\"tblBrand\" key=\"ID\"><row ID=\"1\">Caf\u00e9 &amp; Bar</row></table></tables>";

    /**
     * A null content leaves an empty temporary file whose path serves as an output target. Every
     * file made here is removed when the JVM exits.
     */
    private File file(String content) throws Exception {
        File file = File.createTempFile("dataxfer", ".xml");
        file.deleteOnExit();
        if (content != null) {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String text(EncryptXMLFile xml) {
        // getTextContent on the root element joins the text of all its descendants, which here is
        // only the row's text.
        return xml.getDocument().getDocumentElement().getTextContent();
    }

    @Test
    public void filesWrittenWithAndWithoutXorReadBackTheSame() throws Exception {
        File plain = file(XML);
        File encrypted = file(null);
        File decrypted = file(null);

        new EncryptXMLFile(plain.getPath()).writeXMLFile(encrypted.getPath(), 255);
        // ISO-8859-1 maps each byte to one character, so any byte sequence decodes and the search
        // for tblBrand sees the raw file. The name's absence shows the table was not written
        // plainly.
        String encryptedBytes = new String(Files.readAllBytes(encrypted.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(encryptedBytes.contains("tblBrand"));

        // Reading needs the same key, 255, that wrote the file.
        EncryptXMLFile read = new EncryptXMLFile(encrypted.getPath(), 255);
        assertEquals("Caf\u00e9 & Bar", text(read));
        assertEquals("tblBrand", ((org.w3c.dom.Element) read.getDocument().getElementsByTagName("table").item(0))
                .getAttribute("name"));

        // EncryptXMLFile's main turns an encrypted file back into plain XML
        read.writeXMLFile(decrypted.getPath());
        assertEquals("Caf\u00e9 & Bar", text(new EncryptXMLFile(decrypted.getPath())));
    }

    @Test
    public void theWalkVisitsElementsAttributesAndTextInDocumentOrder() throws Exception {
        final StringBuilder visits = new StringBuilder();
        // Nothing is called on the parser after construction, so the constructor itself walks the
        // file. Only documentNode and elementNode recurse, and the remaining callbacks record
        // nothing.
        new GenericParser(file(XML).getPath()) {
            public void documentNode(Node node) throws java.io.IOException {
                processChildren(node);
            }
            public void elementNode(Node node) throws java.io.IOException {
                visits.append('<').append(node.getNodeName());
                processAttributes(node);
                processChildren(node);
            }
            public void attributeNode(Node elementNode, Node node) {
                visits.append(' ').append(node.getNodeName()).append('=').append(node.getNodeValue());
            }
            public void textNode(Node node) {
                visits.append('"').append(node.getNodeValue()).append('"');
            }
            public void cdatasectionNode(Node node) {}
            public void commentNode(Node node) {}
            public void processinstructionNode(Node node) {}
            public void entityreferenceNode(Node node) {}
            public void documenttypeNode(Node node) {}
        };
        // Elements show no closing mark because elementNode appends none. The key attribute is
        // expected before name, the reverse of their order in the XML text.
        assertEquals("<tables<table key=ID name=tblBrand<row ID=1\"Caf\u00e9 & Bar\"", visits.toString());
    }
}
