/*
 * Method annotation kept at run time, naming the module, AuditLogger level, event, object id and
 * object type of an audit entry, with optional flags and tags.
 */
package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit
{
	String module();

	AuditLogger.Level level();

	String event();

	String objectId();

	String objectType();

	boolean after() default false;

	boolean exceptionConvertsToError() default false;

	String[] tags() default {};
}
