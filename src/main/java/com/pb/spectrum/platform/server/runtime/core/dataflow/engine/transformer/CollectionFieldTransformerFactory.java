/*
 * Hands the creation of a field transformer to the factory registered under the definition's name.
 * It fails with FieldTransformerException when no factory is registered for that name.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CollectionFieldTransformerFactory implements FieldTransformerFactory {
	  private Map<String, FieldTransformerFactory> factories = new HashMap<>();
	  
	  public void stop() {
		  factories.clear();
	  }
	  
	  /**
	   * Keeps the given map itself, not a copy, so a later stop also clears the caller's map.
	   */
	  public void setFieldTransformerFactories(Map<String, FieldTransformerFactory> factories) {
		  this.factories = factories;
	  }
	  
	  @Override
	  public FieldTransformer createFieldTransformer(FieldTransformerDefinition definition, Map<String, Serializable> systemOptions) throws FieldTransformerException {
		  if(definition == null) {
			  throw new IllegalArgumentException("FieldTransformerDefinition cannot be null");
		  }
		  
		  // Lookup uses the exact definition name; a null definition is rejected above, before any
		  // lookup.
		  FieldTransformerFactory factory = this.factories.get(definition.getName());
		  if(factory != null) {
			  return factory.createFieldTransformer(definition, systemOptions);
		  }
		  
		  throw new FieldTransformerException("Unable to locate field transformer for field transformer definition: " + definition);
	  }
}
