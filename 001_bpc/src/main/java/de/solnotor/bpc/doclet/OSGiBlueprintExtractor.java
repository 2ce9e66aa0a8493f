package de.solnotor.bpc.doclet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is a helper class which extracts the registered endpoint classes from an OSGi blueprint XML file.
 */
class OSGiBlueprintExtractor {

    private final File blueprintFile;

    public OSGiBlueprintExtractor(File blueprintFile) {
        this.blueprintFile = blueprintFile;
    }

    /**
     * Returns a Map which maps all endpoint class names to their server addresses
     * @return all endpoint API classes
     */
    public Map<String, String> getAPIs() {

        // Parse failures are caught before anything is added, so on error the result is empty.
        Map<String, String> result = new HashMap<>();

        try {

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for the getElementsByTagNameNS lookups below;
            // without it they would find no elements.
            docBuilderFactory.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder db = docBuilderFactory.newDocumentBuilder();
            Document doc = db.parse(blueprintFile);
            doc.getDocumentElement().normalize();

            String rootElementName = doc.getDocumentElement().getNodeName();
            // Compares the full node name including any prefix, so a root written as
            // "bp:blueprint" does not match and yields an empty result.
            if ("blueprint".equalsIgnoreCase(rootElementName)) {

                Map<String, String> beans = getAllBlueprintBeans(doc);

                // Iterate over all "cxf:server" elements
                NodeList serverList = doc.getElementsByTagNameNS("http://cxf.apache.org/blueprint/jaxrs", "server");
                for (int i = 0; i < serverList.getLength(); i++) {
                    Node serverNode = serverList.item(i);
                    if (serverNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element serverElement = (Element) serverNode;
                        // Per the DOM API, a missing attribute yields an empty string, so such a
                        // server is mapped with an empty address.
                        String serverAddress = serverElement.getAttribute("address");
                        if (serverAddress != null) {
                            Map<String, String> serverAPIs = getAPIs(serverElement, serverAddress, beans);
                            // If a class is referenced by several servers, the server processed
                            // later replaces the earlier address.
                            result.putAll(serverAPIs);
                        }
                    }
                }
            }

        } catch (ParserConfigurationException | IOException | SAXException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * This helper methods returns all APIs registered under a "cxf:server" element.
     */
    private Map<String, String> getAPIs(Element serverElement, String serverAddress, Map<String, String> beans) {

        Map<String, String> result = new HashMap<>();

        // Iterate over all "cxf:serviceBeans" elements in this server config
        NodeList serverBeansList = serverElement.getElementsByTagNameNS("http://cxf.apache.org/blueprint/jaxrs", "serviceBeans");
        for (int i = 0; i < serverBeansList.getLength(); i++) {
            Node serverBeansNode = serverBeansList.item(i);
            if (serverBeansNode.getNodeType() == Node.ELEMENT_NODE) {
                Element serverBeansElement = (Element) serverBeansNode;

                // Iterate over all "ref" elements in this "cxf:serviceBeans" element
                NodeList refList = serverBeansElement.getElementsByTagName("ref");
                for (int j = 0; j < refList.getLength(); j++) {
                    Node refNode = refList.item(j);
                    if (refNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element refElement = (Element) refNode;
                        String componentId = refElement.getAttribute("component-id");
                        // A ref whose component-id names no known bean is skipped.
                        String componentClass = beans.get(componentId);

                        if (componentClass != null) {
                            result.put(componentClass, serverAddress);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns a Map mapping all registered beans by the bean XML element "id" to their "class" attribute value
     */
    private Map<String, String> getAllBlueprintBeans(Document doc) {

        Map<String, String> result = new HashMap<>();

        // iterate over all "bean" elements
        NodeList list = doc.getElementsByTagName("bean");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String idAttr = element.getAttribute("id");
                String classAttr = element.getAttribute("class");
                result.put(idAttr, classAttr);
            }
        }

        return result;
    }
}
