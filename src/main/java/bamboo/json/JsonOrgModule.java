/*
 * Registers with Jackson a serializer and a deserializer for each of JSONObject and JSONArray, so
 * a mapper with this module reads and writes org.json trees directly. Both serializers write
 * members through writeValue, which turns the JSONObject.NULL marker into a JSON null and passes
 * everything else to the provider, so nested objects and arrays come back to these serializers.
 */
package bamboo.json;

import java.io.IOException;
import java.util.Iterator;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jackson module for reading and writing org.json's JSONObject and JSONArray.
 */
public class JsonOrgModule extends SimpleModule {

    public JsonOrgModule() {
        super("JsonOrgModule", new Version(1, 0, 0, null));
        addDeserializer(JSONObject.class, JSONObjectDeserializer.instance);
        addDeserializer(JSONArray.class, JSONArrayDeserializer.instance);
        addSerializer(new JSONObjectSerializer());
        addSerializer(new JSONArraySerializer());
    }

    /**
     * Writes a member value; JSONObject.NULL becomes a JSON null.
     */
    static void writeValue(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Without this check the NULL marker would reach the provider as an ordinary object
        // instead of being written as null.
        if (JSONObject.NULL.equals(value)) {
            jgen.writeNull();
        } else {
            provider.defaultSerializeValue(value, jgen);
        }
    }

    static class JSONObjectSerializer extends JSONBaseSerializer<JSONObject> {
        JSONObjectSerializer() {
            super(JSONObject.class);
        }

        @Override
        public void serialize(JSONObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeStartObject();
            // Members are written in the order the keys iterator returns them; opt reads each
            // value without throwing.
            for (Iterator<String> keys = value.keys(); keys.hasNext();) {
                String key = keys.next();
                jgen.writeFieldName(key);
                writeValue(value.opt(key), jgen, provider);
            }
            jgen.writeEndObject();
        }
    }

    static class JSONArraySerializer extends JSONBaseSerializer<JSONArray> {
        JSONArraySerializer() {
            super(JSONArray.class);
        }

        @Override
        public void serialize(JSONArray value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeStartArray();
            // Every index from 0 to length-1 is written, so NULL entries stay in their places as
            // nulls.
            for (int i = 0; i < value.length(); i++) {
                writeValue(value.opt(i), jgen, provider);
            }
            jgen.writeEndArray();
        }
    }
}
