/*
 * Captures microphone PCM with AudioRecord, encodes it to AAC with MediaCodec and writes each
 * encoded frame to an AudioSink, using two threads that startBroadcasting launches. The recorder
 * thread (run) fills encoder input buffers while the running flag is set, then queues one
 * end-of-stream buffer under lock and sets eosQueued. The encoder thread (EosWaiter) calls
 * drainEncoder(false) in a loop, waits on the same lock for eosQueued, then drains with true until
 * the end-of-stream buffer releases the encoder. stopBroadcasting only clears running and returns
 * at once, and audio levels come from a meter fed with each queued input buffer.
 */
package com.lanteza.gocoder.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;

import com.lanteza.gocoder.broadcast.AudioBroadcaster;
import com.lanteza.gocoder.broadcast.BroadcastConfig;
import com.lanteza.gocoder.logging.Logger;
import com.lanteza.gocoder.sink.AudioSink;
import com.lanteza.gocoder.sink.MediaSink;
import com.lanteza.gocoder.util.AudioLevelMeter;
import com.lanteza.gocoder.util.CodecUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

public class AudioEncoder implements AudioBroadcaster, Runnable {
    /**
     * findRecorder tries these in this order, so 44100 Hz is preferred and 8000 Hz is tried last;
     * prepareEncoder also falls back through this list when the rate it is given is not supported.
     */
    private static final int[] SAMPLE_RATES = { 44100, 48000, 22050, 11025, 8000 };
    /**
     * At each sample rate findRecorder tries 16-bit PCM before 8-bit.
     */
    private static final short[] AUDIO_FORMATS = { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };

    final String tag = this.getClass().getName();
    /**
     * Both worker threads read this on every loop pass; clearing it ends both loops.
     */
    final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Guards the hand-off of eosQueued between the recorder thread and the encoder thread.
     */
    final Object lock = new Object();
    // Set under lock once the recorder thread has queued end-of-stream.
    boolean eosQueued = false;
    /**
     * Package-private so EosWaiter can test and release it; releaseEncoder nulls it once the codec
     * is stopped.
     */
    MediaCodec encoder = null;

    private AudioRecord recorder = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    /**
     * Bytes read from the recorder per input buffer; it comes from prepareEncoder's return value,
     * which equals the KEY_MAX_INPUT_SIZE given to the codec, so a full read matches the largest
     * input the codec was configured for.
     */
    private int bufferSize = 0;
    /**
     * Only used to warn when the codec reports a format change more than once in a session;
     * prepareRecorder resets it.
     */
    private boolean formatChanged = false;
    /**
     * Zero means no buffer has been queued yet; the first queued buffer sets it, so presentation
     * times are relative to that buffer.
     */
    private long startNanos = 0;
    /**
     * Samples per channel already sent to the sink, advanced by 1024 per AAC frame; output
     * timestamps are derived from it.
     */
    private long sampleCount = 0;
    /**
     * The rate the encoder was configured with, which may be a fallback chosen in prepareEncoder;
     * it is the divisor for output timestamps.
     */
    private int sampleRate = SAMPLE_RATES[0];
    private AudioSink output = null;
    private Handler handler = null;
    private boolean enabled = true;
    /**
     * When set, frames still reach the sink with their size and timestamp, but their bytes are
     * left as zeros.
     */
    private boolean skipOutput = false;
    private AudioLevelMeter meter = new AudioLevelMeter();


    /**
     * Body of the recorder thread. Resetting startNanos makes presentation times start from this
     * session's first buffer. The end-of-stream pass runs under lock, so EosWaiter, which checks
     * eosQueued under the same lock, sees it only after the flagged buffer was handed to the
     * codec. The handler gets message 36 before recording starts and 37 after the recorder is
     * released.
     */
    @Override
    public void run() {
        handler.sendMessage(handler.obtainMessage(36));
        startNanos = 0;
        recorder.startRecording();
        // record until the running flag is set to false
        while (running.get())
            queueInput(false);

        // lock will be active until thread is done recording (and setting EoS flag) then it will be waiting
        synchronized(lock) {
            // set the end of stream flag in the encoder
            queueInput(true);
            eosQueued = true;
            // notify the waiting encoder thread
            lock.notifyAll();
        }
        // clean up resources
        try {
            // Stops and releases the recorder even when queueing the end-of-stream buffer failed,
            // since queueInput logs and drops its errors; a failure here is logged and the field
            // is still cleared.
            recorder.stop();
            recorder.release();
        } catch (Exception e) {
            Logger.exception(tag, "an exception occurred stopping and releasing the audio recorder", e);
        } finally {
            recorder = null;
        }
        handler.sendMessage(handler.obtainMessage(37));
    }

    /**
     * Runs EosWaiter, which drains encoder output alongside the recorder thread; startBroadcasting
     * starts it before the recorder thread.
     */
    private void startEncoderThread() {
        Thread encoderThread = new Thread(new EosWaiter(this), tag + "_Encoder");
        encoderThread.start();
    }

    /**
     * Fills one encoder input buffer from the recorder. It waits up to 90 ms (90000 µs) for a free
     * input buffer; if none frees up, nothing is read or queued on that call, the eos pass
     * included. Errors while reading or queueing are logged and dropped, so the recorder loop
     * keeps going.
     */
    private void queueInput(boolean eos) {
        if (recorder != null && encoder != null) {
            try {
                ByteBuffer[] inputBuffers = encoder.getInputBuffers();
                int inputBufferIndex = encoder.dequeueInputBuffer(90000);
                if (inputBufferIndex >= 0) {
                    // The full array of bufferSize bytes is copied and queued whatever count read
                    // returns; an invalid-operation result is only logged.
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = recorder.read(buffer, 0, buffer.length);
                    if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION)
                        Logger.warn(tag, "Invalid operation error from audio recorder");

                    // The index from dequeueInputBuffer selects from the getInputBuffers array;
                    // clear resets position and limit before the copy.
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(buffer);
                    long nowNanos = System.nanoTime();
                    if (startNanos == 0)
                        startNanos = nowNanos;

                    // Microseconds since the first queued buffer, e.g. a buffer queued 0.5 s after
                    // the first gets 500000; the sink's timestamps are computed separately from
                    // sample counts in drainEncoder.
                    long duration = (nowNanos - startNanos)/1000L;
                    if(eos)
                        encoder.queueInputBuffer(inputBufferIndex, 0, buffer.length, duration, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    else
                        encoder.queueInputBuffer(inputBufferIndex, 0, buffer.length, duration, 0);

                    // Reads the bytes as little-endian 16-bit samples for the level meter; integer
                    // division drops an odd trailing byte.
                    short shorts[] = new short[buffer.length / 2];
                    ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
                    meter.update(shorts);
                }
            }
            catch(Exception ex) { Logger.exception(tag, "an exception occurred recording audio", ex); }
        }
    }

    /**
     * With eos false this returns on the first 90 ms timeout. With eos true it keeps polling until
     * the end-of-stream buffer arrives. That buffer releases the encoder either way.
     */
    final void drainEncoder(boolean eos) {
        if (encoder != null) {
            // Fetched again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED, because output
            // indexes refer to the current array.
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
            while(true) {
                // 90000 µs timeout; in the final drain a timeout only loops again, so this call
                // keeps blocking until end-of-stream arrives.
                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 90000);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (!eos)
                        break;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.warn(tag, "drainEncoder", "got output buffers changed");
                    outputBuffers = encoder.getOutputBuffers();
                } else if(encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if(formatChanged)
                        Logger.warn(tag, "drainEncoder", "got output format changed more than once");
                    formatChanged = true;
                } else if(encoderStatus < 0)
                    Logger.warn(tag, "drainEncoder", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                else if(encoderStatus >= 0) { // a valid index to a buffer
                    ByteBuffer encoderOutputBuffer = outputBuffers[encoderStatus];
                    if(encoderOutputBuffer == null) {
                        Logger.warn(tag, "drainEncoder", "encoderOutputBuffer " + encoderStatus + " was null");
                        break;
                    }
                    else {
                        // Codec-config buffers are neither written to the sink nor counted in
                        // sampleCount, but they are still released below.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                            bufferInfo.size = 0; // ignore this buffer - we already have the configuration details
                        if(bufferInfo.size > 0) {
                            ((Buffer) encoderOutputBuffer).position(bufferInfo.offset);
                            ((Buffer) encoderOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                            byte[] bytes = new byte[bufferInfo.size];
                            // When skipping, bytes stays zero-filled, yet the frame is still
                            // written and counted, so timestamps keep advancing.
                            if(!isSkipOutput())
                                encoderOutputBuffer.get(bytes, 0, bytes.length);
                            // Milliseconds from samples per channel, with 1024 per AAC frame: at
                            // 44100 Hz the second frame gets 1024000/44100 = 23 and the third
                            // 2048000/44100 = 46, since integer division truncates.
                            long timestamp = (sampleCount * 1000L) / sampleRate;
                            output.writeAudioFrame(timestamp, bytes, bytes.length);
                            sampleCount += 1024;
                        }
                        // Returned to the codec after the copy, including config and empty
                        // buffers, so the codec can reuse the index.
                        encoder.releaseOutputBuffer(encoderStatus, false);
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if(!eos) {
                                Logger.warn(tag, "drainEncoder", "reached end of audio stream unexpectedly");
                                // Nothing follows it, so the final drain would wait for ever.
                                releaseEncoder();
                                break;           // out of while
                            } else {
                                if (encoder != null) {
                                    Logger.info(tag, "drainEncoder", "reached end of audio stream, releasing audio encoder");
                                    releaseEncoder();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects encoder to be non-null; otherwise the NullPointerException is caught and logged. The
     * field is nulled in finally, so a failing stop or release still leaves no codec reference,
     * and a later drainEncoder returns at once.
     */
    final void releaseEncoder() {
        try {
            encoder.stop();
            encoder.release();
        }
        catch(Exception ex) { Logger.exception(tag, "an exception occurred stopping and releasing the audio encoder", ex); }
        finally { encoder = null; }
    }

    public boolean isSkipOutput() {
        return skipOutput;
    }

    public void setSkipOutput(boolean skipOutput) {
        this.skipOutput = skipOutput;
    }

    @Override
    public double getAudioLevel() {
        return meter.getLevel();
    }

    @Override
    public double getPeakAudioLevel() {
        return meter.getPeakLevel();
    }

    /**
     * Returns the same current level as getAudioLevel, not a separate average.
     */
    @Override
    public double getAverageAudioLevel() {
        return meter.getLevel();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isBroadcasting() {
        // True from startBroadcasting until stopBroadcasting is called, not until the worker
        // threads finish.
        return running.get();
    }

    @Override
    public void startBroadcasting(MediaSink output, BroadcastConfig settings, Handler handler) {
        // The cast throws ClassCastException when the sink is not an AudioSink.
        this.output = (AudioSink)output;
        this.enabled = true;
        this.handler = handler;
        prepareRecorder(settings);
        // prepareRecorder has reported what could not be set up; a recorder without an encoder is
        // released, as run() would have done.
        if (recorder == null || encoder == null) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            return;
        }
        eosQueued = false;
        // use running flag to start and stop thread loop
        running.set(true);
        // start the thread that clears the encoder buffers
        startEncoderThread();
        // start the thread that reads from the audio recorder
        Thread recorderThread = new Thread(this, tag + "_Recorder");
        recorderThread.start();
    }

    @Override
    public void stopBroadcasting() {
        // Only signals: after this returns, the recorder thread queues end-of-stream and releases
        // the recorder, and EosWaiter drains and releases the encoder.
        running.set(false);
    }

    /**
     * Resets per-session counters, then picks a recorder and builds an encoder matching the
     * recorder's actual format, channel count and rate. A missing recorder or encoder is reported
     * to the handler as message 49 with a text, and startBroadcasting checks the fields
     * afterwards.
     */
    private void prepareRecorder(BroadcastConfig config) {
        sampleCount = 0;
        formatChanged = false;
        // Uses the CAMCORDER source; the channel count from config may end up as mono if
        // findRecorder falls back.
        recorder = findRecorder(MediaRecorder.AudioSource.CAMCORDER, config.getAudioChannels());
        if(recorder == null)
            handler.sendMessage(handler.obtainMessage(49, "Could not initialize the audio recorder"));
        else {
            // The channel count is read from the recorder's actual configuration, so a stereo
            // request that fell back to mono encodes one channel.
            bufferSize = prepareEncoder(recorder.getAudioFormat(),
                    toChannelCount(recorder.getChannelConfiguration()), recorder.getSampleRate(), config.getAudioBitrate());
            if(encoder == null)
                handler.sendMessage(handler.obtainMessage(49, "Could not initialize the audio encoder"));
            else
                bufferInfo = new MediaCodec.BufferInfo();
        }
    }

    /**
     * Returns the first combination that reaches STATE_INITIALIZED, trying rates in SAMPLE_RATES
     * order, then 16-bit before 8-bit, then stereo before mono; stereo is tried only when
     * channelCount is 2. Combinations that getMinBufferSize rejects as bad values are skipped,
     * recorders that fail to initialize are released, and null is returned when none works.
     */
    private AudioRecord findRecorder(int audioSource, int channelCount) {
        // A fixed capture buffer of channelCount × 32768 bytes: 32768 for mono, 65536 for stereo.
        int minRecordBufferSize = channelCount * 4 * 1024 * 8;
        ArrayList<Integer> channelConfigs = new ArrayList<>();
        if(channelCount == 2)
            channelConfigs.add(AudioFormat.CHANNEL_IN_STEREO);
        channelConfigs.add(AudioFormat.CHANNEL_IN_MONO);
        for(int sampleRate : SAMPLE_RATES) {
            for(short audioFormat : AUDIO_FORMATS) {
                for (int channelConfig : channelConfigs) {
                    try {
                        if (AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minRecordBufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                            recorder.release();
                        }
                    }
                    catch (Exception ex) {
                        String message = String.format("Unable to create audio recorder: %d %d", audioSource, sampleRate);
                        Logger.exception(tag, "findAudioRecorder", message, ex);
                    }
                }
            }
        }
        return null;
    }

    @SneakyThrows
    private int prepareEncoder(int audioFormat, int channelCount, int sampleRate, int encodeBitrate) {
        encoder = null;
        int maxInputSize = -1;
        MediaCodecInfo[] encoders = CodecUtils.findEncoders(MediaFormat.MIMETYPE_AUDIO_AAC);
        if(encoders.length == 0)
            Logger.error(tag, "prepareEncoder","A compatible audio encoder could not be found");
        else {
            // 4096 bytes per channel is the unit, and the default maximum input is 8 units: 32768
            // bytes for mono, 65536 for stereo.
            int minInputSize = 4096 * channelCount;
            maxInputSize = minInputSize * 8;
            this.sampleRate = sampleRate;
            int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
                    toChannelConfig(channelCount), audioFormat);
            // A negative size means the rate, channel and format combination is unsupported;
            // this.sampleRate is then replaced by the first rate in SAMPLE_RATES that works, and
            // the codec is configured with that rate.
            if(minBufferSize < 0) {
                Logger.warn(tag, "prepareBuffers", "sampling rate not supported for audio format: " + sampleRate);
                for (int rate : SAMPLE_RATES) {
                    minBufferSize = AudioRecord.getMinBufferSize(rate, toChannelConfig(channelCount), audioFormat);
                    if (minBufferSize > 0) {
                        this.sampleRate = rate;
                        break;
                    }
                }
            }
            // Still negative after the fallback: no codec is tried and -1 is returned.
            if(minBufferSize < 0) {
                Logger.error(tag, "prepareBuffers", "A compatible audio recorder could not be found");
                maxInputSize = -1;
            }
            else {
                // round the input size up to a multiple of the minimum input size
                if (maxInputSize < minBufferSize) {
                    // Ceiling division, e.g. mono with a minimum buffer of 40000: 40000/4096 = 9,
                    // and 9 × 4096 = 36864 < 40000, so 10 units give 40960 bytes.
                    maxInputSize = minBufferSize / minInputSize;
                    if (maxInputSize * minInputSize < minBufferSize)
                        maxInputSize++;
                    maxInputSize = (maxInputSize * minInputSize);
                }
                MediaFormat mediaFormat = new MediaFormat();
                mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, this.sampleRate);
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, encodeBitrate);
                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
                // Tries candidates in order; once one has started, the next pass breaks out.
                for (MediaCodecInfo codecInfo : encoders) {
                    String codecName = codecInfo.getName();
                    if(encoder != null)
                        break;
                    else {
                        encoder = MediaCodec.createByCodecName(codecName);
                        if(encoder != null) {
                            try {
                                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            }
                            catch (Exception ex) {
                                Logger.exception(tag, "Audio encoder " + codecName +
                                        " configuration failed due to " + ex.getClass().getName(), ex);
                                encoder.release();
                            }

                            if (encoder != null) {
                                try {
                                    // If start throws, the codec is released and the field
                                    // cleared, so the next candidate is tried.
                                    encoder.start();
                                    Map<String,String> encoderConfig  = new HashMap<>();

                                    encoderConfig.put("encoderName",  codecName);
                                    encoderConfig.put("sampleRate", String.valueOf(this.sampleRate));
                                    encoderConfig.put("channelCount", String.valueOf(channelCount));
                                    encoderConfig.put("bitRate", String.valueOf(encodeBitrate));
                                    encoderConfig.put("mEncoderFormat", mediaFormat.toString());
                                    Logger.event("AUDIO_ENCODER_CONFIGURATION", encoderConfig);
                                }
                                catch (Exception ex) {
                                    Logger.exception(tag, "Audio encoder " + codecName + " failed to start", ex);
                                    encoder.release();
                                    encoder = null;
                                }
                            }
                        }
                        else
                            Logger.warn(tag, "Could not create audio codec: " + codecName);
                    }
                }
                if(encoder == null)
                    Logger.error(tag, "A compatible audio encoder could not be found or started");
            }
        }
        // -1 whenever no encoder started, even when sizes were computed; startBroadcasting then
        // returns before any thread starts.
        return (encoder == null ? -1 : maxInputSize);
    }

    /**
     * Any count above 1 maps to stereo.
     */
    private int toChannelConfig(int channelCount) {
        return (channelCount > 1) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * Any configuration other than stereo counts as one channel.
     */
    private int toChannelCount(int channelConfig) {
        return (channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
    }
}
