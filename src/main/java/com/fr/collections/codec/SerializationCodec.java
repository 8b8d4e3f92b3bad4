/*
 * Supplies one Java-serialization encoder and one decoder, shared by the value getters and the map
 * key and value getters, so all six getters return the same two objects.
 */
package com.fr.collections.codec;

import com.fr.collections.api.Codec;
import com.fr.collections.api.Decoder;
import com.fr.collections.api.Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keys and values in Java serialization, so equal values give equal bytes.
 */
public class SerializationCodec implements Codec {

    /**
     * Each call writes to a fresh buffer, and closing the ObjectOutputStream flushes it before the
     * bytes are taken. The object must be Serializable, or writeObject throws
     * NotSerializableException, an IOException.
     */
    private final Encoder encoder = new Encoder() {
        @Override
        public byte[] encode(Object in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(in);
            }
            return bytes.toByteArray();
        }
    };

    private final Decoder<Object> decoder = new Decoder<Object>() {
        @Override
        public Object decode(byte[] bytes) throws IOException {
            // The bytes must come from the encoder above; a class missing from this classpath
            // surfaces as an IOException wrapping the ClassNotFoundException.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    };

    @Override
    public Encoder getValueEncoder() {
        return encoder;
    }

    @Override
    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    @Override
    public Encoder getMapKeyEncoder() {
        return encoder;
    }

    @Override
    public Encoder getMapValueEncoder() {
        return encoder;
    }

    @Override
    public Decoder<Object> getMapKeyDecoder() {
        return decoder;
    }

    @Override
    public Decoder<Object> getMapValueDecoder() {
        return decoder;
    }
}
