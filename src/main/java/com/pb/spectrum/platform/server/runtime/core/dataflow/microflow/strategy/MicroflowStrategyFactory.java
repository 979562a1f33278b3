/*
 * Spring factory bean that chooses between the injected file and memory MicroflowStrategy
 * instances by a configured name, logging the choice when the bean is created.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class MicroflowStrategyFactory extends AbstractFactoryBean {
	private static final Logger logger = LoggerFactory.getLogger(MicroflowStrategyFactory.class);

	/**
	 * Name compared case-insensitively with "file"; left null, it selects the file strategy.
	 */
	private String strategy;
	private MicroflowStrategy fileStrategy;
	private MicroflowStrategy memoryStrategy;

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public void setFileStrategy(MicroflowStrategy fileStrategy) {
		this.fileStrategy = fileStrategy;
	}

	public void setMemoryStrategy(MicroflowStrategy memoryStrategy) {
		this.memoryStrategy = memoryStrategy;
	}

	@Override
	public Class getObjectType() {
		return MicroflowStrategy.class;
	}

	@Override
	protected Object createInstance() throws Exception {
		logger.info("Using microflow strategy '{}'", strategy);
		
		// A null name or "file" in any case (for example "FILE") selects fileStrategy. Every other
		// value, such as "memory" or a misspelling, selects memoryStrategy.
		return (strategy == null || strategy.equalsIgnoreCase("file")) ? fileStrategy : memoryStrategy;
	}
}
