/*
 * Holds what the doclet collects for one JAX-RS endpoint method: signature, HTTP method, full
 * path, media types, doc texts, parameters and access requirements. getApiInfo fills it through
 * the setters and add methods, and the has methods let readers skip absent parts, treating null,
 * empty arrays and blank strings alike. Setting a required role or right also switches on the
 * user-session flag.
 */
package de.solnotor.bpc.doclet;

import java.util.ArrayList;
import java.util.List;

class EndpointInfo {

    private String javaMethodSignature;
    /**
     * Set from hasBpcAnnotation in getApiInfo; false until then.
     */
    private boolean hasBpcAnnotations = false;
    private String httpMethod;
    private String endpointPath;
    private String[] consumes;
    private String[] produces;
    private String description;
    /**
     * The three parameter lists start empty and are never replaced. Their getters return the lists
     * themselves, so changes made through a getter show up here.
     */
    private final List<ParamInfo> pathParams = new ArrayList<>();
    private final List<ParamInfo> queryParams = new ArrayList<>();
    private final List<ParamInfo> formParams = new ArrayList<>();
    /**
     * Also set to true by setRequiredRole and setRequiredRight.
     */
    private boolean requiresUserSession;
    private String requiredRole;
    private String requiredRight;
    private String returns;

    public EndpointInfo() {

    }

    public String getJavaMethodSignature() {
        return javaMethodSignature;
    }

    public void setJavaMethodSignature(String javaMethodName) {
        this.javaMethodSignature = javaMethodName;
    }

    public boolean hasBpcAnnotations() {
        return hasBpcAnnotations;
    }

    public void setHasBpcAnnotations(boolean hasBpcAnnotations) {
        this.hasBpcAnnotations = hasBpcAnnotations;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getEndpointPath() {
        return endpointPath;
    }

    public void setEndpointPath(String endpointPath) {
        this.endpointPath = endpointPath;
    }

    public boolean hasConsumes() {
        // An annotation with an empty value array counts as absent, the same as a missing
        // annotation.
        return consumes != null && consumes.length > 0;
    }

    public String[] getConsumes() {
        return consumes;
    }

    public void setConsumes(String[] consumes) {
        this.consumes = consumes;
    }

    public boolean hasProduces() {
        return produces != null && produces.length > 0;
    }

    public String[] getProduces() {
        return produces;
    }

    public void setProduces(String[] produces) {
        this.produces = produces;
    }

    public boolean hasDescription() {
        // A description of only whitespace counts as absent, while getDescription still returns it
        // unchanged.
        return description != null && description.trim().length() > 0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addPathParam(ParamInfo pathParam) {
        pathParams.add(pathParam);
    }

    public boolean hasPathParams() {
        return !pathParams.isEmpty();
    }

    public List<ParamInfo> getPathParams() {
        return pathParams;
    }

    public void addQueryParam(ParamInfo queryParam) {
        queryParams.add(queryParam);
    }

    public boolean hasQueryParams() {
        return !queryParams.isEmpty();
    }

    public List<ParamInfo> getQueryParams() {
        return queryParams;
    }

    public void addFormParam(ParamInfo formParam) {
        formParams.add(formParam);
    }

    public boolean hasFormParams() {
        return !formParams.isEmpty();
    }

    public List<ParamInfo> getFormParams() {
        return formParams;
    }

    public boolean isRequiresUserSession() {
        return requiresUserSession;
    }

    /**
     * Passing false after setRequiredRole or setRequiredRight clears the flag while the role or
     * right stays set; getApiInfo only passes true, and before those setters.
     */
    public void setRequiresUserSession(boolean requiresUserSession) {
        this.requiresUserSession = requiresUserSession;
    }

    public boolean hasRequiredRole() {
        // Blank or null counts as no role; an empty role value from an annotation therefore still
        // sets the session flag through the setter, but hasRequiredRole is false.
        return requiredRole != null && requiredRole.trim().length() > 0;
    }

    public String getRequiredRole() {
        return requiredRole;
    }

    /**
     * also sets requiresUserSession to true
     * @param requiredRole
     */
    public void setRequiredRole(String requiredRole) {
        this.requiresUserSession = true;
        this.requiredRole = requiredRole;
    }

    public boolean hasRequiredRight() {
        // Same rule as hasRequiredRole: a null or blank right counts as absent.
        return requiredRight != null && requiredRight.trim().length() > 0;
    }

    public String getRequiredRight() {
        return requiredRight;
    }

    /**
     * also sets requiresUserSession to true
     * @param requiredRight
     */
    public void setRequiredRight(String requiredRight) {
        this.requiresUserSession = true;
        this.requiredRight = requiredRight;
    }

    public boolean hasReturns() {
        // A missing @return tag yields "", so this is false in that case.
        return returns != null && returns.trim().length() > 0;
    }

    public String getReturns() {
        return returns;
    }

    public void setReturns(String returns) {
        this.returns = returns;
    }
}
