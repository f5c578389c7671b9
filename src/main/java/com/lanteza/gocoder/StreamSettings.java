package com.lanteza.gocoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.medial.mediallive.R;
import com.lanteza.gocoder.logging.Logger;
import com.lanteza.gocoder.util.StreamUtils;

import java.util.ArrayList;

/**
 * Contains app preferences and provides getter/setter methods for persisting state between sessions
 */
public class StreamSettings {

    private Object prefsLock = new Object();
    private Context context = null;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;

    private String host = null;
    private int port = 1935;
    private String application = "live";
    private String streamName = "myStream";
    private String userName = null;
    private String password = null;
    private int cameraId = 0; // start with the back-facing camera

    private int frameSizeIndex = 5;
    private int videoBitRateIndex = 1;
    private int frameRate = 30;
    private int keyFrameInterval = 60;
    private int audioChannels = 2;
    private int audioSampleRate = 44100;
    private int audioBitRate = 64 * 1000; // 64 Kbps

    private boolean acceptedEula = false;
    private boolean splashDisabled = false;
    private boolean secure = false;

    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean autoRestart = false;

    private String sharingUrl = null;
    private String sharingMessage = null;

    private String cloudAccessToken = null;
    private String cloudLastConfig = null;
    private boolean cloudAutoStart = true;

    private boolean lockStreamRotation = false;

    // the version of preferences used to store settings
    private int preferencesVersion = 0;

    /**
     * Parses string values into a boolean value
     */
    private static boolean parseYesNo(String value, boolean defaultValue) {
        boolean result = defaultValue;
        if (value != null) {
            value = value.trim().toUpperCase();
            if (value.length() != 0) {
                result = value.equals("YES");
            }
        }
        return result;
    }

    /**
     * Formats a boolean value into a string
     */
    private static String toYesNo(boolean value) {
        return value ? "YES" : "NO";
    }

    /**
     * Extracts stream settings from an activity intent
     *
     * @param context       Context for activity
     * @param callingIntent Calling Intent object
     * @return New StreamSettings instance.
     */
    public static StreamSettings fromIntent(Context context, Intent callingIntent) {
        return fromUri(context, callingIntent.getData());
    }

    /**
     * Loads settings from the application's shared preferences in persistent storage
     */
    private void loadPreferences() {

        // get the preferences version of the last preferences commit
        this.preferencesVersion = this.prefs.getInt("preferencesVersion", 0);

        // for each preference, call the correct getter method, pull the
        // application default value, and return the best match
        this.host = getStringPrefOrDefault("dstHost", R.string.pref_default_dstHost);
        this.port = getIntPref("dstPort", R.string.pref_default_dstPort);
        this.secure = this.prefs.getBoolean("dstIsSecure", false);

        this.application = getStringPrefOrDefault("dstApplication", R.string.pref_default_dstApplication);

        this.streamName = getStringPrefOrDefault("dstStreamName", R.string.pref_default_dstStreamName);

        this.userName = getStringPref("dstUserName");
        this.password = getStringPref("dstPassword");

        this.videoEnabled = this.prefs.getBoolean("videoEnable", true);
        this.cameraId = this.prefs.getInt("cameraID", 0);
        this.frameSizeIndex = getIntPref("frameParameters", R.string.pref_default_frameParameters);

        this.videoBitRateIndex = getIntPref("videoBitRateIndex", R.string.pref_default_videoBitRateIndex);
        this.frameRate = getIntPref("videoFrameRate", R.string.pref_default_videoFrameRate);
        this.keyFrameInterval = getIntPref("keyFrameInterval", R.string.pref_default_key_frame_interval);

        this.audioEnabled = this.prefs.getBoolean("audioEnable", true);
        this.audioChannels = getIntPref("audioChannels", R.string.pref_default_audioChannels);
        this.audioSampleRate = getIntPref("audioSampleRate", R.string.pref_default_audioSampleRate);
        this.audioBitRate = getIntPref("audioBitRate", R.string.pref_default_audioBitRate);

        this.acceptedEula = this.prefs.getBoolean("acceptedEula", false);
        this.splashDisabled = this.prefs.getBoolean("splashDisabled", false);

        this.autoRestart = this.prefs.getBoolean("autoRestart", false);

        this.sharingUrl = getStringPrefOrDefault("sharingURL", R.string.pref_default_sharingURL);
        this.sharingMessage = getStringPrefOrDefault("sharingMessage", R.string.pref_default_sharingMessage);

        this.cloudAccessToken = getStringPref("cloudAccessToken");
        this.cloudLastConfig = getStringPref("cloudLastConfig");
        this.cloudAutoStart = this.prefs.getBoolean("cloudAutoStart", true);

        this.lockStreamRotation = this.prefs.getBoolean("lockStreamRotation", false);

        setAudioSampleRate(44100);
        setAudioBitRate(64 * 1000);

        migratePreferences();
    }

    /**
     * Retrieves stream settings from a URI and combine with existing settings
     */
    private static StreamSettings fromUri(Context context, Uri configUri) {
        StreamSettings result = new StreamSettings(context);

        // A value the URI leaves out keeps the stored one.
        result.setHost(configUri.getQueryParameter("publishHost") != null ? configUri.getQueryParameter("publishHost") : result.host);
        result.setPort(parseIntOrDefault(configUri.getQueryParameter("publishPort"), result.getPort()));
        result.setApplication(configUri.getQueryParameter("publishApplication") != null ? configUri.getQueryParameter("publishApplication") : result.application);
        result.setStreamName(configUri.getQueryParameter("publishStream") != null ? configUri.getQueryParameter("publishStream") : result.streamName);
        result.setUserName(configUri.getQueryParameter("publishUser"));
        result.setPassword(configUri.getQueryParameter("publishPassword"));

        switch (parseIntOrDefault(configUri.getQueryParameter("publishBroadcastType"), 2)) {

            case 0:
                result.setVideoEnabled(false);
                result.setAudioEnabled(true);
                break;

            case 1:
                result.setVideoEnabled(true);
                result.setAudioEnabled(false);
                break;

            default:
                result.setVideoEnabled(true);
                result.setAudioEnabled(true);
                break;
        }

        // set camera preference
        int cameraIndex = result.getCameraId();
        String useCamera = configUri.getQueryParameter("publishCamera");
        if (useCamera != null) {
            cameraIndex = useCamera.toUpperCase().equals("FRONT") ? 1 : 0;
        }
        result.setCameraId(cameraIndex);

        result.setFrameRate(parseIntOrDefault(configUri.getQueryParameter("publishFPS"), result.getFrameRate()));
        result.setKeyFrameInterval(parseIntOrDefault(configUri.getQueryParameter("publishKeyFrameInterval"), result.getKeyFrameInterval()));

        // first attempt to find the frame size identified by the URI's frame size index
        FrameSize frameSize = FrameSizes.byIndex(parseIntOrDefault(configUri.getQueryParameter("publishFrameSizeIndex"), result.getFrameSizeIndex()));
        // that didn't work so attempt to find the frame size identified by the current frame size index
        if (frameSize == null) {
            frameSize = FrameSizes.byIndex(result.getFrameSizeIndex());
            // that didn't work either so retrieve the app's default frame size
            if (frameSize == null) {
                frameSize = FrameSizes.byIndex(parseIntOrDefault(context.getString(R.string.pref_default_frameParameters), FrameSizes.all.size() - 1));
            }
        }

        // success -- set the frame size
        if (frameSize != null) {
            result.setFrameSizeIndex(frameSize.index);
            final int videoBitrateIndex = parseIntOrDefault(configUri.getQueryParameter("publishBitrateIndex"), result.getVideoBitRateIndex());
            result.setVideoBitRateIndex(videoBitrateIndex >= frameSize.bitRates.length ? parseIntOrDefault(context.getString(R.string.pref_default_videoBitRateIndex), frameSize.bitRates.length - 1) : videoBitrateIndex);
        }

        result.setSharingUrl(configUri.getQueryParameter("publishURL"));
        result.setAutoRestart(parseYesNo(configUri.getQueryParameter("publishAutoRestart"), result.getAutoRestart()));
        result.setLockStreamRotation(parseYesNo(configUri.getQueryParameter("publishRotationLock"), result.isLockStreamRotation()));

        result.savePreferences();
        return result;
    }

    /**
     * Reloads preferences from a PreferenceManager class
     *
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings reload() {
        loadPreferences();
        return this;
    }

    /**
     * Constructor
     *
     * @param defaultContext The context to provide to the StreamSettings instance.
     */
    public StreamSettings(Context defaultContext) {
        this.context = defaultContext;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        loadPreferences();
    }

    /**
     * Indicates whether or not the user has acknowledged the User Agreement
     *
     * @return A boolean value indicating whether or not the user has acknowledged
     * the User Agreement.
     */
    public Boolean isEulaAccepted() {
        return acceptedEula;
    }

    /**
     * Indicates whether or not the user has acknowledged the User Agreement
     *
     * @param acceptedEula A boolean value indicating whether or not the user has acknowledged the User Agreement.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setAcceptedEula(boolean acceptedEula) {
        this.acceptedEula = acceptedEula;
        putBooleanPref("acceptedEula", this.acceptedEula);
        return this;
    }

    /**
     * Indicates whether or not the help screen has already been shown, so that startup skips it
     *
     * @return A boolean value indicating whether or not the help screen has already been shown.
     */
    public Boolean isHelpShown() {
        return splashDisabled;
    }

    /**
     * Sets the flag indicating whether or not the help screen has already been shown
     *
     * @param helpShown A boolean value indicating whether or not the help screen has already been shown.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setHelpShown(boolean helpShown) {
        this.splashDisabled = helpShown;
        putBooleanPref("splashDisabled", this.splashDisabled);
        return this;
    }

    /**
     * The server address used for live streaming.
     *
     * @return The server address used for live streaming.
     */
    public String getHost() {
        return host.split(";")[0];
    }

    /**
     * The server address used for live streaming.
     *
     * @param host The server address used for live streaming.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setHost(String host) {
        this.host = host;
        this.putStringPref("dstHost", this.host);
        return this;
    }

    /**
     * The port address used for live streaming.
     *
     * @return The port used for live streaming.
     */
    public Integer getPort() {
        return this.port;
    }

    /**
     * The port address used for live streaming.
     *
     * @param port The port used for live streaming.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setPort(Integer port) {
        this.port = port;
        this.putIntPref("dstPort", this.port);
        return this;
    }

    /**
     * Indicates whether or not the network connection should be secure.
     *
     * @return A boolean value indicating whether or not the network connection should be secure.
     */
    public boolean isSecure() {
        return this.secure;
    }

    /**
     * The transport used for live streaming, from the stored secure flag.
     *
     * @return "rtmps" when the connection should be secure, otherwise "rtmp".
     */
    public String getTransport() {
        return this.secure ? "rtmps" : "rtmp";
    }

    /**
     * The application name used for live streaming.
     *
     * @return The application name used for live streaming.
     */
    public String getApplication() {
        return application;
    }

    /**
     * The application name used for live streaming.
     *
     * @param application The application name used for live streaming.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setApplication(String application) {
        this.application = application;
        this.putStringPref("dstApplication", this.application);
        return this;
    }

    /**
     * The stream name used for live streaming.
     *
     * @return The stream name used for live streaming.
     */
    public String getStreamName() {
        return streamName;
    }

    /**
     * The stream name used for live streaming.
     *
     * @param streamName The stream name used for live streaming.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setStreamName(String streamName) {
        this.streamName = streamName;
        this.putStringPref("dstStreamName", this.streamName);
        return this;
    }

    /**
     * The username used for live streaming.
     *
     * @return The username used for live streaming.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * The username used for live streaming.
     *
     * @param userName The username used for live streaming.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setUserName(String userName) {
        this.userName = userName;
        this.putStringPref("dstUserName", this.userName);
        return this;
    }

    /**
     * The password used for live streaming.
     *
     * @return The password used for live streaming.
     */
    public String getPassword() {
        return password;
    }

    /**
     * The password used for live streaming.
     *
     * @param password The password used for live streaming.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setPassword(String password) {
        this.password = password;
        this.putStringPref("dstPassword", this.password);
        return this;
    }

    /**
     * Indicates whether or not video should be streamed live.
     *
     * @return A boolean value indicating whether or not video should be streamed live.
     */
    public Boolean isVideoEnabled() {
        return this.videoEnabled;
    }

    /**
     * Indicates whether or not video should be streamed live.
     *
     * @param videoEnabled A boolean value indicating whether or not video should be streamed live.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setVideoEnabled(Boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        this.putBooleanPref("videoEnable", this.videoEnabled);
        return this;
    }

    /**
     * The Camera identifier
     *
     * @return The Camera identifier.
     */
    public Integer getCameraId() {
        return this.cameraId;
    }

    /**
     * Sets the Camera identifier
     *
     * @param cameraId The Camera identifier.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setCameraId(int cameraId) {
        this.cameraId = cameraId;
        this.putIntPref("cameraID", this.cameraId);
        return this;
    }


    /**
     * The video frame rate (in frames per second) used to encode the live stream.
     *
     * @return The video frame rate (in frames per second) used to encode the live stream.
     */
    public Integer getFrameRate() {
        return this.frameRate;
    }

    /**
     * The video frame rate (in frames per second) used to encode the live stream.
     *
     * @param frameRate The video frame rate (in frames per second) used to encode the live stream.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setFrameRate(Integer frameRate) {
        this.frameRate = frameRate;
        this.putIntPref("videoFrameRate", this.frameRate);
        return this;
    }

    /**
     * The key frame interval used to encode the live stream.
     *
     * @return The key frame interval used to encode the live stream.
     */
    public Integer getKeyFrameInterval() {
        return this.keyFrameInterval;
    }

    /**
     * The key frame interval used to encode the live stream.
     *
     * @param keyFrameInterval The key frame interval used to encode the live stream.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setKeyFrameInterval(Integer keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
        this.putIntPref("keyFrameInterval", this.keyFrameInterval);
        return this;
    }

    /**
     * The video bit rate slider index.
     *
     * @return The video bit rate slider index.
     */
    public Integer getVideoBitRateIndex() {
        return this.videoBitRateIndex;
    }

    /**
     * The video bit rate slider index.
     *
     * @param videoBitRateIndex The video bit rate slider index.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setVideoBitRateIndex(int videoBitRateIndex) {
        this.videoBitRateIndex = videoBitRateIndex;
        this.putIntPref("videoBitRateIndex", this.videoBitRateIndex);
        return this;
    }

    /**
     * The video bit rate used to encode the live stream.
     *
     * @return The video bit rate used to encode the live stream.
     */
    public Integer getVideoBitRate() {
        return getFrameSize().getBitRate(videoBitRateIndex);
    }

    /**
     * Indicates whether or not audio should be streamed live.
     *
     * @return A boolean value indicating whether or not audio should be streamed live.
     */
    public Boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    /**
     * Indicates whether or not audio should be streamed live.
     *
     * @param audioEnabled A boolean value indicating whether or not audio should be streamed live.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setAudioEnabled(Boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        this.putBooleanPref("audioEnable", this.audioEnabled);
        return this;
    }

    /**
     * The number of channels recorded when capturing audio.
     *
     * @return The number of channels recorded when capturing audio.
     */
    public Integer getAudioChannels() {
        return this.audioChannels;
    }

    /**
     * The number of samples captured per second when capturing audio.
     *
     * @return The number of samples captured per second when capturing audio.
     */
    public Integer getAudioSampleRate() {
        return this.audioSampleRate;
    }

    /**
     * The number of samples captured per second when capturing audio.
     *
     * @param audioSampleRate The number of samples captured per second when capturing audio.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setAudioSampleRate(Integer audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
        this.putIntPref("audioSampleRate", this.audioSampleRate);
        return this;
    }

    /**
     * The audio bit rate (in bits per second) used to encode the live stream.
     *
     * @return The audio bit rate (in bits per second) used to encode the live stream.
     */
    public Integer getAudioBitRate() {
        return this.audioBitRate;
    }

    /**
     * The audio bit rate (in bits per second) used to encode the live stream.
     *
     * @param audioBitRate The audio bit rate (in bits per second) used to encode the live stream.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setAudioBitRate(Integer audioBitRate) {
        this.audioBitRate = audioBitRate;
        this.putIntPref("audioBitRate", this.audioBitRate);
        return this;
    }

    /**
     * Returns the index of the selected frame size
     */
    public int getFrameSizeIndex() {
        return frameSizeIndex;
    }

    /**
     * Returns the currently selected frame size
     */
    public FrameSize getFrameSize() {
        FrameSize result = null;

        for (FrameSize fs : FrameSizes.all) {
            if (fs.index == this.frameSizeIndex) {
                result = fs;
                break;
            }
        }

        return result;
    }

    /**
     * Sets the currently selected frame size
     */
    public StreamSettings setFrameSizeIndex(int frameSizeIndex) {
        this.frameSizeIndex = frameSizeIndex;
        this.putIntPref("frameParameters", this.frameSizeIndex);
        return this;
    }

    /**
     * Returns the description of the stream type
     */
    public String getStreamDescription() {
        return videoEnabled && audioEnabled ? context.getResources().getString(R.string.optionsSettingsStreamVideoAudio) : videoEnabled && !audioEnabled ? context.getResources().getString(R.string.optionsSettingsStreamVideo) : !videoEnabled && audioEnabled ? context.getResources().getString(R.string.optionsSettingsStreamAudio) : "";
    }

    /**
     * Gets the current resolution string based on the frame size index
     */
    public String getResolutionString() {
        return Integer.toString(this.getFrameSize().width) + "x" + Integer.toString(this.getFrameSize().height);
    }

    /**
     * A web address that can be shared.
     *
     * @return A web address that can be shared.
     */
    public String getSharingUrl() {
        return sharingUrl;
    }

    /**
     * A web address that can be shared. Only empty strings and http(s) addresses are accepted.
     *
     * @param sharingUrl A web address that can be shared.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setSharingUrl(String sharingUrl) {
        if (sharingUrl != null && (sharingUrl.length() > 0 ? sharingUrl.matches("((https?):((//)|(\\\\))+[\\w\\d:#@%/;${}()~_?\\+-=\\\\\\.&]*)") : true)) {
            this.sharingUrl = sharingUrl;
            this.putStringPref("sharingURL", this.sharingUrl);
        }
        return this;
    }

    /**
     * An optional message to share along with the sharing URL.
     *
     * @return An optional message to share along with the sharing URL.
     */
    public String getSharingMessage() {
        return sharingMessage;
    }

    /**
     * An optional message to share along with the sharing URL.
     *
     * @param sharingMessage An optional message to share along with the sharing URL.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setSharingMessage(String sharingMessage) {
        this.sharingMessage = sharingMessage;
        this.putStringPref("sharingMessage", this.sharingMessage);
        return this;
    }

    /**
     * Indicates whether or not the broadcast should be restarted automatically.
     *
     * @return A boolean value indicating whether or not the broadcast should be restarted automatically.
     */
    public Boolean getAutoRestart() {
        return this.autoRestart;
    }

    /**
     * Indicates whether or not the broadcast should be restarted automatically.
     *
     * @param autoRestart A boolean value indicating whether or not the broadcast should be restarted automatically.
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setAutoRestart(Boolean autoRestart) {
        this.autoRestart = autoRestart;
        this.putBooleanPref("autoRestart", this.autoRestart);
        return this;
    }

    /**
     * The stored cloud access token
     *
     * @return The cloud access token, or null if none is set
     */
    public String getCloudAccessToken() {
        return cloudAccessToken != null && cloudAccessToken.trim().length() != 0 ? cloudAccessToken : null;
    }

    /**
     * Stores the cloud access token
     *
     * @param cloudAccessToken The cloud access token
     */
    public void setCloudAccessToken(String cloudAccessToken) {
        this.cloudAccessToken = cloudAccessToken;
        this.putStringPref("cloudAccessToken", this.cloudAccessToken);
    }

    /**
     * Sets the cloud auto start flag
     *
     * @param autoStart The cloud auto start flag
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setCloudAutoStart(boolean autoStart) {
        this.cloudAutoStart = autoStart;
        this.putBooleanPref("cloudAutoStart", this.cloudAutoStart);
        return this;
    }

    /**
     * Stores the cloud access settings along with the current broadcaster configuration
     *
     * @param cloudAccessToken The cloud access token
     * @param cloudAutoStart   The cloud auto start flag
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings saveCloudConfig(String cloudAccessToken, boolean cloudAutoStart) {
        // save the cloud access token and auto start preferences
        this.cloudAccessToken = cloudAccessToken;
        this.putStringPref("cloudAccessToken", this.cloudAccessToken);

        this.cloudAutoStart = cloudAutoStart;
        this.putBooleanPref("cloudAutoStart", this.cloudAutoStart);

        // save the last broadcast hash
        ArrayList<String> configTokens = new ArrayList<String>(6);
        configTokens.add(getHost());
        configTokens.add(Integer.toString(getPort()));
        configTokens.add(getApplication());
        configTokens.add(getStreamName());
        configTokens.add(getUserName());
        configTokens.add(getPassword());
        this.cloudLastConfig = TextUtils.join(":", configTokens);
        this.putStringPref("cloudLastConfig", this.cloudLastConfig);

        return this;
    }

    /**
     * Returns true if the last stored cloud broadcaster configuration is equal to the current setup
     */
    public boolean isCloudConfigCurrent() {
        ArrayList<String> configTokens = new ArrayList<String>(6);
        configTokens.add(getHost());
        configTokens.add(Integer.toString(getPort()));
        configTokens.add(getApplication());
        configTokens.add(getStreamName());
        configTokens.add(getUserName());
        configTokens.add(getPassword());
        return TextUtils.join(":", configTokens).equals(cloudLastConfig);
    }

    /**
     * Validates the current cloud access configuration
     *
     * @return Returns true if the cloud access token is set and the last stored cloud broadcaster configuration is equal to the current setup
     */
    private boolean validateCloudConfig() {
        boolean result = false;
        if (getCloudAccessToken() != null && isCloudConfigCurrent()) {
            result = true;
        } else {
            setCloudAccessToken("");
            setCloudAutoStart(false);
            this.putStringPref("cloudLastConfig", "");
        }
        return result;
    }

    /**
     * Indicates whether or not stream rotation has been locked for the current session
     *
     * @return A boolean value indicating whether or not stream rotation has been locked for the current session
     */
    public boolean isLockStreamRotation() {
        return this.lockStreamRotation;
    }

    /**
     * Sets the flag indicating whether or not stream rotation is locked for the current session
     *
     * @param value A boolean value indicating whether or not stream rotation has been locked for the current session
     * @return The current StreamSettings instance, for object-chaining
     */
    public StreamSettings setLockStreamRotation(boolean value) {
        this.lockStreamRotation = value;
        this.putBooleanPref("lockStreamRotation", this.lockStreamRotation);
        return this;
    }

    /**
     * Gets the int preference values, or if not available, then the app-specific default value
     *
     * @param name         The name of the application preference to retrieve the value for.
     * @param defaultValId The string resource holding the default value
     * @return The value associated with the specified application preference.
     */
    private int getIntPref(String name, int defaultValId) {
        int defaultVal = 0;
        try {
            defaultVal = Integer.parseInt(this.context.getString(defaultValId));
        } catch (NumberFormatException ex) {
            Logger.warn("Wowza.GoCoder", "[FIXME] could not parse preference default value: " + name);
        } // use zero instead
        return prefs.getInt(name, defaultVal);
    }

    /**
     * Gets the String preference value, or null if not available
     *
     * @param name The name of the application preference to retrieve the value for.
     * @return The value associated with the specified application preference.
     */
    private String getStringPref(String name) {
        return prefs.getString(name, null);
    }

    /**
     * Gets the String preference value, or if not available, then the app-specific default value
     *
     * @param name The name of the application preference to retrieve the value for.
     * @return The value associated with the specified application preference.
     */
    private String getStringPrefOrDefault(String name, int defaultValId) {
        return prefs.getString(name, defaultValId < 0 ? null : this.context.getString(defaultValId));
    }

    /**
     * Puts an integer value for the specified preference name.
     *
     * @param name  The name of the application preference to store the value for.
     * @param value The value to store for the specified application preference.
     * @return The current StreamSettings instance, for object-chaining
     */
    private StreamSettings putIntPref(String name, Integer value) {
        synchronized (prefsLock) {
            if (prefsEditor == null) {
                prefsEditor = prefs.edit();
            }
            prefsEditor.putInt(name, value);
            return this;
        }
    }

    /**
     * Puts a boolean value for the specified preference name.
     *
     * @param name  The name of the application preference to store the value for.
     * @param value The value to store for the specified application preference.
     * @return The current StreamSettings instance, for object-chaining
     */
    private StreamSettings putBooleanPref(String name, boolean value) {
        synchronized (prefsLock) {
            if (prefsEditor == null) {
                prefsEditor = prefs.edit();
            }
            prefsEditor.putBoolean(name, value);
            return this;
        }
    }

    /**
     * Puts a string value for the specified preference name.
     *
     * @param name  The name of the application preference to store the value for.
     * @param value The value to store for the specified application preference.
     * @return The current StreamSettings instance, for object-chaining
     */
    private StreamSettings putStringPref(String name, String value) {
        synchronized (prefsLock) {
            if (prefsEditor == null) {
                prefsEditor = prefs.edit();
            }
            prefsEditor.putString(name, value);
            return this;
        }
    }

    /**
     * Attempts to parse an integer string value
     *
     * @param value        The integer string to parse
     * @param defaultValue The value to return if parsing fails
     * @return The integer value of the string, or defaultValue if unsuccessful
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        // first try to parse the value as an int
        try {
            defaultValue = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            // if parsing as an int fails, try parsing it as a float
            try {
                defaultValue = Math.round(Float.parseFloat(value));
            } catch (NumberFormatException | NullPointerException nfe2) {
            } // use the default value
        }
        return defaultValue;
    }

    /**
     * Saves current application preference state to persistent storage
     *
     * @return A flag indicating whether or not saving completed without an exception.
     */
    public boolean savePreferences() {
        synchronized (prefsLock) {
            try {
                if (this.prefsEditor == null) {
                    this.prefsEditor = prefs.edit();
                }

                this.putIntPref("preferencesVersion", 52);

                // validate the cloud configuration settings and reset to default state if invalid
                validateCloudConfig();

                final boolean commitResult = this.prefsEditor.commit();
                if (commitResult) {
                    loadPreferences();
                }

                return true;

            } catch (Exception ex) {

                Logger.error("Wowza.GoCoder", "An exception occurred saving application preferences", ex);

                return false;

            } finally {

                this.prefsEditor = null;
            }
        }
    }

    /**
     * Inserts a key-value pair into a string buffer list of parameters
     *
     * @param params     The string buffer to append the parameters to.
     * @param paramName  The name of the parameter to add.
     * @param paramValue The value of the parameter to add.
     */
    private void appendParam(StringBuffer params, String paramName, String paramValue) {
        if (paramValue != null && paramValue.trim().length() != 0) {
            if (params.length() > 0) {
                params.append("&");
            }
            params.append(paramName + "=" + Uri.encode(paramValue));
        }
    }

    /**
     * Generates an auto-configuration URL based on the current app settings.
     *
     * @return A URL that can automatically configure the broadcaster app.
     */
    public String getAutoConfigUrl() {

        StringBuffer params = new StringBuffer();

        appendParam(params, "publishHost", this.getHost());
        appendParam(params, "publishPort", this.getPort().toString());
        appendParam(params, "publishApplication", this.getApplication());
        appendParam(params, "publishStream", this.getStreamName());
        appendParam(params, "publishUser", this.getUserName());
        appendParam(params, "publishCamera", this.getCameraId() == 0 ? "BACK" : "FRONT");
        appendParam(params, "publishFrameSizeIndex", Integer.toString(this.getFrameSizeIndex()));
        appendParam(params, "publishBitrateIndex", this.getVideoBitRateIndex().toString());
        appendParam(params, "publishFPS", this.getFrameRate().toString());
        appendParam(params, "publishKeyFrameInterval", this.getKeyFrameInterval().toString());
        appendParam(params, "publishRotationLock", toYesNo(this.isLockStreamRotation()));

        Integer broadcastType = 2; // default 2 = video and audio
        if (!this.isAudioEnabled()) {
            broadcastType = 1;
        } // 1 = video only
        else if (!this.isVideoEnabled()) {
            broadcastType = 0;
        } // 0 = audio only
        appendParam(params, "publishBroadcastType", broadcastType.toString());

        appendParam(params, "publishURL", this.getSharingUrl());

        return this.context.getString(R.string.app_scheme_host) + "://configure/?" + params.toString();
    }

    /**
     * The current app settings in String format
     *
     * @return A string representation of the current app settings.
     */
    @Override
    public String toString() {

        StringBuffer stringBuffer = new StringBuffer();
        PlatformInfo platformInfo = new PlatformInfo(this.context);
        platformInfo.load();

        stringBuffer.append("Server Address: " + this.host + "\n");
        stringBuffer.append("Server Port: " + this.port + "\n");
        stringBuffer.append("Application Name: " + this.application + "\n");
        stringBuffer.append("Stream Name: " + this.streamName + "\n");
        stringBuffer.append("Username: " + this.userName + "\n");
        stringBuffer.append("Video Enabled: " + this.videoEnabled + "\n");
        stringBuffer.append("Video Width: " + this.getFrameSize().width + "\n");
        stringBuffer.append("Video Height: " + this.getFrameSize().height + "\n");
        stringBuffer.append("Video Bitrate: " + this.getVideoBitRate() + "\n");
        stringBuffer.append("Video FrameRate: " + this.frameRate + " (fps)\n");
        stringBuffer.append("Video KeyFrame Interval: " + this.keyFrameInterval + "\n");

        stringBuffer.append("Active Camera: " + (this.cameraId == 1 ? "front" : "back") + "\n");
        stringBuffer.append("Lock Stream Rotation: " + this.lockStreamRotation + "\n");

        stringBuffer.append("Audio Enabled: " + this.audioEnabled + "\n");
        stringBuffer.append("Audio Channels: " + this.audioChannels + "\n");
        stringBuffer.append("Audio Sample Rate: " + this.audioSampleRate + "\n");
        stringBuffer.append("Audio Bitrate: " + this.audioBitRate + "\n");

        return stringBuffer.toString();
    }

    /**
     * Gets a textual report containing the app settings, app and platform information
     *
     * @return A string representation of the app version info, platform info, and current app settings.
     */
    public String getDiagnosticsReport() {

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("-- App Version Information --\n");

        try {

            final String packageName = this.context.getPackageName();
            final PackageManager packageManager = this.context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(this.context.getPackageName(), 0);
            stringBuffer.append(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)) + " (" + packageInfo.packageName + ")\n");
            stringBuffer.append("version " + packageInfo.versionName + " (build 7)\n");

        } catch (PackageManager.NameNotFoundException ex) {

            stringBuffer.append("** An exception occurred retrieving app info: " + ex.getLocalizedMessage() + "\n");
        }

        stringBuffer.append("\n-- Device and Platform Information --\n");
        stringBuffer.append(Build.MANUFACTURER + " " + Build.MODEL + " v" + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + "\n");

        stringBuffer.append("\n-- App Setting Information --\n");
        stringBuffer.append(this.toString());

        stringBuffer.append("\n-- Auto Config URL --\n");
        stringBuffer.append(this.getAutoConfigUrl());
        stringBuffer.append("\n");

        return stringBuffer.toString();
    }

    private void migratePreferences() {

        if (this.preferencesVersion == 0) return;

        try {

            // v51 - convert the key frame interval stored by older versions
            if (this.preferencesVersion < 51) {
                this.setKeyFrameInterval(StreamUtils.convertKeyFrameInterval(this.keyFrameInterval, this.frameRate));
                this.savePreferences();
            }


        } catch (Exception ex) {

            Logger.error("Wowza.GoCoder", "Unable to migrate preferences", ex);
        }
    }
}
