/*
 * Takes a URLProvider as the schema override through one setter.
 */
package com.g1.dcg.stage;

public interface SchemaOverrideProvider
{
	void setSchemaOverride(URLProvider schemaOverride);
}
