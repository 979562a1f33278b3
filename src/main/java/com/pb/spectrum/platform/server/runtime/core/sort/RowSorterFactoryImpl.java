/*
 * Builds RowSorterImpl instances from an injected DataMapFactory, a temporary directory and a sort
 * configuration. One overload takes the cache sizes and the compression flag from the caller, and
 * the other takes them from the configuration. Both take null precedence from the configuration.
 */
package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortColumn;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.cachedattribute.CachedAttribute;
import com.pb.spectrum.platform.server.config.api.sort.SortConfiguration;

import java.util.List;

public class RowSorterFactoryImpl implements RowSorterFactory
{
	private DataMapFactory     dataMapFactory;
	private String             tmpDir;

	/**
	 * Both create methods dereference this field, so it must be non-null before either is called.
	 */
	@CachedAttribute(cacheName="SortConfigurationManager", beanName = "sortConfigurationProvider",
			beanMethod="getSystemSortConfiguration")
	private SortConfiguration sortConfiguration;

	public void setDataMapFactory(DataMapFactory dataMapFactory)
	{
		this.dataMapFactory = dataMapFactory;
	}

	public void setTmpDir(String tmpDir)
	{
		this.tmpDir = tmpDir;
	}

	public void setSortConfiguration(SortConfiguration sortConfiguration)
	{
		this.sortConfiguration = sortConfiguration;
	}

	@Override
	public RowSorter create(List<SortColumn> sortColumns, int internalCacheSize,
			int externalCacheSize, boolean useCompressedStream)
	{
		return new RowSorterImpl(sortColumns, internalCacheSize, externalCacheSize,
				useCompressedStream, sortConfiguration.getNullPrecedence(), dataMapFactory, tmpDir);
	}

	@Override
	@SystemMethod
    public RowSorter create(List<SortColumn> sortColumns)
	{
		// Reading the field once takes all four settings from one configuration object, even if
		// the field is reassigned meanwhile.
		SortConfiguration config = sortConfiguration;
		return new RowSorterImpl(sortColumns, config.getInternalCacheSize(),
				config.getExternalCacheSize(), config.isUseCompressedStream(),
				config.getNullPrecedence(), dataMapFactory, tmpDir);
	}
}
