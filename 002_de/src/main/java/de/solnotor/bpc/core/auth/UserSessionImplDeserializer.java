/*
 * Turns a JSON object into a UserSessionImpl for Jackson. deserialize reads the whole tree, takes
 * six scalar fields, each null when absent or JSON null, and hands the organisations,
 * inactiveOrganisations, roles, rights and principals nodes to private helpers. Each helper
 * returns an empty set or map, never null, when its node is missing or of the wrong kind. That
 * suits the UserSessionImpl constructor, which copies them with addAll and putAll. Names become
 * objects through OrganisationFactory, RightFactory and RolesFactory.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.solnotor.bpc.auth.InactiveOrganisation;
import de.solnotor.bpc.auth.Organisation;
import de.solnotor.bpc.auth.OrganisationFactory;
import de.solnotor.bpc.auth.Right;
import de.solnotor.bpc.auth.RightFactory;
import de.solnotor.bpc.auth.Role;
import de.solnotor.bpc.auth.RolesFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserSessionImplDeserializer extends StdDeserializer<UserSessionImpl> {
        
        /**
         * Passes null as the handled value class to StdDeserializer.
         */
        public UserSessionImplDeserializer() {
                this(null);
        }

        public UserSessionImplDeserializer(Class<?> vc) {
                super(vc);
        }

        /**
         * Accepts each array element either as a plain string or as an object whose name field
         * gives the organisation name, so ["a", {"name": "b"}] yields the organisations for a and
         * b. An object element without name makes get return null and the asText call throw
         * NullPointerException. A node that is missing or not an array gives an empty set.
         */
        private Set<Organisation> deserializeOrganisationsNode(JsonNode organisationsNode) {
                Set<Organisation> result = new HashSet<>();
                if (organisationsNode != null && organisationsNode.isArray()) {
                        Iterator<JsonNode> itr = organisationsNode.elements();
                        while(itr.hasNext()){
                                JsonNode organisationNode = itr.next();
                                if (organisationNode.isTextual()) {
                                        String organisationName = organisationNode.asText();
                                        result.add(OrganisationFactory.getOrganisation(organisationName));
                                } else {
                                        String organisationName = organisationNode.get("name").asText();
                                        result.add(OrganisationFactory.getOrganisation(organisationName));
                                }
                        }
                }
                return result;
        }

        /**
         * Same element rules as the active case, but each name goes through
         * OrganisationFactory.getInactiveOrganisation.
         */
        private Set<InactiveOrganisation> deserializeInactiveOrganisationsNode(JsonNode organisationsNode) {
                Set<InactiveOrganisation> result = new HashSet<>();
                if (organisationsNode != null && organisationsNode.isArray()) {
                        Iterator<JsonNode> itr = organisationsNode.elements();
                        while(itr.hasNext()){
                                JsonNode organisationNode = itr.next();
                                if (organisationNode.isTextual()) {
                                        String organisationName = organisationNode.asText();
                                        result.add(OrganisationFactory.getInactiveOrganisation(organisationName));
                                } else {
                                        String organisationName = organisationNode.get("name").asText();
                                        result.add(OrganisationFactory.getInactiveOrganisation(organisationName));
                                }
                        }
                }
                return result;
        }
        
        /**
         * Same string-or-object element rules, building each entry with RightFactory.getRight.
         */
        private Set<Right> deserializeRightsNode(JsonNode rightsNode) {
                Set<Right> result = new HashSet<>();
                if (rightsNode != null && rightsNode.isArray()) {
                        Iterator<JsonNode> itr = rightsNode.elements();
                        while(itr.hasNext()){
                                JsonNode rightNode = itr.next();
                                if (rightNode.isTextual()) {
                                        String rightName = rightNode.asText();
                                        result.add(RightFactory.getRight(rightName));
                                } else {
                                        String rightName = rightNode.get("name").asText();
                                        result.add(RightFactory.getRight(rightName));
                                }
                        }
                }
                return result;
        }

        /**
         * Same rules again, using RolesFactory.getRole. No admin or user role is added here,
         * because the constructor that deserialize calls does not normalise roles.
         */
        private Set<Role> deserializeRolesNode(JsonNode rolesNode) {
                Set<Role> result = new HashSet<>();
                if (rolesNode != null && rolesNode.isArray()) {
                        Iterator<JsonNode> itr = rolesNode.elements();
                        while(itr.hasNext()){
                                JsonNode roleNode = itr.next();
                                if (roleNode.isTextual()) {
                                        String roleName = roleNode.asText();
                                        result.add(RolesFactory.getRole(roleName));
                                } else {
                                        String roleName = roleNode.get("name").asText();
                                        result.add(RolesFactory.getRole(roleName));                        
                                }
                        }
                }
                return result;
        }
        
        /**
         * Maps every field of a principals object to the texts of its array elements. For example,
         * {"uid": ["a", "b"], "x": "y"} gives uid mapped to [a, b] and x mapped to an empty list,
         * since a non-array value adds no entries. A missing or non-object node gives an empty
         * map.
         */
        private Map<String, List<String>> deserializePrincipals(JsonNode principalsNode) {
                Map<String, List<String>> result = new HashMap<>();
                if (principalsNode != null && principalsNode.isObject()) {
                        ObjectNode principalsObjectNode = (ObjectNode) principalsNode;
                        
                        Iterator<String> fieldNamesIterator = principalsObjectNode.fieldNames();
                        while(fieldNamesIterator.hasNext()) {
                                String fieldName = fieldNamesIterator.next();
                                List<String> fieldValues = new ArrayList<>();
                                
                                JsonNode entriesNode = principalsObjectNode.get(fieldName);
                                if (entriesNode != null && entriesNode.isArray()) {
                                        Iterator<JsonNode> itr = entriesNode.elements();
                                        while(itr.hasNext()){
                                                JsonNode entryNode = itr.next();
                                                // asText turns number or boolean elements into their
                                                // text, e.g. 5 becomes "5".
                                                String value = entryNode.asText();
                                                fieldValues.add(value);
                                        }
                                }
                                result.put(fieldName, fieldValues);
                        }
                }
                return result;
        }

        @Override
        public UserSessionImpl deserialize(JsonParser jp, DeserializationContext ctxt)
                  throws IOException {
                // Reads the full tree through the parser's codec, which must be set, as it is for
                // parsers that an ObjectMapper creates.
                JsonNode node = jp.getCodec().readTree(jp);
                
                // hasNonNull is false both for an absent field and for an explicit JSON null, so
                // either case leaves the value null; any other node is taken through asText.
                String sessionId = node.hasNonNull("sessionId") ? node.get("sessionId").asText() : null;
                String firstName = node.hasNonNull("firstName") ? node.get("firstName").asText() : null;
                String lastName = node.hasNonNull("lastName") ? node.get("lastName").asText() : null;
                String loginName = node.hasNonNull("loginName") ? node.get("loginName").asText() : null;
                String email = node.hasNonNull("email") ? node.get("email").asText() : null;
                // The expiration value is read with asLong as milliseconds since the epoch, so a
                // numeric 0 maps to the epoch itself.
                Date expirationDate = node.hasNonNull("expirationDate") ? new Date(node.get("expirationDate").asLong()) : null;

                // A missing field makes get return null, which each helper treats as empty.
                Set<Organisation> organisations = deserializeOrganisationsNode(node.get("organisations"));
                Set<InactiveOrganisation> inactiveOrganisations = deserializeInactiveOrganisationsNode(node.get("inactiveOrganisations"));
                Set<Role> roles = deserializeRolesNode(node.get("roles"));
                Set<Right> rights = deserializeRightsNode(node.get("rights"));
                Map<String, List<String>> principals = deserializePrincipals(node.get("principals"));
                
                return new UserSessionImpl(sessionId, firstName, lastName, loginName, email, expirationDate,
                          organisations, inactiveOrganisations, roles, rights, principals);
        }
}
