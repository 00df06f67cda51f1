package com.qualeto.model.service;

import com.google.inject.Singleton;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ResolvableSerializer;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.TypeSerializer;
import org.codehaus.jackson.map.introspect.BasicBeanDescription;
import org.codehaus.jackson.map.ser.BeanSerializerFactory;
import org.codehaus.jackson.map.ser.BeanSerializerModifier;
import org.codehaus.jackson.type.TypeReference;

/**
 * Maps the model to and from JSON. Fields are read and written directly, whatever their
 * visibility, and accessors are not used, so a class needs no getters or setters for its JSON.
 * Unknown properties are skipped. The families the code casts between carry their subclass name
 * through @JsonTypeInfo on their base class, also where they stand in an untyped place, such as a
 * list as the root value or a value of a Map<String, Object>.
 */
@Singleton
public class JacksonMapper {

    private final ObjectMapper objectMapper;

    public JacksonMapper() {
        objectMapper = new ObjectMapper();
        objectMapper.setVisibility(JsonMethod.ALL, Visibility.NONE);
        objectMapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
        objectMapper.setVisibility(JsonMethod.CREATOR, Visibility.ANY);
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializerFactory(BeanSerializerFactory.instance.withSerializerModifier(
                new BeanSerializerModifier() {
                    @Override
                    public JsonSerializer<?> modifySerializer(SerializationConfig config, BasicBeanDescription beanDesc,
                            JsonSerializer<?> serializer) {
                        if (beanDesc.getClassAnnotations().get(JsonTypeInfo.class) == null) {
                            return serializer;
                        }
                        return new TypedSerializer(serializer, BeanSerializerFactory.instance.createTypeSerializer(
                                config, beanDesc.getType(), null));
                    }
                }));
    }

    /**
     * Returns null when the node has no such key; a JSON null under the key gives null too.
     */
    public <T> T fromJson(JsonNode node, Class<T> clazz, String key) throws JacksonException {
        return fromJson(node, toTypeRef(clazz), key);
    }

    public <T> T fromJson(JsonNode node, TypeReference<T> typeRef, String key) throws JacksonException {
        JsonNode value = node.get(key);
        if (value == null) {
            return null;
        }
        try {
            return objectMapper.<T> readValue(value, typeRef);
        } catch (IOException e) {
            throw new JacksonException("Fail to map key " + key, e);
        }
    }

    public <T> T fromJson(String json, TypeReference<T> typeRef) throws JacksonException {
        try {
            return objectMapper.<T> readValue(json, typeRef);
        } catch (IOException e) {
            throw new JacksonException("Fail to map " + json, e);
        }
    }

    public String toJson(Object value) throws JacksonException {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new JacksonException("Fail to write " + value, e);
        }
    }

    public JsonNode createNode(String json) throws JacksonException {
        try {
            return objectMapper.readTree(json);
        } catch (IOException e) {
            throw new JacksonException("Fail to read " + json, e);
        }
    }

    /**
     * A type reference to a plain class, for the calls that take one.
     */
    public static <T> TypeReference<T> toTypeRef(final Class<T> clazz) {
        return new TypeReference<T>() {
            @Override
            public Type getType() {
                return clazz;
            }
        };
    }

    /**
     * Writes the type id of a family member even where the declared type does not ask for it.
     */
    private static class TypedSerializer extends JsonSerializer<Object> implements ResolvableSerializer {
        private final JsonSerializer<Object> serializer;
        private final TypeSerializer typeSerializer;

        @SuppressWarnings("unchecked")
        TypedSerializer(JsonSerializer<?> serializer, TypeSerializer typeSerializer) {
            this.serializer = (JsonSerializer<Object>) serializer;
            this.typeSerializer = typeSerializer;
        }

        @Override
        public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            serializer.serializeWithType(value, jgen, provider, typeSerializer);
        }

        @Override
        public void serializeWithType(Object value, JsonGenerator jgen, SerializerProvider provider,
                TypeSerializer typeSer) throws IOException {
            serializer.serializeWithType(value, jgen, provider, typeSer);
        }

        @Override
        public void resolve(SerializerProvider provider) throws JsonMappingException {
            if (serializer instanceof ResolvableSerializer) {
                ((ResolvableSerializer) serializer).resolve(provider);
            }
        }
    }

    public static class JacksonException extends IOException {
        private static final long serialVersionUID = 1L;

        public JacksonException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
