/*
 * Rewrites the OpenAPI model that CXF's OpenApiFeature generates so that it follows this
 * platform's conventions. On the first customize call, each operation is matched to its JAX-RS
 * resource method through the operation's first tag, its HTTP verb and its path. That method's
 * OperationDescription and auth annotations then set the summary, the description, a security
 * requirement and x-bpc-auth extensions. On every call, the server list is replaced by one URL
 * built from the core module's frontend URL, "cxf" and the JAX-RS server prefix. The tag-to-class
 * map is built in the constructor, and onStartup must run before customize because the module
 * manager tracker used for the URL is created there.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.util.AsciiDocToMarkdownUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import org.apache.cxf.jaxrs.openapi.OpenApiCustomizer;
import org.apache.cxf.jaxrs.openapi.OpenApiFeature;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.BundleContext;

public class BpcOpenApiCustomizer extends OpenApiCustomizer {
	
	private static final Logger LOGGER = LogManager.getLogger(BpcOpenApiCustomizer.class);

	private final String jaxrsServerPrefix;
	private final String serverDescription;
	private final OpenApiFeature openApiFeature;
	private BundleContext bundleContext = null;
	private BpcServicesTracker<ModuleManager> moduleManagerTracker;
	private HashMap<String, List<Class<?>>> tagClassMap;
	/**
	 * Guards the decoration pass: that pass appends to descriptions and adds security items, so
	 * running it twice on the same model would repeat the auth text.
	 */
	private boolean isEndpointDecorationDone = false;

	public final static String ERR_NO_BPC_AUTH_ANNOTATION = "The endpoint does not have any Bpc-Authentication annotation. Use at least @BpcEndpoint.";
	public final static String ERR_MORE_THAN_ONE_BPC_AUTH_ANNOTATION = "The endpoint uses multiple Bpc-Authentication annotations. This is not supported.";
	public final static String ERR_ENDPOINT_FOR_OPENAPI_OPERATION_NOT_FOUND = "No endpoint method found for OpenApi operation.\\nMaybe the OpenApiFeature is not configured correctly in the blueprint context.xml?";
	public final static String ERR_AMBIGUOUS_ENDPOINT_MATCH = "Multiple endpoint methods match the openapi operation";


	private static final String DESC_AUTH_TITLE_MARKDOWN = "Authentication";
	private static final String DESC_AUTH_USER_SESSION_NEEDED = "A session cookie or API key is needed.";
	private static final String DESC_AUTH_USER_SESSION_ROLE_NEEDED = "A session cookie or API key with role '%s' is needed.";
	private static final String DESC_AUTH_USER_SESSION_RIGHT_NEEDED = "A session cookie or API key with right '%s' is needed.";
	private static final String DESC_AUTH_USER_SESSION_ROLE_OR_RIGHT_NEEDED = "A session cookie or API key with role '%s' or right '%s' is needed.";

	

	public BpcOpenApiCustomizer(BundleContext bundleContext, OpenApiFeature openApiFeature, String jaxrsServerPrefix, String serverDescription) {
		LOGGER.info("BpcOpenApiCustomizer bundleContext={}", bundleContext);
		this.bundleContext = bundleContext;
		this.openApiFeature = openApiFeature;
		this.jaxrsServerPrefix = jaxrsServerPrefix;
		this.serverDescription = serverDescription;
		initTagClassMap();
	}


	public void onStartup() {
		LOGGER.info("onStartup");
		moduleManagerTracker = new BpcServicesTracker<ModuleManager>(bundleContext, ModuleManager.class);
	}


	public void onShutdown() {
		LOGGER.info("onShutdown");
		BpcServicesTracker.stopAll(this);
	}
	


	@Override
	public void customize(OpenAPI oas) {
		if(!isEndpointDecorationDone) {
			customizeEndpointDecoration(oas);
			isEndpointDecorationDone = true;
		}
		
		// Finish
		customizeServerURLs(oas);
	}
	


	private void customizeServerURLs(OpenAPI oas) {
		List<Server> servers = oas.getServers();
		if (servers != null && ! servers.isEmpty()) {
			// Any servers CXF put into the model are dropped, so the single computed entry below
			// is the only one.
			servers.clear();
		}

		// An empty string comes back when the core module cannot be reached, and the fallback '/'
		// then yields a root-relative URL.
		String bpcBaseUrl = getBpcBaseUrl();
		if (StringUtil.isNullOrEmpty(bpcBaseUrl)) {
			bpcBaseUrl = "/";
		}
		// Joins the base, the fixed segment 'cxf' and the server prefix with '/', giving a URL of
		// the form <base>/cxf/<prefix>.
		String serverUrl = StringUtil.glue(StringUtil.glue(bpcBaseUrl, "cxf", '/'), jaxrsServerPrefix, '/');

		Server oaServer = new Server();
		oaServer.setUrl(serverUrl);
		if (!StringUtil.isNullOrEmpty(serverDescription)) {
			oaServer.setDescription(serverDescription);
		}
		oas.addServersItem(oaServer);
	}



	private void customizeEndpointDecoration(OpenAPI oas) {
		Paths paths = oas.getPaths();
		if (paths == null) {
			return; // no paths defined
		}

		// update each path + operations in path
		paths.forEach(this::updateOperationsForPathItem);
	}



	/**
	 * Each of the seven HTTP verbs is tried separately; the annotation class passed along is what
	 * the resource method must carry to match.
	 */
	private void updateOperationsForPathItem(String path, PathItem pathItem) {
        // we only customize operations that already exist

		// collect all operation objects of this path
		updateOperationInfo(path, pathItem.getGet(), GET.class);
		updateOperationInfo(path, pathItem.getPost(), POST.class);
		updateOperationInfo(path, pathItem.getPut(), PUT.class);
		updateOperationInfo(path, pathItem.getDelete(), DELETE.class);
		updateOperationInfo(path, pathItem.getHead(), HEAD.class);
		updateOperationInfo(path, pathItem.getOptions(), OPTIONS.class);
		updateOperationInfo(path, pathItem.getPatch(), PATCH.class);
    }



	private void updateOperationInfo(String path, Operation swaggerOperation, Class<? extends Annotation> httpAnnotClass) {
		// s operation is null = not in specification for that path
		if(swaggerOperation == null) {
            return;
        }

		// A missing match is only logged, and the operation keeps whatever CXF generated.
		Method method = getEndpointMethod(path, swaggerOperation, httpAnnotClass);
        if (method == null) { // no method found
			LOGGER.error("No endpoint method found for OpenApi operation.\\nMaybe the OpenApiFeature is not configured correctly in the blueprint context.xml? - Path: {} {}", httpAnnotClass.getSimpleName(), path);
			return;
		}

		// The description is set first because the auth step appends to it; in the reverse order
		// the annotation description would replace the auth text.
		updateOperationDescription(swaggerOperation, method);
		decorateEndpointAuthInfo(swaggerOperation, method);
	}



	/**
	 * Only non-empty annotation values overwrite the generated text, so an annotation with just a
	 * summary leaves the existing description in place.
	 */
	private void updateOperationDescription(Operation swaggerOperation, Method opMethod) {
		de.solnotor.bpc.jaxrs.OperationDescription descriptionAnnotation = opMethod.getAnnotation(de.solnotor.bpc.jaxrs.OperationDescription.class);
		if(descriptionAnnotation == null) {
			return;
		}

		// Summary
		String summary = descriptionAnnotation.summary();
		if(!StringUtil.isNullOrEmpty(summary)) {
			swaggerOperation.setSummary(summary);
		}
		
		// Description
		String description = descriptionAnnotation.description();
		if (!StringUtil.isNullOrEmpty(description)) {
			String markdownDescription = AsciiDocToMarkdownUtil.convertToMarkdown(description);
			swaggerOperation.setDescription(markdownDescription);
		}
	}



	private void decorateEndpointAuthInfo(Operation swaggerOperation, Method opMethod) {
		SecurityRequirement authRequirement = new SecurityRequirement();
		authRequirement.addList("apiKey");

		int nAuthAnnotations = 0;

		if(opMethod.isAnnotationPresent(BpcUserSessionRequired.class)) {
			swaggerOperation.addSecurityItem(authRequirement);
			extendOperationDescription(swaggerOperation, 
				DESC_AUTH_USER_SESSION_NEEDED, DESC_AUTH_TITLE_MARKDOWN
			);
			nAuthAnnotations++;
		}
		if(opMethod.isAnnotationPresent(BpcRoleRequired.class)) {
			BpcRoleRequired roleAnnot = opMethod.getAnnotation(BpcRoleRequired.class);
			swaggerOperation.addSecurityItem(authRequirement);
			swaggerOperation.addExtension("x-bpc-auth-role-needed", roleAnnot.role());
			extendOperationDescription(swaggerOperation, 
				String.format(DESC_AUTH_USER_SESSION_ROLE_NEEDED, roleAnnot.role()), DESC_AUTH_TITLE_MARKDOWN
			);
			nAuthAnnotations++;
		}
		if(opMethod.isAnnotationPresent(BpcRightRequired.class)) {
			BpcRightRequired rightAnnot = opMethod.getAnnotation(BpcRightRequired.class);	
			swaggerOperation.addSecurityItem(authRequirement);	
			swaggerOperation.addExtension("x-bpc-auth-right-needed", rightAnnot.right());
			extendOperationDescription(swaggerOperation, 
				String.format(DESC_AUTH_USER_SESSION_RIGHT_NEEDED, rightAnnot.right()), 
				DESC_AUTH_TITLE_MARKDOWN
			);
			nAuthAnnotations++;
		}
		if(opMethod.isAnnotationPresent(BpcRoleOrRightRequired.class)) {
			BpcRoleOrRightRequired roleOrRightAnnot = opMethod.getAnnotation(BpcRoleOrRightRequired.class);	
			swaggerOperation.addSecurityItem(authRequirement);	
			HashMap<String,String> roleRightHashMap = new HashMap<>();
			roleRightHashMap.put("role", roleOrRightAnnot.role());
			roleRightHashMap.put("right", roleOrRightAnnot.right());
			// This extension carries both values as one object with the keys 'role' and 'right'.
			swaggerOperation.addExtension("x-bpc-auth-right-or-role-needed", roleRightHashMap);
			
			String description = String.format(DESC_AUTH_USER_SESSION_ROLE_OR_RIGHT_NEEDED, roleOrRightAnnot.role(), roleOrRightAnnot.right());
			extendOperationDescription(swaggerOperation, description, DESC_AUTH_TITLE_MARKDOWN);
			nAuthAnnotations++;
		}
		if(opMethod.isAnnotationPresent(BpcHardcodedBasicAuthentication.class)) {
			nAuthAnnotations++;
		}
		if(opMethod.isAnnotationPresent(BpcEndpoint.class)) {
			// an explicit annotation was used
			nAuthAnnotations++;
		}
		
		// Wrong counts are only logged; the operation is still emitted with whatever was added
		// above.
		if(nAuthAnnotations == 0) {
			// no auth info was defined for this endpoint
			LOGGER.error("{} - Method: {}", ERR_NO_BPC_AUTH_ANNOTATION, opMethod.getName());

		} else if(nAuthAnnotations > 1) {
			// multiple auth info was defined for this endpoint
			LOGGER.error("{} - Method: {}", ERR_MORE_THAN_ONE_BPC_AUTH_ANNOTATION, opMethod.getName());
		}
	}



	/**
	 * With no existing description, the text is set alone and the title is dropped; otherwise a
	 * blank line, the bolded title and another blank line precede it. Example: 'Lists users.' plus
	 * the title 'Authentication' becomes 'Lists users.\n\n**Authentication**\n\nA session cookie
	 * or API key is needed.'
	 */
	private void extendOperationDescription(Operation swaggerOperation, String additionalDescription, String title) {
		String opDescription = swaggerOperation.getDescription();
		if(StringUtil.isNullOrEmpty(opDescription)) {
			swaggerOperation.setDescription(additionalDescription);
			return;
		}

		String textToAdd;
		if (StringUtil.isNullOrEmpty(title)) {
			textToAdd = additionalDescription;
		} else {
			textToAdd = "**" + title.trim() + "**\n\n" + additionalDescription;
		}
		opDescription += "\n\n" + textToAdd;
		swaggerOperation.setDescription(opDescription);
	}



	/**
	 * Resolution uses only the first tag: its classes are tried in list order, and the first class
	 * with a verb-and-path match wins. Null is returned when the operation has no tags, when the
	 * tag maps to no class, or when no class matches.
	 */
	private Method getEndpointMethod(String path, Operation swaggerOperation, Class<? extends Annotation> httpAnnotClass) {
		if (swaggerOperation == null) {
			return null;
		}
		
		List<String> opTagList = swaggerOperation.getTags();
		if (opTagList == null || opTagList.isEmpty()) {
			return null;
		}
		if(opTagList.size() > 1) {
			LOGGER.warn("The operation '{}' has defined more than one tag. Only the first is considered to find the corresponding method.", swaggerOperation.getOperationId());
		}
		String tagName = opTagList.get(0);

		List<Class<?>> classes = this.tagClassMap.get(tagName);
		if (classes == null || classes.isEmpty()) {
			return null; // No classes found for the given tag name
		}

		for (Class<?> clazz : classes) {
			try {

				Path pathAnnot = clazz.getAnnotation(Path.class);
				// Parameter regexes are stripped from the class path so that it compares equal to
				// OpenAPI's '{name}' form; a class without @Path counts as root.
				String classPath = (pathAnnot != null) ? simplifyPathValues(pathAnnot.value()) : "/";

				// getDeclaredMethods covers only methods declared on the class itself, not
				// inherited ones.
				Method[] methods = clazz.getDeclaredMethods();
				Method method = findEndpointMethodFromClass(path, classPath, methods, swaggerOperation.getOperationId(), httpAnnotClass);
				if(method == null) {
					continue; // try next class
				}
				return method; // found the method
			} catch (Exception ex) {
				// An ambiguous match thrown by findEndpointMethodFromClass lands here; it is
				// logged and the next class is tried.
				LOGGER.warn("Class not found: {}", ex.getMessage());
			}
		}

		// No matching method found in any of the classes
		return null;
	}



	private Method findEndpointMethodFromClass(String operationPath, String classPath, Method[] methods, String methodName, Class<? extends Annotation> httpAnnotClass) throws Exception {
		// glue edges with '/'
		String finalClassPath = StringUtil.glue("/", classPath, '/');
		String finalOperationPath = StringUtil.glue("/", operationPath, '/');

		List<Method> methodMatches = Arrays.stream(methods)
			.filter(m -> m.getAnnotation(httpAnnotClass) != null)
			.filter(m -> {
				Path mPath = m.getAnnotation(Path.class);
				String methodPathValue = (mPath != null) ? simplifyPathValues(mPath.value()) : "/";
				// Assert: both are absolute paths, e.g. '/users/{id}'
				return StringUtil.glue(finalClassPath, methodPathValue, '/').equals(finalOperationPath);
			})
			.toList();
	
		// Two methods with the same verb and path in one class throw, rather than one of them
		// being picked.
		if (methodMatches.size() > 1) {
			LOGGER.error("{} - Path: {}", ERR_AMBIGUOUS_ENDPOINT_MATCH, operationPath);
			throw new Exception(String.format("Ambiguous method matches for Operation %s ('%s').", operationPath, methodName));
		}

		return methodMatches.isEmpty() ? null : methodMatches.get(0);
    }


	/**
	 * Delete all param definitions in the path of the annotation
	 */
	private static String simplifyPathValues(String input) {
        // Pattern to match strings in curly braces
        Pattern pattern = Pattern.compile("\\{(\\w+): [^{}\\n\\r]*\\}");

        // Matcher to apply the pattern to the input string
        Matcher matcher = pattern.matcher(input);

        // StringBuffer to store the result
        StringBuffer result = new StringBuffer();

        // Iterate over matches and keep only the parameter name inside curly braces
        while (matcher.find()) {
            // Only '{name: regex}' with a space after the colon is rewritten, and the regex may
            // not contain braces or line breaks. So '{id: [0-9]+}' becomes '{id}', while
            // '{id:[0-9]+}' and '{id: \d{3}}' stay unchanged. Group 1 holds only word characters,
            // so the replacement string contains no '$' or '\' for appendReplacement to interpret.
            matcher.appendReplacement(result, "{" + matcher.group(1) + "}");
        }

        // Append the remaining part of the input string
        matcher.appendTail(result);

        return result.toString();
    }


	/**
	 * Runs from the constructor, so the feature's resource classes must already be set when this
	 * customizer is created. Class.forName loads with this class's class loader, and names it
	 * cannot load are skipped with a warning.
	 */
	private void initTagClassMap() {
		tagClassMap = new HashMap<>();

		Set<String> classNames = openApiFeature.getResourceClasses();
		if(classNames == null) {
			return;
		}

		for (String className : classNames) {
			try {
				Class<?> clazz = Class.forName(className);

				// getAnnotationsByType also returns repeated @Tag annotations, so each of them
				// registers the class.
				for (Tag tag : clazz.getAnnotationsByType(Tag.class)) {
					String tagName = tag.name();
					if (!StringUtil.isNullOrEmpty(tagName)) {
						if (!tagClassMap.containsKey(tagName)) {
							tagClassMap.put(tagName, new ArrayList<Class<?>>());
						}
						tagClassMap.get(tagName).add(clazz);
					}
				}
				
			} catch (ClassNotFoundException e) {
				LOGGER.warn("Cannot find class {} registered in OpenAPI feature for {}", className, jaxrsServerPrefix);
			}
		}
	}


	private String convertToMarkdownDescription(String description) {
		return description;
	}


	/**
	 * Requires onStartup to have created moduleManagerTracker. A missing service or module yields
	 * an empty string, which customizeServerURLs turns into '/'.
	 */
	private String getBpcBaseUrl() {
		try {
			CoreModule coreModule = getCoreModule();
			return coreModule.getBpcFrontendUrl();
		} catch (ServiceNotFoundException | ModuleNotFoundException e) {
			LOGGER.error("Exception while getting Core Module", e);
			return "";
		}
	}

	
	/**
	 * Looks up the module registered under the id '_core' and casts it; a module of another type
	 * under that id would throw ClassCastException.
	 */
	private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
		return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
	}
}
