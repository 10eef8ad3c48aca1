package com.ibm.team.filesystem.client.rest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the fields of a parameter wrapper whose values the daemon tracer must not write, such as
 * passwords. The tracer prints them as {redacted}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TracerObscure
{
	/**
	 * The names of the fields to hide.
	 */
	String[] value();
}
