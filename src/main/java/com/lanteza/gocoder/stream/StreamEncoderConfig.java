package com.lanteza.gocoder.stream;

import com.lanteza.gocoder.broadcast.BroadcastConfig;

/**
 * The encoder values of a stream session
 */
public class StreamEncoderConfig extends BroadcastConfig {
}
