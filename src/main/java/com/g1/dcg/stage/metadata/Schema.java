package com.g1.dcg.stage.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB-bound ordered list of a port's fields. Lookups go by field name, and checkEquivalent
 * compares name-to-type maps, so field order does not matter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Schema implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "field")
	private List<Field> fields = new ArrayList<Field>();

	public List<Field> getFields()
	{
		return fields;
	}

	public Set<String> getFieldNames()
	{
		// LinkedHashSet keeps first-seen order and drops duplicate names.
		Set<String> names = new LinkedHashSet<String>();
		for (Field field : fields)
		{
			names.add(field.getName());
		}
		return names;
	}

	public boolean hasField(String name)
	{
		for (Field field : fields)
		{
			// Null names never match, so hasField(null) is false.
			if (field.getName() != null && field.getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	public void addField(Field field)
	{
		fields.add(field);
	}

	boolean checkEquivalent(Schema other)
	{
		// Example: fields a:int and b with no type match fields b:string and a:int, because an
		// untyped field reads as string.
		return other != null && typesByName().equals(other.typesByName());
	}

	private Map<String, String> typesByName()
	{
		Map<String, String> types = new HashMap<String, String>();
		for (Field field : fields)
		{
			// With duplicate names the last field's type wins.
			types.put(field.getName(), field.getTypeName());
		}
		return types;
	}
}
