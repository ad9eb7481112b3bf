package com.teltatec.adapter.idp.twitter.util;

import com.teltatec.adapter.idp.twitter.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads the adapter's properties file and the attribute names it lists.
 */
public class ConfigUtil {

	private static final Logger log = Logger.getLogger(ConfigUtil.class);

	/**
	 * Loads the stream and closes it. A missing stream (null) or a read error leaves the
	 * properties empty or partly read.
	 */
	public static Properties getProperties(InputStream stream) {
		Properties properties = new Properties();
		if (stream == null) {
			log.error(Constants.PROPS_FILENAME + " not found on the class path.");
			return properties;
		}
		try {
			properties.load(stream);
		} catch (IOException e) {
			log.error("Error reading " + Constants.PROPS_FILENAME, e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				log.debug("Error closing " + Constants.PROPS_FILENAME, e);
			}
		}
		return properties;
	}

	/**
	 * The drop-down options of the attribute table: an empty first option, so a row can use the
	 * free-text field instead, then the names of tw.add.attr.
	 */
	public static String[] getAdditionalAttributeNamesFromConfig(Properties properties) {
		List<String> names = new ArrayList<String>();
		names.add("");
		names.addAll(split(properties.getProperty(Constants.TW_ADD_ATTR_KEY)));
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The attribute contract: the names of tw.attr.
	 */
	public static Set<String> getAttributeNamesFromConfig(Properties properties) {
		return new LinkedHashSet<String>(split(properties.getProperty(Constants.TW_ATTR_KEY)));
	}

	private static List<String> split(String commaSeparated) {
		List<String> names = new ArrayList<String>();
		if (commaSeparated != null) {
			for (String name : commaSeparated.split(",")) {
				if (!name.trim().isEmpty()) {
					names.add(name.trim());
				}
			}
		}
		return names;
	}
}
