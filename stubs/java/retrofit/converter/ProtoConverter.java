/*
 * Replacement for Retrofit 1.9's protobuf converter module, which no registry serves:
 * reads an application/x-protobuf body through the message class's static parseFrom(InputStream)
 * and writes a message as its bytes.
 */
package retrofit.converter;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.io.InputStream;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class ProtoConverter implements Converter {
    private static final String MIME_TYPE = "application/x-protobuf";

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        if (!(type instanceof Class<?>) || !AbstractMessageLite.class.isAssignableFrom((Class<?>) type)) {
            throw new IllegalArgumentException("Expected a protobuf message but was " + type);
        }
        if (!MIME_TYPE.equals(body.mimeType())) {
            throw new ConversionException("Response content type was not a proto: " + body.mimeType());
        }
        try {
            return ((Class<?>) type).getMethod("parseFrom", InputStream.class).invoke(null, body.in());
        } catch (InvocationTargetException e) {
            throw new ConversionException(e.getCause());
        } catch (ReflectiveOperationException | IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        if (!(object instanceof AbstractMessageLite)) {
            throw new IllegalArgumentException("Expected a protobuf message but was " + object);
        }
        return new TypedByteArray(MIME_TYPE, ((AbstractMessageLite) object).toByteArray());
    }
}
