package de.solnotor.bpc.doclet;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for all Javadoc information of a {@code @Api} annotated class and its
 * child endpoints (=methods in that class).
 */
class ApiInfo {

    /**
     * Title of the api that will be visible in the generated docs
     */
    private String title;

    /**
     * Human readable description (java doc comment text) of the API 
     * that will be visible in the generated docs, this can be optional
     */
    private String description;

    /**
     * Fully qualified class name of the Java class that represent this API
     */
    private final String className;

    /**
     * List of all endpoints provided by the API
     */
    private final List<EndpointInfo> endpoints;

    /**
     * The file name that will be used to store the generated documentation,
     * the file name will be generated automatically from the 
     * fully qualified class name by default!
     */
    private String fileName;

    /**
     * Endpoints start empty and keep the order in which addEndpointInfo is called.
     */
    public ApiInfo(String className) {
        this.className = className;
        this.endpoints = new ArrayList<>();
    }

    public String getTitle() {        
        // A null or blank title falls back, e.g. "de.solnotor.bpc.core.rest.ExampleApi" gives
        // "ExampleApi API". Without a dot, lastIndexOf gives -1, so the whole name is used.
        if (title == null || title.trim().length() <= 0) {            
            // fall back to the simple class name
            return className.substring(className.lastIndexOf('.') + 1) + " API";
        }
        
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getClassName() {
        return className;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        // A null or blank file name falls back to the name derived from the class.
        if (fileName == null || fileName.trim().length() <= 0) {
            // fall back to a name derived from the class name
            return className.replace('.', '_') + ".adoc"; // i.e. de_solnotor_bpc_core_rest_api_ExampleApi.adoc
        }        
        return fileName;
    }
    
    public void addEndpointInfo(EndpointInfo endpoint) {
        endpoints.add(endpoint); 
    }
    
    /**
     * This is the internal list, so changes made by callers affect this ApiInfo.
     */
    public List<EndpointInfo> getEndpoints() {
        return endpoints;
    }
    
}
