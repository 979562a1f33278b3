/*
 * Declares a factory that makes a paired serializer and deserializer.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

public interface SerializerFactory {
	public Serializer createSerializer();
	public Deserializer createDeserializer();
}
