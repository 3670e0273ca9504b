/*
 * Decodes the audio at a path or URL to 16-bit PCM and plays it through an AudioTrack. startPlay
 * runs on the caller's thread. It opens a MediaExtractor, selects the first audio track, builds a
 * two-byte AAC decoder config from that track's sample rate and channel count, starts the decoder
 * and launches a worker thread that runs AACDecoderAndPlay. The worker feeds extractor samples
 * into the decoder, writes the decoded output to the AudioTrack, and releases the decoder,
 * extractor and track when it ends. The two threads share the extractor, decoder and format
 * fields. stop() only sets a volatile flag that the worker checks on each pass.
 */
package taldevex.com.echo.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoderThread {
    private MediaExtractor mExtractor;
    private MediaCodec mDecoder;
    /**
     * Set by startPlay and read by the worker thread to configure the AudioTrack, so they must be
     * set before the thread starts.
     */
    private int mSampleRate = 0;
    private int mChannelCount = 0;

    /**
     * Volatile because stop() writes it from another thread while the decode loop reads it on
     * every pass; startPlay resets it so an instance can be started again.
     */
    private volatile boolean eosReceived;

    /**
     * Returns once the decoder has started, and decoding runs on a new thread until end of stream
     * or stop(). It throws if the source can't be opened, and returns without decoding if the
     * sample rate has no AAC index; either way the extractor is released.
     */
    public void startPlay(String path) throws IOException {
        eosReceived = false;

        mExtractor = new MediaExtractor();

        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            mExtractor.release();
            throw e;
        }

        int channelCount = 0;
        // The loop breaks at the first track whose MIME type starts with "audio/". If there is
        // none, mSampleRate keeps its earlier value (0 on a new instance) and channelCount stays
        // 0.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                mExtractor.selectTrack(i);
                Log.d("TAG", "format : " + format);
                ByteBuffer csd0 = format.getByteBuffer("csd-0");
                if (csd0 != null) {
                    for (int k = 0; k < csd0.capacity(); ++k) {
                        Log.e("TAG", "csd : " + csd0.array()[k]);
                    }
                }

                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mChannelCount = channelCount;
                break;
            }
        }

        // The decoder gets a config rebuilt from the sample rate and channel count with the
        // profile fixed to AAC LC, rather than the extractor's own format.
        MediaFormat format = makeAACCodecSpecificData(MediaCodecInfo
                        .CodecProfileLevel.AACObjectLC,
                mSampleRate, channelCount);
        if (format == null) {
            mExtractor.release();
            return;
        }
        // The decoder is created for AAC ("audio/mp4a-latm") and configured with no surface, no
        // crypto and flags 0, which selects decoding rather than encoding.
        mDecoder = MediaCodec
                .createDecoderByType("audio/mp4a-latm");
        mDecoder.configure(format, null, null, 0);
        if (mDecoder == null) {
            Log.e("DecodeActivity", "Can't find video info!");
            return;
        }
        mDecoder.start();
        // The thread is not kept anywhere, so stop() is the only way to end decoding before end of
        // stream.
        new Thread(AACDecoderAndPlayRunnable).start();
    }

    /**
     * Each dequeue waits at most 1000 microseconds, so an idle pass takes about 2 ms and the loop
     * notices stop() quickly.
     */
    private static final int TIMEOUT_US = 1000;

    /**
     * Builds the two-byte AAC AudioSpecificConfig as csd-0: 5 bits of profile, 4 bits of frequency
     * index, then 4 bits of channel configuration. It returns null when the rate is not in the
     * table.
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile,
                                                 int sampleRate, int channelCount) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        int samplingFreq[] = {
                96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };

        // Search the Sampling Frequencies
        int sampleIndex = -1;
        // Finds the table position of the rate: 44100 gives index 4 and 8000 gives 11.
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + samplingFreq[i] + " i : " + i);
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            return null;
        }

        ByteBuffer csd = ByteBuffer.allocate(2);
        // Worked example for stereo 44100 Hz (index 4): the first byte is the profile shifted left
        // 3 ORed with 4>>1 = 2. The second byte takes the low index bit, 0 here, into its top bit
        // and adds 2<<3 = 16.
        csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

        csd.position(1);
        csd.put((byte) (((sampleIndex << 7) & 0x80) | (channelCount << 3)));
        // flip sets the limit to 2 and the position to 0, so the codec reads both bytes.
        csd.flip();
        format.setByteBuffer("csd-0", csd); // add csd-0
        for (int k = 0; k < csd.capacity(); ++k) {
            Log.e("TAG", "csd : " + csd.array()[k]);
        }

        return format;
    }

    Runnable AACDecoderAndPlayRunnable = new Runnable() {

        @Override
        public void run() {
            AACDecoderAndPlay();
        }

    };

    /**
     * Runs on the worker thread and needs startPlay to have started mDecoder and selected a track
     * on mExtractor. Each pass offers one input sample and then drains at most one output buffer.
     */
    public void AACDecoderAndPlay() {
        ByteBuffer[] codecInputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = mDecoder.getOutputBuffers();

        // configure AudioTrack
        int channelConfiguration = mChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The AudioTrack uses the minimum buffer for this rate, channel layout and 16-bit PCM in
        // streaming mode; one channel maps to mono and any other count to stereo.
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate,
                channelConfiguration, audioFormat);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSampleRate, channelConfiguration, audioFormat,
                minBufferSize, AudioTrack.MODE_STREAM);
        track.play();

        // The loop ends when stop() sets the flag or when a decoded buffer carries the
        // end-of-stream flag.
        while (!eosReceived) {
            int inputIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {

                ByteBuffer buffer_in = codecInputBuffers[inputIndex];

                // readSampleData returns a negative size once the extractor runs out. An empty
                // buffer flagged END_OF_STREAM is then queued; otherwise the sample is queued with
                // its presentation time and the extractor advances.
                int sampleSize = mExtractor.readSampleData(buffer_in, 0);

                // prepare input data
                if (sampleSize < 0) {
                    Log.d("DecodeActivity",
                            "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                    mDecoder.queueInputBuffer(inputIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    mDecoder.queueInputBuffer(inputIndex, 0, sampleSize,
                            mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                }
            }

            // Output is drained on every pass, also when no input buffer is free.
            // 返回解码后的输出buffer索引
            int outIndex = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);

            // Negative values are status codes from the codec; a non-negative value is the index
            // of a filled output buffer.
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                    codecOutputBuffers = mDecoder.getOutputBuffers();
                    break;

                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat format = mDecoder.getOutputFormat();
                    Log.d("DecodeActivity", "New format " + format);
                    track.setPlaybackRate(format
                            .getInteger(MediaFormat.KEY_SAMPLE_RATE));

                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                    break;

                default:
                    ByteBuffer outBuffer = codecOutputBuffers[outIndex];

                    Log.v("DecodeActivity",
                            "We can't use this buffer but render it due to the API limit, "
                                    + outBuffer);

                    // In streaming mode a blocking write returns only after the bytes are queued,
                    // which paces the loop to playback speed.
                    byte[] outData = new byte[info.size];

                    outBuffer.get(outData);
                    outBuffer.clear();
                    // Play
                    track.write(outData, 0, outData.length);

                    // Each output buffer must be handed back, or the decoder runs out of buffers;
                    // false means it is not rendered to a surface.
                    mDecoder.releaseOutputBuffer(outIndex, false);

                    break;
            }


            // All decoded frames have been rendered, we can stop playing now
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d("DecodeActivity",
                        "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
        }

        // Both fields are nulled here, so another decode needs a new startPlay call.
        mDecoder.stop();
        mDecoder.release();
        mDecoder = null;

        mExtractor.release();
        mExtractor = null;

        track.stop();
        track.release();
    }

    public void stop() {
        // Returns at once; the worker stops and releases the decoder, extractor and track at the
        // end of its current pass.
        eosReceived = true;
    }
}
