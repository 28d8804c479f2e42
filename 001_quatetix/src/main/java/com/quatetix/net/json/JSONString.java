package com.quatetix.net.json;

/**
 * This interface allows a class to define it's own Json Serialization.
 */
public interface JSONString
{
    /**
     * Returns this object's complete JSON text, used as its serialized form.
     */
    String toJSONString();
}
