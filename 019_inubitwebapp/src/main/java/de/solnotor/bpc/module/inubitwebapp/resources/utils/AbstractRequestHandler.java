/*
 * Turns a submitted form into an XML document with the structure Form/Response/Panel and returns
 * it as bytes. There are two entry points: multipart attachments and plain request parameters.
 * Each reduces the request to a name-to-value map and passes it to process. Prefixes on each name
 * decide where a value goes: a Panel child, a table cell, a nested Response/Path location, an
 * attribute, a parsed XML subtree or the submitter attribute. Because both maps are HashMaps,
 * entries are handled in hash order rather than request order.
 */
package de.solnotor.bpc.module.inubitwebapp.resources.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class AbstractRequestHandler {
	private static final Logger LOG = Logger.getLogger( AbstractRequestHandler.class.getName() );

	/**
	 * File parts become Binary elements holding Base64 content plus fileName and mimeType
	 * attributes, and other parts become UTF-8 strings. Each is keyed by its content-disposition
	 * name.
	 */
	protected byte[] transformMultipartResult(List<Attachment> attachments) throws IOException {
		final Map resultMap = new HashMap();

		for (Attachment attachment : attachments) {
			Object value = null;
			if (attachment.getContentDisposition().getFilename() != null) {
				final Element e = DocumentHelper.createElement("Binary");
				e.setText(Base64.getEncoder().encodeToString(IOUtils.toByteArray(attachment.getDataHandler().getInputStream())));
				e.addAttribute("fileName", attachment.getContentDisposition().getFilename());
				e.addAttribute("mimeType", attachment.getContentType().toString());
				value = e;
			} else {
				value = IOUtils.toString(attachment.getDataHandler().getInputStream(), StandardCharsets.UTF_8);
			}
			final String key = attachment.getContentDisposition().getParameter("name").trim();
			// Fix encoding
			final String decodedKey = new String(key.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

			resultMap.put(decodedKey, value);
		}
		return process(resultMap);
	}

	protected byte[] transformWidget(final HttpServletRequest request){
		final Map resultMap = cleanAjaxParams(request.getParameterMap());
		return process(resultMap);
	}
	/**
	 * Flattens the request parameter map to one string per name; any failure is rethrown
	 * unchecked.
	 */
	protected Map cleanAjaxParams(Map requestMap) {

		try {

			HashMap<String, Object> map = new HashMap<>(requestMap.size());

			Iterator it = requestMap.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();

				String key = pair.getKey().toString();
				Object valueObject = pair.getValue();


				String value;
				if (valueObject instanceof String[]) {

					String[] array = (String[]) valueObject;

					// For a repeated parameter the last value wins; for example a=1&a=2 gives "2".
					value = array[array.length - 1];

				} else {
					value = valueObject.toString();
				}

				map.put(key, value);

			}

			// These two parameters are dropped so process never turns them into form elements.
			map.remove("ISJump");
			map.remove("a");

			return map;

		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}


	private byte[] process(Map resultMap)
	{

		final HashSet<Element> dummySet = new HashSet<Element>();

		final Document result = DocumentHelper.createDocument();
		final Element form = DocumentHelper.createElement("Form");
		result.setRootElement(form);
		// Every element created below hangs under Response: ordinary fields under Panel and path
		// fields under a single shared Path element.
		final Element response = result.getRootElement().addElement("Response");
		final Element panel = response.addElement("Panel");

		// Objekte fuer einen Pfad
		Element path = null;
		String scriptSubmitter = null;
		String submitter = null;
		if (resultMap != null) {
			// Alle Eintraege durchlaufen
			final Iterator it = resultMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				// Key ist der Pfad
				String key = entry.getKey().toString();
				// Wert ist der zugehoerige wert (String, Element)
				final Object valueObject = entry.getValue();
				Element added = null;
				Element binaryElement = null;
				String value;
				if (valueObject instanceof Element) {
					binaryElement = (Element) valueObject;
					value = binaryElement.getText();
				} else {
					value = valueObject.toString();
				}
				// Namespace-Mapping
				if (key.startsWith("#ns_")) {
					// Namespaces initialisieren
					final StringTokenizer tokenizer = new StringTokenizer(value, "|");
					while (tokenizer.hasMoreTokens()) {
						final String prefix = tokenizer.nextToken();
						if (tokenizer.hasMoreTokens()) {
							final String uri = tokenizer.nextToken();
							form.addNamespace(prefix, uri);
						}
					}
				}
				boolean isPath = false;
				String formatDate = null;
				// Element hinzufuegen, dabei pruefen ob der Key mit #p_ beginnt
				if (key.startsWith("#p_")) {
					// Wenn der Key mit #p_ beginnt, muessen alle folgenden
					// Nachrichten dem Pfad
					key = key.substring(3);
					isPath = true;
					// Pfad ist erstmal nicht gefuellt
					path = response.element("Path");
					if (path == null)
						path = response.addElement("Path");
				}
				// A key such as "#fd_{dd.MM.yyyy|yyyy-MM-dd}birth" yields the format pair between
				// the braces and the field name "birth".
				if (key.startsWith("#fd_{")) {
					final int idx = key.indexOf('}');
					formatDate = key.substring(5, idx);
					key = key.substring(idx + 1);
				}
				// Wenn der Key #t_ enthaelt, wird die Value als DataElement
				// erzeugt
				if (key.startsWith("#t_")) {
					key = key.substring(3);

					final String[] tokens = tokenize(key, "|");
					final String tableName = tokens[0];
					String name = tokens[1]; // rowname
					added = panel.element(tableName);
					// Wenn die Tabelle nicht existiert, wird versucht die
					// Anzahl der Reihen und Spalten aus #key
					// des Wertes auszuwerten.
					if (added == null) {
						// A companion entry "#orders" with value "2|3" creates two Row elements,
						// each with three Column elements, all with ids counted from 0.
						final String rowCounterAsString = (String) resultMap.get("#" + tableName);
						if ((rowCounterAsString != null) && (tableName.length() > 0)) {
							final String[] counts = tokenize(rowCounterAsString, "|");
							final int rowCounter = Integer.parseInt(counts[0]);
							final int columnCounter = Integer.parseInt(counts[1]);
							added = panel.addElement(tableName);
							for (int k = 0; k < rowCounter; k++) {
								final Element rowElement = added.addElement("Row");
								rowElement.addAttribute("id", Integer.toString(k));
								for (int j = 0; j < columnCounter; j++) {
									final Element columnElement = rowElement.addElement("Column");
									columnElement.addAttribute("id", Integer.toString(j));
								}
							}
						}
					}
					final Element columnElement = findColumn(added, tokens[2], tokens[3]);
					// If the table or the cell does not exist, the value is silently dropped.
					if (columnElement != null) {
						if (name.length() > 0)
							columnElement.addAttribute("name", name);
						columnElement.addText(value);
					}
				}
				// radiobuttons
				else if (key.startsWith("#rbh_")) {
					if (isPath) {
						value = key.substring(5);

						// On the path branch, the radio flag is "true" only if some entry's value
						// equals "#p_#rbv_" followed by the field name.
						final String rbValue = Boolean.toString(resultMap.containsValue("#p_#rbv_" + value));

						added = addWithPath(dummySet, path, value, rbValue, formatDate, false);
					} else {
						final String rbValue = Boolean.toString(resultMap.containsValue("#rbv_" + value));
						added = add(panel, value, rbValue, formatDate, false);
					}
				}

				// checkboxes
				else if (key.startsWith("#cbh_")) {
					if (isPath) {
						value = key.substring(5);
						// A checkbox counts as checked when its companion key is present, so
						// "#p_#cbh_x" together with "#p_#cb_x" gives the value "true".
						final String cbValue = Boolean.toString(resultMap.containsKey("#p_#cb_" + value));
						added = addWithPath(dummySet, path, value, cbValue, formatDate, false);
					} else {
						final String cbValue = Boolean.toString(resultMap.containsKey("#cb_" + value));
						added = add(panel, value, cbValue, formatDate, false);
					}
				} else if (key.startsWith("#ht_")) {
					key = key.substring(4);
					if (isPath)
						value = URLDecoder.decode(value, StandardCharsets.UTF_8);
					if (isPath) {
						added = addWithPath(dummySet, path, key, value, formatDate, true);
					} else {
						added = add(panel, key, value, formatDate, true);
					}

				} else if (key.startsWith("#u_")) {
					key = key.substring(3);
					if (isPath) {
						added = addWithPath(dummySet, path, key, value, formatDate, false);
					} else {
						added = add(panel, key, value, formatDate, false);
					}

				} else if (key.equals("hiddenSubmitIS") && !"_nothing".equals(value)) {
					// A real script submitter takes precedence over a "#sb_" submitter when the
					// attribute is written below.
					scriptSubmitter = value;
				} else if (key.startsWith("#sb_")) {
					final int sp = key.indexOf('|');
					if (key.indexOf('|') >= 0)
						key.substring(sp + 1);
					submitter = key.substring(4);
				} else if (!((key.startsWith("#")) || (key.equals("result")))) {
					if (isPath) {
						added = addWithPath(dummySet, path, key, value, formatDate, false);
					} else {
						added = add(panel, key, value, formatDate, false);
					}
				}
				if ((binaryElement != null) && (added != null)) {
					// Copy attributes
					for (int i = binaryElement.attributeCount() - 1; i >= 0; --i) {
						added.add(binaryElement.attribute(i).detach());
					}
				}
			}
		}
		if (scriptSubmitter != null) {
			response.addAttribute("submitter", scriptSubmitter);
		} else {
			response.addAttribute("submitter", submitter);
		}

		// Evtl. aus dem Baum herumstehende Dummys löschen
		for (final Element e : dummySet)
			e.detach();

		final ByteArrayOutputStream _outputStream = new ByteArrayOutputStream();
		XmlHelper.documentToOutputStream( result, _outputStream );
		return _outputStream.toByteArray();
	}

	private Element add(final Element parent, String name, String value, final String formatDate, final boolean valueAsBranch) {
		Element element;
		if (valueAsBranch) {
			element = parent.addElement(name);
			value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			element.add(XmlHelper.parseTextAsElement(value));
		} else {
			// Brackets are not allowed in XML names, so "items[0]" becomes "items_0_".
			if (name.indexOf('[') != -1) {
				name = name.replace('[', '_').replace(']', '_');
			}
			element = parent.addElement(name);
			addText(element, value, formatDate);
		}
		return element;
	}


	/**
	 * Matches the id attributes written when the table grid was created; returns null for any
	 * missing argument or id.
	 */
	private Element findColumn(final Element table, final String rowId, final String columnId) {
		if (table == null || rowId == null || columnId == null) {
			return null;
		}
		for (final Object row : table.elements("Row")) {
			final Element rowElement = (Element) row;
			if (rowId.equals(rowElement.attributeValue("id"))) {
				for (final Object column : rowElement.elements("Column")) {
					final Element columnElement = (Element) column;
					if (columnId.equals(columnElement.attributeValue("id"))) {
						return columnElement;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Splits on the separator; callers read fixed positions, for example "orders|qty|1|2" gives
	 * orders, qty, 1 and 2 as its first four pieces.
	 */
	private String[] tokenize( final String string, final String token ) {
		int counter = 1;
		final int tokenLength = token.length();
		int index = 0;
		int fullIndex = 0;
		while (index >= 0) {
			index = string.indexOf(token, fullIndex);
			fullIndex += index + tokenLength;
			counter++;
		}
		final String[] result = new String[counter];
		int begin = 0;
		for (int i = 0; i < counter; i++) {
			final int end = string.substring(begin).indexOf(token);
			if (end >= 0) {
				result[i] = string.substring(begin, end + begin);
			} else {
				result[i] = string.substring(begin);
			}
			begin = begin + end + tokenLength;
		}
		return result;
	}

	/**
	 * Walks the "/"-separated path from toAdd, and each segment "name|n" selects child element n,
	 * counted over all children regardless of their names. For example, "item|2" on an empty
	 * parent adds three placeholders and renames the third to item. A segment starting with "@"
	 * sets that attribute to the value and stops.
	 */
	private Element addWithPath(final HashSet<Element> dummySet, final Element toAdd, final String path, final String value, final String formatDate, final boolean valueAsBranch) {
		Element e = toAdd;

		final StringTokenizer tokenizer = new StringTokenizer(path, "/");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			if (token.startsWith("@")) {
				e.addAttribute(token.substring(1), value);
				return e;
			}
			int position = 0;
			// Nach dem |-Zeichen wird die Position markiert.
			final int idx = token.indexOf('|');
			if (idx >= 0) {
				position = Integer.parseInt(token.substring(idx + 1));
				token = token.substring(0, idx);
			}
			// Liste der untergeordneten Elemente besorgen
			final List elements = e.elements();
			// Elemente (Dummys) hinzufügen, bis mindestens das Element bei der gesuchten Position enthalten ist.
			while (elements.size() <= position) {
				final Element dummy = DocumentHelper.createElement("dummy");
				elements.add(dummy);
				dummySet.add(dummy);
			}
			// Element besorgen
			e = (Element) elements.get(position);
			// Es ist einer der Dummys und muss aus dem Hilfs-Set entfernt werden
			dummySet.remove(e);
			// Namen vergeben. Ein "frischer" Dummy wird so zu einem vernünftigen Element.
			e.setQName(new QName(token));
		}

		if (valueAsBranch) {
			e.add(XmlHelper.parseTextAsElement(value));
		} else {
			addText(e, value, formatDate);
		}

		return e;
	}


	private void addText (final Element element, String text, final String formatDate) {
		if (formatDate != null) {
			text = changeDateFormat(text, formatDate);
		}
		element.addText(text);
	}

	/**
	 * Datums-Umformatierung; formatChange hat die Form "Eingabeformat|Ausgabeformat".
	 */
	private String changeDateFormat(final String value, final String formatChange) {
		try {
			final int idx = formatChange.indexOf('|');
			final String input = formatChange.substring(0, idx);
			final String output = formatChange.substring(idx + 1);
			final SimpleDateFormat inputDateFormat = new SimpleDateFormat(input);
			final Date date = inputDateFormat.parse(value);
			final SimpleDateFormat outputDateFormat = new SimpleDateFormat(output);
			return outputDateFormat.format(date);
		} catch (Throwable e) {
			LOG.log(  Level.SEVERE, e.getMessage());
		}
		return value;
	}

}
