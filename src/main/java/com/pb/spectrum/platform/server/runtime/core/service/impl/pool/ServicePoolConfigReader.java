/*
 * Turns a properties stream into a ServicePoolConfig by matching keys to the public field names of
 * GenericObjectPool.Config through reflection. A key absent from the stream leaves that field's
 * default, and keys that match no field are ignored.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl.pool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;

public class ServicePoolConfigReader {
	

	public ServicePoolConfig load(InputStream input) throws IOException {
		Properties props = new Properties();
		props.load(input);
		try {
			return createConfig(props);
		} catch(Exception e) {
			// Parse and reflection errors, including NumberFormatException, surface as
			// IOException, while read errors from props.load pass through unwrapped.
			throw new IOException("Information in config file not correct", e);
		}
	}
	
	private ServicePoolConfig createConfig(Properties props) 
			throws IllegalArgumentException, IllegalAccessException {
		ServicePoolConfig config = new ServicePoolConfig();
		for(Field field : GenericObjectPool.Config.class.getFields()){
			this.setField(config, field, props.getProperty(field.getName()));
		}
		return config;
	}
	
	@SuppressWarnings("unchecked")
	private void setField(GenericObjectPool.Config config, Field field, String property)
			throws IllegalArgumentException, IllegalAccessException{
		if(property == null)
			return;
		Object propertyValue = null;
		// Example: "maxActive=12" becomes Integer 12, and "testOnBorrow=yes" becomes false because
		// Boolean.valueOf accepts only "true", ignoring case.
		if(field.getType().equals(int.class))
			propertyValue = Integer.valueOf(property);
		else if(field.getType().equals(long.class))
			propertyValue = Long.valueOf(property);
		else if(field.getType().equals(boolean.class))
			propertyValue = Boolean.valueOf(property);
		else if (field.getType().equals(byte.class))
			propertyValue = Byte.valueOf(property);
		else
			throw new IllegalArgumentException("Unknown field type: " + field.getType());
		field.set(config, propertyValue);
		
		
	}

}
