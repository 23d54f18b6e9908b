package com.welrira.extranet.dataxfer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an XML file into a DOM document and walks it: the constructor hands the document node to
 * documentNode, and each callback goes on down the tree with processChildren and
 * processAttributes as far as it needs. The file may be XORed byte by byte with a value (the
 * export file format when Params.encryptFiles is set); it is then read back with the same value.
 * A name that is no file is looked up as a class path resource, as the database schema is.
 * The walk runs inside the constructor, before a subclass's own field initialisers: a subclass
 * keeps what the callbacks collect in fields without initialisers.
 */
public abstract class GenericParser {
    private Document document;

    public GenericParser(String xmlFile) throws IOException, SAXException {
        this(xmlFile, 0);
    }

    public GenericParser(String xmlFile, int XORVAL) throws IOException, SAXException {
        byte[] bytes = readBytes(xmlFile);
        if (XORVAL != 0) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ XORVAL);
            }
        }
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(bytes));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        documentNode(document);
    }

    private static byte[] readBytes(String xmlFile) throws IOException {
        InputStream in;
        if (new File(xmlFile).isFile()) {
            in = new FileInputStream(xmlFile);
        } else {
            in = GenericParser.class.getClassLoader().getResourceAsStream(xmlFile);
            if (in == null) {
                throw new FileNotFoundException(xmlFile);
            }
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Hands each child of the node to the callback for its node type.
     */
    public void processChildren(Node node) throws IOException {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
                elementNode(child);
                break;
            case Node.TEXT_NODE:
                textNode(child);
                break;
            case Node.CDATA_SECTION_NODE:
                cdatasectionNode(child);
                break;
            case Node.COMMENT_NODE:
                commentNode(child);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                processinstructionNode(child);
                break;
            case Node.ENTITY_REFERENCE_NODE:
                entityreferenceNode(child);
                break;
            case Node.DOCUMENT_TYPE_NODE:
                documenttypeNode(child);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Hands each attribute of the element to attributeNode.
     */
    public void processAttributes(Node elementNode) throws IOException {
        NamedNodeMap attributes = elementNode.getAttributes();
        if (attributes == null) {
            return;
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            attributeNode(elementNode, attributes.item(i));
        }
    }

    public abstract void documentNode(Node node) throws IOException;

    public abstract void elementNode(Node node) throws IOException;

    public abstract void textNode(Node node) throws IOException;

    public abstract void cdatasectionNode(Node node) throws IOException;

    public abstract void commentNode(Node node) throws IOException;

    public abstract void processinstructionNode(Node node) throws IOException;

    public abstract void entityreferenceNode(Node node) throws IOException;

    public abstract void documenttypeNode(Node node) throws IOException;

    public abstract void attributeNode(Node elementNode, Node node) throws IOException;
}
