package com.lanteza.gocoder.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Media codec look-ups
 */
public class CodecUtils {

    private CodecUtils() {
    }

    /**
     * The distinct encoders for the given mime type
     *
     * @param mimeType The media type, e.g. "video/avc".
     * @return The encoders, by name, in the codec list's order.
     */
    public static MediaCodecInfo[] findEncoders(String mimeType) {
        Map<String, MediaCodecInfo> encoders = new LinkedHashMap<String, MediaCodecInfo>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder() && !encoders.containsKey(info.getName())) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        encoders.put(info.getName(), info);
                        break;
                    }
                }
            }
        }
        return encoders.values().toArray(new MediaCodecInfo[0]);
    }
}
