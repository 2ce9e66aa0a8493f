/*
 * Bean serializer modifier that DMXmlMapper registers. For a wrapped collection property whose
 * element class has JacksonXmlRootElement with a non-empty localName, it installs a serializer
 * that names each item element after that localName. All other properties are left as they are,
 * and the same list is returned.
 */
package de.solnotor.bpc.module.vam.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

class XmlListItemNameModifier extends BeanSerializerModifier {

    @Override
    public List<BeanPropertyWriter> changeProperties(final SerializationConfig config, final BeanDescription beanDesc, final List<BeanPropertyWriter> beanProperties) {
        for (final BeanPropertyWriter writer : beanProperties) {
            final PropertyName wrapperName = writer.getWrapperName();
            final JavaType type = writer.getType();
            // Example: a List<Foo> wrapped as items, where Foo declares localName "foo", is
            // written as items containing foo elements instead of items nested inside items.
            if ((wrapperName != null) && wrapperName.hasSimpleName() && type.isCollectionLikeType()) {
                final JacksonXmlRootElement rootElement = type.getContentType().getRawClass().getAnnotation(JacksonXmlRootElement.class);
                // An empty localName sets no name, so the default item naming is kept.
                if (rootElement != null && !rootElement.localName().isEmpty()) {
                    writer.assignSerializer(new ItemNamingSerializer(new QName(rootElement.localName())));
                }
            }
        }
        return beanProperties;
    }

    private static class ItemNamingSerializer extends StdSerializer<Object> {

        private final QName itemName;

        ItemNamingSerializer(final QName itemName) {
            super(Object.class);
            this.itemName = itemName;
        }

        @Override
        public void serialize(final Object items, final JsonGenerator gen, final SerializerProvider provider) throws IOException {
            // Passing items as the current value keeps it available to nested serializers while
            // the array is written.
            gen.writeStartArray(items);
            for (final Object item : (Iterable<?>) items) {
                // Only the XML generator can rename the next element. Any other generator writes a
                // plain array.
                if (gen instanceof final ToXmlGenerator xmlGen) {
                    xmlGen.setNextName(this.itemName);
                }
                // Each item uses its normal serializer from the provider, so only the element name
                // changes, not the content.
                provider.defaultSerializeValue(item, gen);
            }
            gen.writeEndArray();
        }

    }

}
