/*
 * Carries the failure to read the application configuration, with its cause.
 */
package com.zalmetra.common.config;

/**
 * 读取应用配置失败
 */
public class AppConfigException extends Exception {

    public AppConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
