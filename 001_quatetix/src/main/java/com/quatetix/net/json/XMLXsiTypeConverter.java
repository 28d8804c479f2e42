/*
 * Turns a string value into an object of type T.
 */
package com.quatetix.net.json;

public interface XMLXsiTypeConverter<T>
{
    T convert(String value);
}
