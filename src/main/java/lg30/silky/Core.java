/*
 * Reconstructs a translated disc image from a user-supplied cue sheet: readCue maps each track to
 * a byte range, checkSource compares those ranges with bundled SHA-1 fingerprints, and build then
 * rebuilds the data track and copies or stretches the audio tracks into a new folder. The data
 * track goes from raw sectors stripped to 2048-byte user data, through the base patch that
 * reassembles a new sector list and the zone patch that overwrites chosen sectors, to Mode1
 * re-encoding at 2352 bytes. Each track's SHA-1 is taken while writing and, on request, compared
 * with bundled hashes.
 */
package lg30.silky;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Cœur de la reconstruction : vérifie l'image d'origine, reconstruit la piste de
 * données 1, applique les patchs (base puis, pour les zones non japonaises, le
 * patch de zone), réencode les secteurs Mode 1, étire l'audio PAL et écrit le .cue.
 *
 * Toutes les données sont lues dans {@code /data/} sur le classpath.
 */
final class Core {

    /** Une zone de sortie : code, libellé, dossier de sortie, et système PAL ou non. */
    static final class Zone {
        final String key;     // "jp" | "eu" | "us" (ids de hashes.txt et des noms *.delta)
        final String label;   // libellé de l'interface
        final String folder;  // dossier de sortie
        /**
         * When true, build stretches the tracks listed in PAL_STRETCH; only EUROPE sets it.
         */
        final boolean pal;
        Zone(String key, String label, String folder, boolean pal) {
            this.key = key; this.label = label; this.folder = folder; this.pal = pal;
        }
    }

    static final Zone EUROPE = new Zone("eu", "Europe", "Europe", true);
    static final Zone USA    = new Zone("us", "USA", "USA", false);
    static final Zone JAPAN  = new Zone("jp", "Japon", "Japon", false);

    /** Numéros des pistes audio étirées en PAL. */
    static final int[] PAL_STRETCH = {11,12,13,14,15,16,17,18,19,20,21,22,23,25,26,27,28,29,30,31,32,33,34,35};
    /**
     * Passed unchanged to Wsola.stretch for every stretched track.
     */
    static final double PAL_RATIO = 1.198454;
    /**
     * Must equal the origUserSectors count stored in base.delta, otherwise applyBase rejects the
     * track.
     */
    static final int DATA_SECTORS_IN = 42236;   // secteurs de données lus sur la piste 1 (2048 o/secteur)
    /**
     * Raw sector size, and also the byte size of one cue frame, so a frame count times SECTOR
     * gives a byte offset.
     */
    static final int SECTOR = 2352;

    /** Une piste de l'image source. file+offset+length = sa plage dans le binaire. */
    static final class Track {
        /**
         * offset and length are in bytes; pregapFrames is INDEX 01 minus INDEX 00 in frames, or 0
         * when the track has no INDEX 00.
         */
        int num; boolean data; File file; long offset; long length; int pregapFrames;
    }
    static final class Source {
        final List<Track> tracks = new ArrayList<Track>();
        /**
         * Sum of all track lengths in bytes.
         */
        long totalBytes;
        boolean singleBin; // true si mono-binaire (découpage dans un seul .bin/.img)
        String description;
    }

    /** mm:ss:ff (75 trames/s) -> index de trame. */
    private static int frames(String mm, String ss, String ff) {
        // Example: 01:02:03 gives (1*60+2)*75+3 = 4653.
        return (Integer.parseInt(mm) * 60 + Integer.parseInt(ss)) * 75 + Integer.parseInt(ff);
    }

    /** Analyse un .cue (bin/iso) pour en déduire les pistes (mono ou multi-binaire). */
    static Source readCue(File cue) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(cue), StandardCharsets.ISO_8859_1));
        try { String ln; while ((ln = r.readLine()) != null) lines.add(ln.trim()); } finally { r.close(); }
        File dir = cue.getAbsoluteFile().getParentFile();
        List<File> files = new ArrayList<File>();
        List<int[]> tracks = new ArrayList<int[]>(); // [fileIdx, num, isData, pregap, index01]
        // cur is the index of the latest FILE line; INDEX lines update the latest TRACK's array in
        // place.
        int cur = -1; int[] curTrack = null;
        for (String ln : lines) {
            String upper = ln.toUpperCase(Locale.ROOT);
            if (upper.startsWith("FILE ")) {
                int q1 = ln.indexOf('"'), q2 = ln.lastIndexOf('"');
                // Takes the text between the first and last double quote, else the second
                // whitespace-separated token.
                String fn = (q1 >= 0 && q2 > q1) ? ln.substring(q1 + 1, q2) : ln.split("\\s+")[1];
                File f = new File(dir, fn);
                if (!f.isFile()) throw new IOException("Fichier introuvable : " + fn);
                files.add(f); cur = files.size() - 1;
            } else if (upper.startsWith("TRACK ")) {
                String[] p = ln.split("\\s+");
                // Any type token starting with MODE marks a data track; -1 marks an index not yet
                // seen.
                curTrack = new int[]{cur, Integer.parseInt(p[1]), p[2].toUpperCase(Locale.ROOT).startsWith("MODE") ? 1 : 0, -1, -1};
                tracks.add(curTrack);
            } else if (upper.startsWith("INDEX ") && curTrack != null) {
                String[] p = ln.split("\\s+"); String[] t = p[2].split(":");
                int idx = frames(t[0], t[1], t[2]);
                // Index numbers other than 00 and 01 are ignored.
                if (p[1].equals("00")) curTrack[3] = idx;
                else if (p[1].equals("01")) curTrack[4] = idx;
            }
        }
        Source src = new Source();
        if (tracks.isEmpty()) throw new IOException("Fichier .cue vide ou invalide.");
        // One file holding a single track is handled like the multi-file case, with the whole file
        // as the track.
        src.singleBin = (files.size() == 1) && (tracks.size() > 1);
        for (int i = 0; i < tracks.size(); i++) {
            int[] t = tracks.get(i);
            Track tr = new Track();
            tr.num = t[1]; tr.data = t[2] == 1; tr.file = files.get(t[0]);
            // The track starts at INDEX 00 when present so the pregap stays in its byte range;
            // example: INDEX 00 03:10:00 and INDEX 01 03:12:00 give start frame 14250 and a pregap
            // of 150 frames.
            int startFrame = (t[3] >= 0) ? t[3] : t[4];
            tr.pregapFrames = (t[3] >= 0) ? (t[4] - t[3]) : 0;
            if (src.singleBin) {
                // mono-binaire : la piste s'étend jusqu'à la piste suivante (ou la fin de fichier)
                long startB = (long) startFrame * SECTOR;
                long endB;
                if (i + 1 < tracks.size()) {
                    int[] next = tracks.get(i + 1);
                    int nextStart = (next[3] >= 0) ? next[3] : next[4];
                    endB = (long) nextStart * SECTOR;
                } else endB = tr.file.length();
                tr.offset = startB; tr.length = endB - startB;
            } else {
                tr.offset = 0; tr.length = tr.file.length(); // multi-binaire : fichier entier
            }
            src.tracks.add(tr);
            src.totalBytes += tr.length;
        }
        return src;
    }

    // ---------- Ressources embarquées ----------

    /** Lit une ressource (nom relatif au dossier /data/) depuis le classpath. */
    static InputStream res(String name) throws IOException {
        // The leading slash makes the name absolute on the classpath; the caller must close the
        // returned stream.
        InputStream in = Core.class.getResourceAsStream("/data/" + name);
        if (in == null) throw new IOException("Ressource manquante : " + name);
        return in;
    }

    private static List<String> resLines(String name) throws IOException {
        List<String> out = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(res(name), StandardCharsets.UTF_8));
        // Lines are trimmed and blank ones dropped, so trailing empty lines do not change the
        // count that checkSource compares with the track count.
        try { String ln; while ((ln = r.readLine()) != null) if (!ln.trim().isEmpty()) out.add(ln.trim()); } finally { r.close(); }
        return out;
    }

    // ---------- SHA-1 ----------

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking gives 0..255, so each byte yields exactly two lower-case hex digits.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * Hashes length bytes starting at offset, reading at most 1 MiB per call, and moves progress
     * linearly from p0 to p1 as bytes are consumed; prog may be null.
     */
    static String sha1(File f, long offset, long length, Progress prog, String label, double p0, double p1) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(offset);
            byte[] buf = new byte[1 << 20];
            long left = length;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                // A read returning -1 before length bytes are consumed means the range runs past
                // the end of the file.
                if (n < 0) throw new IOException("Fin de fichier inattendue : " + f.getName());
                md.update(buf, 0, n); left -= n;
                // Example: with p0 0.2 and p1 0.4, having read half the bytes reports 0.3.
                if (prog != null) prog.step(label, p0 + (p1 - p0) * (1.0 - (double) left / Math.max(1, length)));
            }
        } finally { raf.close(); }
        return hex(md.digest());
    }

    /** Vérifie que l'image fournie est bien l'image attendue (par empreintes SHA-1). */
    static String checkSource(Source src, Progress prog) throws Exception {
        // Each line holds three space-separated fields, byte length second and hash third, matched
        // to tracks by position; returns null when all match, else a message naming the first
        // failing track.
        List<String> fps = resLines("source.sha1");
        if (src.tracks.size() != fps.size())
            return "Ce disque contient " + src.tracks.size() + " pistes ; l'image d'origine en a " + fps.size() + ".";
        // Progress is weighted by bytes, so a track holding a tenth of the image gets a tenth of
        // the range.
        long total = 0; for (Track t : src.tracks) total += t.length;
        long done = 0;
        for (int i = 0; i < fps.size(); i++) {
            String[] p = fps.get(i).split(" ");
            Track t = src.tracks.get(i);
            // The size check runs before hashing, so a wrong-size track fails without being read.
            if (t.length != Long.parseLong(p[1]))
                return "La piste " + t.num + " n'a pas la bonne taille : ce n'est pas l'image attendue.";
            double a = (double) done / total, b = (double) (done + t.length) / total;
            String h = sha1(t.file, t.offset, t.length, prog, "Vérification de l'image d'origine… piste " + t.num, a, b);
            if (!h.equals(p[2]))
                return "La piste " + t.num + " est différente de l'image attendue (SHA-1 incorrect).";
            done += t.length;
        }
        return null;
    }

    // ---------- Élagage des secteurs de synchronisation ----------

    /** Lit les données utilisateur (sans les sync/header) des n premiers secteurs d'une piste. */
    private static byte[] readTrackUser(Track t, int sectors) throws IOException {
        // Keeps bytes 16..2063 of each raw sector, dropping the 16-byte sync and header and
        // everything after the data; the track must start on a sector boundary at t.offset.
        byte[] data = new byte[sectors * 2048];
        RandomAccessFile raf = new RandomAccessFile(t.file, "r");
        try {
            byte[] buf = new byte[SECTOR];
            raf.seek(t.offset);
            for (int i = 0; i < sectors; i++) {
                raf.readFully(buf);
                System.arraycopy(buf, 16, data, i * 2048, 2048);
            }
        } finally { raf.close(); }
        return data;
    }

    // ---------- Application des patchs ----------
    // Format de base.delta : "SLPD", version(int32), origUserSectors, newSectors,
    //   nEntries, puis nEntries x [typeEntry(uint8), len(int32), srcSector(int32)],
    //   puis, à la suite, les données brutes des entrées de type non nul.
    // Format zone_<key>.delta : "SLPZ", version, nSec, nSec x [sector(int32) + 2048 octets].

    private static byte[] applyBase(byte[] dataUser) throws IOException {
        // The resource is gzip-compressed; the whole entry table is read before any raw data
        // because the raw bytes follow the table in entry order.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(res("base.delta"))));
        try {
            byte[] magic = new byte[4]; in.readFully(magic);
            if (!new String(magic, StandardCharsets.ISO_8859_1).equals("SLPD")) throw new IOException("Patch de base invalide.");
            in.readInt(); // version
            int origUser = in.readInt(), newSectors = in.readInt();
            // Rejects input whose size differs from the count recorded in the patch.
            if (dataUser.length != origUser * 2048) throw new IOException("Piste de données de taille inattendue.");
            int n = in.readInt();
            int[] type = new int[n], len = new int[n], src = new int[n];
            for (int i = 0; i < n; i++) { type[i] = in.readUnsignedByte(); len[i] = in.readInt(); src[i] = in.readInt(); }
            byte[] out = new byte[newSectors * 2048];
            int pos = 0;
            for (int i = 0; i < n; i++) {
                int bytes = len[i] * 2048;
                // Type 0 copies len sectors of the original user data starting at sector src; any
                // other type takes the next len*2048 bytes of the stream. Example: entries
                // (0,10,0) then (1,2,x) give ten original sectors followed by two new ones, 12 in
                // all.
                if (type[i] == 0) System.arraycopy(dataUser, src[i] * 2048, out, pos, bytes);
                else in.readFully(out, pos, bytes);
                pos += bytes;
            }
            // The entries must fill exactly newSectors sectors.
            if (pos != out.length) throw new IOException("Patch de base incohérent.");
            return out;
        } finally { in.close(); }
    }

    private static void applyZone(byte[] userdata, Zone zone) throws IOException {
        // build calls this after applyBase, so sector numbers in the zone patch refer to the
        // patched layout.
        if (zone == JAPAN) return; // le Japon utilise la base telle quelle
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(res("zone_" + zone.key + ".delta"))));
        try {
            byte[] magic = new byte[4]; in.readFully(magic);
            if (!new String(magic, StandardCharsets.ISO_8859_1).equals("SLPZ")) throw new IOException("Patch de zone invalide.");
            in.readInt(); // version
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int s = in.readInt();
                // Each record overwrites one whole 2048-byte sector in place; if a sector number
                // repeats, the later record wins.
                in.readFully(userdata, s * 2048, 2048);
            }
        } finally { in.close(); }
    }

    // ---------- Reconstruction ----------

    static String outName(Zone z) { return "Silky Lip FR (" + z.folder + ")"; }
    static String trackFileName(Zone z, int num) {
        // Track numbers below 10 get a leading zero, e.g. "Track 01".
        return outName(z) + " (Track " + (num < 10 ? "0" : "") + num + ").bin";
    }

    /** Taille approximative du résultat (plus grande en PAL, à cause de l'étirement audio). */
    static long estimatedBytes(Zone z) {
        // A fixed figure, not computed from the source; PAL only adds a constant margin.
        long base = 417169536L;
        return z.pal ? base + 30_000_000L : base;
    }

    static boolean stretched(int num) {
        // Track 24 is absent from the list, so it is copied unchanged even for PAL.
        for (int s : PAL_STRETCH) if (s == num) return true;
        return false;
    }

    private static String msf(long frames) {
        // 4500 frames make a minute; example: 150 frames gives 00:02:00.
        return String.format("%02d:%02d:%02d", frames / 4500, (frames / 75) % 60, frames % 75);
    }

    /**
     * Reconstruit l'image pour la zone donnée dans {@code outDir}. Retourne le dossier créé.
     * {@code verify} : vérifie ensuite les empreintes des fichiers générés.
     */
    static File build(File cue, Zone zone, File outDir, boolean verify, Progress prog) throws Exception {
        // The source is parsed and verified before any folder is created, so a wrong image leaves
        // nothing on disk.
        Source src = readCue(cue);
        prog.step("Lecture de l'image d'origine…", 0);
        String err = checkSource(src, new Progress() {
            // Scales the verification's 0..1 progress into the first 18% of the overall range.
            @Override public void step(String l, double p) { prog.step(l, p * 0.18); }
        });
        if (err != null) throw new IOException(err);

        File dest = new File(outDir, outName(zone));
        if (dest.exists()) {
            // An existing folder is never reused; the first free numeric suffix from 2 upward is
            // taken.
            int i = 2; while (new File(outDir, outName(zone) + " " + i).exists()) i++;
            dest = new File(outDir, outName(zone) + " " + i);
        }
        if (!dest.mkdirs()) throw new IOException("Impossible de créer le dossier : " + dest);

        // Maps track number to the SHA-1 of the bytes written, read back by the verification step.
        Map<Integer, String> out = new HashMap<Integer, String>();

        // 1) Piste de données : reconstruire + patcher + encoder en Mode 1/2352
        prog.step("Application de la traduction…", 0.20);
        // Only the first parsed track is read as data, so the cue's first track must be the Mode 1
        // data track.
        byte[] userdata = readTrackUser(src.tracks.get(0), DATA_SECTORS_IN);
        prog.step("Application de la traduction…", 0.26);
        userdata = applyBase(userdata);
        applyZone(userdata, zone);

        int sectors = userdata.length / 2048;
        File t1 = new File(dest, trackFileName(zone, 1));
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        OutputStream os = new BufferedOutputStream(new FileOutputStream(t1), 1 << 20);
        try {
            byte[] sec = new byte[SECTOR];
            for (int s = 0; s < sectors; s++) {
                // Each sector's header address comes from s, so sectors are encoded in order
                // starting at 0.
                Mode1.encode(userdata, s * 2048, s, sec);
                os.write(sec); md.update(sec);
                // Reports once every 1024 sectors to keep callback calls rare.
                if ((s & 0x3FF) == 0) prog.step("Écriture de la piste de données…", 0.30 + 0.20 * s / sectors);
            }
        } finally { os.close(); }
        out.put(1, hex(md.digest()));
        // Drops the reference to the patched data before audio tracks are loaded into memory.
        userdata = null;

        // 2) Pistes audio
        int n = src.tracks.size() - 1; // pistes audio = 2..N (indices 1..)
        for (int i = 1; i < src.tracks.size(); i++) {
            Track t = src.tracks.get(i);
            File dst = new File(dest, trackFileName(zone, t.num));
            // Each audio track gets an equal share of 0.50..0.88, whatever its size.
            double p0 = 0.50 + 0.38 * (i - 1) / n, p1 = 0.50 + 0.38 * i / n;
            if (zone.pal && stretched(t.num)) {
                prog.step("Synchronisation audio 50 Hz… piste " + t.num, p0);
                // The whole track is loaded at once, so its length must fit in an int.
                byte[] raw = new byte[(int) t.length];
                RandomAccessFile raf = new RandomAccessFile(t.file, "r");
                try { raf.seek(t.offset); raf.readFully(raw); } finally { raf.close(); }
                // Only the audio after the pregap is stretched, so INDEX 01 in the written cue
                // still falls at pregapFrames.
                int pre = t.pregapFrames * SECTOR;
                byte[] body = new byte[raw.length - pre];
                System.arraycopy(raw, pre, body, 0, body.length);
                byte[] stretched = Wsola.stretch(body, PAL_RATIO);
                byte[] result = new byte[pre + stretched.length];
                System.arraycopy(raw, 0, result, 0, pre);
                System.arraycopy(stretched, 0, result, pre, stretched.length);
                // arrondir à un nombre entier de trames
                int rem = result.length % SECTOR;
                if (rem != 0) { byte[] padded = new byte[result.length + (SECTOR - rem)]; System.arraycopy(result, 0, padded, 0, result.length); result = padded; }
                OutputStream w = new FileOutputStream(dst); try { w.write(result); } finally { w.close(); }
                // The hash covers the padded bytes exactly as written.
                MessageDigest m = MessageDigest.getInstance("SHA-1"); m.update(result); out.put(t.num, hex(m.digest()));
            } else {
                prog.step("Copie de la piste " + t.num + "…", p0);
                MessageDigest m = MessageDigest.getInstance("SHA-1");
                // Unstretched tracks are copied byte for byte in 1 MiB chunks and hashed as they
                // stream through.
                RandomAccessFile raf = new RandomAccessFile(t.file, "r");
                OutputStream w = new BufferedOutputStream(new FileOutputStream(dst), 1 << 20);
                try {
                    raf.seek(t.offset);
                    byte[] buf = new byte[1 << 20]; long left = t.length;
                    while (left > 0) {
                        int r = raf.read(buf, 0, (int) Math.min(buf.length, left));
                        if (r < 0) throw new IOException("Lecture interrompue.");
                        w.write(buf, 0, r); m.update(buf, 0, r); left -= r;
                    }
                } finally { try { w.close(); } finally { raf.close(); } }
                out.put(t.num, hex(m.digest()));
            }
        }

        // 3) Feuille de montage (CUE)
        prog.step("Écriture du fichier .cue…", 0.90);
        StringBuilder cueText = new StringBuilder();
        for (int i = 0; i < src.tracks.size(); i++) {
            Track t = src.tracks.get(i);
            cueText.append("FILE \"").append(trackFileName(zone, t.num)).append("\" BINARY\r\n");
            // Each output track sits in its own file, so the data track starts at 00:00:00 and an
            // audio track with a pregap gets INDEX 00 at the file start.
            if (t.data) {
                cueText.append("  TRACK ").append(t.num < 10 ? "0" : "").append(t.num).append(" MODE1/2352\r\n");
                cueText.append("    INDEX 01 00:00:00\r\n");
            } else {
                cueText.append("  TRACK ").append(t.num < 10 ? "0" : "").append(t.num).append(" AUDIO\r\n");
                if (t.pregapFrames > 0) cueText.append("    INDEX 00 00:00:00\r\n");
                cueText.append("    INDEX 01 ").append(msf(t.pregapFrames)).append("\r\n");
            }
        }
        File cueFile = new File(dest, outName(zone) + ".cue");
        OutputStream cw = new FileOutputStream(cueFile);
        // ISO-8859-1, the same charset readCue uses to read cue sheets.
        try { cw.write(cueText.toString().getBytes(StandardCharsets.ISO_8859_1)); } finally { cw.close(); }

        // 4) Vérification des fichiers générés (par empreintes SHA-1)
        if (verify) {
            // Lines are zone key, track number and hash; only this zone's lines are checked, and
            // tracks without a line are not checked.
            List<String> hashLines = resLines("hashes.txt");
            int total = 0; for (String l : hashLines) if (l.startsWith(zone.key + " ")) total++;
            int done = 0;
            for (String l : hashLines) {
                String[] p = l.split(" ");
                if (!p[0].equals(zone.key)) continue;
                int num = Integer.parseInt(p[1]);
                String h = out.get(num);
                File f = new File(dest, trackFileName(zone, num));
                String h2 = sha1(f, 0, f.length(), null, null, 0, 0);
                // Both the hash taken while writing and a fresh hash of the file on disk must
                // match, so a track never written or a file changed afterwards fails.
                if (!h2.equals(p[2]) || h == null || !h.equals(p[2]))
                    throw new IOException("Vérification échouée sur la piste " + num + " : fichier incorrect.");
                done++;
                prog.step("Vérification des fichiers créés (SHA-1)… " + done + "/" + total, 0.92 + 0.08 * done / total);
            }
        }
        prog.step("Terminé.", 1.0);
        return dest;
    }

    /** Empreintes SHA-1 des fichiers générés (pour le mode --hashes). */
    static Map<Integer, String> hashesOf(File dest, Zone zone, int maxTrack) throws Exception {
        // Hashes tracks 1..maxTrack of a generated folder; a missing track file makes
        // RandomAccessFile throw FileNotFoundException.
        Map<Integer, String> out = new HashMap<Integer, String>();
        for (int i = 1; i <= maxTrack; i++) {
            File f = new File(dest, trackFileName(zone, i));
            out.put(i, sha1(f, 0, f.length(), null, null, 0, 0));
        }
        return out;
    }

    /** Rappel de progression (libellé + fraction 0..1). */
    interface Progress { void step(String label, double p); }
}
