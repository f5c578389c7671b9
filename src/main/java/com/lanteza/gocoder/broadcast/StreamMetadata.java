package com.lanteza.gocoder.broadcast;

import java.util.LinkedHashMap;

/**
 * String-keyed values sent with the stream's onMetaData
 */
public class StreamMetadata extends LinkedHashMap<String, Object> {
}
