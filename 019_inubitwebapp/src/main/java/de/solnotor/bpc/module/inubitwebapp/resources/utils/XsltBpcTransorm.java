/*
 * Builds HTML task forms by running a Saxon XSLT stylesheet over an XML payload. The stylesheet is
 * loaded from the classpath under /xsl/ and can have widget XSLT fragments merged into it.
 * initRenderer compiles it once, on the first render call of an instance, and later render calls
 * reuse that compiled stylesheet. render sets URL, styling and context parameters, then parses the
 * input with external entities turned off. Secondary outputs from xsl:result-document are captured
 * in memory by href. The "widgets" output is then copied into the HTTP session, and the presence
 * of an "errorPostfix" output is logged.
 */
package de.solnotor.bpc.module.inubitwebapp.resources.utils;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.module.inubitwebapp.InubitWebAppModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Timestamp;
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
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.event.ProxyReceiver;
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

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XsltBpcTransorm {

	/**
	 * Sentinel value for the constructor's file argument; passing it keeps the default stylesheet
	 * name "FormToHtml.xsl".
	 */
	public static final String DEFAULT = "__default";
	
	private static final Logger LOG = Logger.getLogger(XsltBpcTransorm.class.getName());

	
	
	private static final String RESOURCEPATH = "/bpc-fe-inubitwebapp/resources/";
	private static final String MODULETYPE = "inubitwebapp";
	/**
	 * Set only by the constructor and passed to the stylesheet twice: as the boolean inside
	 * actionURL's activateHelp query and as the string "help" parameter.
	 */
	private boolean isHelpEnabled = false;

	/**
	 * Makes a prefix from the instance id by replacing each "-" with "___" and wrapping the
	 * result, so "a-b" becomes "i_a___b_". A null instanceId throws a NullPointerException.
	 */
	public static String generateNameSpace(String instanceId) {
		return "i_" + instanceId.replace("-", "___") + "_";
	}

	protected String file = "FormToHtml.xsl";
	/**
	 * Compiled stylesheet, null until initRenderer runs; one compiled executable can load a new
	 * transformer for each render call.
	 */
	protected XsltExecutable templates;

	protected String widgetsXslt;
	/**
	 * Names of widget xsl:param elements that start with initData or jumpData; stays null when no
	 * widgets XSLT was given.
	 */
	protected Set<String> widgetParams;
	/**
	 * Whole hours from UTC, fixed when the object is built.
	 */
	private int _timezoneOffset;

	public XsltBpcTransorm(String file, String widgetsXslt, String activateHelp) {
		// Only a value other than the sentinel replaces the default stylesheet name.
		if (!DEFAULT.equals(file)) {
			this.file = file;
		}

		this.widgetsXslt = widgetsXslt;
		// Any value other than "true", ignoring case, leaves help off; a null value throws here.
		if(activateHelp.equalsIgnoreCase("true")) {
			this.isHelpEnabled = true;
		}
		// Integer division truncates toward zero, so a +5:30 zone (19,800,000 ms) gives 5 and
		// -3:30 gives -3.
		this._timezoneOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 3600000;
	}

	protected void initRenderer() {
		LOG.log(Level.INFO,"Init Renderer inside XsltBpcTransform Class");
		InputStream xsltTemplateStream = null;
		try {
			// If the resource is missing, getResource returns null and openStream fails; that
			// failure is rethrown unchecked like the compile errors below.
			xsltTemplateStream = this.getClass().getResource("/xsl/" + this.file).openStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			// XmlHelper.getDocument closes the template stream once it has read it.
			Document xsltTemplate = XmlHelper.getDocument(xsltTemplateStream);

			if (widgetsXslt != null) {
				widgetParams = new HashSet<String>();

				Element widgetsRoot = XmlHelper.parseTextAsElement(widgetsXslt);
				Map<String, String> namespaces = XmlHelper.getNamespaces(widgetsRoot);
				for (Map.Entry<String, String> entry : namespaces.entrySet()) {
					// A widget namespace is copied onto the stylesheet root only when the prefix
					// is not already bound there, so the template's own bindings win on a clash.
					if (xsltTemplate.getRootElement().getNamespaceForPrefix(entry.getKey()) == null) {
						xsltTemplate.getRootElement().add(DocumentHelper.createNamespace(entry.getKey(), entry.getValue()));
					}
				}
				List<Element> elements = widgetsRoot.elements();
				for (Element element : elements) {
					if(element.getName().equals("param")) {
						// Each widget xsl:param is detached from the widgets tree and inserted
						// after the root's first child element. Because every later param also
						// goes to index 1, params end up in reverse of their widget order.
						xsltTemplate.getRootElement().elements().add(1, (Element)element.detach());
						String name = element.attributeValue("name");
						// The "initData" and "jumpData" prefixes are both eight characters, which
						// render relies on when it takes substring(0, 8) as the "a" query value.
						if(name.startsWith("initData") || name.startsWith("jumpData")) {
							widgetParams.add(name);	
						}
					} else {
						// Any widget element other than a param is appended after all existing
						// template content.
						xsltTemplate.getRootElement().add((Element) element.detach());
					}
					
				}
			}

			DocumentSource source = new DocumentSource(xsltTemplate);
			Processor p = new Processor(false);
	        XsltCompiler compiler = p.newXsltCompiler();
	        // The merged dom4j tree is compiled directly, so the template is never serialized back
	        // to text.
	        templates = compiler.compile(source);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Exceptions are logged and rethrown unchecked, so the caller does not use the partial output
	 * a failed transformation can leave in taskFormContentOutStream.
	 */
	public void render(InputStream in, final OutputStream taskFormContentOutStream, HttpServletRequest request, String id, String instanceId, String action, String webApplicationId, String webAppIdentifier, String includeCss, String includeScript, String bpcComponentId) {

		try {
			String delimiter = "&";

			if (templates == null) {
				// Compiles the stylesheet lazily on the first render of this instance.
				initRenderer();
			}

			XsltTransformer transformer = templates.load();
			
			//Config Settings
			ModuleInstance webAppModuleInstance = InubitWebAppModule.getInstance().getModuleInstance(instanceId);
			Boolean sanitizeHtml = true;
			if (webAppModuleInstance != null) {
				// When no module instance matches instanceId, sanitizeHtml keeps its default of
				// true.
				sanitizeHtml = (Boolean) webAppModuleInstance.getConfiguration().getSetting("sanitizeHtml").getValue();
			}
			
			// With servletPath "/app", instance "m1", application "w1", help off, component "c",
			// identifier "a\b" and lang "en", this gives
			// "/app/bpc-inubitwebapp/submit/m1/w1?activateHelp=false&bpcComponentId=c&WebAppIdentifier=a/b&lang=en".
			// The regex "\\\\" matches one backslash.
			String actionURL = request.getServletPath() + 
								"/bpc-inubitwebapp/submit/" + instanceId + "/" + webApplicationId + "?activateHelp=" + this.isHelpEnabled 
								+ "&bpcComponentId=" + bpcComponentId + "&WebAppIdentifier=" + webAppIdentifier.replaceAll("\\\\", "/") + "&lang="+ request.getParameter("lang");

			transformer.setParameter(new QName("sanitizeHtml"), new XdmAtomicValue(sanitizeHtml));
			transformer.setParameter(new QName("actionURL"), new XdmAtomicValue(actionURL));
			transformer.setParameter(new QName("webFormName"), new XdmAtomicValue(webAppIdentifier.replaceAll("\\\\", "/")));
			transformer.setParameter(new QName("moduleType"), new XdmAtomicValue(MODULETYPE));
			transformer.setParameter(new QName("moduleResourcePath"), new XdmAtomicValue(RESOURCEPATH));
			transformer.setParameter(new QName("moduleId"), new XdmAtomicValue(instanceId));
			
			transformer.setParameter(new QName("bpcComponentId"), new XdmAtomicValue(bpcComponentId));

			String inubitProxy = request.getServletPath() + "/bpc-inubitwebapp/inubit-proxy/" + instanceId + "/" + webApplicationId;
			transformer.setParameter(new QName("inubitProxy"), new XdmAtomicValue(inubitProxy));

			String customJsCssPath = request.getServletPath() + "/bpc-inubitwebapp/" + instanceId + "/" + webApplicationId + "/resources";
			transformer.setParameter(new QName("customJsCssPath"), new XdmAtomicValue(customJsCssPath));

			ModuleInstance moduleInstance = InubitWebAppModule.getInstance()
					.getModuleInstance(instanceId);
			if (null != moduleInstance) {
				// repositoryURL is set only when the module instance exists and it has a non-null
				// proxyId setting.
				String proxyId = (String) moduleInstance.getConfiguration()
						.getSetting("proxyId").getValue();
				if (null != proxyId) {
					// TODO check if the bpc-httpproxy exist..
					String repositoryURL = request.getServletPath() + "/bpc-httpproxy/httpProxy/"
							+ proxyId + "/ibis/servlet/Repository/";
					transformer.setParameter(
							new QName("repositoryURL"),
							new XdmAtomicValue(repositoryURL));

				}
			}
			transformer.setParameter(new QName("instanceId"), new XdmAtomicValue(instanceId));
			transformer.setParameter(new QName("includeCss"), new XdmAtomicValue(Boolean.parseBoolean(includeCss)));
			transformer.setParameter(new QName("includeScript"), new XdmAtomicValue(Boolean.parseBoolean(includeScript)));
			
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			// Adding the current millisecond time gives a name such as "m1_<millis>" that differs
			// between renders of the same instance.
			String scriptFileName = instanceId+"_"+timestamp.getTime();
			transformer.setParameter(new QName("scriptFileName"), new XdmAtomicValue(scriptFileName));
			
			String ns = generateNameSpace(instanceId);
			transformer.setParameter(new QName("ns"), new XdmAtomicValue(ns));

			// Adds the fixed portlet styling classes plus task, time and locale parameters;
			// delimiter becomes the "postfix" parameter.
			setConformanceParameters(request, id, transformer, delimiter);

			// Add model payload
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// The payload parser is namespace aware and skips external entities, matching the
			// dom4j readers in XmlHelper.
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			Source source = new SAXSource(xmlReader, new InputSource(in));
			
			if (widgetParams != null) {
				for (String param : widgetParams) {
                    // Gives each recorded widget param a template URL whose "a" value is the
                    // param's first eight characters. For example "jumpDataX" yields "a=jumpData"
                    // plus ISJump=true and the namespace prefix, and every URL ends with an empty
                    // "widget=".
                    String url = request.getServletPath() + "/" + 
                    		"bpc-inubitwebapp/widget/widgetTemplate/" + id + "?instanceId=" + instanceId + "&a=" + param.substring(0, 8);
                    if(param.contains("jumpData")) {
                    	url += "&ISJump=true&ns=" + ns;
                    }
                    url += "&widget=";
					transformer.setParameter(new QName(param), new XdmAtomicValue(url));
				}

			}

			// Holds the xsl:result-document outputs, keyed by URL-decoded href, so "widgets" and
			// "errorPostfix" can be read back after the transform.
			final HashMap<String, ByteArrayOutputStream> outputs = new HashMap<String, ByteArrayOutputStream>();

			Processor p = new Processor(false);
			Serializer result = p.newSerializer(taskFormContentOutStream);
			// Relative result-document hrefs resolve against a "temp" file URI in the working
			// directory.
			result.setDestinationBaseURI(new File("temp").toURI());
			XsltController xsltController = transformer.getUnderlyingController();
			xsltController.setResultDocumentResolver(new StandardResultDocumentResolver() {
				@Override
				public Receiver resolve(XPathContext context, String href, String baseUri, SerializationProperties properties)
						throws XPathException {

					// The standard resolver writes the secondary document to its resolved
					// location. The proxy below reads that file back only after close, when it has
					// been fully written.
					Receiver result = super.resolve(context, href, baseUri, properties);

					return new ProxyReceiver(result) {
						@Override
						public void close() throws XPathException {
							super.close();
							try {
								// Resolves href against the base URI to find the written file. A
								// read failure is only logged, so that output is then missing from
								// the map.
								URL url = new URL(new URL(baseUri), href);
								byte[] outByte = IOUtils.toByteArray(url.toURI());
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								out.write(outByte);
								outputs.put(URLDecoder.decode(href, "UTF-8"), out);
							} catch (URISyntaxException | IOException e) {
								LOG.log(Level.SEVERE, e.getMessage());
							}
						}
					};
				}
			});
			

			transformer.setSource(source);
			transformer.setDestination(result);

			// Run transformation
			transformer.transform();

			// write widget metadata
			ByteArrayOutputStream widgetMetaData = outputs.get("widgets");
			if (widgetMetaData != null) {
				// Each child element of the widgets output becomes a session attribute named by
				// its name attribute, holding its jump attribute. A later duplicate name
				// overwrites the earlier one.
				Element widgets = XmlHelper.getDocument(new ByteArrayInputStream(widgetMetaData.toByteArray())).getRootElement();				
				List<Element> widgetElements = widgets.elements();

				HashMap<String, String> widgetsMap = new HashMap<String, String>(widgetElements.size());
				for (Element widget : widgetElements) {
					String name = widget.attributeValue("name");
					String jump = widget.attributeValue("jump");
					widgetsMap.put(name, jump);
					
					request.getSession().setAttribute(name, jump);
				}

			}

			ByteArrayOutputStream errorPostfixStream = outputs.get("errorPostfix");
			// An errorPostfix output is only logged; render still returns normally after writing
			// the main output.
			if (errorPostfixStream != null) {
				LOG.log(Level.SEVERE, "Error while rendering");
			}

		} catch (Exception ex) {
			LOG.log(Level.SEVERE, "error in render method", ex);
			// The finally block below only logs and runs whether or not this exception is thrown.
			throw new RuntimeException(ex);
		} finally {
			LOG.log(Level.INFO, "Inside finally block of render method");
		}
	}

	/**
	 * Sets fixed CSS class names for each form control type, together with per-call values. The
	 * taskId argument is used for form, taskName, appId and nextTaskId.
	 */
	private void setConformanceParameters(HttpServletRequest request, String taskId, XsltTransformer transformer, String delimiter) {
		// Portlet parameter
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

		// "time" is the current milliseconds as a string, unlike the numeric timeZoneOffset
		// parameter.
		transformer.setParameter(new QName("time"), new XdmAtomicValue(Long.toString(System.currentTimeMillis())));
		transformer.setParameter(new QName("portlet"), new XdmAtomicValue("true"));
		transformer.setParameter(new QName("lang"), new XdmAtomicValue(request.getParameter("lang")));
		transformer.setParameter(new QName("taskName"), new XdmAtomicValue(taskId));
		transformer.setParameter(new QName("webApp"), new XdmAtomicValue(false));
		// Passes help as the string "true" or "false", while other flags such as webApp and ng are
		// boolean atomic values.
		transformer.setParameter(new QName("help"), new XdmAtomicValue("" + isHelpEnabled));

		// portlet informations
		transformer.setParameter(new QName("includeTasklist"), new XdmAtomicValue(false));
		transformer.setParameter(new QName("timeZoneOffset"), new XdmAtomicValue(_timezoneOffset));
		transformer.setParameter(new QName("portletId"), new XdmAtomicValue("taskliste"));
		transformer.setParameter(new QName("targetPortletId"), new XdmAtomicValue("taskliste"));
		transformer.setParameter(new QName("appId"), new XdmAtomicValue(taskId));
		transformer.setParameter(new QName("ng"), new XdmAtomicValue(true));
		transformer.setParameter(new QName("nextTaskId"), new XdmAtomicValue(taskId));
	}
}
