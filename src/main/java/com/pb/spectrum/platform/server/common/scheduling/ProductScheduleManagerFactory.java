/*
 * Creates and holds one schedule manager per product name in a concurrent map. Each call to create
 * builds a new manager and overwrites any earlier one for that product. get and remove treat a
 * null product as absent, because the concurrent map does not accept null keys.
 */
package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;

/**
 * Keeps one schedule manager per deployed product.
 */
public class ProductScheduleManagerFactory
{
	private final Map<String, ProductScheduleManager> managers = new ConcurrentHashMap<>();

	public ProductScheduleManager create(String product, ApplicationContext context)
	{
		ProductScheduleManager manager = new ProductScheduleManagerImpl(product, context);
		// A second create for the same product replaces the earlier manager in the map; callers
		// still holding the earlier one keep it. A null product throws NullPointerException here.
		managers.put(product, manager);
		return manager;
	}

	/**
	 * @return the product's schedule manager, or null when the product has none
	 */
	public ProductScheduleManager get(String product)
	{
		return product != null ? managers.get(product) : null;
	}

	public void remove(String product)
	{
		if (product != null)
		{
			managers.remove(product);
		}
	}

	/**
	 * Holds the product name and its application context; toString shows both, using the context's
	 * display name.
	 */
	private static final class ProductScheduleManagerImpl implements ProductScheduleManager
	{
		private final String product;
		private final ApplicationContext context;

		private ProductScheduleManagerImpl(String product, ApplicationContext context)
		{
			this.product = product;
			this.context = context;
		}

		@Override
		public String toString()
		{
			return "ProductScheduleManager[" + product + ", " + context.getDisplayName() + "]";
		}
	}
}
