/*
 * Parses XML with dom4j from strings and streams through a reader that neither expands external
 * entities nor fetches external DTDs. It serialises nodes into streams, byte arrays or readable
 * in-memory streams, and gathers the namespace prefixes in scope at an element. Failures are
 * logged rather than thrown, so callers receive null from the parsing methods or possibly
 * truncated output from the writers.
 */
package de.solnotor.bpc.module.tasklist.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlHelper {

    private XmlHelper() {}
    
    private static final Logger LOG = Logger.getLogger(XmlHelper.class.getName());
    
    /**
     * Creates a reader that does not resolve external entities or load external DTDs.
     */
    private static SAXReader createReader() throws SAXException {
        // A new reader is built per call, so no parser state is shared between threads.
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return reader;
    }
    
    public static Element parseTextAsElement(String value) {
        try {
            // Detaching returns the root without its document, so a later documentToOutputStream
            // call on it falls back to UTF-8 instead of the parsed encoding.
            return (Element) createReader().read(new StringReader(value)).getRootElement().detach();
        } catch (DocumentException | SAXException e) {
            LOG.log(Level.SEVERE, "Error parsing element", e);
            return null;
        }
    }
    
    /**
     * Writes the node as XML into the given outputStream, using the encoding of its document (UTF-8 by default).
     * The outputStream is closed afterwards.
     *
     * @param node node, that should be saved as xml into the outputStream
     * @param output the outputStream to write to
     */
    public static void documentToOutputStream(Node node, OutputStream output) {
        OutputFormat format = new OutputFormat();
        String xmlEncoding = node.getDocument() != null ? node.getDocument().getXMLEncoding() : null;
        xmlEncoding = xmlEncoding != null ? xmlEncoding : "UTF-8";
        format.setEncoding(xmlEncoding);
        // The try-with-resources closes the caller's stream even when writing fails; errors are
        // only logged, so the stream may hold partial or no XML.
        try (output) {
            XMLWriter writer = new XMLWriter(output, format);
            writer.write(node);
            writer.flush();
            writer.close();
            output.flush();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Error converting outputStream", e);
        }
    }
    
    
    public static Map<String, String> getNamespaces(Element element) {
        Map<String, String> namespacesMap = new HashMap<>();
        addNamespacesToMap(element, namespacesMap);
        
        return namespacesMap;
    }
    
    /**
     * Ancestors are visited first, so a prefix redeclared nearer the element overwrites the outer
     * binding: root a=urn:1 and child a=urn:2 give a=urn:2 for the child.
     */
    private static void addNamespacesToMap(Element element, Map<String, String> namespacesMapToAddTo) {
        if (element == null) {
            return;
        }
        if (element.getParent() != null) {
            addNamespacesToMap(element.getParent(), namespacesMapToAddTo);
        }
        List<Namespace> declaredNamespaces = element.declaredNamespaces();
        
        for (Namespace namespace : declaredNamespaces) {
            namespacesMapToAddTo.put(namespace.getPrefix(), namespace.getURI());
        }
    }
    
    public static Document getDocument(InputStream inputStream) {
        try {
            // Only file streams get the 4096-byte buffer; other streams are read as passed.
            if (inputStream instanceof FileInputStream) {
                inputStream = new BufferedInputStream(inputStream, 4096);
            }
            
            // Closes the caller's stream after parsing, including the buffered wrapper around a
            // file stream.
            try (InputStream ignored = inputStream) {
                return createReader().read(inputStream);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error reading document from inputStream", ex);
            return null;
        }
    }
    
    /**
     * Closing a ByteArrayOutputStream has no effect, so its bytes stay readable after
     * documentToOutputStream closes it; on a write error the array may be empty.
     */
    public static byte[] documentToByteArray(Node document) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XmlHelper.documentToOutputStream(document, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Serialises fully into memory first and then exposes the bytes as a fresh stream positioned
     * at the start.
     */
    public static InputStream documentToInputStream(Node node) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        XmlHelper.documentToOutputStream(node, output);
        return new ByteArrayInputStream(output.toByteArray());
    }
}
