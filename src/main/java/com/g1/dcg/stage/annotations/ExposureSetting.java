/*
 * Name and value pair with an empty target, so it can appear only inside other annotations, such
 * as DataflowStage's exposureSettings.
 */
package com.g1.dcg.stage.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ExposureSetting
{
	String name();

	String value();
}
