package com.quatetix.devicev4.util;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Locates the folder of the jar (or class folder) that holds a class.
 * 
 */
public class JarUtil {
	private final Class<?> clazz;

	public JarUtil(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * @return the folder that holds the jar, or the class folder itself when the classes are not in a jar.
	 */
	public String getJarPath() {
		try {
			File location = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			return location.isFile() ? location.getParent() : location.getPath();
		} catch (URISyntaxException | SecurityException | NullPointerException e) {
			return new File(".").getAbsolutePath();
		}
	}
}
