package de.solnotor.bpc.module.simple;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.solnotor.bpc.core.SettingFactory;

import java.io.IOException;

/**
 * Jackson deserializer for SimpleSettingImpl that reads the current JSON value into a tree and
 * leaves building the setting to SettingFactory.parseJsonNodeSetting.
 */
public class SimpleSettingDeserializer extends StdDeserializer<SimpleSettingImpl> {

  public SimpleSettingDeserializer() {
    // Jackson uses the no-argument constructor when it creates the deserializer itself; the
    // handled type is then null.
    this(null);
  }

  public SimpleSettingDeserializer(Class<SimpleSettingImpl> t) {
    super(t);
  }

  @Override
  public SimpleSettingImpl deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
      throws IOException, JsonProcessingException {

    // The cast requires that the parser was created by an ObjectMapper; readTree consumes the
    // whole current JSON value.
    ObjectMapper objectMapper = (ObjectMapper) jsonParser.getCodec();
    JsonNode rootNode = objectMapper.readTree(jsonParser);
    // The cast throws ClassCastException if the factory returns a Setting of another type.
    return (SimpleSettingImpl) SettingFactory.parseJsonNodeSetting(rootNode, objectMapper);
  }
}
