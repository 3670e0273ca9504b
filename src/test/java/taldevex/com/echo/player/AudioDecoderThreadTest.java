/*
 * Runs AudioDecoderThread against Robolectric's shadow extractor, codec and AudioTrack. Each test
 * registers an AAC track of known bytes for a path; the fake decoder inverts every byte, and a
 * listener collects what is written to AudioTrack. Because decoding runs on another thread, the
 * tests poll the collected size. They then compare the played bytes with the inverted input, check
 * that the channel count reaches AudioTrack, or check that stop halts output before the end.
 */
package taldevex.com.echo.player;

import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderThreadTest {

    /**
     * Written on the playback thread and read by the test, so every access is synchronized on the
     * stream itself.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private volatile int playedChannels;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        playedChannels = format.getChannelCount();
    };

    @Before
    public void setUp() {
        // The "decoder" turns each AAC sample into PCM by inverting its bytes.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            while (in.hasRemaining()) {
                out.put((byte) ~in.get());
            }
        }));
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private byte[] source(String path, int size, int channels) {
        byte[] aac = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes count 0 to 255 and repeat, so lost, doubled or reordered chunks change the
            // result.
            aac[i] = (byte) i;
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, channels), aac);
        return aac;
    }

    private int playedSize() {
        synchronized (played) {
            return played.size();
        }
    }

    @Test
    public void decodesTheAacTrackAndPlaysAllOfItThroughAudioTrack() throws Exception {
        byte[] aac = source("/sdcard/show.aac", 4096, 2);

        new AudioDecoderThread().startPlay("/sdcard/show.aac");

        // At most 100 polls of 50 ms, about five seconds.
        for (int i = 0; i < 100 && playedSize() < aac.length; i++) {
            Thread.sleep(50);
        }
        byte[] pcm = new byte[aac.length];
        for (int i = 0; i < aac.length; i++) {
            pcm[i] = (byte) ~aac[i];
        }
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void monoIsPlayedAsMono() throws Exception {
        source("/sdcard/mono.aac", 1024, 1);
        new AudioDecoderThread().startPlay("/sdcard/mono.aac");
        for (int i = 0; i < 100 && playedSize() < 1024; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, playedChannels);
    }

    @Test
    public void stopEndsPlaybackBeforeTheEnd() throws Exception {
        // 8 MiB is far more than is played in the short waits before stop.
        byte[] aac = source("/sdcard/long.aac", 8 * 1024 * 1024, 2);
        AudioDecoderThread decoder = new AudioDecoderThread();

        decoder.startPlay("/sdcard/long.aac");
        for (int i = 0; i < 100 && playedSize() == 0; i++) {
            Thread.sleep(10);
        }
        decoder.stop();
        // Output is sampled 300 ms after stop and again 300 ms later. Equal sizes show writing has
        // ceased, and a size below the source length shows it ended early.
        Thread.sleep(300);
        int afterStop = playedSize();
        Thread.sleep(300);

        assertTrue(afterStop > 0 && afterStop < aac.length);
        assertTrue(playedSize() == afterStop);
    }
}
