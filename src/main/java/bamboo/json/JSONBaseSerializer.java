package bamboo.json;

import org.codehaus.jackson.map.ser.SerializerBase;

/**
 * Abstract base serializer for serializing JSON objects.
 */
abstract class JSONBaseSerializer<T> extends SerializerBase<T> {
    /**
     * cls is the type this serializer handles, passed to Jackson's SerializerBase.
     */
    protected JSONBaseSerializer(Class<T> cls) {
        super(cls);
    }
}
