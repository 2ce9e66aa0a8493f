/*
 * Provides one shared Jackson XmlMapper set up with a custom annotation introspector, the modules
 * found on the classpath, a serializer modifier that renames list items, and indented output.
 * Callers get it through getInstance and either use the mapper directly or go through the string
 * read and write wrappers. readApiResponse builds the full generic ApiResponse type so that the
 * payload is bound to the requested class.
 */
package de.solnotor.bpc.module.vam.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import de.solnotor.bpc.module.vam.dto.responses.ApiResponse;

public class DMXmlMapper {

    /**
     * Created eagerly when the class loads, so every caller shares this one configured mapper.
     */
    private static final DMXmlMapper INSTANCE = new DMXmlMapper();

    private final XmlMapper xmlMapper;

    private DMXmlMapper() {
        xmlMapper = new XmlMapper();
        // This is set before modules are registered because a module that adds its own
        // introspector pairs it with the current one, while setting it afterwards would replace
        // that pair.
        xmlMapper.setAnnotationIntrospector(new DMXmlAnnotationIntrospector());
        xmlMapper.findAndRegisterModules();
        xmlMapper.registerModule(new SimpleModule().setSerializerModifier(new XmlListItemNameModifier()));
        xmlMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    public static DMXmlMapper getInstance() {
        return INSTANCE;
    }

    public XmlMapper getXmlMapper() {
        return xmlMapper;
    }

    public String writeValueAsString(final Object value) throws JsonProcessingException {
        return xmlMapper.writeValueAsString(value);
    }

    public <T> T readValue(final String xml, final Class<T> valueType) throws JsonProcessingException {
        return xmlMapper.readValue(xml, valueType);
    }

    public <T> ApiResponse<T> readApiResponse(final String xml, final Class<T> valueType) throws Exception {
        // For example, readApiResponse(xml, Foo.class) resolves ApiResponse<Foo>. Reading with
        // ApiResponse.class alone would leave T unresolved, so the body would not be bound to Foo.
        final JavaType type = xmlMapper.getTypeFactory().constructParametricType(ApiResponse.class, valueType);
        return xmlMapper.readValue(xml, type);
    }

    private static class DMXmlAnnotationIntrospector extends JacksonXmlAnnotationIntrospector {

        // Ignores any declared access restrictions so all properties are read and written
        @Override
        public JsonProperty.Access findPropertyAccess(final Annotated annotated) {
            return null;
        }

        @Override
        public boolean hasIgnoreMarker(final AnnotatedMember member) {
            // Members marked with XmlIgnore are skipped in both reading and writing, on top of
            // Jackson's own ignore markers.
            return _hasAnnotation(member, XmlIgnore.class) || super.hasIgnoreMarker(member);
        }

    }

}
