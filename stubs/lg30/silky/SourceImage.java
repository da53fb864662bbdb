/*
 * Stand-in for the original disc image, which can't be had. Writes into a folder one bin per
 * track and a multi-bin cue sheet naming them: track 01 holds DATA_SECTORS_IN raw Mode 1 sectors
 * (sync, BCD address, mode byte, 2048 bytes computed from the sector number and byte position,
 * the rest zero); tracks 02 to 35 are audio, a 2-second silent pregap then about 3 seconds of a
 * sine tone whose pitch depends on the track number. Two runs write identical files.
 * Usage: java stubs/lg30/silky/SourceImage.java <folder>
 */
package lg30.silky;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Image d'origine de remplacement (35 pistes, un .bin par piste, plus le .cue). */
public final class SourceImage {
    static final String NAME = "Original";
    static final int TRACKS = 35;
    static final int DATA_SECTORS = 42236;   // Core.DATA_SECTORS_IN
    static final int SECTOR = 2352;
    static final int PREGAP = 150;           // 2 s
    static final int TONE = 225;             // 3 s de son (225 x 2352 = 132300 trames stéréo)

    private SourceImage() {}

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Impossible de créer le dossier : " + dir);
        StringBuilder cue = new StringBuilder();
        for (int num = 1; num <= TRACKS; num++) {
            String bin = bin(num);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(dir, bin)), 1 << 20);
            try {
                if (num == 1) writeData(os); else writeAudio(os, num);
            } finally { os.close(); }
            cue.append("FILE \"").append(bin).append("\" BINARY\r\n");
            cue.append("  TRACK ").append(num < 10 ? "0" : "").append(num).append(num == 1 ? " MODE1/2352\r\n" : " AUDIO\r\n");
            if (num > 1) cue.append("    INDEX 00 00:00:00\r\n    INDEX 01 00:02:00\r\n");
            else cue.append("    INDEX 01 00:00:00\r\n");
        }
        File cueFile = new File(dir, NAME + ".cue");
        OutputStream cw = new FileOutputStream(cueFile);
        try { cw.write(cue.toString().getBytes(StandardCharsets.ISO_8859_1)); } finally { cw.close(); }
        System.out.println(cueFile.getPath());
    }

    /** Nom du .bin de la piste {@code num}, par exemple "Original (Track 05).bin". */
    static String bin(int num) { return NAME + " (Track " + (num < 10 ? "0" : "") + num + ").bin"; }

    private static int bcd(int v) { return (v / 10) << 4 | (v % 10); }

    private static void writeData(OutputStream os) throws IOException {
        byte[] sec = new byte[SECTOR];   // après les données : zéros
        for (int i = 1; i < 11; i++) sec[i] = (byte) 0xFF;
        for (int s = 0; s < DATA_SECTORS; s++) {
            int f = s + 150;
            sec[12] = (byte) bcd(f / 4500); sec[13] = (byte) bcd((f / 75) % 60); sec[14] = (byte) bcd(f % 75);
            sec[15] = 1;
            for (int i = 0; i < 2048; i++) sec[16 + i] = (byte) (((s * 2048 + i) * 0x9E3779B1) >>> 24);
            os.write(sec);
        }
    }

    private static void writeAudio(OutputStream os, int num) throws IOException {
        os.write(new byte[PREGAP * SECTOR]);
        double freq = 200.0 + 20.0 * num;
        int frames = TONE * SECTOR / 4;
        byte[] pcm = new byte[frames * 4];
        for (int n = 0; n < frames; n++) {
            int v = (int) StrictMath.round(8000.0 * StrictMath.sin(2.0 * StrictMath.PI * freq * n / 44100.0));
            pcm[4 * n] = (byte) v; pcm[4 * n + 1] = (byte) (v >> 8);
            pcm[4 * n + 2] = (byte) v; pcm[4 * n + 3] = (byte) (v >> 8);
        }
        os.write(pcm);
    }
}
