/*
 * Builds AsciiDoc text from API, endpoint and parameter data in two forms. The overview page gives
 * each API a level-two heading followed by an include of that API's own file. The per-API page
 * renders a two-column table with one block of rows per endpoint. Both public methods are static
 * and keep no state; they build strings by concatenation. Javadoc-derived text passes through one
 * cleanup chain before it is emitted.
 */
package de.solnotor.bpc.doclet;

import java.util.Comparator;
import java.util.List;

/**
 * Class for generating the AsciiDoc files.
 */
class AsciiDocGenerator {

    /**
     * Generates the AsciiDoc content for the file which shows all REST APIs.
     * 
     * @param apiInfos all API classes
     * @return AsciiDoc content as String
     */
    public static String generateOverviewFileContent(List<ApiInfo> apiInfos) {
        // The header lines begin with "//", so AsciiDoc treats them as comments and does not
        // render them.
        String result = "";

        result += "// ----------------------------------------------------------------------------";
        result += "\n";
        result += "// Attention: This is a generated documentation, please do not change manually.";
        result += "\n";
        result += "// ----------------------------------------------------------------------------";
        result += "\n";
        result += "\n";

        // sort alphabetically by the title of each API.
        apiInfos.sort(new Comparator<ApiInfo>() {
            // The sort reorders the caller's list in place, so the caller sees the new order
            // afterwards. String.compareTo is case-sensitive, so a title such as "Zeta" sorts
            // before "alpha".
            public int compare(ApiInfo o1, ApiInfo o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });

        for (ApiInfo apiInfo : apiInfos) {
            /**
             * Example
             * 
             * == Scale-Measure and Batch
             * 
             * include::api_scale_measure.adoc[]
             */
            result += "== " + apiInfo.getTitle();
            // When the API has a description, it sits between the heading and the include line.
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
     * Generates the AsciiDoc content for one REST API (e.g. one .java class with multiple endpoints)
     * 
     * @param apiInfo data about an API class.
     * @return AsciiDoc content as String
     */
    public static String generateApiFileContent(ApiInfo apiInfo) {
        List<EndpointInfo> endpoints = apiInfo.getEndpoints();
        String result = "";

        result += "// ----------------------------------------------------------------------------";
        result += "\n";
        result += "// Attention: This is a generated documentation, please do not change manually.";
        result += "\n";
        result += "// Related Java Class: " + apiInfo.getClassName();
        result += "\n";
        result += "// ----------------------------------------------------------------------------";
        result += "\n";
        result += "\n";
        // Sets two columns at 10% and 90% width. The "a" lets each cell hold full AsciiDoc, which
        // the lists and includes below need, and "header" makes the first row the table header.
        result += "[cols=\"10a,90a\",options=header]";
        result += "\n";
        result += "|===";
        result += "\n";
        result += "|Method";
        result += "\n";
        result += "|Endpoint";
        result += "\n";

        for (EndpointInfo endpoint : endpoints) {
            // The count must equal the number of rows emitted below for this endpoint, or the
            // method cell spans the wrong rows and the table shifts. For example, an endpoint with
            // path params and produces only gives 3 + 1 + 1 = 5. Returns and produces share one
            // row, so they add one together.
            int rowSpan = 3;   // path, description and required access rights
            if(endpoint.hasPathParams()) {
                rowSpan++;
            }
            if(endpoint.hasQueryParams()) {
                rowSpan++;
            }
            if(endpoint.hasFormParams()) {
                rowSpan++;
            }
            if(endpoint.hasConsumes()) {
                rowSpan++;
            }
            if(endpoint.hasReturns() || endpoint.hasProduces()) {
                rowSpan++;
            }

            result += "\n";
            result += "// ================================================================================================";
            result += "\n";
            result += "\n";
            // Emits AsciiDoc span syntax such as ".5+", so the following method cell covers five
            // rows.
            result += "." + rowSpan+ "+";
            result += "| [[" + getUniqueAnchorId(endpoint) + "]] `" + endpoint.getHttpMethod() + "`";
            // Curly braces in a path such as "/items/{id}" are escaped, so AsciiDoc does not read
            // "{id}" as an attribute reference.
            result += "| `" + encodeSpecialAsciiDocCharacters(endpoint.getEndpointPath()) + "`";

            result += "\n";
            result += "\n";
            // The method cell already spans these rows, so each "1+a|" cell lands in the second
            // column.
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
            
            if(endpoint.hasConsumes()) {
                result += "\n";
                result += "1+a|**Consumes**";
                result += "\n";
                for(String mediaType : endpoint.getConsumes()) {
                    result += "\n";
                    result += "- `" + mediaType + "`";
                }
                result += "\n";
            }

            if(endpoint.hasPathParams()) {
                result += "\n";
                result += "1+a|**Path Parameter**";
                result += "\n";
                result += getParamsAsDescriptionList(endpoint.getPathParams());
                result += "\n";
            }
            
            if(endpoint.hasQueryParams()) {
                result += "\n";
                result += "1+a|**Query Parameter**";
                result += "\n";
                result += getParamsAsDescriptionList(endpoint.getQueryParams());
                result += "\n";
            }
            
            if(endpoint.hasFormParams()) {
                result += "\n";
                result += "1+a|**Form Parameter**";
                result += "\n";
                result += getParamsAsDescriptionList(endpoint.getFormParams());
                result += "\n";
            }

            // The returns text and the produced media types share this single row, which matches
            // the single increment in the row count.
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
                    for(String mediaType : endpoint.getProduces()) {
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
            // Picks one of three requirement texts: a session without a role or right, a role
            // and/or right listed below the include, or no requirement.
            if(endpoint.isRequiresUserSession()) {
                if(!endpoint.hasRequiredRole() && !endpoint.hasRequiredRight()) {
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
                result += "include::requirement_none.adoc[]";
                result += "\n";
                
                // An endpoint needs no session and carries no BPC annotations, so a warning naming
                // the class and Java method signature is placed in the cell.
                if(!endpoint.hasBpcAnnotations()) {
                    // endpoint without any BPC annotation: warn about a possibly missing authentication
                    result += "\n";
                    result += "Possible vulnerability detected.\n" +
                            "Please add at least the annotation `@BpcEndpoint` to\n\n " + apiInfo.getClassName() + "." + endpoint.getJavaMethodSignature();
                    result += "\n";
                }
            }

            // empty line at end
            result += "\n";
        }

        // close table
        result += "\n";
        // Closes the table opened before the loop; with no endpoints the table holds only its
        // header row.
        result += "|===";
        result += "\n";

        return result;
    }
    

    //-------------------------------------------------------------------- Helper methods -----------------------------------------------------------------------------------------------
    

    private static String encodeSpecialAsciiDocCharacters(String value) {
        // A null value is returned unchanged.
        if (value != null) {
            // escape curly brackets
            // Example "Test of {{expression".replaceAll("\\{", "\\\\{") -> "Test of \{\{expression"
            value = value.replaceAll("\\{", "\\\\{");
        }
        return value;
    }
    
    private static String getUniqueAnchorId(EndpointInfo endpoint) {
        // Example: method "GET " with path "/scale/{id}/measure" gives "get_/scale/{id}/measure".
        // The next line turns it into "get__scale__id__measure", and the collapse step then gives
        // "get_scale_id_measure".
        String result = (endpoint.getHttpMethod().trim().toLowerCase()) + "_" + endpoint.getEndpointPath().toLowerCase();
        result = result.replaceAll("[^A-Za-z0-9_]", "_");
        result = result.replaceAll("_{2,}", "_");    // replace two and more underscores by one
        // After the collapse only one trailing underscore can remain, so a path ending in "/"
        // yields "get_scale" rather than "get_scale_".
        result = result.replaceAll("_$", "");        // do not end with an underscore
        return result;
    }

    
    
    /**
     * Each parameter becomes an AsciiDoc description-list entry of the form "`name`:: text", and
     * each entry starts on a new line.
     */
    private static String getParamsAsDescriptionList(List<ParamInfo> params) {
        String result = "";
        for (ParamInfo param : params) {
            result += "\n";
            result += "`" + param.getName() + "`:: ";
            if (param.hasDescription()) {
                result += param.getDescription();
            } else {
                result += "TODO";
            }
            if (param.hasDefaultValue()) {
                if(!result.endsWith("TODO") && !result.endsWith(".")) {
                    result += ".";
                }
                result += " Default is `" + param.getDefaultValue() + "`.";
            }
        }
        return result;
    }
    
    private static String prepareJavadocCommentForAsciiDoc(String comment) {
        // The steps run inside out: trim, remove comma-wrapped tags, drop one leading space per
        // line, then strip the trailing newline.
        return removeNewLinesAtTheEnd(removeSingleLeadingSpaceOnEachLine(removeStrangeHtmlTags(comment.trim())));
    }
    
    private static String removeSingleLeadingSpaceOnEachLine(String text) {
        // String.split discards trailing empty strings, and every kept line is followed by "\n".
        // The result therefore always ends in a newline, even for empty input, which yields just
        // "\n".
        String[] lines = text.split("\n");
        StringBuilder buffer = new StringBuilder();
        for(String line : lines) {
            if(line.startsWith(" ")) {
                buffer.append(line.substring(1));
            } else {
                buffer.append(line);
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }
    
    private static String removeNewLinesAtTheEnd(String text) {
        // Strips the line-break character at the end, which removes the newline the previous step
        // appends after the last line.
        return text.replaceAll("[" + "\n\r" + "]$", "");
    }
    
    private static String removeStrangeHtmlTags(String text) {
        // A paragraph tag wrapped in commas, ",<p>,", is removed entirely. Other tags only lose an
        // adjacent comma, so "a,<b>x</b>,c" becomes "a<b>x</b>c".
        return text.replaceAll(",<p>,", "")
                   .replaceAll(",<", "<")
                   .replaceAll(">,", ">");
    }

    
    
}
