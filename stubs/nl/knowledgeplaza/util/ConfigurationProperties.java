/*
 * Stand-in for the maker's utility library nl.knowledgeplaza.util, which can't be had: only the
 * members this project calls, written from their callers.
 */
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration: configuration.properties on the classpath, where a
 * system property of the same key overrides the file.
 */
public class ConfigurationProperties {
	private static ConfigurationProperties instance;

	private final Properties properties = new Properties();

	private ConfigurationProperties() {
		try (InputStream in = ConfigurationProperties.class.getClassLoader().getResourceAsStream("configuration.properties")) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not read configuration.properties", e);
		}
	}

	/**
	 * @return the configuration, read once
	 */
	public static synchronized ConfigurationProperties get() {
		if (instance == null) {
			instance = new ConfigurationProperties();
		}
		return instance;
	}

	/**
	 * @param key
	 *            the key
	 * @return the system property of that key, else the file's value, else null
	 */
	public String get(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}
}
