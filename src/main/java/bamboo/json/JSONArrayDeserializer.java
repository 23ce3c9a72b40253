/*
 * Builds an org.json JSONArray from a Jackson token stream, recursing into itself for nested
 * arrays and handing nested objects to the object deserializer, which calls back here for arrays
 * inside objects. It expects the parser to sit on START_ARRAY and consumes tokens up to and
 * including the matching END_ARRAY.
 */
package bamboo.json;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.StdDeserializer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON deserializer for reading JSONArray objects.
 */
public class JSONArrayDeserializer extends StdDeserializer<JSONArray> {
    /**
     * Shared instance the object deserializer uses for nested arrays.
     */
    public final static JSONArrayDeserializer instance = new JSONArrayDeserializer();

    public JSONArrayDeserializer() {
        super(JSONArray.class);
    }

    @Override
    public JSONArray deserialize(JsonParser jp,
                                 DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        JSONArray array = new JSONArray();
        // Each pass reads one element token, so the parser must already be on START_ARRAY; for
        // example [1,true] gives put(1), put(true), then END_ARRAY ends the loop.
        for (;;) {
            JsonToken t = jp.nextToken();
            if (t == JsonToken.END_ARRAY) {
                break;
            }
            switch (t) {
            case START_OBJECT:
                array.put(JSONObjectDeserializer.instance.deserialize(jp, ctxt));
                break;
            case START_ARRAY:
                array.put(deserialize(jp, ctxt));
                break;
            case VALUE_EMBEDDED_OBJECT:
                array.put(jp.getEmbeddedObject());
                break;
            case VALUE_STRING:
                array.put(jp.getText());
                break;
            case VALUE_NUMBER_INT:
                array.put(jp.getNumberValue());
                break;
            case VALUE_NUMBER_FLOAT:
                array.put(jp.getNumberValue());
                break;
            case VALUE_TRUE:
                array.put(true);
                break;
            case VALUE_FALSE:
                array.put(false);
                break;
            case VALUE_NULL:
                array.put(JSONObject.NULL);
                break;
            default:
                throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
            }
        }
        return array;
    }
}
