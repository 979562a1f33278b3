package com.g1.dcg.platform.context;

import org.springframework.context.ApplicationContext;

public interface ContextResourceManagerFactory
{
	ContextResourceManager create(String resourceName, String productName, ApplicationContext applicationContext);
}
