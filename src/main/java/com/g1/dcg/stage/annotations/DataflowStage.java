/*
 * Annotation for types, kept at run time so reflection can read it. It carries string attributes,
 * exposure settings, table names, a settings class and several boolean flags. Every element has a
 * default, so the annotation may be used with no values at all.
 */
package com.g1.dcg.stage.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataflowStage
{
	String name() default "";

	String version() default "";

	String licenseModule() default "";

	String stageInterface() default "";

	String serviceExposureSettings() default "";

	ExposureSetting[] exposureSettings() default {};

	String[] tables() default {};

	Class<?> settingsClass() default DEFAULT_CLASS.class;

	boolean isPalette() default true;

	boolean isService() default false;

	boolean isPassthrough() default false;

	boolean isReportable() default false;

	boolean remotable() default false;

	boolean allowDynamicInputPorts() default false;

	boolean allowDynamicOutputPorts() default false;

	/**
	 * Sentinel default for settingsClass, since annotation elements cannot default to null;
	 * compare against it to detect an unset class.
	 */
	final class DEFAULT_CLASS
	{
		private DEFAULT_CLASS()
		{
		}
	}
}
