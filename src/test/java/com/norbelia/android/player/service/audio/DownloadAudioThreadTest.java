/*
 * Tests that the audio thread of the JNI player resamples 96 kHz stereo down to half its rate
 * before writing it to the `AudioTrack`. A fake engine reports the stream format and serves one
 * buffer of known frames. A shadow listener captures each write, and the test checks the first
 * write frame by frame before stopping the thread.
 */
package com.norbelia.android.player.service.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbelia.media.TPlayerServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The PCM thread of the JNI player: it plays what the engine decodes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAudioThreadTest
{
    /**
     * Holds up to 64 captured writes; `offer` drops any write beyond that.
     */
    private final BlockingQueue<byte[]> written = new ArrayBlockingQueue<>(64);
    /**
     * `clone` stores a copy, so the check reads the bytes as they were when written.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.offer(data.clone());

    @After
    public void tearDown()
    {
        // The listener is static in the shadow, so it is removed to keep it from capturing writes
        // in later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** An engine that decodes one buffer of 96 kHz stereo: frame k is (k, -k). */
    static final class Engine96k extends TPlayerServer
    {
        /**
         * Only the first call gets data; later calls return 0.
         */
        private boolean served = false;

        Engine96k()
        {
            super(TPlayerServer.FFMPEG_PLAYER, false);
        }

        @Override
        public boolean getAudioStreamInfo(int which, int[] channels, int[] rate, byte[] type)
        {
            channels[0] = 2;
            rate[0] = 96000;
            type[0] = 'a';
            return true;
        }

        @Override
        public int getAudioData(byte[] buffer, int size)
        {
            if (served)
            {
                return 0;
            }
            served = true;
            // Writes 16-bit little-endian samples, with each frame taking 4 bytes for left and
            // right.
            ByteBuffer pcm = ByteBuffer.wrap(buffer, 0, size).order(ByteOrder.LITTLE_ENDIAN);
            for (short k = 0; pcm.remaining() >= 4; k++)
            {
                pcm.putShort(k).putShort((short) -k);
            }
            return size;
        }
    }

    @Test
    public void highRateStereoIsHalvedFrameByFrame() throws Exception
    {
        // A 4096-byte minimum buffer makes each write 4096 bytes, which is 1024 stereo frames.
        ShadowAudioTrack.setMinBufferSize(4096);
        ShadowAudioTrack.addAudioDataListener(listener);
        AudioThread thread = new AudioThread(new Engine96k());
        thread.start();
        byte[] first = written.poll(10, TimeUnit.SECONDS);
        thread.interrupt();
        thread.join(5000);
        assertEquals(4096, first.length);
        ByteBuffer out = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN);
        // Output frame j must equal input frame 2j; for j = 1023 that is (2046, -2046).
        for (int j = 0; j < first.length / 4; j++)
        {
            // every other input frame, both channels kept
            assertEquals(2 * j, out.getShort());
            assertEquals(-2 * j, out.getShort());
        }
        assertTrue(!thread.isAlive());
    }
}
