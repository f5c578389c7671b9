/*
 * Holds the values of one broadcast: a connection object, a metadata object and the video and
 * audio encoder values. The defaults describe a 1280x720 stream at 30 fps with 2500 kbps video and
 * 44.1 kHz stereo audio at 64000 bps. Broadcaster reads the connection and metadata from it when a
 * session is created.
 */
package com.lanteza.gocoder.broadcast;

/**
 * A broadcast's connection, metadata and encoder values
 */
public class BroadcastConfig {

    private boolean enabled = true;
    private StreamMetadata metadata = new StreamMetadata();
    /**
     * Final, so the connection can only be changed in place through getConnectionConfig, unlike
     * the metadata, which can be replaced.
     */
    private final ConnectionConfig connectionConfig = new ConnectionConfig();

    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int frameRate = 30;
    /**
     * 60 frames at the default 30 fps gives one key frame every 2 seconds.
     */
    private int keyFrameInterval = 60;
    /**
     * In kbps
     */
    private int videoBitrate = 2500;
    /**
     * In Hz; 44100 is in Broadcaster's AAC rate table.
     */
    private int audioSampleRate = 44100;
    private int audioChannels = 2;
    /**
     * In bits per second
     */
    private int audioBitrate = 64000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public StreamMetadata getMetadata() {
        return this.metadata;
    }

    public void setMetadata(StreamMetadata metadata) {
        // A session already created keeps the metadata object it read, so replacing it here only
        // affects later starts.
        this.metadata = metadata;
    }

    public ConnectionConfig getConnectionConfig() {
        return this.connectionConfig;
    }

    public boolean isVideoEnabled() {
        return this.videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * In frames
     */
    public int getKeyFrameInterval() {
        return this.keyFrameInterval;
    }

    /**
     * Counted in frames, not seconds, so the time between key frames also depends on the frame
     * rate.
     */
    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public int getVideoBitrate() {
        return this.videoBitrate;
    }

    /**
     * In kbps, so 2.5 Mbps is 2500.
     */
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getAudioSampleRate() {
        return this.audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioChannels() {
        return this.audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getAudioBitrate() {
        return this.audioBitrate;
    }

    /**
     * In bits per second, unlike the video bit rate: 64 kbps is 64000.
     */
    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }
}
