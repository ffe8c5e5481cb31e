/*
 * Input is ignored: each output gets at most one frame of zeros, and clearing ExoPlayer's cache
 * exposes the new codec.
 */
package host;

import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's MP3 decoder, which Robolectric lacks. It serves the stand-in server's
 * streams, whose frames are silent: each frame becomes 1152 silent stereo 16-bit samples.
 */
public final class Mp3Decoder {

    private static final String NAME = "host.mp3.decoder";
    private static final int FRAME_PCM_BYTES = 1152 * 2 * 2;

    private Mp3Decoder() {
    }

    public static void install() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(4096, FRAME_PCM_BYTES,
                (in, out) -> out.put(new byte[Math.min(FRAME_PCM_BYTES, out.remaining())])));
        MediaCodecUtil.clearDecoderInfoCache();
    }
}
