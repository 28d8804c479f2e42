/*
 * Builds JSON text in an in-memory StringWriter and returns it only after writing has finished;
 * before that it returns null.
 */
package com.quatetix.net.json;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSON string
 *
 */
public class JSONStringer extends JSONWriter
{
    public JSONStringer()
    {
        super(new StringWriter());
    }

    @Override
    public String toString()
    {
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
