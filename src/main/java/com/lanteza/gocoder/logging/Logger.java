package com.lanteza.gocoder.logging;

import android.util.Log;

import java.util.Map;

/**
 * Static logging helpers over android.util.Log. The optional method name is put in front of the
 * message.
 */
public class Logger {

    private Logger() {
    }

    private static String format(String method, String message) {
        return method + ": " + message;
    }

    /**
     * Logs an informational message from the given method.
     */
    public static void info(String tag, String method, String message) {
        Log.i(tag, format(method, message));
    }

    /**
     * Logs a warning.
     */
    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Logs a warning from the given method.
     */
    public static void warn(String tag, String method, String message) {
        Log.w(tag, format(method, message));
    }

    /**
     * Logs an error.
     */
    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Logs an error from the given method.
     */
    public static void error(String tag, String method, String message) {
        Log.e(tag, format(method, message));
    }

    /**
     * Logs an error with the exception that caused it.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Logs an exception.
     */
    public static void exception(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Logs an exception raised in the given method.
     */
    public static void exception(String tag, String method, String message, Throwable throwable) {
        Log.e(tag, format(method, message), throwable);
    }

    /**
     * Logs a named event with its parameters.
     */
    public static void event(String name, Map<String, String> params) {
        Log.i("Event", name + (params != null ? " " + params : ""));
    }
}
