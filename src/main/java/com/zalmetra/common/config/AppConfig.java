package com.zalmetra.common.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * 应用配置: appconfig.properties from the classpath, read once. A JVM system property of the
 * same key takes precedence; a key found in neither gives null.
 */
public class AppConfig {
    private static final String FILE = "appconfig.properties";

    private static Properties props;

    public static String getProperty(String key) throws AppConfigException {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return load().getProperty(key);
    }

    private static synchronized Properties load() throws AppConfigException {
        if (props == null) {
            try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(FILE)) {
                Properties p = new Properties();
                p.load(in);
                props = p;
            } catch (Exception ex) {
                throw new AppConfigException("can not read " + FILE, ex);
            }
        }
        return props;
    }
}
