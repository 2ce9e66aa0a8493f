/*
 * Mutable description of one REST endpoint. The doclet's getApiInfo fills it through setters and
 * add methods and then adds it to an ApiInfo for AsciiDocGenerator. Its has methods report null
 * values, empty arrays, empty lists and whitespace-only strings as absent. Setting a required role
 * or a required right also marks the endpoint as needing a user session.
 */
package de.solnotor.bpc.doclet;

import java.util.ArrayList;
import java.util.List;

class EndpointInfo {

    private String httpMethod;
    private String endpointPath;
    private String[] consumes;
    private String[] produces;
    private String description;
    /**
     * The three parameter lists start empty and are final; the getters return the live lists, so
     * changes made by callers show up here.
     */
    private final List<ParamInfo> pathParams = new ArrayList<>();
    private final List<ParamInfo> queryParams = new ArrayList<>();
    private final List<ParamInfo> formParams = new ArrayList<>();

    /**
     * False unless it is set directly or implied by setRequiredRole or setRequiredRight.
     */
    private boolean requiresUserSession;
    private String requiredRole;
    private String requiredRight;

    private String returns;

    public EndpointInfo() {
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
        return consumes != null && consumes.length > 0;
    }

    /**
     * Returns the stored array itself, which may be null, so callers check hasConsumes first; the
     * same holds for getProduces.
     */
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
        return description != null && description.trim().length() > 0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addPathParam(ParamInfo pathParam) {
        this.pathParams.add(pathParam);
    }

    public boolean hasPathParams() {
        return !pathParams.isEmpty();
    }

    public List<ParamInfo> getPathParams() {
        return pathParams;
    }

    public void addQueryParam(ParamInfo queryParam) {
        this.queryParams.add(queryParam);
    }

    public boolean hasQueryParams() {
        return !queryParams.isEmpty();
    }

    public List<ParamInfo> getQueryParams() {
        return queryParams;
    }

    public void addFormParam(ParamInfo formParam) {
        this.formParams.add(formParam);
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

    public void setRequiresUserSession(boolean requiresUserSession) {
        this.requiresUserSession = requiresUserSession;
    }

    public boolean hasRequiredRole() {
        return requiredRole != null && requiredRole.trim().length() > 0;
    }

    public String getRequiredRole() {
        return requiredRole;
    }

    public void setRequiredRole(String requiredRole) {
        // Any role, even null or blank, turns on the session flag; for example,
        // setRequiredRole("") leaves hasRequiredRole() false but isRequiresUserSession() true.
        requiresUserSession = true;
        this.requiredRole = requiredRole;
    }

    public boolean hasRequiredRight() {
        return requiredRight != null && requiredRight.trim().length() > 0;
    }

    public String getRequiredRight() {
        return requiredRight;
    }

    public void setRequiredRight(String requiredRight) {
        // Same rule as setRequiredRole: the session flag is set whatever value is passed, blank or
        // null included.
        requiresUserSession = true;
        this.requiredRight = requiredRight;
    }

    public boolean hasReturns() {
        return returns != null && returns.trim().length() > 0;
    }

    public String getReturns() {
        return returns;
    }

    public void setReturns(String returns) {
        this.returns = returns;
    }
}
