/*
 * Any first argument starting with "--" goes to Cli.run; anything else, or no argument, starts
 * Gui.
 */
package lg30.silky;

/** Point d'entrée : mode console (premier argument en {@code --}) ou interface graphique. */
public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].startsWith("--")) Cli.run(args);
        else Gui.start();
    }
}
