/*
 * Unit checks on two encoders. Wsola.stretch must turn PCM into a whole number of 4-byte stereo
 * frames, rounded from the input frame count times Core.PAL_RATIO. Mode1.encode must lay out the
 * header, user data and checksum of a raw sector.
 */
package lg30.silky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Étirement audio (Wsola) et encodage des secteurs Mode 1. */
public class EncodingTest {
    @Test public void stretchGivesRoundedWholeFrames() {
        byte[] in = new byte[10001 * 4 + 2];   // 2 octets en trop : pas une trame entière
        for (int i = 0; i < 10001; i++) {
            short v = (short) (8000 * Math.sin(i * 0.05));
            // Each sample is a 16-bit little-endian value, low byte first, written to both
            // channels.
            in[4 * i] = in[4 * i + 2] = (byte) v;
            in[4 * i + 1] = in[4 * i + 3] = (byte) (v >> 8);
        }
        // 10001 × 1.198454 = 11985.7, which rounds to 11986 frames; the two stray bytes do not
        // make a frame.
        assertEquals(11986 * 4, Wsola.stretch(in, Core.PAL_RATIO).length);   // round(10001 x 1.198454)
        // Empty input gives empty output.
        assertEquals(0, Wsola.stretch(new byte[0], Core.PAL_RATIO).length);
    }

    @Test public void mode1HeaderAndEdc() {
        byte[] data = new byte[7 + 2048];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        byte[] out = new byte[2352];
        // Pre-filling with 0x55 shows that the zero bytes encode must write really were written.
        Arrays.fill(out, (byte) 0x55);
        // Data is taken from offset 7; sector 12345 plus 150 gives address 12495, that is
        // 12495/4500 = 2 minutes, (12495/75) mod 60 = 166 mod 60 = 46 seconds and 12495 mod 75 =
        // 45 frames, each written in BCD.
        Mode1.encode(data, 7, 12345, out);   // adresse 12495 = 02:46:45
        // Twelve sync bytes (00, ten FF, 00), then the BCD address and mode 1.
        byte[] head = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0x02, 0x46, 0x45, 1};
        assertArrayEquals(head, Arrays.copyOf(out, 16));
        assertArrayEquals(Arrays.copyOfRange(data, 7, 2055), Arrays.copyOfRange(out, 16, 2064));
        int crc = 0;
        for (int i = 0; i < 2064; i++) {
            crc ^= out[i] & 0xFF;
            // Reflected CRC over bytes 0 to 2063 with polynomial 0xD8018001, taken one bit at a
            // time; encode must store it little-endian in bytes 2064 to 2067.
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xD8018001 : crc >>> 1;
        }
        assertEquals(crc, (out[2064] & 0xFF) | (out[2065] & 0xFF) << 8 | (out[2066] & 0xFF) << 16 | (out[2067] & 0xFF) << 24);
        // The eight bytes after the checksum must be zero.
        assertArrayEquals(new byte[8], Arrays.copyOfRange(out, 2068, 2076));
    }
}
