package com.quatetix.net.json;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation specifies the string to use for the name of a field in a JSON
 * instance during serialization/deserialization.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSONPropertyName
{
    /**
     * The JSON field name used in place of the name derived from the annotated method.
     */
    String value();
}
