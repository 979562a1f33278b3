/*
 * Actions passed to TypeConverterFactory.create; FailDataMap pairs with FailDataMapException.
 */
package com.g1.dcg.stage.type;

public enum FailedTransformationAction
{
	FailDataflow,
	FailDataMap,
	UseDefaultValue
}
