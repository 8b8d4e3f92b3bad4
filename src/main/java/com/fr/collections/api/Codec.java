package com.fr.collections.api;

/**
 * Turns keys and values into the bytes a Redis collection stores, and back.
 */
public interface Codec {

    Encoder getValueEncoder();

    Decoder<Object> getValueDecoder();

    Encoder getMapKeyEncoder();

    Encoder getMapValueEncoder();

    Decoder<Object> getMapKeyDecoder();

    Decoder<Object> getMapValueDecoder();
}
