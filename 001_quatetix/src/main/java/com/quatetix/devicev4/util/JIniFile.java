/*
 * Parses a UTF-8 ini stream once, in the constructor, into a map from lowercased section names to
 * maps of lowercased keys and trimmed values. The read methods only look things up in that map.
 * Key lines before the first section header are skipped, a repeated section merges into the
 * earlier one, and a repeated key keeps its last value.
 */
package com.quatetix.devicev4.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an ini file: [section] headers and key=value lines; ';' and '#' start comments.
 * Section and key names are not case sensitive.
 * 
 */
public class JIniFile {
	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	/**
	 * @throws UncheckedIOException when the stream cannot be read
	 */
	public JIniFile(InputStream inputStream) {
		try {
			read(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			throw new UncheckedIOException("Fail to read ini file: " + e.getMessage(), e);
		}
	}

	private void read(BufferedReader reader) throws IOException {
		Map<String, String> section = null;
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
				continue;
			}
			// A header needs both brackets on the trimmed line. Any other line is only checked as
			// a key line.
			if (line.startsWith("[") && line.endsWith("]")) {
				String name = line.substring(1, line.length() - 1).trim().toLowerCase();
				section = sections.get(name);
				if (section == null) {
					section = new HashMap<String, String>();
					sections.put(name, section);
				}
			} else if (section != null && line.indexOf('=') > 0) {
				int split = line.indexOf('=');
				section.put(line.substring(0, split).trim().toLowerCase(), line.substring(split + 1).trim());
			}
		}
	}

	/**
	 * section and key must not be null, because they are lowercased before the lookup.
	 */
	public String ReadString(String section, String key, String defaultValue) {
		Map<String, String> values = sections.get(section.toLowerCase());
		if (values == null) {
			return defaultValue;
		}
		String value = values.get(key.toLowerCase());
		return value == null ? defaultValue : value;
	}

	public int ReadInteger(String section, String key, int defaultValue) {
		String value = ReadString(section, key, null);
		// An empty value, or one that parseInt rejects such as "12a", returns defaultValue.
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
