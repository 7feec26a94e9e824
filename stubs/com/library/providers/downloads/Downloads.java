// Stand-in for the download provider library's Downloads: only the provider AUTHORITY, read from
// p7725sdk_download.properties on the class path (key "authority"); null when the file is absent.
package com.library.providers.downloads;

import java.io.InputStream;
import java.util.Properties;

public final class Downloads {
	public static final String AUTHORITY = loadAuthority();

	private static String loadAuthority() {
		try (InputStream in = Downloads.class.getClassLoader().getResourceAsStream("p7725sdk_download.properties")) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(in);
			return properties.getProperty("authority");
		} catch (Exception e) {
			return null;
		}
	}
}
