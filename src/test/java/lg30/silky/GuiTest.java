/*
 * Drives the Swing window that Main opens when given no arguments, as a user would: a file is
 * dropped on the content pane through its TransferHandler, the USA zone button and the create
 * button are clicked, and the closing dialog is dismissed. Every look at the interface runs on the
 * Swing event thread through await, which retries a task until it returns something other than
 * null, so the test waits out work that finishes later. Components are found by searching the tree
 * for a label or button whose text contains a fragment, and windows by type and title prefix.
 */
package lg30.silky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Fenêtre : dépôt du .cue, choix de la zone, création puis dialogue « Terminé ». */
public class GuiTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    private static File image;

    @BeforeClass public static void makeImage() throws Exception {
        image = TMP.newFolder("source");
        SourceImage.main(new String[]{image.getPath()});
    }

    /** Exécute {@code task} sur le fil de Swing jusqu'à ce qu'il rende autre chose que null (60 s au plus). */
    private static <T> T await(final Callable<T> task) throws Exception {
        // 600 tries with 100 ms pauses set the 60-second limit.
        for (int i = 0; i < 600; i++) {
            final Object[] result = new Object[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // A checked exception from the task is rethrown unchecked; invokeAndWait then
                    // throws, ending the wait at once instead of retrying.
                    try { result[0] = task.call(); } catch (Exception e) { throw new RuntimeException(e); }
                }
            });
            @SuppressWarnings("unchecked") T t = (T) result[0];
            // Any non-null result ends the wait, Boolean.FALSE included, so a refused drop returns
            // on the first try.
            if (t != null) return t;
            Thread.sleep(100);
        }
        fail("délai dépassé");
        // fail always throws, so this return only completes the method.
        return null;
    }

    /** Premier libellé ou bouton du type donné dont le texte contient {@code part}, ou null. */
    private static <T extends JComponent> T find(Container root, Class<T> type, String part) {
        for (Component c : root.getComponents()) {
            String text = c instanceof JLabel ? ((JLabel) c).getText()
                    : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
            if (type.isInstance(c) && text != null && text.contains(part)) return type.cast(c);
            // Depth first: a component's own children are searched before its next sibling, and
            // the first match in that order wins.
            T inner = c instanceof Container ? find((Container) c, type, part) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static Window window(Class<?> type, String title) {
        for (Window w : Window.getWindows()) {
            String t = w instanceof JFrame ? ((JFrame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : null;
            // Only windows already on screen count, and an empty title prefix matches any showing
            // frame.
            if (type.isInstance(w) && w.isShowing() && t.startsWith(title)) return w;
        }
        return null;
    }

    private static Callable<Object> click(final Container root, final String part) {
        return new Callable<Object>() {
            // Clicks on the event thread and returns TRUE, so await stops after one click.
            public Object call() { find(root, AbstractButton.class, part).doClick(); return Boolean.TRUE; }
        };
    }

    private static Callable<Boolean> drop(final JComponent target, final File file) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The transfer offers only the Java file-list flavour, holding the one file.
                TransferHandler.TransferSupport support = new TransferHandler.TransferSupport(target, new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
                    public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
                    public Object getTransferData(DataFlavor flavor) { return Collections.singletonList(file); }
                });
                TransferHandler handler = target.getTransferHandler();
                // importData runs only if canImport accepts the transfer, so a refused file yields
                // false without importing anything.
                return handler.canImport(support) && handler.importData(support);
            }
        };
    }

    @Test public void windowBuildsTheChosenZone() throws Exception {
        // Without arguments Main opens the window; the await below waits until a frame is showing.
        Main.main(new String[0]);
        final JComponent content = (JComponent) await(new Callable<JFrame>() {
            public JFrame call() { return (JFrame) window(JFrame.class, ""); }
        }).getContentPane();
        // A track bin is refused and a cue sheet accepted.
        assertFalse(await(drop(content, new File(image, SourceImage.bin(1)))));
        assertTrue(await(drop(content, new File(image, "Original.cue"))));
        // The validation label may appear later, so it is polled.
        await(new Callable<JLabel>() {
            public JLabel call() { return find(content, JLabel.class, "Image valide"); }
        });
        await(click(content, "États-Unis"));
        // Choosing the USA zone updates the space estimate, shown in Mo, and the output folder
        // shown is the one holding the dropped cue.
        assertTrue(find(content, JLabel.class, "Espace nécessaire").getText().endsWith(" 417 Mo"));
        assertEquals("Dossier de sortie : " + image.getAbsolutePath(), find(content, JLabel.class, "Dossier de sortie").getText());

        // Building can take a while, so the dialog titled Terminé is waited for up to 60 s.
        await(click(content, "CRÉER MON JEU"));
        final Window done = await(new Callable<Window>() {
            public Window call() { return window(JDialog.class, "Terminé"); }
        });
        await(click(done, "Fermer"));
        File dir = new File(image, Core.outName(Core.USA));
        // The output lands in the USA-named folder inside the image folder, with a cue sheet of
        // the same name.
        assertTrue(new File(dir, Core.outName(Core.USA) + ".cue").isFile());
    }
}
