/*
 * Parses console arguments and either rebuilds the image for one zone through Core.build while
 * printing progress, or prints the SHA-1 of tracks 1 to 35 of an already generated folder.
 * Arguments are positional: the cue sheet or folder at index 1, the zone code at index 2, the
 * output folder at index 3.
 */
package lg30.silky;

import java.io.File;
import java.util.Map;

/**
 * Mode console, lancé si le premier argument commence par {@code --}. Exemples :
 *   java lg30.silky.Main --cli {@code <cue> <eu|us|jp> <dossier_sortie> [vérification : tout 5e argument]}
 *   java lg30.silky.Main --hashes {@code <dossier_généré> <eu|us|jp>}
 */
final class Cli {
    private Cli() {}

    /**
     * Any code other than "eu" or "us", including a typo, selects Japan.
     */
    static Core.Zone zone(String s) {
        if (s.equals("eu")) return Core.EUROPE;
        if (s.equals("us")) return Core.USA;
        return Core.JAPAN;
    }

    static void run(String[] args) throws Exception {
        if (args[0].equals("--cli")) {
            Core.Zone zone = zone(args[2]);
            File out = Core.build(new File(args[1]), zone, new File(args[3]),
                    args.length > 4, new Core.Progress() {
                int last = -1;
                @Override public void step(String label, double done) {
                    int pct = (int) (done * 100);
                    // Prints only when the whole percentage changes, so progress values 0.505 and
                    // 0.509 both give 50 and print once.
                    if (pct != last) { last = pct; System.out.println(pct + "% " + label); }
                }
            });
            System.out.println("OK " + out);
        } else if (args[0].equals("--hashes")) {
            Core.Zone zone = zone(args[2]);
            Map<Integer, String> h = Core.hashesOf(new File(args[1]), zone, 35);
            for (int i = 1; i <= 35; i++) System.out.println(zone.key + " " + i + " " + h.get(i));
        }
    }
}
