/*
 * Generates AsciiDoc documentation, as a javadoc doclet, for JAX-RS endpoint classes that an OSGi
 * Blueprint file registers. The tool calls init, then processes the two options that fill
 * osgiBlueprintFile and destDir, then calls run. run reads the registered class names and server
 * addresses from the blueprint, and getApiInfos picks the included classes that match. getApiInfo
 * turns each HTTP-annotated method of those classes into an EndpointInfo, built from its JAX-RS
 * and Bpc annotations and its doc comment. Each ApiInfo is then written to its own file in
 * destDir, followed by one overview file for all of them.
 */
package de.solnotor.bpc.doclet;

import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.util.DocTrees;

import de.solnotor.bpc.jaxrs.AsciiDocFilename;
import de.solnotor.bpc.jaxrs.AsciiDocTitle;
import de.solnotor.bpc.jaxrs.BpcEndpoint;
import de.solnotor.bpc.jaxrs.BpcRightRequired;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcRoleRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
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
import javax.tools.Diagnostic;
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

public class BlueprintEndpointsToAsciiDocDoclet implements Doclet {

    /**
     * Reporter stored by init; every method that logs depends on init having run before run.
     */
    private Reporter log;
    /**
     * Blueprint path from the -osgiblueprintfile option; it stays null when the option was not
     * given, and run then stops with an error.
     */
    private String osgiBlueprintFile;
    /**
     * Output directory from the -destdir option; it is null when not given, and run then stops
     * before anything is written.
     */
    private File destDir;

    @Override
    public void init(Locale locale, Reporter log) {
        log.print(Diagnostic.Kind.NOTE, "Doclet using locale: " + locale);
        // Kept for later calls, since the tool calls init before processing options and before
        // run.
        this.log = log;
    }

    @Override
    public String getName() {
        return "OSGi Blueprint endpoints to AsciiDoc";
    }

    @Override
    public Set<? extends Option> getSupportedOptions() {
        // Both options take one argument and only store it in process, so the checks for missing
        // values happen later, in run.
        Option[] options = {
                new Option() {
                    @Override
                    public int getArgumentCount() {
                        // Specify that this option is required to have exactly one
                        // argument.
                        return 1;
                    }

                    @Override
                    public String getDescription() {
                        // This description will be shown as part of the
                        // output of the -help option to the docTool.
                        return "Path to the OSGI blueprint xml file";
                    }

                    @Override
                    public Kind getKind() {
                        return Kind.STANDARD;
                    }

                    @Override
                    public List<String> getNames() {
                        return Arrays.asList("-osgiblueprintfile", "--osgi-blueprint-file");
                    }

                    @Override
                    public String getParameters() {
                        // This String will appear as part of the
                        // output of the -help option to the docTool.
                        return "filepath";
                    }

                    @Override
                    public boolean process(String opt, List<String> arguments) {
                        // With an argument count of 1 the tool passes one argument, so index 0 is
                        // the file path.
                        osgiBlueprintFile = arguments.get(0);
                        return true;
                    }
                },
                new Option() {
                    @Override
                    public int getArgumentCount() {
                        return 1;
                    }

                    @Override
                    public String getDescription() {
                        return "Path to the destination directory";
                    }

                    @Override
                    public Kind getKind() {
                        return Kind.STANDARD;
                    }

                    @Override
                    public List<String> getNames() {
                        return Arrays.asList("-destdir", "--dest-dir");
                    }

                    @Override
                    public String getParameters() {
                        return "directory";
                    }

                    @Override
                    public boolean process(String option, List<String> arguments) {
                        // Only wraps the path; whether the directory exists is not checked until
                        // the files are written.
                        destDir = new File(arguments.get(0));
                        return true;
                    }
                }
        };
        // The set keeps both entries, because the anonymous Option classes do not override equals
        // and so compare by identity.
        return new HashSet<>(Arrays.asList(options));
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.RELEASE_11;
    }

    @Override
    public boolean run(DocletEnvironment docEnv) {

        // Both options are checked before the blueprint is read or any file is written, so a false
        // return leaves destDir untouched.
        if (osgiBlueprintFile == null) {
            log.print(Diagnostic.Kind.ERROR, "Path to OSGi blueprint file not set");
            return false;
        }
        log.print(Diagnostic.Kind.NOTE, "osgi-blueprint-file: " + osgiBlueprintFile);


        if (destDir == null) {
            log.print(Diagnostic.Kind.ERROR, "Destination directory not set");
            return false;
        }
        log.print(Diagnostic.Kind.NOTE, "Using destination dir: " + destDir);

        // The returned map is keyed by fully qualified class name, and each value is used as the
        // JAX-RS server address of that class.
        OSGiBlueprintExtractor osgiBlueprintExtractor = new OSGiBlueprintExtractor(new File(osgiBlueprintFile));
        Map<String, String> registeredOSGiBlueprintAPIs = osgiBlueprintExtractor.getAPIs();
        for (String osgiBlueprintApiClass: registeredOSGiBlueprintAPIs.keySet()) {
            log.print(Diagnostic.Kind.NOTE, "Found OSGi blueprint API: " + osgiBlueprintApiClass + " = " + registeredOSGiBlueprintAPIs.get(osgiBlueprintApiClass));
        }


        List<ApiInfo> apiInfos = getApiInfos(docEnv, registeredOSGiBlueprintAPIs);

        // write file for each API
        for (ApiInfo apiInfo: apiInfos) {
            // A failed write is only logged inside writeApiInfoToFile, so the loop goes on with
            // the next API and run still returns true.
            writeApiInfoToFile(apiInfo);
        }

        // write file for overview
        writeApisOverviewFile(apiInfos);

        return true;
    }

    private List<ApiInfo> getApiInfos(DocletEnvironment docEnv, Map<String, String> registeredOSGiBlueprintEndpoints) {
        List<ApiInfo> apiInfos = new ArrayList<>();

        DocTrees docTrees = docEnv.getDocTrees();

        // Only elements included in this javadoc run are seen, so a class registered in the
        // blueprint but not passed to javadoc gets no file and no overview entry.
        for (TypeElement t : ElementFilter.typesIn(docEnv.getIncludedElements())) {

            // isClass is false for interfaces and annotation types, so these are never documented
            // even if registered.
            if (t.getKind().isClass()) {
                String className = t.getQualifiedName().toString();

                // Matching is by exact qualified name against the blueprint keys.
                if (registeredOSGiBlueprintEndpoints.containsKey(className)) {

                    log.print(Diagnostic.Kind.NOTE, "Creating AsciiDoc for " + t.getKind() + ":" + className);

                    String jaxrsServerAddress = registeredOSGiBlueprintEndpoints.get(className);
                    // Every endpoint path starts with the fixed prefix "/cxf", which is joined
                    // with the server address taken from the blueprint.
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
     * Builds one ApiInfo from the class annotations and class doc comment, plus one EndpointInfo
     * per endpoint method. Only methods declared in this class are scanned, since
     * getEnclosedElements does not include inherited members. Methods without one of the five HTTP
     * method annotations are skipped.
     */
    public ApiInfo getApiInfo(DocTrees docTrees, String className, String pathPrefix, String jaxrsServerAddress, TypeElement classTypeElement) {
        ApiInfo apiInfo = new ApiInfo(className);

        // @AsciiDocTitle and @AsciiDocFilename are both optional; when one is absent, that title
        // or file name is not set here.
        AsciiDocTitle asciiDocTitleAnnotation = classTypeElement.getAnnotation(AsciiDocTitle.class);
        if (asciiDocTitleAnnotation != null) {
            apiInfo.setTitle(asciiDocTitleAnnotation.value());
        }
        AsciiDocFilename asciiDocFilename = classTypeElement.getAnnotation(AsciiDocFilename.class);
        if (asciiDocFilename != null) {
            apiInfo.setFileName(asciiDocFilename.value());
        }
        apiInfo.setDescription(getClassComment(docTrees, classTypeElement));


        // A class without @Path yields "", so each method path is then joined to an empty class
        // path.
        String pathAnnotationValueOfJavaClass = getPathAnnotationValue(classTypeElement);

        for (Element element : classTypeElement.getEnclosedElements()) {
            if (element.getKind() == ElementKind.METHOD) {
                ExecutableElement methodElement = (ExecutableElement) element;

                String httpMethod = getHttpMethod(element);

                if (httpMethod != null) { // null means there is no annotation for a http rest method, thus, the method is not an endpoint
                    EndpointInfo endpointInfo = new EndpointInfo();

                    endpointInfo.setJavaMethodSignature(getJavaMethodSignature(methodElement));

                    // Checks only the annotations on the method itself; Bpc annotations placed on
                    // the class are not seen here.
                    endpointInfo.setHasBpcAnnotations(hasBpcAnnotation(methodElement));

                    // http method
                    endpointInfo.setHttpMethod(httpMethod);

                    // full path of endpoint
                    String pathAnnotationValueOfJavaMethod = getPathAnnotationValue(element);
                    // Two inner glue calls, each with '/', join the prefix with the server address
                    // and the class @Path with the method @Path; the outer call then joins both
                    // halves with '/'.
                    String fullEndpointPath = StringUtil.glue(StringUtil.glue(pathPrefix, jaxrsServerAddress, '/'), StringUtil.glue(pathAnnotationValueOfJavaClass, pathAnnotationValueOfJavaMethod, '/'), '/');
                    // Pads the method name to eight columns so that the logged paths line up. The
                    // longest possible name, DELETE, has six letters, so the repeat count is never
                    // below two; GET, for example, gets five spaces.
                    log.print(Diagnostic.Kind.NOTE, httpMethod + " ".repeat(8-httpMethod.length()) + fullEndpointPath);
                    endpointInfo.setEndpointPath(fullEndpointPath);

                    // @Consumes
                    endpointInfo.setConsumes(getConsumesAnnotationValue(element));
                    // @Produces
                    endpointInfo.setProduces(getProducesAnnotationValue(element));

                    // endpoint description
                    DocCommentTree methodElementDocCommentTree = docTrees.getDocCommentTree(element);
                    // A method without a doc comment leaves the description null, which
                    // EndpointInfo.hasDescription treats as no description.
                    if (methodElementDocCommentTree != null) {
                        endpointInfo.setDescription(text(methodElementDocCommentTree.getFullBody()));
                    }

                    // parameters
                    List<? extends VariableElement> methodParameters = methodElement.getParameters();
                    // The three annotation checks are independent, so a parameter carrying more
                    // than one of them is listed under each kind, and a parameter with none of
                    // them is not listed at all.
                    for (VariableElement methodParameter: methodParameters) {

                        // @PathParam
                        PathParam pathParamAnnotation = methodParameter.getAnnotation(PathParam.class);
                        if (pathParamAnnotation != null) {
                            String pathParamName = pathParamAnnotation.value();
                            // Gives the text of the matching @param tag, or "" when there is none,
                            // and the @DefaultValue text, or null.
                            String pathParamDescription = getMethodParameterComment(docTrees, methodElement, methodParameter);
                            String pathParamDefaultValue = getMethodParameterDefaultValue(methodParameter);
                            endpointInfo.addPathParam(new ParamInfo(pathParamName, pathParamDescription, pathParamDefaultValue));
                        }

                        // @QueryParam
                        QueryParam queryParamAnnotation = methodParameter.getAnnotation(QueryParam.class);
                        if (queryParamAnnotation != null) {
                            String queryParamName = queryParamAnnotation.value();
                            String queryParamDescription = getMethodParameterComment(docTrees, methodElement, methodParameter);
                            String queryParamDefaultValue = getMethodParameterDefaultValue(methodParameter);
                            endpointInfo.addQueryParam(new ParamInfo(queryParamName, queryParamDescription, queryParamDefaultValue));
                        }

                        // @FormParam
                        FormParam formParamAnnotation = methodParameter.getAnnotation(FormParam.class);
                        if (formParamAnnotation != null) {
                            String formParamName = formParamAnnotation.value();
                            String formParamDescription = getMethodParameterComment(docTrees, methodElement, methodParameter);
                            String formParamDefaultValue = getMethodParameterDefaultValue(methodParameter);
                            endpointInfo.addFormParam(new ParamInfo(formParamName, formParamDescription, formParamDefaultValue));
                        }

                    }

                    // @BpcUserSessionRequired
                    BpcUserSessionRequired bpcUserSessionRequired = element.getAnnotation(BpcUserSessionRequired.class);
                    // Only ever sets the flag to true; the role and right setters below can also
                    // turn it on.
                    if (bpcUserSessionRequired != null) {
                        endpointInfo.setRequiresUserSession(true);
                    }

                    // @BpcRoleRequired
                    BpcRoleRequired bpcRoleRequiredAnnotation = element.getAnnotation(BpcRoleRequired.class);
                    // setRequiredRole also sets the session flag, so a required role implies a
                    // user session even without @BpcUserSessionRequired.
                    if (bpcRoleRequiredAnnotation != null) {
                        endpointInfo.setRequiredRole(bpcRoleRequiredAnnotation.role());
                    }

                    // @BpcRightRequired
                    BpcRightRequired bpcRightRequiredAnnotation = element.getAnnotation(BpcRightRequired.class);
                    if (bpcRightRequiredAnnotation != null) {
                        endpointInfo.setRequiredRight(bpcRightRequiredAnnotation.right());
                    }

                    // @BpcRoleOrRightRequired
                    BpcRoleOrRightRequired bpcRoleOrRightAnnotation = element.getAnnotation(BpcRoleOrRightRequired.class);
                    // Checked last, so its role and right replace any that @BpcRoleRequired or
                    // @BpcRightRequired set on the same method.
                    if (bpcRoleOrRightAnnotation != null) {
                        endpointInfo.setRequiredRole(bpcRoleOrRightAnnotation.role());
                        endpointInfo.setRequiredRight(bpcRoleOrRightAnnotation.right());
                    }

                    // Empty string when the method has no @return tag, which hasReturns treats as
                    // absent.
                    endpointInfo.setReturns(getMethodReturnComment(docTrees, methodElement));

                    apiInfo.addEndpointInfo(endpointInfo);
                }
            }
        }
        return apiInfo;
    }

    /**
     * True when the method itself carries at least one of the five Bpc annotations in the set,
     * with BpcEndpoint among them; annotations on the enclosing class are not checked.
     */
    private boolean hasBpcAnnotation(ExecutableElement methodElement) {
        Set<Class<? extends Annotation>> bpcAnnotationClasses = SetUtil.setOf(BpcEndpoint.class, BpcUserSessionRequired.class, BpcRoleRequired.class, BpcRightRequired.class, BpcRoleOrRightRequired.class);
        for (Class<? extends Annotation> bpcAnnotationClass: bpcAnnotationClasses) {
            if (methodElement.getAnnotation(bpcAnnotationClass) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the simple method name, followed by the parameter types in parentheses as
     * TypeMirror.toString renders them, passing ", " as the separator to StringUtil.implode; a
     * method with no parameters gets empty parentheses.
     */
    private String getJavaMethodSignature(ExecutableElement methodElement) {
        List<String> methodParamTypes = new ArrayList<>();
        List<? extends VariableElement> methodParameters = methodElement.getParameters();
        for (VariableElement methodParameter: methodParameters) {
            methodParamTypes.add(methodParameter.asType().toString());
        }
        return methodElement.getSimpleName().toString() + "(" + StringUtil.implode(", ", methodParamTypes) + ")";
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
     * The text of the given doc comment parts, joined without separators.
     */
    private static String text(List<? extends DocTree> docTrees) {
        return docTrees.stream().map(Object::toString).collect(Collectors.joining());
    }

    /**
     * Uses only the main body of the class doc comment, without block tags, and returns "" when
     * the class has no doc comment.
     */
    private String getClassComment(DocTrees docTrees, TypeElement typeElement) {
        DocCommentTree commentTree = docTrees.getDocCommentTree(typeElement);
        if (commentTree != null) {
            return text(commentTree.getFullBody());
        }
        return "";
    }

    private String getMethodParameterComment(DocTrees docTrees, ExecutableElement methodElement, VariableElement methodParameter) {
        DocCommentTree commentTree = docTrees.getDocCommentTree(methodElement);
        if (commentTree != null) {
            for (DocTree blockTag: commentTree.getBlockTags()) {
                if (blockTag.getKind().equals(DocTree.Kind.PARAM)) {
                    ParamTree paramTree = (ParamTree) blockTag;
                    if (paramTree.getName().getName().equals(methodParameter.getSimpleName())) {
                        return text(paramTree.getDescription());
                    }
                }
            }
        }
        return "";
    }

    private String getMethodReturnComment(DocTrees docTrees, ExecutableElement methodElement) {
        DocCommentTree commentTree = docTrees.getDocCommentTree(methodElement);
        if (commentTree != null) {
            for (DocTree blockTag: commentTree.getBlockTags()) {
                if (blockTag.getKind().equals(DocTree.Kind.RETURN)) {
                    ReturnTree returnTree = (ReturnTree) blockTag;
                    return text(returnTree.getDescription());
                }
            }
        }
        return "";
    }


    private String[] getConsumesAnnotationValue(Element e) {
        Consumes annotation = e.getAnnotation(Consumes.class);
        if (annotation != null) {
            return annotation.value();
        }
        return null;
    }

    private String[] getProducesAnnotationValue(Element e) {
        Produces annotation = e.getAnnotation(Produces.class);
        if (annotation != null) {
            return annotation.value();
        }
        return null;
    }

    private String getPathAnnotationValue(Element e) {
        Path annotation = e.getAnnotation(Path.class);
        if (annotation != null) {
            return annotation.value();
        }
        return "";
    }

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

    private void writeApiInfoToFile(ApiInfo apiInfo) {
        // FileWriter replaces an existing file. destDir is not created here, so a missing
        // directory ends in a reported error.
        File file = new File(destDir, apiInfo.getFileName());
        // try-with-resources closes the writer even on failure; the IOException is reported, not
        // rethrown.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println(AsciiDocGenerator.generateApiFileContent(apiInfo));
        } catch (IOException e) {
            log.print(Diagnostic.Kind.ERROR, "Could not write " + file + ": " + e.getMessage());
        }
    }

    /**
     * Runs even when no API matched, and then writes the overview generated for an empty list.
     */
    private void writeApisOverviewFile(List<ApiInfo> apiInfos) {
        // Written after every API file, under the fixed name apis.adoc in the same directory, and
        // FileWriter replaces any existing file of that name.
        File file = new File(destDir, "apis.adoc");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println(AsciiDocGenerator.generateOverviewFileContent(apiInfos));
        } catch (IOException e) {
            log.print(Diagnostic.Kind.ERROR, "Could not write " + file + ": " + e.getMessage());
        }
    }
}
