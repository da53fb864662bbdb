/*
 * Drives Main's console mode end to end on the image that SourceImage writes once per class into a
 * temporary folder. run swaps System.out for a buffer, calls Main with the given arguments and
 * returns what was printed, which the tests search for "OK" lines. The built tracks are then read
 * back from disk and compared with the source bins, either whole or by the user data of their
 * first sector. The printed hashes are compared with a list bundled as a resource.
 */
package lg30.silky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Mode console : reconstruction (--cli) et empreintes (--hashes), lancés par Main. */
public class CliTest {
    /**
     * As a ClassRule, one folder and the image in it serve every test in the class, and the folder
     * is deleted after the last one.
     */
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    private static File image;

    @BeforeClass public static void makeImage() throws Exception {
        image = TMP.newFolder("source");
        SourceImage.main(new String[]{image.getPath()});
    }

    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        // The finally puts the previous stream back even when Main throws, so a failed run does
        // not swallow later output; the buffer is written as UTF-8 and decoded the same way on
        // return.
        try { Main.main(args); } finally { System.setOut(old); }
        return buf.toString("UTF-8");
    }

    /** Données utilisateur (octets 16..2063) du secteur 0 d'une piste de données. */
    private static byte[] sector0(File bin) throws Exception {
        byte[] user = new byte[2048];
        RandomAccessFile raf = new RandomAccessFile(bin, "r");
        // Byte 16 is where user data starts, past the 12 sync bytes and 4 header bytes of the
        // first 2352-byte raw sector; readFully throws if the file holds fewer than 2064 bytes.
        try { raf.seek(16); raf.readFully(user); } finally { raf.close(); }
        return user;
    }

    private static File source(int num) {
        return new File(image, SourceImage.bin(num));
    }

    @Test public void consoleBuildEuropeAndJapan() throws Exception {
        String cue = new File(image, "Original.cue").getPath();
        File out = TMP.newFolder("cli");
        File eu = new File(out, Core.outName(Core.EUROPE)), jp = new File(out, Core.outName(Core.JAPAN));
        // Both zones are built into the same folder, and each run must print OK followed by that
        // zone's output folder.
        assertTrue(run("--cli", cue, "eu", out.getPath(), "v").contains("OK " + eu));
        assertTrue(run("--cli", cue, "jp", out.getPath(), "v").contains("OK " + jp));
        for (Core.Zone zone : new Core.Zone[]{Core.EUROPE, Core.JAPAN}) {
            File dir = new File(out, Core.outName(zone));
            // Each zone gets 35 track files and its own cue sheet.
            for (int num = 1; num <= 35; num++) assertTrue(new File(dir, Core.trackFileName(zone, num)).isFile());
            assertTrue(new File(dir, Core.outName(zone) + ".cue").isFile());
            // Track 1 comes out at 42237 sectors, one more than the 42236 raw sectors SourceImage
            // writes for it.
            assertEquals(42237L * 2352, new File(dir, Core.trackFileName(zone, 1)).length());
            // Track 24 is copied byte for byte in both zones.
            assertArrayEquals(Files.readAllBytes(source(24).toPath()),
                    Files.readAllBytes(new File(dir, Core.trackFileName(zone, 24)).toPath()));
        }
        // In the Europe build, the first sector of track 1 carries 2048 zero bytes of user data,
        // while the Japan build keeps the source's bytes.
        assertArrayEquals(new byte[2048], sector0(new File(eu, Core.trackFileName(Core.EUROPE, 1))));
        assertArrayEquals(sector0(source(1)), sector0(new File(jp, Core.trackFileName(Core.JAPAN, 1))));
        // Europe's track 11 ends up longer than its source bin.
        assertTrue(new File(eu, Core.trackFileName(Core.EUROPE, 11)).length() > source(11).length());

        // Built again into the same folder, the zone's folder name is already taken, so the output
        // goes to that name with " 2" appended, and the OK line reports it.
        assertTrue(run("--cli", cue, "eu", out.getPath()).contains("OK " + eu + " 2"));
        assertTrue(new File(out, eu.getName() + " 2").isDirectory());
    }

    @Test public void consoleHashesMatchTheBundledList() throws Exception {
        File out = TMP.newFolder("hashes");
        run("--cli", new File(image, "Original.cue").getPath(), "us", out.getPath());
        // --hashes reads the built USA folder and prints lines for the zone given.
        String printed = run("--hashes", new File(out, Core.outName(Core.USA)).getPath(), "us");
        List<String> expected = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(
                CliTest.class.getResourceAsStream("/data/hashes.txt"), StandardCharsets.UTF_8));
        // Only lines of the bundled list that start with "us " are kept, in file order.
        try { String ln; while ((ln = r.readLine()) != null) if (ln.startsWith("us ")) expected.add(ln); } finally { r.close(); }
        assertEquals(35, expected.size());
        // trim drops the final line break so the split leaves no empty last element, and \R splits
        // on any line-break sequence; lines must match the list one for one, in order.
        assertEquals(expected, Arrays.asList(printed.trim().split("\\R")));
    }
}
