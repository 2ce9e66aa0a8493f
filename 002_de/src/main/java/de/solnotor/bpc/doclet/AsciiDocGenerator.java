/*
 * Turns ApiInfo and EndpointInfo data into AsciiDoc text. generateOverviewFileContent builds an
 * index that sorts the APIs by title and pulls each API document in with include::.
 * generateApiFileContent renders one API as a two-column table with a block of rows per endpoint.
 * The include targets are ApiInfo.getFileName(), so the caller must store each API document under
 * that same name. Javadoc text passes through prepareJavadocCommentForAsciiDoc before it is
 * written.
 */
package de.solnotor.bpc.doclet;

import java.util.Comparator;
import java.util.List;

/**
 * This class generates the ASCII document text.
 */
class AsciiDocGenerator {
    
    /**
     * Generates an ASCIIDoc formated document.
     * 
     * @param apiInfos - a list of APIs
     * @return An ASCIIDoc string containing a main table of contents with links to the generated documentation pages.
     */
    public static String generateOverviewFileContent(List<ApiInfo> apiInfos) {
        String result = "";
        
        // HEADER
        result += "// ----------------------------------------------------------------------------";        
        result += "\n";
        result += "// Attention: This is a generated documentation, please do not change manually.";
        result += "\n";
        result += "// ----------------------------------------------------------------------------";        
        result += "\n";
        
        
        result += "\n";

        // Sorting reorders the caller's list itself; getTitle supplies the class-name fallback,
        // and List.sort is stable, so equal titles keep their input order.
        apiInfos.sort(new Comparator<ApiInfo>() {
            @Override
            public int compare(ApiInfo o1, ApiInfo o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });

        for (ApiInfo apiInfo : apiInfos) {
            // "== " makes each API a section heading, followed by its optional description and
            // then the included endpoint table.
            result += "== " + apiInfo.getTitle();
            if (apiInfo.hasDescription()) {
                result += "\n";
                result += prepareJavadocCommentForAsciiDoc(apiInfo.getDescription());
                result += "\n";
            }
            result += "\n";
            result += "include::" + apiInfo.getFileName() + "[]";
            result += "\n\n";
        }
        return result;
    }

    /**
     * Generates an ASCIIDoc formated document.
     * 
     * @param apiInfo - the details about an API
     * @return A ASCIIDoc formated string for the given API containing all enpoints details
     */
    public static String generateApiFileContent(ApiInfo apiInfo)  {
        List<EndpointInfo> endpoints = apiInfo.getEndpoints();
        
        String result = "";
        
        // HEADER
        result += "// ----------------------------------------------------------------------------";        
        result += "\n";
        result += "// Attention: This is a generated documentation, please do not change manually.";
        result += "\n";
        result += "// Related Java Class: " + apiInfo.getClassName();
        result += "\n";
        result += "// ----------------------------------------------------------------------------";        
        result += "\n";

        result += "\n";
        // Two columns at 10% and 90% width, both rendered as AsciiDoc content ("a"), and the
        // header option turns the first row (Method/Endpoint) into the table header.
        result += "[cols=\"10a,90a\",options=header]";
        result += "\n";
        result += "|===";
        
        result += "\n";
        result += "|Method";
        result += "\n";        
        result += "|Endpoint";
        result += "\n";
        
        for (EndpointInfo endpoint : endpoints) {
            // The method cell must span as many rows as the second column gets cells: the path
            // cell, Description and Access Rights, plus one per optional block below. For example,
            // path params and produces give 3 + 1 + 1 = 5. These conditions must match the ones
            // that emit the blocks, or the table rows shift.
            int rowSpan = 3; // endpoint path, description and access rights rows
            if (endpoint.hasPathParams()) {
                rowSpan++;
            }
            if (endpoint.hasQueryParams()) {
                rowSpan++;
            }
            if (endpoint.hasFormParams()) {
                rowSpan++;
            }
            if (endpoint.hasConsumes()) {
                rowSpan++;
            }
            // Returns and Content-Type share one cell, so having either or both adds only one row.
            if (endpoint.hasReturns() || endpoint.hasProduces()) {
                rowSpan++;
            }
            
            result += "\n";
            result += "// ================================================================================================";
            result += "\n";
            result += "\n";
            // ".N+" is the AsciiDoc row-span spec for the method cell, which carries the anchor
            // used for links to this endpoint.
            result += "." + rowSpan + "+";            
            result += "| [[" + getUniqueAnchorId(endpoint) + "]] `" + endpoint.getHttpMethod() + "`";
            result += "| `" + encodeSpecialAsciiDocCharacters(endpoint.getEndpointPath()) + "`";
            result += "\n";
            
            
            result += "\n";
            
            // "1+a|" fills only the second column, because the first column is still taken by the
            // spanning method cell.
            result += "1+a|**Description**";
            result += "\n";
            if (endpoint.hasDescription()) {
                result += "\n";
                result += prepareJavadocCommentForAsciiDoc(endpoint.getDescription());
                result += "\n";
            } else {
                result += "\n";
                result += "TODO";
                result += "\n";
            }
            
            if (endpoint.hasConsumes()) {
                result += "\n";
                result += "1+a|**Consumes**";
                result += "\n";
                for (String mediaType : endpoint.getConsumes()) {
                    result += "\n";
                    result += "- `" + mediaType + "`"; 
                }
                result += "\n";
            }
            
            if (endpoint.hasPathParams()) {
                result += "\n";
                result += "1+a|**Path Parameter**";
                result += "\n";
                result += getParamsAsDescriptionList(endpoint.getPathParams());
                result += "\n";
            }
            
            if (endpoint.hasQueryParams()) {
                result += "\n";
                result += "1+a|**Query Parameter**";
                result += "\n";
                result += getParamsAsDescriptionList(endpoint.getQueryParams());
                result += "\n";
            }
            
            if (endpoint.hasFormParams()) {
                result += "\n";
                result += "1+a|**Form Parameter**";
                result += "\n";
                result += getParamsAsDescriptionList(endpoint.getFormParams());
                result += "\n";
            }
            
            if (endpoint.hasReturns() || endpoint.hasProduces()) {
                result += "\n";
                result += "1+a|**Returns**";
                result += "\n";
                if (endpoint.hasReturns()) {
                    result += "\n";
                    result += prepareJavadocCommentForAsciiDoc(endpoint.getReturns());
                    result += "\n";
                }
                if (endpoint.hasProduces()) {
                    result += "\n";
                    result += "Content-Type";
                    result += "\n";
                    for (String mediaType : endpoint.getProduces()) {
                        result += "\n";
                        result += "- `" + mediaType + "`"; 
                    }
                    result += "\n";
                }
            }
            
            result += "\n";
            result += "1+a|**Required Access Rights**";
            result += "\n";
            result += "\n";
            
            // Three outcomes: no session needed, a session with no role or right, or a session
            // plus the listed role and/or right.
            if(endpoint.isRequiresUserSession()) {
                // either role or right or none of both can be given
                if ((!endpoint.hasRequiredRole())
                        && (!endpoint.hasRequiredRight())) {
                    result += "include::requirement_user_session_or_api_key.adoc[]";
                    result += "\n";
                } else {
                    result += "include::requirement_role_or_right.adoc[]";
                    result += "\n";

                    if (endpoint.hasRequiredRole()) {
                        result += "\n";
                        result += "- Role : `" + endpoint.getRequiredRole() + "`";
                    }
                    if (endpoint.hasRequiredRight()) {
                        result += "\n";
                        result += "- Right : `" + endpoint.getRequiredRight() + "`";
                    }
                    
                    result += "\n";
                }
            } else {
                // no access requirement
                result += "include::requirement_none.adoc[]";
                result += "\n";
            }
            
            result += "\n";
        }
        
        result += "\n";
        result += "|===";
        result += "\n";
        return result;
    }

    private static String encodeSpecialAsciiDocCharacters(String value) {
        // escape '{' so the parameter names within the endpoint path are kept as literal text
        if(value != null) {
            // In the regex "\\{" matches '{', and the replacement "\\\\{" writes a literal
            // backslash before it, e.g. "/users/{id}" becomes "/users/\{id}" so AsciiDoc does not
            // treat it as an attribute reference.
            value = value.replaceAll("\\{", "\\\\{");
        }
        
        return value;
    }
    
    /**
     * Returns a unique ASCIIDoc anchor ID that can be used for linking.
     * It can contain only letters, '_' and numbers.
     * 
     * @param endpoint - The endpoint information object
     * @return The unique anchor ID to be used for linking
     */
    private static String getUniqueAnchorId(EndpointInfo endpoint) {
        // For example, "GET " with "/users/{id}/roles" gives "get_/users/{id}/roles", then
        // "get__users__id__roles" after the character filter, then "get_users_id_roles" after
        // collapsing underscores. "/users/{id}" would end in "_" and be trimmed to "get_users_id".
        String result = endpoint.getHttpMethod().trim().toLowerCase()
                + "_" + endpoint.getEndpointPath().toLowerCase();
        
        // allow only letters, '_' and numbers
        result = result.replaceAll("[^A-Za-z0-9_]", "_");
        
        // replace multi '_' by only one '_'
        result = result.replaceAll("_{2,}", "_");
        
        // let not end the anchor ID with '_'
        result = result.replaceAll("_$", "");
        
        return result;
    }
    
    private static String getParamsAsDescriptionList(List<ParamInfo> params) {
        String result = "";
        
        for (ParamInfo param : params) {
            result += "\n";
            // "term:: text" is AsciiDoc description-list syntax, with the parameter name set in
            // monospace as the term.
            result += "`" + param.getName() + "`" + ":: ";
            
            if (param.hasDescription()) {
                result += param.getDescription();
            } else {
                // placeholder for the missing description
                result += "TODO";
            }
            
            // add the default value to the description
            if (param.hasDefaultValue()) {
                if (!result.endsWith("TODO") && !result.endsWith(".")) {
                    result += ".";
                }
                result += " Default is `" + param.getDefaultValue() + "`.";
            }
        }
        
        return result;
    }
    
    /**
     * Cleans up a Javadoc comment for use in AsciiDoc.
     * 
     * @param comment - Java doc comment
     * @return Formated Java doc comment for AsciiDoc
     */
    private static String prepareJavadocCommentForAsciiDoc(String comment) {        
        // The steps run innermost first: trim, strip the comma artifacts around tags, drop one
        // leading space per line, then remove the trailing newline that the line rejoining added.
        return removeNewLinesAtTheEnd(
                removeSingleLeadingSpaceOnEachLine(
                        removeStrangeHtmlTags(comment.trim())));
    }
    
    private static String removeSingleLeadingSpaceOnEachLine(String text) {
        // Every line is written back followed by "\n", so the result always ends in a newline,
        // which removeNewLinesAtTheEnd then strips.
        String[] lines = text.split("\n");
        StringBuilder buffer = new StringBuilder();
        for (String line : lines) {
            // Only one space is removed, so any indentation beyond the first space is kept.
            if (line.startsWith(" ")) { // remove only the first leading space
                buffer.append(line.substring(1));
            } else { 
                buffer.append(line);
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }
    
    private static String removeNewLinesAtTheEnd(String text) {
        // Without the MULTILINE flag, "$" matches only at the end of the input (or before a final
        // line terminator), so newlines inside the text stay.
        return text.replaceAll("[\n\r]$", "");
    }
    
    private static String removeStrangeHtmlTags(String text) {
        // Removes the literal ",<p>," and commas that touch a tag, e.g. "a,<b>,c" becomes "a<b>c".
        return text.replaceAll(",<p>,", "")
                .replaceAll(",<", "<")
                .replaceAll(">,", ">");
    }
}
