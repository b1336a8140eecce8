package mobi.normerio.lib.audio;

import java.util.Collections;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;

import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaDecoder;
import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaEncoder;

/**
 * iLBC in its 20 ms mode: 160 samples of 8 kHz mono PCM to a 38-byte frame and back. One encoder
 * and one decoder per instance, both stateful, so each stream needs its own instance.
 */
public final class IlbcCodec {

    public static final int FRAME_SAMPLES = 160;
    public static final int FRAME_BYTES = 38;

    private final JavaEncoder encoder = new JavaEncoder();
    private final JavaDecoder decoder = new JavaDecoder();
    private final Buffer encoderIn = new Buffer();
    private final Buffer encoderOut = new Buffer();
    private final Buffer decoderIn = new Buffer();
    private final Buffer decoderOut = new Buffer();
    private final byte[] pcmBytes = new byte[FRAME_SAMPLES * 2];
    private final byte[] frameBytes = new byte[FRAME_BYTES];

    public IlbcCodec() {
        encoder.setFormatParameters(Collections.singletonMap("mode", "20"));
        try {
            encoder.open();
            decoder.open();
        } catch (ResourceUnavailableException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes pcm[offset..offset+160) into the first 38 bytes of out. samples must be 160.
     *
     * @return the number of bytes written, 38
     */
    public synchronized int encode(short[] pcm, int offset, byte[] out, int samples) {
        if (samples != FRAME_SAMPLES) {
            throw new IllegalArgumentException("samples " + samples);
        }
        toBytes(pcm, offset, FRAME_SAMPLES, pcmBytes);
        encoderIn.setData(pcmBytes);
        encoderIn.setOffset(0);
        encoderIn.setLength(pcmBytes.length);
        encoderIn.setFlags(0);
        encoderOut.setFlags(0);
        int result = encoder.process(encoderIn, encoderOut);
        if ((result & PlugIn.BUFFER_PROCESSED_FAILED) != 0 || encoderOut.getLength() != FRAME_BYTES) {
            throw new IllegalStateException("iLBC encode failed");
        }
        System.arraycopy((byte[]) encoderOut.getData(), encoderOut.getOffset(), out, 0, FRAME_BYTES);
        return FRAME_BYTES;
    }

    /**
     * Decodes the 38-byte frame in in[0..38) into the first 160 samples of pcm. length must be 38.
     *
     * @return the number of samples written, 160
     */
    public synchronized int decode(byte[] in, short[] pcm, int length) {
        if (length != FRAME_BYTES) {
            throw new IllegalArgumentException("length " + length);
        }
        System.arraycopy(in, 0, frameBytes, 0, FRAME_BYTES);
        decoderIn.setData(frameBytes);
        decoderIn.setOffset(0);
        decoderIn.setLength(FRAME_BYTES);
        decoderIn.setFlags(0);
        decoderOut.setFlags(0);
        int result = decoder.process(decoderIn, decoderOut);
        if ((result & PlugIn.BUFFER_PROCESSED_FAILED) != 0 || decoderOut.getLength() != FRAME_SAMPLES * 2) {
            throw new IllegalStateException("iLBC decode failed");
        }
        toSamples((byte[]) decoderOut.getData(), decoderOut.getOffset(), FRAME_SAMPLES, pcm, 0);
        return FRAME_SAMPLES;
    }

    /**
     * 16-bit little-endian bytes of pcm[offset..offset+samples), into out from its start.
     */
    public static void toBytes(short[] pcm, int offset, int samples, byte[] out) {
        for (int i = 0; i < samples; i++) {
            short s = pcm[offset + i];
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
    }

    /**
     * Samples of the 16-bit little-endian bytes from data[base], into pcm[pcmOffset..].
     */
    static void toSamples(byte[] data, int base, int samples, short[] pcm, int pcmOffset) {
        for (int i = 0; i < samples; i++) {
            pcm[pcmOffset + i] = (short) ((data[base + 2 * i] & 0xff) | (data[base + 2 * i + 1] << 8));
        }
    }
}
