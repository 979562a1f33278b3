/*
 * Runtime-retained annotation for types, so it can be read by reflection; its name and label
 * default to empty and isInternal to false.
 */
package com.pb.spectrum.api.fileserver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StreamServer
{
	String name() default "";

	String label() default "";

	boolean isInternal() default false;
}
