package com.pb.spectrum.platform.server.config.api.sort;

import com.g1.dcg.stage.sort.NullPrecedenceType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds the root element sortConfiguration: two cache sizes, a compressed-stream flag and the null
 * precedence used in ordering. Values come in only through the constructor or JAXB, and there are
 * no setters, so an instance does not change after it is built.
 */
@XmlRootElement(name = "sortConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SortConfiguration implements Serializable
{
	private int internalCacheSize;

	private int externalCacheSize;

	private boolean useCompressedStream;

	private NullPrecedenceType nullPrecedence;

	/**
	 * Private and left for JAXB, which fills the fields after construction; until then they hold
	 * their zero values.
	 */
	private SortConfiguration()
	{
	}

	public SortConfiguration(int internalCacheSize, int externalCacheSize, boolean useCompressedStream,
			NullPrecedenceType nullPrecedence)
	{
		this.internalCacheSize = internalCacheSize;
		this.externalCacheSize = externalCacheSize;
		this.useCompressedStream = useCompressedStream;
		this.nullPrecedence = nullPrecedence;
	}

	public int getInternalCacheSize()
	{
		return internalCacheSize;
	}

	public int getExternalCacheSize()
	{
		return externalCacheSize;
	}

	public boolean isUseCompressedStream()
	{
		return useCompressedStream;
	}

	public NullPrecedenceType getNullPrecedence()
	{
		return nullPrecedence;
	}
}
