/*
 * Checks how Core reads a cue sheet and vets it against the expected image, using copies of the
 * generated cue whose track 5 entry points at altered or absent bins. checkSource returns a French
 * message describing the mismatch, while readCue throws when a named bin does not exist. Two build
 * tests check what a failing build leaves behind: no output folder after a checksum mismatch, and
 * no open descriptor on a source bin after a write error. A last test reads a hand-written
 * single-bin cue and checks the offsets, lengths and pregaps derived from its INDEX times.
 */
package lg30.silky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Règles de Core : lecture du .cue, contrôle de l'image d'origine. */
public class CoreTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    private static File image;
    private static String cueText;

    @BeforeClass public static void makeImage() throws Exception {
        image = TMP.newFolder("source");
        SourceImage.main(new String[]{image.getPath()});
        // ISO-8859-1 maps each byte to one char, so the text can be edited and written back in the
        // same charset without altering any byte.
        cueText = new String(Files.readAllBytes(new File(image, "Original.cue").toPath()), StandardCharsets.ISO_8859_1);
    }

    private static File cue(String name, String text) throws IOException {
        File f = new File(image, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /** Une copie du .cue dont la piste 5 est lue dans {@code bin}, écrit avec {@code content} s'il y en a. */
    private static File withTrack5(String bin, byte[] content) throws IOException {
        // With null content no bin is written, which is how the missing-file case is produced; the
        // cue copy still names bin.
        if (content != null) Files.write(new File(image, bin).toPath(), content);
        // Only the track 5 file name changes, and the copy sits beside the original, so the other
        // 34 bins still resolve.
        return cue(bin + ".cue", cueText.replace(SourceImage.bin(5), bin));
    }

    private static byte[] changedTrack5() throws IOException {
        byte[] b = Files.readAllBytes(new File(image, SourceImage.bin(5)).toPath());
        // Flipping the lowest bit of the middle byte keeps the length, so only the SHA-1
        // comparison can tell it apart.
        b[b.length / 2] ^= 1;
        return b;
    }

    @Test public void wrongImagesAreRefused() throws Exception {
        // Cutting the text at the FILE line of track 35 leaves a cue sheet of 34 tracks.
        File count = cue("34.cue", cueText.substring(0, cueText.indexOf("FILE \"" + SourceImage.bin(35))));
        assertEquals("Ce disque contient 34 pistes ; l'image d'origine en a 35.", Core.checkSource(Core.readCue(count), null));
        byte[] track5 = Files.readAllBytes(new File(image, SourceImage.bin(5)).toPath());
        // One 2352-byte sector short of the real track 5.
        File shorter = withTrack5("short.bin", Arrays.copyOf(track5, track5.length - 2352));
        assertEquals("La piste 5 n'a pas la bonne taille : ce n'est pas l'image attendue.",
                Core.checkSource(Core.readCue(shorter), null));
        assertEquals("La piste 5 est différente de l'image attendue (SHA-1 incorrect).",
                Core.checkSource(Core.readCue(withTrack5("changed.bin", changedTrack5())), null));
        try {
            // readCue must fail here, before any checking, because missing.bin was never written.
            Core.readCue(withTrack5("missing.bin", null));
            fail();
        } catch (IOException e) {
            assertEquals("Fichier introuvable : missing.bin", e.getMessage());
        }
    }

    @Test public void buildFromAWrongImageLeavesNoFolder() throws Exception {
        File out = TMP.newFolder("out");
        try {
            // A changed track 5 must make build throw with the SHA-1 message, and nothing may be
            // left in out afterwards; the progress callback ignores its reports.
            Core.build(withTrack5("other.bin", changedTrack5()), Core.JAPAN, out, false, new Core.Progress() {
                @Override public void step(String label, double p) { }
            });
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().endsWith("(SHA-1 incorrect)."));
        }
        assertEquals(0, out.list().length);
    }

    @Test public void aFullDiskLeavesNoSourceTrackOpen() throws Exception {
        File out = TMP.newFolder("full");
        final File dst = new File(new File(out, Core.outName(Core.USA)), Core.trackFileName(Core.USA, 2));
        try {
            Core.build(new File(image, "Original.cue"), Core.USA, out, false, new Core.Progress() {
                @Override public void step(String label, double p) {
                    try {
                        // When build reports copying track 2, the destination path is made a
                        // symbolic link to /dev/full, where every write fails for lack of space,
                        // so the build must end in an IOException.
                        if (label.equals("Copie de la piste 2…")) Files.createSymbolicLink(dst.toPath(), Paths.get("/dev/full"));
                    } catch (IOException e) { throw new RuntimeException(e); }
                }
            });
            fail();
        } catch (IOException full) { }
        // Canonical, because the links under /proc/self/fd resolve to real paths with no symbolic
        // links in them.
        Path track2 = new File(image, SourceImage.bin(2)).getCanonicalFile().toPath();
        DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"));
        try {
            for (Path fd : fds) {
                // No open descriptor of this process may still point at the source bin of track 2;
                // descriptors that close while the listing runs throw on reading and are skipped.
                try { assertNotEquals(track2, Files.readSymbolicLink(fd)); } catch (IOException gone) { }
            }
        } finally { fds.close(); }
    }

    @Test public void oneBinHoldingAllTracks() throws Exception {
        File dir = TMP.newFolder("single");
        RandomAccessFile raf = new RandomAccessFile(new File(dir, "all.bin"), "rw");
        try { raf.setLength(3000L * 2352); } finally { raf.close(); }
        File cue = new File(dir, "all.cue");
        // MSF times count 75 frames a second: 00:10:00 is sector 750, 00:12:00 is 900 and 00:20:00
        // is 1500.
        Files.write(cue.toPath(), ("FILE \"all.bin\" BINARY\r\n  TRACK 01 MODE1/2352\r\n    INDEX 01 00:00:00\r\n"
                + "  TRACK 02 AUDIO\r\n    INDEX 00 00:10:00\r\n    INDEX 01 00:12:00\r\n"
                + "  TRACK 03 AUDIO\r\n    INDEX 01 00:20:00\r\n").getBytes(StandardCharsets.ISO_8859_1));
        Core.Source src = Core.readCue(cue);
        assertTrue(src.singleBin);
        assertEquals(3000L * 2352, src.totalBytes);
        // Rows hold track number, start and length in sectors, and pregap frames. Track 1 ends
        // where track 2's INDEX 00 begins (750); track 2 runs from there to track 3's INDEX 01
        // (1500), with a pregap of 900 − 750 = 150; track 3 runs to the end of the 3000-sector
        // file.
        long[][] expected = {{1, 0, 750, 0}, {2, 750, 750, 150}, {3, 1500, 1500, 0}};
        for (int i = 0; i < 3; i++) {
            Core.Track t = src.tracks.get(i);
            // Only the MODE1 track counts as data.
            assertEquals(i == 0, t.data);
            assertEquals(expected[i][0], t.num);
            assertEquals(expected[i][1] * 2352, t.offset);
            assertEquals(expected[i][2] * 2352, t.length);
            assertEquals(expected[i][3], t.pregapFrames);
        }
    }
}
