/*
 * Loads type beans from a deployed resource into a new Spring application context that resolves
 * classes through the given class loader. Post-processors are attached so that beans created by
 * the context pass through the type, conversion and REST adapter runtime managers. The two JSON
 * object mappers are registered as named singletons that the resource's bean definitions can
 * reference. Every setter must be called before registerResource, because the post-processors and
 * singletons are built from these fields. The context is refreshed here but neither closed nor
 * returned.
 */
package com.pb.spectrum.platform.server.runtime.core.type;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.types.TypeConverterFactoryPostProcessor;
import com.pb.spectrum.platform.server.runtime.api.dataflow.webservice.rest.RESTAdapterRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.convert.ConversionRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.WebServiceAdaptersAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.type.ComplexTypesRuntimePostProcessor;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;

/**
 * Handles the configuration of the defined types during deployment from a car.
 */
public class TypeRegistrationHandler {
   
   private TypeRuntimeManager typeRuntimeManager;
   private ConversionRuntimeManager conversionRuntimeManager;
   private RESTAdapterRuntimeManager adapterRuntimeManager;
   private ObjectMapper jsonObjectMapper;
   private ObjectMapper jsonDataBeanObjectMapper;
   
   public void setTypeRuntimeManager(TypeRuntimeManager typeRuntimeManager) {
      this.typeRuntimeManager = typeRuntimeManager;
   }

   public void setConversionRuntimeManager(ConversionRuntimeManager conversionRuntimeManager) {
      this.conversionRuntimeManager = conversionRuntimeManager;
   }
   
   public void setAdapterRuntimeManager(RESTAdapterRuntimeManager adapterRuntimeManager) {
      this.adapterRuntimeManager = adapterRuntimeManager;
   }
   
   public void setJsonObjectMapper(ObjectMapper jsonObjectMapper) {
      this.jsonObjectMapper = jsonObjectMapper;
   }
   
   public void setJsonDataBeanObjectMapper(ObjectMapper jsonDataBeanObjectMapper) {
      this.jsonDataBeanObjectMapper = jsonDataBeanObjectMapper;
   }

   public void registerResource(Resource resource, ClassLoader typesClassLoader) {
      GenericApplicationContext applicationContext = new GenericApplicationContext();
      applicationContext.setDisplayName("Types-" + resource.getDescription());
      // Classes named in the resource's bean definitions are resolved through the types class
      // loader.
      applicationContext.setClassLoader(typesClassLoader);
   
      
      // register custom BeanPostProcessor to track created ComplexType classes
      ComplexTypesRuntimePostProcessor ctpp = new ComplexTypesRuntimePostProcessor(typeRuntimeManager, typesClassLoader);
      // Post-processors are added before the definitions are loaded and before refresh, so every
      // bean that the refresh creates passes through them.
      applicationContext.getBeanFactory().addBeanPostProcessor(ctpp);
      
      // register post processor to find Type converter annotations
      TypeConverterFactoryPostProcessor tcfpp = new TypeConverterFactoryPostProcessor(conversionRuntimeManager);
      applicationContext.getBeanFactory().addBeanPostProcessor(tcfpp);
      
      // scan for annotations on beans, eg @WebServiceAdapter
      WebServiceAdaptersAnnotationPostProcessor wsaap = new WebServiceAdaptersAnnotationPostProcessor();
      wsaap.setAdapterRuntimeManager(adapterRuntimeManager);
      applicationContext.getBeanFactory().addBeanPostProcessor(wsaap);

      // Bean definitions in the resource must use these two names to reference the mappers.
      applicationContext.getBeanFactory().registerSingleton("Platform.ObjectMapper", jsonObjectMapper);
      applicationContext.getBeanFactory().registerSingleton("Platform.ObjectDataBeanMapper", jsonDataBeanObjectMapper);

      // load the bean definitions from the resource without XML validation
      XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
      xmlReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
      // The bean definitions are read into the context here, but none are instantiated until
      // refresh.
      xmlReader.loadBeanDefinitions(resource);

      // refresh instantiates the non-lazy beans, which is when the post-processors run; an error
      // in the resource's bean definitions surfaces here as an exception.
      applicationContext.refresh();
   }

}
