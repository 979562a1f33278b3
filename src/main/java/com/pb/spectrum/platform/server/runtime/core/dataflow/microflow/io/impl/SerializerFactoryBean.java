/*
 * Spring factory bean that picks one SerializerFactory from an injected map by a string key. The
 * key defaults to "kryo". The map must be injected before setKey, because setKey looks the key up
 * in it and rejects keys it does not contain. createInstance logs the chosen key and returns the
 * map entry stored under it.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class SerializerFactoryBean extends AbstractFactoryBean {
	private static final Logger logger = LoggerFactory.getLogger(SerializerFactory.class);
	
	private Map<String, SerializerFactory> serializerFactories;
	/**
	 * Used as the lookup key when setKey is never called.
	 */
	private String key = "kryo";
	
	public void setSerializerFactories(Map<String, SerializerFactory> serializerFactories) {
		this.serializerFactories = serializerFactories;
	}

	public void setKey(String key) {
		if (!serializerFactories.containsKey(key)) {
			throw new IllegalArgumentException("Invalid serializer key: " + key);
		}
		this.key = key.toLowerCase();
	}
	
	public String getKey() {
		return key;
	}

	@Override
	public Class getObjectType() {
		return SerializerFactory.class;
	}

	@Override
	protected Object createInstance() throws Exception {
		logger.info("Selecting serializer: " + key);
		return serializerFactories.get(key);
	}
}
