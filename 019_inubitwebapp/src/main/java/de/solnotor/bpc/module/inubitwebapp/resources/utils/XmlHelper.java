package de.solnotor.bpc.module.inubitwebapp.resources.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlHelper {

	/**
	 * The log writer
	 */
	private static final Logger LOG = Logger.getLogger(XmlHelper.class.getName());
	
	/**
	 * Parses a string into its root element, detached from the parsed document so it can be added
	 * to another tree. Returns null when the text is not well-formed XML; the error is only
	 * logged.
	 */
	public static Element parseTextAsElement(String value) {
		
		Element returnValue = null;

		try{
			SAXReader reader = new SAXReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			returnValue = (Element) reader.read(new StringReader(value)).getRootElement().detach();
		}
		catch(DocumentException | SAXException e){
			LOG.severe(e.getMessage());
			return null;
		}
		
		return returnValue;
	}
	
	/**
	 * Writes a XML Document to an OutputStream
	 * 
	 * @param doc The document to write to the output stream
	 * @param stream The output stream to which the document should be written to
	 */
	public static void documentToOutputStream(Node doc, OutputStream stream) {
		
	    OutputFormat format = new OutputFormat();
	    
	    
	    // The encoding comes from the owning document's XML declaration; a node without a
	    // document, or a document without a declared encoding, is written as UTF-8.
	    String encoding = doc.getDocument() != null ? doc.getDocument().getXMLEncoding() : null; //get encoding from document if given
	    if(encoding != null){
	    	format.setEncoding(encoding);
	    }else{
	    	format.setEncoding("UTF-8");
	    }	    
	    	    
	    XMLWriter writer;
		try {
			// Closes the caller's stream as well as the writer; failures are only logged, never
			// thrown.
			writer = new XMLWriter(stream, format);
			writer.write(doc);
		    writer.flush();
		    writer.close();
		    stream.flush();
		    stream.close();
		} catch (Exception e) {
			LOG.severe(e.getMessage());
		}
	    
	}

	/**
	 * Returns a map of namespace prefixes and namespace uris, declared on the given element and its ancestors.
	 * 
	 * @param element The source element, where to get the namespaces from.
	 * @return All namespaces declared on the specified element and its ancestor elements, or an empty map if no namespaces are defined or the given element is null.
	 */
	public static Map<String, String> getNamespaces(Element element) {
		Map<String, String> namespacesMap = new HashMap<String, String>();
		addNamespacesToMap(element, namespacesMap);
		return namespacesMap;
	}
	
	/**
	 * Adds the namespaces of the given element and its ancestors to the given map.
	 * 
	 * @param element Source element, where to get the namespaces from.
	 * @param namespacesMapToAddTo The namespace map to add the namespaces to.
	 */
	private static void addNamespacesToMap(Element element, Map<String, String> namespacesMapToAddTo) {

		if(element == null){
			return;
		}
		
		// Ancestors are visited first, so when a prefix is declared again lower down, the
		// declaration closest to the element overwrites it in the map.
		if(element.getParent() != null){
			addNamespacesToMap(element.getParent(), namespacesMapToAddTo);
		}
		
		List<Namespace> declaredNamespaces = element.declaredNamespaces();
		for(Namespace namespace: declaredNamespaces){
			namespacesMapToAddTo.put(namespace.getPrefix(), namespace.getURI());
		}
	}

	/**
	 * Gets the XML document from the given input stream; closes the file stream and resources after reading the XML document
	 * 
	 * @param fileStream The input stream from which to read the document
	 * 
	 * @return The XML document from the specified input stream
	 */
	public static Document getDocument(InputStream fileStream) {
		// Returns null if reading or parsing fails; the given stream is closed in every case.
		Document doc = null;
		
	    try {
	    	if(fileStream instanceof FileInputStream) {
	    		//make buffered to enable mark/reset
	    		fileStream = new BufferedInputStream(fileStream, 4096);
	    	}
	        SAXReader reader = new SAXReader(); 
	        // do not resolve external entities
	        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        doc = reader.read(fileStream);
	    }catch (Exception ex) {
	    	LOG.severe(ex.getMessage());
	    }finally {
	        try {
	        	fileStream.close();
	        }catch (Exception ex) {
	        	LOG.severe(ex.getMessage());
	        }
	    }
	    
	    return doc;
	}
	
	/**
	 * A closed ByteArrayOutputStream still yields its bytes, so the close inside
	 * documentToOutputStream does not lose the output.
	 */
	public static byte[] documentToByteArray(Node doc) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		documentToOutputStream(doc, baos);
		return baos.toByteArray();
	}
	
}
