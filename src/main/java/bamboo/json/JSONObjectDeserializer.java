/*
 * Builds an org.json JSONObject from a Jackson token stream field by field, recursing into itself
 * for nested objects and using the array deserializer for nested arrays. It accepts the parser on
 * START_OBJECT or already on the first FIELD_NAME, and stops at the first token that is not a
 * field name, normally END_OBJECT.
 */
package bamboo.json;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.StdDeserializer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON deserializer for reading JSONObjects.
 */
public class JSONObjectDeserializer extends StdDeserializer<JSONObject> {
    public final static JSONObjectDeserializer instance = new JSONObjectDeserializer();

    public JSONObjectDeserializer() {
        super(JSONObject.class);
    }

    @Override
    public JSONObject deserialize(JsonParser jp,
                                  DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        JSONObject ob = new JSONObject();
        JsonToken t = jp.getCurrentToken();
        // Only a caller still on START_OBJECT needs this step forward; one already on a field name
        // starts the loop directly.
        if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken();
        }
        // The nextToken() in the loop header moves past each value just read, including the
        // END_OBJECT or END_ARRAY a nested call leaves current, so {} returns with no fields.
        for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
            String fieldName = jp.getCurrentName();
            t = jp.nextToken();
            try {
                switch (t) {
                case START_OBJECT:
                    ob.put(fieldName, deserialize(jp, ctxt));
                    break;
                case START_ARRAY:
                    ob.put(fieldName, JSONArrayDeserializer.instance.deserialize(jp, ctxt));
                    break;
                case VALUE_EMBEDDED_OBJECT:
                    ob.put(fieldName, jp.getEmbeddedObject());
                    break;
                case VALUE_STRING:
                    ob.put(fieldName, jp.getText());
                    break;
                case VALUE_NUMBER_INT:
                    ob.put(fieldName, jp.getNumberValue());
                    break;
                case VALUE_NUMBER_FLOAT:
                    ob.put(fieldName, jp.getNumberValue());
                    break;
                case VALUE_TRUE:
                    ob.put(fieldName, true);
                    break;
                case VALUE_FALSE:
                    ob.put(fieldName, false);
                    break;
                case VALUE_NULL:
                    ob.put(fieldName, JSONObject.NULL);
                    break;
                default:
                    throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
                }
            }
            catch (JSONException e) {
                throw ctxt.mappingException("Failed to construct JSONObject: " + e.getMessage());
            }
        }
        return ob;
    }
}
