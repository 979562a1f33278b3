/*
 * Holds a product data set's id, product and version, read from a properties stream, and pulls
 * data set ids out of settings text. The id is trimmed and must not be blank. Two values are equal
 * only when the id, product and version all match.
 */
package com.pb.spectrum.platform.server.common.datamanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifies a product data set (SPD): its id, the product it belongs to and its version. Settings refer to the
 * folder a data set is extracted to as "${spd:&lt;id&gt;}", its directory key.
 */
public class ProductDataMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	static final String METADATA_FILE = "spd.properties";

	private static final String DIRECTORY_KEY_PREFIX = "spd:";
	/**
	 * Matches ${spd:X}, where X is one or more characters other than '}', and captures X as group
	 * 1.
	 */
	private static final Pattern DIRECTORY_REFERENCE = Pattern.compile("\\$\\{" + DIRECTORY_KEY_PREFIX + "([^}]+)\\}");

	private final String id;
	private final String product;
	private final String version;

	public ProductDataMetadata(String id, String product, String version)
	{
		if (id == null || id.trim().isEmpty())
		{
			throw new IllegalArgumentException("A product data id is required");
		}
		// Because the id is trimmed here, " a " and "a" give equal metadata; the product and
		// version are kept as given and may be null.
		this.id = id.trim();
		this.product = product;
		this.version = version;
	}

	/**
	 * @return the ids of the product data sets whose folders the value refers to
	 */
	public static List<String> parseIdFromStringWithDirectory(String value)
	{
		List<String> ids = new ArrayList<>();
		if (value != null)
		{
			Matcher matcher = DIRECTORY_REFERENCE.matcher(value);
			while (matcher.find())
			{
				// Keeps the order in which ids first appear and drops repeats, so
				// "${spd:a}/${spd:b}/${spd:a}" gives [a, b].
				if (!ids.contains(matcher.group(1)))
				{
					ids.add(matcher.group(1));
				}
			}
		}
		return ids;
	}

	static ProductDataMetadata read(InputStream in) throws IOException, ProductDataException
	{
		Properties props = new Properties();
		props.load(in);
		String id = props.getProperty("id");
		// Checked here as well, so that a missing or blank id fails as a ProductDataException
		// rather than with the constructor's IllegalArgumentException.
		if (id == null || id.trim().isEmpty())
		{
			throw new ProductDataException("Product data metadata has no id");
		}
		return new ProductDataMetadata(id, props.getProperty("product"), props.getProperty("version"));
	}

	public String getId()
	{
		return id;
	}

	public String getProduct()
	{
		return product;
	}

	public String getDirectoryKey()
	{
		// For example, id "a" gives "spd:a", the same text that parseIdFromStringWithDirectory
		// recognises inside ${...}.
		return DIRECTORY_KEY_PREFIX + id;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof ProductDataMetadata))
		{
			return false;
		}
		ProductDataMetadata other = (ProductDataMetadata) o;
		return id.equals(other.id) && Objects.equals(product, other.product) && Objects.equals(version, other.version);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, product, version);
	}

	@Override
	public String toString()
	{
		// The version is left out when it is null, and the product is never shown.
		return id + (version != null ? " " + version : "");
	}
}
