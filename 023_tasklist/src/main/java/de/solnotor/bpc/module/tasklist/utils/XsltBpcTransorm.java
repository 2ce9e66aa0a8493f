/*
 * Renders task XML to HTML through a Saxon XSLT stylesheet read from the classpath folder /xsl/,
 * optionally merged with widget templates, and builds query-string fragments for sorting and
 * filtering task lists. The first render call compiles the stylesheet through initRenderer and
 * keeps it in templates, so later calls on the same instance reuse it. render then fills a fresh
 * transformer with URL, namespace and style parameters, writes the main result to the caller's
 * stream, and collects secondary result documents. The name/jump pairs of the "widgets" result
 * document go into the HTTP session. buildSortAndFilterUri only reads request parameters and
 * returns an ampersand-prefixed string.
 */
package de.solnotor.bpc.module.tasklist.utils;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.module.tasklist.TasklistModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StandardResultDocumentResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;

public class XsltBpcTransorm {

	/**
	 * Passing this value to the constructor keeps the stylesheet file at FormToHtml.xsl.
	 */
	public static final String DEFAULT = "__default";

	/**
	 * Request parameter names read by buildSortAndFilterUri; the filter ones may repeat and are
	 * matched by index.
	 */
	public static final String SORT_FIELD = "sort";

	public static final String SORT_ORDER = "dir";

	public static final String SORT_ORDER_DESCENDING = "DESC";

	public static final String FILTER_FIELD = "filterField";

	public static final String FILTER_VALUE = "filterValue";

	public static final String FILTER_COMPARISON = "filterComparison";

	public static final String GROUP_BY = "groupBy";

	public static final String START = "start";

	public static final String LIMIT = "limit";

	public static final String COMPARISON_TYPE = "comparisonType";
	/**
	 * Sent as the FilterComparison value when a filter entry has neither a comparison nor a
	 * comparison type.
	 */
	public static final String DEFAULT_COMPARISON_TYPE = "LIKE";

	private static final Logger LOG = Logger.getLogger(XsltBpcTransorm.class.getName());

	/**
	 * Passed to the stylesheet as moduleType and moduleResourcePath on every render.
	 */
	private static final String MODULETYPE = "interaction";
	private static final String RESOURCEPATH = "/bpc-fe-interaction/resources/";


	/**
	 * Stays null until the first render calls initRenderer.
	 */
	protected XsltExecutable templates;
	/**
	 * Resolved relative to /xsl/ on the classpath.
	 */
	protected String file = "FormToHtml.xsl";

	/**
	 * Raw XML text whose root children are merged into the stylesheet before it is compiled.
	 */
	protected String widgetsXslt;

	/**
	 * Holds the names of merged param elements that start with initData or jumpData. It stays null
	 * without widget XSLT, and render then sets no widget URL parameters.
	 */
	protected Set<String> widgetParams;

	private boolean isHelpEnabled = false;

	/**
	 * Local offset from UTC in whole hours, taken once at construction. Integer division
	 * truncates, so a +5:30 zone (19800000 ms) gives 5.
	 */
	private int _timezoneOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 3600000;


	public XsltBpcTransorm() {
	}

	/**
	 * Only "true", in any letter case, turns on help; every other value leaves it off.
	 */
	public XsltBpcTransorm(String xsltFile, String widgetsXslt, String activateHelp) {
		this(xsltFile);
		this.widgetsXslt = widgetsXslt;

		if (activateHelp.equalsIgnoreCase("true")) {
			isHelpEnabled = true;
		}
	}

	public XsltBpcTransorm(String xsltFile) {
		if (!XsltBpcTransorm.DEFAULT.equals(xsltFile)) {
			this.file = xsltFile;
		}
	}

	/**
	 * Loads the stylesheet into dom4j and merges the widget XSLT into its root, then compiles it
	 * with a Processor created without licensed features. A missing resource or any parse or
	 * compile error is rethrown as RuntimeException.
	 */
	protected void initRenderer() {
		InputStream inputStream;
		try {
			inputStream = this.getClass().getResource("/xsl/" + this.file).openStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			Document xsltTemplate = XmlHelper.getDocument(inputStream);
			if (this.widgetsXslt != null) {
				widgetParams = new HashSet<>();
				//integrate templates for widgets
				Element widgetsRoot = XmlHelper.parseTextAsElement(widgetsXslt);
				Map<String, String> namespaces = XmlHelper.getNamespaces(widgetsRoot);
				//add namespaces
				for (Map.Entry<String, String> entry : namespaces.entrySet()) {
					// A prefix is only declared when the stylesheet root does not already bind it,
					// so existing bindings keep their URI.
					if (xsltTemplate.getRootElement().getNamespaceForPrefix(entry.getKey()) == null) {
						xsltTemplate.getRootElement().add(DocumentHelper.createNamespace(entry.getKey(), entry.getValue()));
					}
				}
				List<Element> elements = widgetsRoot.elements();
				for (Element element : elements) {
					//place params near the top of the stylesheet
					if (element.getName().equals("param")) {
						// Each param is inserted at index 1, after the first root child and before
						// the stylesheet's own templates. Successive params therefore end up in
						// reverse order.
						xsltTemplate.getRootElement().elements().add(1, (Element) element.detach());
						String name = element.attributeValue("name");
						// Both prefixes are eight characters long, which render relies on when it
						// cuts the name with substring(0, 8).
						if (name.startsWith("initData") || name.startsWith("jumpData")) {
							widgetParams.add(name);
						}
					} else {
						// Non-param elements, such as templates, are appended after everything
						// already in the stylesheet.
						xsltTemplate.getRootElement().add(element.detach());
					}
				}
			}

			DocumentSource source = new DocumentSource(xsltTemplate);
			Processor p = new Processor(false);
			XsltCompiler compiler = p.newXsltCompiler();
			this.templates = compiler.compile(source);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * main methode to render the given xml with the template
	 */
	public void render(InputStream branch,
					   OutputStream output,
					   HttpServletRequest request,
					   UserSession session,
					   String taskId,
					   String processInstanceId, String bpcComponentId, String action) {
		// Compiles lazily if needed, fills in parameters, transforms branch into output, and then
		// post-processes the result documents written with xsl:result-document. Any failure is
		// logged and rethrown wrapped in RuntimeException.
		try {

			String delimiter = "&";

			if (this.templates == null) {
				initRenderer();
			}
			// load() gives a new transformer per call, so parameters set here do not carry over to
			// other renders.
			XsltTransformer transformer = this.templates.load();

			String actionURL = request.getServletPath() + "/bpc-interaction/tasks/";
			// With servletPath "/app", task "t1", instance "p" and user "u", a delegate action
			// gives "/app/bpc-interaction/tasks/task/delegation/t1?instanceId=p&userName=u".
			// Values are inserted without URL encoding, and other actions keep only the base path.
			if (action.equals("submit")) {
				actionURL = actionURL + "task/submit/" + taskId + "?instanceId="
						+ processInstanceId + "&userName=" + session.getLoginName() + "&bpcComponentId=" + bpcComponentId;
			} else if (action.equals("delegate")) {
				actionURL = actionURL + "task/delegation/" + taskId + "?instanceId="
						+ processInstanceId + "&userName=" + session.getLoginName();
			}
			transformer.setParameter(new QName("actionURL"), new XdmAtomicValue(actionURL));

			transformer.setParameter(new QName("moduleType"), new XdmAtomicValue(MODULETYPE));
			transformer.setParameter(new QName("moduleId"), new XdmAtomicValue(processInstanceId));
			transformer.setParameter(new QName("moduleResourcePath"), new XdmAtomicValue(RESOURCEPATH));
			transformer.setParameter(new QName("bpcComponentId"), new XdmAtomicValue(bpcComponentId));

			// Task id "ab-12-cd" becomes "i_ab12cd_", a prefix the stylesheet receives as ns.
			String namespace = "i_" + taskId.replace("-", "") + "_";
			transformer.setParameter(new QName("ns"), new XdmAtomicValue(namespace));

			String inubitProxy = request.getServletPath() + "/bpc-interaction/tasks/inubit-proxy/" + processInstanceId;
			transformer.setParameter(new QName("inubitProxy"), new XdmAtomicValue(inubitProxy));

			ModuleInstance moduleInstance = TasklistModule.getInstance().getModuleInstance(processInstanceId);
			// repositoryURL is only set when a module instance exists for this id and its proxy_id
			// setting is non-null. Otherwise the stylesheet's own default applies.
			if (null != moduleInstance) {
				String proxyId = moduleInstance.getConfiguration().getSetting("proxy_id").getSettingValue().asString();
				if (null != proxyId) {
					String repositoryURL = request.getServletPath() + "/bpc-httpproxy/httpProxy/" + proxyId + "/ibis/servlet/Repository/";
					transformer.setParameter(new QName("repositoryURL"), new XdmAtomicValue(repositoryURL));
				}
			}

			setConformanceParameters(request, taskId, transformer, delimiter);
			Source source = new StreamSource(branch);
			// Widget URLs end in "&widget=" so the stylesheet can append a widget name. For
			// "jumpDataX" the URL carries "&a=jumpData&ISJump=true&ns=" plus the prefix before
			// that.
			if (this.widgetParams != null) {
				for (String paramName : widgetParams) {
					String url = request.getServletPath() + "/bpc-interaction/tasks/task/widget/widgetTemplate/"
							+ taskId + "?instanceId=" + processInstanceId + "&a=" + paramName.substring(0, 8);
					if (paramName.contains("jumpData")) {
						url += "&ISJump=true&ns=" + namespace;
					}
					url += "&widget=";
					transformer.setParameter(new QName(paramName), new XdmAtomicValue(url));
				}
			}
			HashMap<String, ByteArrayOutputStream> outputs = new HashMap<>();
			HashMap<String, URL> resultUrls = new HashMap<>();
			Processor p = new Processor(false);
			Serializer result = p.newSerializer(output);

			// Relative hrefs of secondary result documents resolve against a "temp" path under the
			// working directory.
			result.setDestinationBaseURI(new File("temp").toURI());

			XsltController xsltController = transformer.getUnderlyingController();
			// Lets the standard resolver create the receiver, then records the target URL under the
			// decoded href; its bytes are read once the transformation has written it. A failed read
			// is only logged, and the receiver is still returned so the transformation continues.
			xsltController.setResultDocumentResolver(new StandardResultDocumentResolver() {
				@Override
				public Receiver resolve(final XPathContext context, final String href, final String baseUri,
										final SerializationProperties properties) throws XPathException {
					final Receiver receiver = super.resolve(context, href, baseUri, properties);
					try {
						URL url = new URL(new URL(baseUri), href);

						resultUrls.put(URLDecoder.decode(href, StandardCharsets.UTF_8), url);
					} catch (IOException e) {
						LOG.log(Level.SEVERE, e.getMessage());
					}
					return receiver;
				}
			});

			transformer.setSource(source);
			transformer.setDestination(result);
			transformer.transform();

			// Reads each secondary document back into memory after the transformation has
			// finished, keyed by its decoded href. A document that cannot be read is logged and
			// left out of outputs.
			for (Map.Entry<String, URL> entry : resultUrls.entrySet()) {
				try (InputStream in = entry.getValue().openConnection().getInputStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.write(in.readAllBytes());
					outputs.put(entry.getKey(), out);
				} catch (IOException e) {
					LOG.log(Level.SEVERE, e.getMessage());
				}
			}

			ByteArrayOutputStream widgetsStream = outputs.get("widgets");
			// Each child of the widgets root gives a session attribute named by its name
			// attribute, with the jump attribute as its value.
			if (widgetsStream != null) {
				try (ByteArrayInputStream bais = new ByteArrayInputStream(widgetsStream.toByteArray())) {
					Document doc = XmlHelper.getDocument(bais);
					if (doc != null) {
						Element outputRoot = doc.getRootElement();
						List<Element> widgets = outputRoot.elements();
						HashMap<String, String> jumpWidgets = new HashMap<>(widgets.size());

						for (Element widget : widgets) {
							String name = widget.attributeValue("name");
							String jump = widget.attributeValue("jump");

							jumpWidgets.put(name, jump);
							request.getSession().setAttribute(name, jump);
						}
					}
				}
			}

			ByteArrayOutputStream errorPostfixStream = outputs.get("errorPostfix");
			// An errorPostfix document is only logged; rendering still completes normally.
			if (errorPostfixStream != null) {
				LOG.log(Level.SEVERE, "Error while rendering");
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage());
			throw new RuntimeException(e);
		} finally {
			LOG.log(Level.INFO, "Inside finally block of render method");
		}
	}

	/**
	 * Sets fixed CSS class names for form elements and fixed portlet ids. taskId is passed as
	 * form, taskName and nextTaskId, and lang is copied from the request parameter of that name.
	 */
	private void setConformanceParameters(HttpServletRequest request, String taskId, XsltTransformer transformer, String delimiter) {
		transformer.setParameter(new QName("defaultIS"), new XdmAtomicValue("portlet-font"));
		transformer.setParameter(new QName("labelIS"), new XdmAtomicValue("portlet-form-label"));
		transformer.setParameter(new QName("textFieldIS"), new XdmAtomicValue("portlet-form-input-field"));
		transformer.setParameter(new QName("passwordFieldIS"), new XdmAtomicValue("portlet-form-input-field"));
		transformer.setParameter(new QName("buttonIS"), new XdmAtomicValue("portlet-form-button"));
		transformer.setParameter(new QName("comboBoxIS"), new XdmAtomicValue("portlet-form-field"));
		transformer.setParameter(new QName("textAreaIS"), new XdmAtomicValue("portlet-form-input-field"));
		transformer.setParameter(new QName("listIS"), new XdmAtomicValue("portlet-form-field"));
		transformer.setParameter(new QName("checkBoxIS"), new XdmAtomicValue("portlet-form-field"));
		transformer.setParameter(new QName("radioButtonIS"), new XdmAtomicValue("portlet-form-field"));
		transformer.setParameter(new QName("groupCaptionIS"), new XdmAtomicValue("portlet-section-header"));
		transformer.setParameter(new QName("groupVisibleIS"), new XdmAtomicValue("portlet-section-body"));
		transformer.setParameter(new QName("tableHeaderIS"), new XdmAtomicValue("portlet-section-header"));
		transformer.setParameter(new QName("tableIS"), new XdmAtomicValue("portlet-section-body"));
		transformer.setParameter(new QName("tableColumnIS"), new XdmAtomicValue("portlet-section-body"));
		transformer.setParameter(new QName("tableColumnTwoIS"), new XdmAtomicValue("portlet-section-alternate"));
		transformer.setParameter(new QName("linkIS"), new XdmAtomicValue(""));
		transformer.setParameter(new QName("form"), new XdmAtomicValue(taskId));
		transformer.setParameter(new QName("postfix"), new XdmAtomicValue(delimiter));
		transformer.setParameter(new QName("includeCss"), new XdmAtomicValue(Boolean.TRUE));
		transformer.setParameter(new QName("includeScript"), new XdmAtomicValue(Boolean.TRUE));
		transformer.setParameter(new QName("time"), new XdmAtomicValue(Long.toString(System.currentTimeMillis())));
		transformer.setParameter(new QName("portlet"), new XdmAtomicValue("true"));
		transformer.setParameter(new QName("lang"), new XdmAtomicValue(request.getParameter("lang")));
		transformer.setParameter(new QName("taskName"), new XdmAtomicValue(taskId));
		transformer.setParameter(new QName("webApp"), new XdmAtomicValue(Boolean.FALSE));
		// Passed as the string "true" or "false" rather than as a boolean atomic value.
		transformer.setParameter(new QName("help"), new XdmAtomicValue("" + isHelpEnabled));
		transformer.setParameter(new QName("includeTasklist"), new XdmAtomicValue(Boolean.FALSE));
		transformer.setParameter(new QName("timeZoneOffset"), new XdmAtomicValue(_timezoneOffset));
		transformer.setParameter(new QName("submitId"), new XdmAtomicValue("submitId"));
		transformer.setParameter(new QName("portletId"), new XdmAtomicValue("taskliste"));
		transformer.setParameter(new QName("targetPortletId"), new XdmAtomicValue("taskliste"));
		transformer.setParameter(new QName("appId"), new XdmAtomicValue("taskliste"));
		transformer.setParameter(new QName("ng"), new XdmAtomicValue(Boolean.TRUE));
		transformer.setParameter(new QName("nextTaskId"), new XdmAtomicValue(taskId));
	}

	/**
	 * Returns a fragment that always starts with "&lang=", an inactive-task filter, a sort, and
	 * "&count=". With no parameters but lang "en", the result is
	 * "&lang=en&inactiveFilter=true&inactiveFilterComparison=!%3d&creationSorting=descending&count=100".
	 */
	public String buildSortAndFilterUri(final HttpServletRequest renderRequest) {
		String sortField = renderRequest.getParameter(SORT_FIELD);
		String sortOrder = renderRequest.getParameter(SORT_ORDER);

		String[] filterField = renderRequest.getParameterValues(FILTER_FIELD);
		String[] filterValue = renderRequest.getParameterValues(FILTER_VALUE);
		String[] filterComparison = renderRequest.getParameterValues(FILTER_COMPARISON);

		String start = renderRequest.getParameter(START);
		String limit = renderRequest.getParameter(LIMIT);

		String[] comparisonType = renderRequest.getParameterValues(COMPARISON_TYPE);

		if (limit == null) {
			//default
			limit = "100";
		}

		StringBuilder url = new StringBuilder();

		url.append("&lang=").append(encodeQueryPart(renderRequest.getParameter("lang")));

		//exclude inactive tasks
		url.append("&inactiveFilter=true&inactiveFilterComparison=!%3d");

		final String grouping = renderRequest.getParameter(GROUP_BY);
		if (grouping != null && !"".equals(grouping)) {
			// The grouping field is sorted ascending ahead of the main sort field.
			url.append("&").append(encodeQueryPart(grouping)).append("Sorting=ascending");
		}
		//no sorting = creation descending
		if (sortField != null) {
			// Only the exact string "DESC" gives descending order; any other value, or none, gives
			// ascending.
			String order = SORT_ORDER_DESCENDING.equals(sortOrder) ? "descending" : "ascending";
			url.append('&').append(encodeQueryPart(sortField)).append("Sorting")
					.append("=").append(order);
		} else {
			url.append('&').append("creationSorting")
					.append("=").append("descending");
		}

		if (start != null) {
			url.append("&start=").append(encodeQueryPart(start));
		}
		url.append("&count=").append(encodeQueryPart(limit));

		// The first pass records the last non-numeric lt and gt values for creation and
		// expiration. The second pass uses them to emit either a from/to range once, or one date
		// per entry.
		boolean isltCreationPresent = false;
		boolean isgtCreationPresent = false;
		boolean isltExpirationPresent = false;
		boolean isgtExpirationPresent = false;
		boolean isCreationRangeHandled = false;
		boolean isExpirationRangeHandled = false;
		String ltCreationValue = "";
		String gtCreationValue = "";
		String ltExpirationValue = "";
		String gtExpirationValue = "";

		if (filterField != null) {
			for (int i = 0; i < filterField.length; i++) {
				// Entries with an empty field or an empty value are skipped in both passes.
				if (!filterField[i].isEmpty() && !filterValue[i].isEmpty()) {

					// Values that parse as integers bypass date handling and are emitted below
					// like ordinary filters.
					if ("creation".equals(filterField[i]) && !isNumber(filterValue[i])) {
						if (filterComparison[i].equals("lt")) {
							isltCreationPresent = true;
							ltCreationValue = filterValue[i];
						}
						if (filterComparison[i].equals("gt")) {
							isgtCreationPresent = true;
							gtCreationValue = filterValue[i];
						}
					}

					if ("expiration".equals(filterField[i]) && !isNumber(filterValue[i])) {
						if (filterComparison[i].equals("lt")) {
							isltExpirationPresent = true;
							ltExpirationValue = filterValue[i];
						}
						if (filterComparison[i].equals("gt")) {
							isgtExpirationPresent = true;
							gtExpirationValue = filterValue[i];
						}
					}
				}
			}
			for (int i = 0; i < filterField.length; i++) {
				if (!filterField[i].isEmpty() && !filterValue[i].isEmpty()) {

					if ("creation".equals(filterField[i]) && !isNumber(filterValue[i])) {
						// With both a gt and an lt creation entry, the first one met emits
						// "creationFilter" from the gt date and "creationFilterTo" from the lt
						// date, and returns true so later creation entries add no value. With only
						// one of the two, every creation entry emits its own date.
						isCreationRangeHandled = handleParamAndCreateURL(url, isltCreationPresent, isgtCreationPresent, isCreationRangeHandled, ltCreationValue, gtCreationValue, i, filterField, filterValue);
					} else if ("expiration".equals(filterField[i]) && !isNumber(filterValue[i])) {
						isExpirationRangeHandled = handleParamAndCreateURL(url, isltExpirationPresent, isgtExpirationPresent, isExpirationRangeHandled, ltExpirationValue, gtExpirationValue, i, filterField, filterValue);
					} else {
						url.append('&').append(encodeQueryPart(filterField[i])).append("Filter");
						// WILDCARD values use the URLEncoder overload that takes no charset and so
						// uses the platform default.
						if (comparisonType != null && i < comparisonType.length && "WILDCARD".equals(comparisonType[i])) {
							//encode the wildcard value
							url.append('=').append(URLEncoder.encode(filterValue[i]));
						} else {
							url.append('=').append(encodeQueryPart(filterValue[i]));
						}
					}


					// This part runs for every kept entry, date entries included. "lt" maps to
					// %3C, "=" or "eq" to "=", and any other non-empty value, "gt" among them, to
					// %3E.
					if (filterComparison != null && i < filterComparison.length && filterComparison[i].length() > 0) {
						url.append('&').append(encodeQueryPart(filterField[i])).append("FilterComparison");

						String c;
						if (filterComparison[i].equals("lt")) {
							c = URLEncoder.encode("<", StandardCharsets.UTF_8);
						} else if (filterComparison[i].equals("=")
								|| filterComparison[i].equals("eq")) {
							c = "=";
						} else {
							c = URLEncoder.encode(">", StandardCharsets.UTF_8);
						}

						url.append('=').append(c);
					} else {
						//fall back to the comparison type, or the default one
						if(comparisonType != null && i < comparisonType.length && comparisonType[i] != null) {
							url.append('&').append(encodeQueryPart(filterField[i])).append("FilterComparison")
								.append('=').append(encodeQueryPart(comparisonType[i]));
						} else {
							url.append('&').append(encodeQueryPart(filterField[i])).append("FilterComparison")
									.append('=').append(DEFAULT_COMPARISON_TYPE);
						}
					}
				}
			}

		}
		return url.toString();
	}

	/**
	 * Applies form encoding in UTF-8, so "a b&c" becomes "a+b%26c". null stays null, which
	 * StringBuilder then appends as "null".
	 */
	private static String encodeQueryPart(String value) {
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Parses dates as MM/dd/yy HH:mm:ss in the JVM's local zone into epoch milliseconds. Any
	 * unparseable value is rethrown as RuntimeException. The returned flag becomes true only when
	 * both bounds were present and the range was emitted.
	 */
	private boolean handleParamAndCreateURL(StringBuilder url, boolean isltPresent, boolean isgtPresent, boolean isRangeHandled, String ltValue, String gtValue, int i, String[] filterField, String[] filterValue) {
		if (!isRangeHandled) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
			if (isltPresent && isgtPresent) {
				isRangeHandled = true;
				try {
					String splitted = gtValue;
					long from = sdf.parse(splitted).getTime();
					url.append('&').append(encodeQueryPart(filterField[i])).append("Filter");
					url.append('=').append(from);

					splitted = ltValue;
					long to = sdf.parse(splitted).getTime();
					url.append('&').append(encodeQueryPart(filterField[i])).append("FilterTo");
					url.append('=').append(to);
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			} else {
				String splitted = filterValue[i];
				try {
					long from = sdf.parse(splitted).getTime();
					url.append('&').append(encodeQueryPart(filterField[i])).append("Filter");
					url.append('=').append(from);
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return isRangeHandled;
	}

	/**
	 * Accepts only values that fit an int, so "3000000000" counts as not a number and is then
	 * treated as a date. Each non-number, null included, logs a warning.
	 */
	public boolean isNumber(String number) {
		boolean isNumber = false;
		try {
			Integer.parseInt(number);
			isNumber = true;
		} catch (NumberFormatException e) {
			//Not number, treated as normal string
			LOG.warning(e.getMessage());
		}
		return isNumber;
	}
}
