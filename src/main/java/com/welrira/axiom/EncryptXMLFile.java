/*
 * Loads an XML file through GenericParser, optionally with an XOR value. It walks element nodes
 * with their attributes and children, ignores other node kinds, and rewrites the parsed document
 * with GenericNodeWriter. The command-line entry reads the file named by the first argument with
 * XOR value 255, then writes it back to the same path using the overload without an XOR value.
 */
package com.welrira.axiom;

import com.welrira.extranet.dataxfer.GenericNodeWriter;
import com.welrira.extranet.dataxfer.GenericParser;

import java.io.IOException;

import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class EncryptXMLFile extends GenericParser {
  private Node documentNode = null;

  public EncryptXMLFile(String xmlFile) throws IOException, SAXException {
    super(xmlFile);
  }

  public EncryptXMLFile(String xmlFile, int XORVAL) throws IOException, SAXException {
    super(xmlFile, XORVAL);
  }

  /* (non-Javadoc)
   * @see com.welrira.extranet.dataxfer.GenericParser#documentNode(org.w3c.dom.Node)
   */
  public void documentNode(Node node) throws IOException {
    // Keeps the root node for getDocumentNode before descending into its children.
    documentNode = node;
    processChildren(node);
  }

  /* (non-Javadoc)
  * @see com.welrira.extranet.dataxfer.GenericParser#elementNode(org.w3c.dom.Node)
  */
  public void elementNode(Node node) throws IOException {
    processAttributes(node);
    processChildren(node);
  }

  // Non-implemented Nodes
  public void textNode(Node node) {
  }

  public void cdatasectionNode(Node node) {
  }

  public void commentNode(Node node) {
  }

  public void processinstructionNode(Node node) {
  }

  public void entityreferenceNode(Node node) {
  }

  public void documenttypeNode(Node node) {
    DocumentType docType = (DocumentType) node;

    if (docType.getPublicId() != null) {
    }
  }

  public void attributeNode(Node elementNode, Node node) {
  }

  public Node getDocumentNode() {
    return documentNode;
  }

  /**
   * The XOR value is passed straight to GenericNodeWriter; the overload below writes without one.
   */
  public void writeXMLFile(String xmlfile, int XORVAL) throws IOException {
    GenericNodeWriter.createXMLFile(getDocument(), xmlfile, XORVAL);
  }

  public void writeXMLFile(String xmlfile) throws IOException {
    GenericNodeWriter.createXMLFile(getDocument(), xmlfile);
  }

  public static void main(String[] args) {
    String xmlfile = args[0];

    try {
      EncryptXMLFile exXML = new EncryptXMLFile(xmlfile, 255);
      exXML.writeXMLFile(xmlfile);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
