package de.solnotor.bpc.core.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation supporting a XML based license file.
 */
public class XmlFileLicense extends AbstractLicense {

	private static final Logger LOGGER = LogManager.getLogger(XmlFileLicense.class);

	/** Well known license filename to be placed in the Karaf deploy folder for automatic installation of the license. */
	public static final String LICENSE_FILE_NAME = "license.xml.bpc";
	/** Alternative filename. */
	public static final String ALTERNATIVE_LICENSE_FILE_NAME = "license.xml.solnotor";

	/**
	 * Loads the license file.
	 * 
	 * @param licenseFile the license file.
	 * 
	 * @throws FileNotFoundException when the file could not be found.
	 * @throws IOException when the file could not be read.
	 */
	public XmlFileLicense(File licenseFile) throws FileNotFoundException, IOException {

		// The file name becomes the license name.
		super(licenseFile.getName());

		// The stream is closed even if parsing fails. XML errors are logged inside the parser, so
		// only a missing or unreadable file makes this constructor throw.
		try (InputStream xmlInputStream = new FileInputStream(licenseFile)) {

			// Parse XML
			Map<String, Object> licenseKeyObjectMap = this.getMapFromLicenseXml(xmlInputStream);

			this.setLicenseMap(licenseKeyObjectMap);
		}
	}

	/**
	 * @param filename the filename to check.
	 * 
	 * @return true when it is the well-known file name of license files, false otherwise.
	 */
	public static boolean isWellKnownLicenseFilename(String filename) {
		// The match is exact and case-sensitive.
		return Set.of(LICENSE_FILE_NAME, ALTERNATIVE_LICENSE_FILE_NAME).contains(filename);
	}

	// ##########

	private Map<String, Object> getMapFromLicenseXml(InputStream xmlInputStream) {

		// Flat keys map to strings, map sections to Map<String, String>, and list sections to
		// List<String>. On a parse error, whatever was collected so far is returned.
		Map<String, Object> licenseMap = new HashMap<>();

		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newFactory();
			// no DTDs and no external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			reader = factory.createXMLStreamReader(xmlInputStream);
			String elementName = null;
			// The stack holds the enclosing element names. For <x><bpc><licenseMaps><name>, the
			// section element starts at size 2 and a map or list name at size 3.
			Stack<String> elementStack = new Stack<>();
			boolean bpcLicenseMode = false
					, licenseKeyMode = false
					, licenseMapMode = false
					, licenseListMode = false;

			int event;
			while ((event = reader.next()) != XMLStreamConstants.END_DOCUMENT) {
				if (event == XMLStreamConstants.START_ELEMENT) {
					elementName = reader.getLocalName();
					// These two names are matched case-insensitively at any depth.
					if ("bpc".equalsIgnoreCase(elementName)) {
						bpcLicenseMode = true;
					} else if ("LicenseInformation".equalsIgnoreCase(elementName)) {
						licenseKeyMode = true;
					} else if (bpcLicenseMode) {
						// check license mode
						if (elementStack.size() == 2) {
							if ("licenseKeys".equalsIgnoreCase(elementName)) {
								licenseKeyMode = true;
							} else if ("licenseMaps".equalsIgnoreCase(elementName)) {
								licenseMapMode = true;
							} else if ("licenseLists".equalsIgnoreCase(elementName)) {
								licenseListMode = true;
							}
						}

						// check map mode
						if (elementStack.size() == 3) {
							// create new Map
							if (licenseMapMode) {
								// A repeated map or list name replaces the earlier collection.
								licenseMap.put(elementName, new HashMap<String, String>());
							} else if (licenseListMode) {
								licenseMap.put(elementName, new ArrayList<String>());
							}
						}
					}
					elementStack.push(elementName);
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					elementName = reader.getLocalName();
					// Popping first makes the sizes checked below equal to those seen at the
					// matching start element.
					elementStack.pop();

					if ("bpc".equalsIgnoreCase(elementName)) {
						bpcLicenseMode = false;
					} else if ("LicenseInformation".equalsIgnoreCase(elementName)) {
						licenseKeyMode = false;
					} else if (bpcLicenseMode) {
						// check license mode
						if (elementStack.size() == 2) {
							if ("licenseKeys".equalsIgnoreCase(elementName)) {
								licenseKeyMode = false;
							} else if ("licenseMaps".equalsIgnoreCase(elementName)) {
								licenseMapMode = false;
							} else if ("licenseLists".equalsIgnoreCase(elementName)) {
								licenseListMode = false;
							}
						}

						// The closed element's own name becomes the list value. For example,
						// <lists><mods><dashboard/></mods> adds "dashboard" to "mods".
						if ((elementStack.size() == 4) && licenseListMode) { // licenseMap > mapName > element > value (where value is elementName)
								String listName = elementStack.elementAt(elementStack.size() - 1);
								@SuppressWarnings("unchecked")
								List<String> targetList = (List<String>)licenseMap.get(listName);
								targetList.add(elementName);
								LOGGER.debug("ADD LIST: {} = {}", listName, elementName);
						}
					}
				} else if (event == XMLStreamConstants.CHARACTERS) {
					if (!reader.isWhiteSpace()) {
						String value = reader.getText().trim();
						// The key is the most recently started or ended element name.
						// Whitespace-only text is skipped.
						if (licenseKeyMode) {
							licenseMap.put(elementName, value);
							LOGGER.debug("ADD: {} = {}", elementName, value);
						} else if (licenseMapMode) {
							String mapName = elementStack.elementAt(elementStack.size() - 2); // licenseMap > mapName > Element + current == -2 ... current parent 
							@SuppressWarnings("unchecked")
							Map<String, Object> targetMap = (Map<String, Object>)licenseMap.get(mapName);
							targetMap.put(elementName, value);
							LOGGER.debug("ADD MAP: {}.{} = {}", mapName, elementName, value);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Errors are swallowed here, and the partially filled map is returned.
			LOGGER.error("Error retrieving xml configuration", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException ex) {
					// Silent
				}
			}
		}

		return licenseMap;
	}
}
