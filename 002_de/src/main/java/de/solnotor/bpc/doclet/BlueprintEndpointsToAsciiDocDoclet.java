/*
 * Generates AsciiDoc pages for the JAX-RS endpoint classes that an OSGi blueprint file registers.
 * The javadoc tool calls init first, then hands option values to the process callbacks from
 * getSupportedOptions, which store them in osgiBlueprintFile and destDir, and finally calls run,
 * which needs both to be set. run asks OSGiBlueprintExtractor for a map from class name to server
 * address. It then builds one ApiInfo per included class found in that map through getApiInfo,
 * which turns each HTTP-annotated method into an EndpointInfo. Finally it writes one file per
 * ApiInfo plus an apis.adoc overview through AsciiDocGenerator.
 */
package de.solnotor.bpc.doclet;

import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.util.DocTrees;

import de.solnotor.bpc.core.utils.StringUtil;
import de.solnotor.bpc.doclet.annotations.AsciiDocFilename;
import de.solnotor.bpc.doclet.annotations.AsciiDocTitle;
import de.solnotor.bpc.jaxrs.BpcRightRequired;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcRoleRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

import static javax.tools.Diagnostic.Kind.ERROR;
import static javax.tools.Diagnostic.Kind.NOTE;

/**
 * This is a Doclet implementation which generates AsciiDoc files for the REST interfaces of BPC related projects.
 */
@SuppressWarnings("WeakerAccess")
public class BlueprintEndpointsToAsciiDocDoclet implements Doclet {

    /**
     * Reporter received in init; every later note and error goes through it, so run depends on
     * init having been called first.
     */
    private Reporter log;

    /**
     * These two fields are set only by the option process callbacks and stay null until the
     * matching option is given, which run checks before doing any work.
     */
    private String osgiBlueprintFile;
    private File destDir;

    @Override
    public void init(Locale locale, Reporter log) {
        log.print(NOTE, "Doclet using locale: " + locale);
        this.log = log;
    }

    @Override
    public String getName() {
        return "OSGi Blueprint endpoints to AsciiDoc";
    }

    @Override
    public Set<? extends Option> getSupportedOptions() {

        // Each option takes exactly one argument, and the short and long names map to the same
        // option; javadoc passes that argument to process, which stores it in the field that run
        // reads.
        Option[] options = {
                new Option() {

                    @Override
                    public List<String> getNames() {
                        return Arrays.asList("-osgiblueprintfile", "--osgi-blueprint-file");
                    }

                    @Override
                    public String getDescription() {
                        return "Path to the OSGI blueprint xml file";
                    }

                    @Override
                    public int getArgumentCount() {
                        return 1;
                    }

                    @Override
                    public Kind getKind() {
                        return Option.Kind.STANDARD;
                    }

                    @Override
                    public String getParameters() {
                        return "filepath";
                    }

                    @Override
                    public boolean process(String opt, List<String> arguments) {
                        // Reads only the first argument, which the argument count of 1 guarantees
                        // exists; returning true tells javadoc the option was accepted.
                        osgiBlueprintFile = arguments.get(0);
                        return true;
                    }
                },
                new Option() {

                    @Override
                    public List<String> getNames() {
                        return Arrays.asList("-destdir", "--dest-dir");
                    }

                    @Override
                    public String getDescription() {
                        return "Path to the destination directory";
                    }

                    @Override
                    public int getArgumentCount() {
                        return 1;
                    }

                    @Override
                    public Kind getKind() {
                        return Option.Kind.STANDARD;
                    }

                    @Override
                    public String getParameters() {
                        return "directory";
                    }

                    @Override
                    public boolean process(String option, List<String> arguments) {
                        // The directory is neither created nor checked here; if it does not exist,
                        // each later file write fails on its own and is only logged.
                        destDir = new File(arguments.get(0));
                        return true;
                    }
                }
        };
        return new HashSet<>(Arrays.asList(options));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.RELEASE_11;
    }

    @Override
    public boolean run(DocletEnvironment docEnv) {

        // Returns false before any parsing or writing, which makes the javadoc run fail with the
        // logged error.
        if (osgiBlueprintFile == null) {
            log.print(ERROR, "Path to OSGi blueprint file not set");
            return false;
        }
        log.print(NOTE, "osgi-blueprint-file: " + osgiBlueprintFile);

        if (destDir == null) {
            log.print(ERROR, "Destination directory not set");
            return false;
        }

        log.print(NOTE, "Using destination dir: " + destDir);

        OSGiBlueprintExtractor osgiBlueprintExtractor = new OSGiBlueprintExtractor(new File(osgiBlueprintFile));
        // On a read or parse failure, the extractor prints the stack trace and returns an empty
        // map; then no class matches and the overview is written from an empty list.
        Map<String, String> registeredOSGiBlueprintAPIs = osgiBlueprintExtractor.getAPIs();
        for (String osgiBlueprintApiClass : registeredOSGiBlueprintAPIs.keySet()) {
            log.print(NOTE, "Found OSGi blueprint API: " + osgiBlueprintApiClass + " = " + registeredOSGiBlueprintAPIs.get(osgiBlueprintApiClass));
        }

        // Per-class files are written before the overview, and a failed write of one file is
        // logged without stopping the others.
        List<ApiInfo> apiInfos = getApiInfos(docEnv, registeredOSGiBlueprintAPIs);
        for (ApiInfo apiInfo : apiInfos) {
            writeApiInfoToFile(apiInfo);
        }
        writeApisOverviewFile(apiInfos);

        return true;
    }

    /**
     * Keeps included types whose kind counts as a class (isClass also accepts enums) and whose
     * fully qualified name is a key in the blueprint map. Interfaces never match, so endpoints are
     * documented from the implementation class named by the blueprint bean.
     */
    private List<ApiInfo> getApiInfos(DocletEnvironment docEnv, Map<String, String> registeredOSGiBlueprintEndpoints) {

        List<ApiInfo> apiInfos = new ArrayList<>();

        DocTrees docTrees = docEnv.getDocTrees();

        for (TypeElement t : ElementFilter.typesIn(docEnv.getIncludedElements())) {

            if (t.getKind().isClass()) {
                String className = t.getQualifiedName().toString();

                if (registeredOSGiBlueprintEndpoints.containsKey(className)) {

                    log.print(NOTE, "Creating AsciiDoc for " + t.getKind() + ":" + className);

                    String jaxrsServerAddress = registeredOSGiBlueprintEndpoints.get(className);

                    // The fixed "/cxf" prefix is placed in front of the blueprint server address
                    // for every endpoint of every class.
                    ApiInfo apiInfo = getApiInfo(docTrees, className, "/cxf", jaxrsServerAddress, t);
                    if (apiInfo != null) {
                        apiInfos.add(apiInfo);
                    }
                }
            }
        }
        return apiInfos;
    }

    /**
     * Builds the ApiInfo for one class. Title and file name come from the AsciiDoc annotations
     * when present and are otherwise left to ApiInfo, and the description comes from the class
     * Javadoc body. It then walks only the members declared in this class, so inherited methods
     * are not visited, and only methods with an HTTP verb annotation become endpoints.
     */
    public ApiInfo getApiInfo(DocTrees docTrees, String className, String pathPrefix, String jaxrsServerAddress, TypeElement classTypeElement) {

        ApiInfo apiInfo = new ApiInfo(className);

        AsciiDocTitle asciiDocTitleAnnotation = classTypeElement.getAnnotation(AsciiDocTitle.class);
        if (asciiDocTitleAnnotation != null) {
            apiInfo.setTitle(asciiDocTitleAnnotation.value());
        }
        AsciiDocFilename asciiDocFilename = classTypeElement.getAnnotation(AsciiDocFilename.class);
        if (asciiDocFilename != null) {
            apiInfo.setFileName(asciiDocFilename.value());
        }
        apiInfo.setDescription(getClassComment(docTrees, classTypeElement));

        // A missing class-level @Path gives an empty string rather than null, so no null ever
        // reaches StringUtil.glue below.
        String pathAnnotationValueOfJavaClass = getPathAnnotationValue(classTypeElement);

        for (Element element : classTypeElement.getEnclosedElements()) {
            if (element.getKind() == ElementKind.METHOD) {
                ExecutableElement methodElement = (ExecutableElement) element;
                String httpMethod = getHttpMethod(element);
                if (httpMethod != null) {

                    EndpointInfo endpointInfo = new EndpointInfo();

                    endpointInfo.setHttpMethod(httpMethod);

                    String pathAnnotationValueOfJavaMethod = getPathAnnotationValue(element);
                    // The path is built from four pieces in a fixed order: "/cxf", the server
                    // address, the class @Path, then the method @Path. StringUtil.glue joins each
                    // pair with '/', and those two results are then joined the same way.
                    String fullEndpointPath = StringUtil.glue(StringUtil.glue(pathPrefix, jaxrsServerAddress, '/'), StringUtil.glue(pathAnnotationValueOfJavaClass, pathAnnotationValueOfJavaMethod, '/'), '/');
                    // Pads the verb to eight characters so the log lines align; "GET" gets five
                    // spaces. The longest verb from getHttpMethod is "DELETE" with six characters,
                    // so the repeat count stays positive.
                    log.print(NOTE, httpMethod + " ".repeat(8 - httpMethod.length()) + fullEndpointPath);
                    endpointInfo.setEndpointPath(fullEndpointPath);
                    // These are null when the method itself has no @Consumes or @Produces, because
                    // class-level annotations are not consulted; hasConsumes and hasProduces
                    // handle the null.
                    endpointInfo.setConsumes(getConsumesAnnotationValue(element));
                    endpointInfo.setProduces(getProducesAnnotationValue(element));

                    DocCommentTree methodElementDocCommentTree = docTrees.getDocCommentTree(element);
                    if (methodElementDocCommentTree != null) {
                        // Keeps only the main body of the method Javadoc, joining its parts
                        // through toString with no separator; @param and @return are read
                        // separately below. Without a Javadoc comment the description stays null.
                        endpointInfo.setDescription(methodElementDocCommentTree.getFullBody().stream().map(Object::toString).collect(Collectors.joining()));
                    }

                    // Parameter
                    List<? extends VariableElement> methodParameters = methodElement.getParameters();
                    // Each parameter is tested against all three annotations independently, so a
                    // parameter that carries two of them is listed under both kinds. Parameters
                    // with none of them, such as a request body, are not listed at all.
                    for (VariableElement methodParameter : methodParameters) {
                        PathParam pathParamAnnotation = methodParameter.getAnnotation(PathParam.class);
                        if (pathParamAnnotation != null) {
                            String pathParamName = pathParamAnnotation.value();
                            // The description is found by matching the @param tag against the Java
                            // parameter name, not the JAX-RS name; for example,
                            // @QueryParam("user_id") String userId needs "@param userId".
                            String pathParamDescription = getMethodParameterComment(docTrees, methodElement, methodParameter);
                            String pathParamDefaultValue = getMethodParameterDefaultValue(methodParameter);
                            endpointInfo.addPathParam(new ParamInfo(pathParamName, pathParamDescription, pathParamDefaultValue));
                        }
                        QueryParam queryParamAnnotation = methodParameter.getAnnotation(QueryParam.class);
                        if (queryParamAnnotation != null) {
                            String queryParamName = queryParamAnnotation.value();
                            String queryParamDescription = getMethodParameterComment(docTrees, methodElement, methodParameter);
                            String queryParamDefaultValue = getMethodParameterDefaultValue(methodParameter);
                            endpointInfo.addQueryParam(new ParamInfo(queryParamName, queryParamDescription, queryParamDefaultValue));
                        }
                        FormParam formParamAnnotation = methodParameter.getAnnotation(FormParam.class);
                        if (formParamAnnotation != null) {
                            String formParamName = formParamAnnotation.value();
                            String formParamDescription = getMethodParameterComment(docTrees, methodElement, methodParameter);
                            String formParamDefaultValue = getMethodParameterDefaultValue(methodParameter);
                            endpointInfo.addFormParam(new ParamInfo(formParamName, formParamDescription, formParamDefaultValue));
                        }
                    }

                    // A role or right annotation below also sets requiresUserSession through the
                    // EndpointInfo setters, so the flag becomes true even without
                    // @BpcUserSessionRequired.
                    BpcUserSessionRequired bpcUserSessionRequired = element.getAnnotation(BpcUserSessionRequired.class);
                    if (bpcUserSessionRequired != null) {
                        endpointInfo.setRequiresUserSession(true);
                    }

                    BpcRoleRequired bpcRoleRequiredAnnotation = element.getAnnotation(BpcRoleRequired.class);
                    if (bpcRoleRequiredAnnotation != null) {
                        endpointInfo.setRequiredRole(bpcRoleRequiredAnnotation.role());
                    }

                    BpcRightRequired bpcRightRequiredAnnotation = element.getAnnotation(BpcRightRequired.class);
                    if (bpcRightRequiredAnnotation != null) {
                        endpointInfo.setRequiredRight(bpcRightRequiredAnnotation.right());
                    }

                    // This runs after the separate role and right checks, so when both kinds of
                    // annotation are present its values overwrite the ones already set.
                    BpcRoleOrRightRequired bpcRoleOrRightAnnotation = element.getAnnotation(BpcRoleOrRightRequired.class);
                    if (bpcRoleOrRightAnnotation != null) {
                        endpointInfo.setRequiredRole(bpcRoleOrRightAnnotation.role());
                        endpointInfo.setRequiredRight(bpcRoleOrRightAnnotation.right());
                    }

                    // Return
                    endpointInfo.setReturns(getMethodReturnComment(docTrees, methodElement));

                    apiInfo.addEndpointInfo(endpointInfo);
                }
            }
        }

        return apiInfo;
    }

    private String getMethodParameterDefaultValue(VariableElement methodParameter) {
        if (methodParameter != null) {
            DefaultValue defaultValueAnnotation = methodParameter.getAnnotation(DefaultValue.class);
            if (defaultValueAnnotation != null) {
                return defaultValueAnnotation.value();
            }
        }
        return null;
    }

    /**
     * Returns "" when the class has no Javadoc, whereas a method without Javadoc keeps a null
     * description.
     */
    private String getClassComment(DocTrees docTrees, TypeElement typeElement) {
        DocCommentTree commentTree = docTrees.getDocCommentTree(typeElement);
        if (commentTree != null) {
            return commentTree.getFullBody().stream().map(Object::toString).collect(Collectors.joining());
        }
        return "";
    }

    private String getMethodParameterComment(DocTrees docTrees, ExecutableElement methodElement, VariableElement methodParameter) {
        DocCommentTree commentTree = docTrees.getDocCommentTree(methodElement);
        if (commentTree != null) {
            List<? extends DocTree> blockTags = commentTree.getBlockTags();
            for (DocTree blockTag : blockTags) {
                if (blockTag.getKind().equals(DocTree.Kind.PARAM)) {
                    ParamTree paramTree = (ParamTree) blockTag;
                    if (paramTree.getName().getName().equals(methodParameter.getSimpleName())) {
                        return paramTree.getDescription().stream().map(Object::toString).collect(Collectors.joining());
                    }
                }
            }
        }
        return "";
    }

    private String getMethodReturnComment(DocTrees docTrees, ExecutableElement methodElement) {
        DocCommentTree commentTree = docTrees.getDocCommentTree(methodElement);
        if (commentTree != null) {
            List<? extends DocTree> blockTags = commentTree.getBlockTags();
            for (DocTree blockTag : blockTags) {
                if (blockTag.getKind().equals(DocTree.Kind.RETURN)) {
                    return ((ReturnTree) blockTag).getDescription().stream().map(Object::toString).collect(Collectors.joining());
                }
            }
        }
        return "";
    }

    private String[] getConsumesAnnotationValue(Element e) {
        Consumes annotation = e.getAnnotation(Consumes.class);
        if (annotation != null) {
            return annotation.value();
        } else {
            return null;
        }
    }

    private String[] getProducesAnnotationValue(Element e) {
        Produces annotation = e.getAnnotation(Produces.class);
        if (annotation != null) {
            return annotation.value();
        } else {
            return null;
        }
    }

    /**
     * Returns "" instead of null, so the result can go straight into the path gluing.
     */
    private String getPathAnnotationValue(Element e) {
        Path annotation = e.getAnnotation(Path.class);
        if (annotation != null) {
            return annotation.value();
        } else {
            return "";
        }
    }

    /**
     * Tests the verbs in a fixed order, GET, POST, PUT, DELETE, PATCH, so a method carrying two
     * verb annotations is documented under the first match only. Null means the method is not an
     * endpoint and is skipped.
     */
    private String getHttpMethod(Element e) {

        GET getAnnotation = e.getAnnotation(GET.class);
        if (getAnnotation != null) {
            return "GET";
        }

        POST postAnnotation = e.getAnnotation(POST.class);
        if (postAnnotation != null) {
            return "POST";
        }
        PUT putAnnotation = e.getAnnotation(PUT.class);
        if (putAnnotation != null) {
            return "PUT";
        }
        DELETE deleteAnnotation = e.getAnnotation(DELETE.class);
        if (deleteAnnotation != null) {
            return "DELETE";
        }
        PATCH patchAnnotation = e.getAnnotation(PATCH.class);
        if (patchAnnotation != null) {
            return "PATCH";
        }

        return null;
    }

    /**
     * Any existing file with the ApiInfo's file name in destDir is overwritten. An IOException is
     * logged as an error, but run still returns true.
     */
    private void writeApiInfoToFile(ApiInfo apiInfo) {

        File file = new File(destDir, apiInfo.getFileName());
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println(AsciiDocGenerator.generateApiFileContent(apiInfo));
        } catch (IOException e) {
            log.print(ERROR, "Could not write " + file + ": " + e.getMessage());
        }
    }

    private void writeApisOverviewFile(List<ApiInfo> apiInfos) {

        // The overview name is fixed and this file is written after the per-class files, so a
        // class whose file name is also "apis.adoc" is overwritten by the overview.
        File file = new File(destDir, "apis.adoc");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println(AsciiDocGenerator.generateOverviewFileContent(apiInfos));
        } catch (IOException e) {
            log.print(ERROR, "Could not write " + file + ": " + e.getMessage());
        }
    }
}
