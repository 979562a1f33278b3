/*
 * Builds one child Spring application context per name, resource and product triple, loading its
 * beans from the given XML resource. It records each context in a shared map so that remove can
 * find it and tear it down. The setters must run before create, because their values are passed
 * into the StageRegistrationSupport built for each context. The three-argument create only wraps
 * this manager in a ContextResourceManagerImpl and creates no context itself.
 */
package com.pb.spectrum.platform.server.runtime.core.context.impl;

import com.g1.dcg.platform.context.ContextResource;
import com.g1.dcg.platform.context.ContextResourceManager;
import com.g1.dcg.platform.context.ContextResourceManagerFactory;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.stage.StageConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.context.ApplicationContextResourceManager;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRegistrationSupport;
import com.pb.spectrum.platform.server.runtime.core.deploy.car.StageRuntimeAnnotationPostProcessor;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class ApplicationContextResourceManagerImpl implements ApplicationContextResourceManager, ContextResourceManagerFactory {

  private static final String POST_PROCESSOR_NAME = "Stage.PostProcessor";

  /**
   * Wrapped with Collections.synchronizedMap so that concurrent create and remove calls do not
   * corrupt the map. Keys match on all three strings, so a second create with the same triple
   * replaces the stored entry, and remove then reaches only the newest resource.
   */
  private Map<ContextResourceKey, ContextResource> contextResources = Collections.synchronizedMap(new HashMap<ContextResourceKey, ContextResource>());
  private StageRuntimeManager stageRuntimeManager;
  private StageConfigurationProvider stageConfigurationProvider;
  private String displayVersion;

  public void setStageRuntimeManager(StageRuntimeManager stageRuntimeManager){
    this.stageRuntimeManager = stageRuntimeManager;
  }

  public void setStageConfigurationProvider(StageConfigurationProvider stageConfigurationProvider){
    this.stageConfigurationProvider = stageConfigurationProvider;
  }

  public void setDisplayVersion(String displayVersion){this.displayVersion = displayVersion;}

  @Override
  public ContextResource create(String name, String resourceName, String productName, Map<String, Serializable> beans, ApplicationContext parentContext){
    // These asserts run only when assertions are enabled. parentContext gets no check, yet it is
    // dereferenced at once below.
    assert name != null : "name cannot be null";
    assert productName != null : "productName cannot be null";
    assert resourceName != null : "resourceName cannot be null";

    GenericApplicationContext applicationContext = new GenericApplicationContext(parentContext);
    // Example: parent "root", name "a", resource "r.xml" and product "p" give the display name
    // "root-a-r.xml-p".
    applicationContext.setDisplayName(parentContext.getDisplayName() + "-" + name + "-" + resourceName + "-" + productName);
    // The caller's beans become singletons before any definitions load, so beans in the XML can
    // refer to them by key. A null map simply skips this step.
    if (beans != null) {
      beans.forEach((key, value)->{
        applicationContext.getBeanFactory().registerSingleton(key, value);
      });
    }
    // One set is shared between the bean factory and the post-processor, so stages the
    // post-processor records can later be looked up as a bean.
    Set<StageMetadata> stages = new HashSet<>();
    applicationContext.getBeanFactory().registerSingleton("ApplicationContextResourceFactory.StagesRegistrations", stages);

    // Create the stage registration support.
    StageRegistrationSupport stageRegSupport = new StageRegistrationSupport(name, productName, null, parentContext.getApplicationName(), stageRuntimeManager, stageConfigurationProvider, displayVersion);

    StageRuntimeAnnotationPostProcessor stageRuntimeAnnotationPostProcessor = new StageRuntimeAnnotationPostProcessor();
    stageRuntimeAnnotationPostProcessor.setStageRegistrationSupport(stageRegSupport);
    stageRuntimeAnnotationPostProcessor.setStages(stages);
    // The post-processor must be added before refresh, or the beans built during refresh would
    // bypass it.
    applicationContext.getBeanFactory().addBeanPostProcessor(stageRuntimeAnnotationPostProcessor);
    applicationContext.getBeanFactory().registerSingleton(POST_PROCESSOR_NAME, stageRuntimeAnnotationPostProcessor);

    XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader(applicationContext);
    beanDefinitionReader.loadBeanDefinitions(resourceName);
    // Refresh builds the singletons. If it throws, the put below never runs and the map is
    // unchanged.
    applicationContext.refresh();

    ContextResource contextResource = new ApplicationContextResourceImpl(name, applicationContext);
    contextResources.put(new ContextResourceKey(name, resourceName, productName), contextResource);
    return contextResource;
  }

  @Override
  public void remove(String name, String resourceName, String productName){
    // A triple that was never created, or was already removed, yields null and makes this a no-op.
    ContextResource contextResource = contextResources.remove(new ContextResourceKey(name, resourceName, productName));
    if (contextResource != null){
      contextResource.remove();
    }
  }

   public ContextResourceManager create(String resourceName, String productName, ApplicationContext applicationContext) {
    return new ContextResourceManagerImpl(resourceName, productName, this, applicationContext);
  }
}
