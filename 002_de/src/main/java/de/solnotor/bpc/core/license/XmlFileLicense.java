/*
 * Reads a license file into a map of settings and hands that map to the parent license class
 * through setLicenseMap. The constructor opens the file and passes the stream to
 * getMapFromLicenseXml, which walks the XML with a streaming StAX reader. Inside a bpc element,
 * text under licenseKeys becomes plain key/value entries. Text under licenseMaps becomes an entry
 * in a nested map named after its parent element. Parse errors are logged rather than thrown, so
 * the license receives whatever was collected before the failure.
 */
package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.AbstractLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlFileLicense extends AbstractLicense {

	private static final Logger LOG = Logger.getLogger(XmlFileLicense.class.getName());

	public static final String LICENSE_FILE_NAME = "license.xml.bpc";

	/**
	 * Only a failure to open or close the file reaches the caller; problems inside the XML are
	 * caught during parsing and leave a partial or empty map.
	 */
	public XmlFileLicense(File licenseFile) throws FileNotFoundException, IOException {
		super(LICENSE_FILE_NAME);

		// try-with-resources closes the file stream, which XMLStreamReader.close does not do on
		// its own.
		try (InputStream xmlInputStream = new FileInputStream(licenseFile)) {
			Map<String, Object> licenseKeyObjectMap = getMapFromLicenseXml(xmlInputStream);
			setLicenseMap(licenseKeyObjectMap);
		}

	}


	/**
	 * Returns a flat map where each value is either a trimmed String or a nested Map of Strings,
	 * and never returns null.
	 */
	private Map<String, Object> getMapFromLicenseXml(InputStream xmlInputStream) {

		Map<String, Object> licenseMap = new HashMap<>();

		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newFactory();
			// No DTDs or external entities in the license file
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			reader = factory.createXMLStreamReader(xmlInputStream);

			String elementName = null;
			// Holds the names of the currently open elements, so a licenseMaps value can find its
			// parent element. For example, the path bpc/licenseMaps/features/export with text true
			// gives a stack of bpc, licenseMaps, features, export and stores "features" mapped to
			// export=true.
			Stack<String> elementStack = new Stack<>();

			// The licenseKeys and licenseMaps flags are only switched while inside bpc, so
			// elements with those names outside bpc are ignored.
			boolean bpcLicenseMode = false;
			boolean licenseKeyMode = false;
			boolean licenseMapMode = false;

			int event;
			while ((event = reader.next()) != XMLStreamConstants.END_DOCUMENT) {
				if (event == XMLStreamConstants.START_ELEMENT) {
					elementName = reader.getLocalName();
					elementStack.push(elementName);

					if ("bpc".equalsIgnoreCase(elementName)) {
						bpcLicenseMode = true;
					} else {
						if (bpcLicenseMode) {
							if ("licenseKeys".equalsIgnoreCase(elementName)) {
								licenseKeyMode = true;
							} else if ("licenseMaps".equalsIgnoreCase(elementName)) {
								licenseMapMode = true;
							}
						}
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					elementName = reader.getLocalName();
					// Popping on every end tag keeps the stack depth equal to the current nesting
					// depth, which the parent lookup relies on.
					elementStack.pop();

					if ("bpc".equalsIgnoreCase(elementName)) {
						bpcLicenseMode = false;
					} else {
						if (bpcLicenseMode) {
							if ("licenseKeys".equalsIgnoreCase(elementName)) {
								licenseKeyMode = false;
							} else if ("licenseMaps".equalsIgnoreCase(elementName)) {
								licenseMapMode = false;
							}
						}
					}
				} else if (event == XMLStreamConstants.CHARACTERS) {
					// Whitespace-only text, such as indentation, is skipped. The value is stored
					// under the most recently started element.
					if (licenseKeyMode && !reader.isWhiteSpace()) {
						// Setting
						String value = reader.getText().trim();
						licenseMap.put(elementName, value);
						LOG.info("ADD: " + elementName + " = " + value);
					} else if (licenseMapMode && !reader.isWhiteSpace()) {
						// Setting.field = Value
						String value = reader.getText().trim();
						// size() - 2 is the parent of the element whose text is being read.
						String mapName = elementStack.elementAt(elementStack.size() - 2);
						// The nested map is created on first use; a repeated child name under the
						// same parent overwrites the earlier value.
						if (!licenseMap.containsKey(mapName)) {
							licenseMap.put(mapName, new HashMap<>());
						}
						Map<String, Object> targetMap = (Map<String, Object>) licenseMap.get(mapName);
						targetMap.put(elementName, value);
						LOG.info("ADD MAP: " + mapName + "." + elementName + " = " + value);
					}
				}
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error retrieving xml configuration", e);
		} finally {
			// Close failures are ignored because the map is already complete at this point.
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException ex) {
				}
			}
		}

		return licenseMap;
	}
	
}
