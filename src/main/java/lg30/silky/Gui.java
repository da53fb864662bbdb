/*
 * Builds the patcher's Swing window: a painted header, four numbered sections and two information
 * panels on one GridBagLayout, using custom-painted buttons, icons and a progress bar. Choosing or
 * dropping a .cue file goes through setCue, which reads and checks the image on a SwingWorker and
 * enables the create button only when the check returns null. create then runs Core.build on a
 * second worker and sends each progress message and fraction to a label and the bar. The fields
 * cue, outDir, zone, valid and busy hold the shared state, and busy makes the choosers, the drop
 * handler and create return at once while either worker is running.
 */
package lg30.silky;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Interface graphique du patcher. */
final class Gui {

    static final String VERSION = "v1.0.0";

    /**
     * Shared palette for every painted component and label: BG is the window background, PANEL
     * fills each Section, and OK and BAD colour the status text after a check.
     */
    static final Color BG     = new Color(0x1A1B26);
    static final Color PANEL  = new Color(0x1E1F2C);
    static final Color RED    = new Color(0xD8362F);
    static final Color ORANGE = new Color(0xE98A2B);
    static final Color YELLOW = new Color(0xF2B91E);
    static final Color GREEN  = new Color(0x38A84F);
    static final Color TEXT   = new Color(0xE6E6EE);
    static final Color DIM    = new Color(0x9A9BAA);
    static final Color OK     = new Color(0x4CD36A);
    static final Color BAD    = new Color(0xFF5A52);

    /**
     * The Font constructor only takes an integer point size, so a size-1 font is built first and
     * then derived with the float size; otherwise sizes such as 12.5f or 13.5f would be lost.
     */
    static Font font(int style, float size) {
        return new Font("SansSerif", style, 1).deriveFont(style, size);
    }

    /** Cadre de section avec contour arrondi de couleur et titre colore. */
    static final class Section extends JPanel {
        /**
         * Used both for the rounded outline and for the title text, so each section is drawn in a
         * single colour.
         */
        private final Color color;
        private final String title;

        Section(String title, Color color) {
            this.title = title;
            this.color = color;
            setOpaque(false);
            // The top inset of 34 keeps child components below the title, whose baseline is at y =
            // 24, and the side inset of 16 lines children up with the title's x of 16.
            setBorder(BorderFactory.createEmptyBorder(34, 16, 14, 16));
        }

        /**
         * The outline is inset by 1.5 px so that the 2 px stroke, which is centred on the path,
         * stays inside the bounds, and the panel is not opaque so the window background shows at
         * the corners. Hints, stroke and font are set on a copy of the Graphics, and the copy is
         * disposed so these settings do not carry over to the children painted afterwards.
         */
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            RoundRectangle2D.Float rounded = new RoundRectangle2D.Float(
                    1.5f, 1.5f, getWidth() - 3, getHeight() - 3, 12, 12);
            graphics2D.setColor(Gui.PANEL);
            graphics2D.fill(rounded);
            graphics2D.setStroke(new BasicStroke(2f));
            graphics2D.setColor(color);
            graphics2D.draw(rounded);
            graphics2D.setFont(font(Font.BOLD, 13.5f));
            graphics2D.drawString(title, 16, 24);
            graphics2D.dispose();
        }
    }

    /** Bouton arrondi peint a la main. */
    static final class RoundButton extends JButton {
        private final Color base;
        RoundButton(String text, Color base, float size) {
            super(text);
            this.base = base;
            setFont(font(Font.BOLD, size));
            setForeground(Color.WHITE);
            // All of the stock button painting is turned off so that paintComponent draws the
            // whole button; without it the default rectangular face would show behind the rounded
            // fill.
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorderPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMargin(new Insets(8, 16, 8, 16));
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Disabled buttons get a gray fill. Rollover and pressed are applied one after the
            // other, so a button pressed under the mouse is first brightened and then darkened.
            Color fill = isEnabled() ? base : new Color(0x4A4B58);
            if (isEnabled() && getModel().isRollover()) {
                fill = fill.brighter();
            }
            if (isEnabled() && getModel().isPressed()) {
                fill = fill.darker();
            }
            graphics2D.setColor(fill);
            graphics2D.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 10, 10));
            graphics2D.setColor(isEnabled() ? Color.WHITE : DIM);
            graphics2D.setFont(getFont());
            int ascent = graphics2D.getFontMetrics().getAscent();
            int textWidth = graphics2D.getFontMetrics().stringWidth(getText());
            // The text is centred by hand: x = (width - textWidth) / 2, and the baseline is
            // (height + ascent - descent) / 2. For example, a 44 px high button with ascent 13 and
            // descent 3 gets its baseline at 27.
            graphics2D.drawString(getText(), (getWidth() - textWidth) / 2,
                    (getHeight() + ascent - graphics2D.getFontMetrics().getDescent()) / 2);
            graphics2D.dispose();
        }
    }

    /** Bouton radio peint (cercle jaune, point interieur lorsqu'il est selectionne). */
    static final class RadioIcon implements Icon {
        /**
         * Each radio button gets two instances, one drawn with the dot and one without, set as its
         * normal and selected icons, so Swing chooses which one to paint from the selection state.
         */
        private final boolean on;
        RadioIcon(boolean on) { this.on = on; }
        @Override public void paintIcon(Component component, Graphics graphics,
                                        int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(YELLOW);
            g.setStroke(new BasicStroke(2f));
            // The 14 px circle is drawn at offset 1 inside the 18 x 18 icon box, which leaves room
            // for the 2 px stroke on every side.
            g.drawOval(x + 1, y + 1, 14, 14);
            if (on) {
                g.fillOval(x + 5, y + 5, 7, 7);
            }
            g.dispose();
        }
        @Override public int getIconWidth()  { return 18; }
        @Override public int getIconHeight() { return 18; }
    }

    /** Case a cocher jaune dessinee a la main. */
    static final class CheckIcon implements Icon {
        /**
         * Works like RadioIcon: one instance without the tick and one with it are set as the
         * checkbox's normal and selected icons.
         */
        private final boolean on;
        CheckIcon(boolean on) { this.on = on; }
        @Override public void paintIcon(Component component, Graphics graphics,
                                        int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(YELLOW);
            g.setStroke(new BasicStroke(2f));
            g.drawRoundRect(x + 1, y + 1, 14, 14, 4, 4);
            if (on) {
                // The two line segments form the tick inside the rounded square.
                g.drawLine(x + 4, y + 8, x + 7, y + 12);
                g.drawLine(x + 7, y + 12, x + 13, y + 4);
            }
            g.dispose();
        }
        @Override public int getIconWidth()  { return 18; }
        @Override public int getIconHeight() { return 18; }
    }

    /** Barre de progression arrondie au degrade vert->jaune. */
    static final class Bar extends JComponent {
        /**
         * Fraction of the bar that is filled, always clamped to the range 0 to 1.
         */
        private double value;
        /**
         * Values outside the range are clamped, so set(1.3) fills the whole bar and set(-0.2)
         * empties it. repaint only asks Swing to repaint, so the method can be called often while
         * progress updates arrive.
         */
        void set(double fraction) { value = Math.max(0, Math.min(1, fraction)); repaint(); }
        @Override public Dimension getPreferredSize() { return new Dimension(100, 12); }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setColor(new Color(0x0E0F16));
            graphics2D.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
            // The filled width is rounded to whole pixels, for example 0.42 of a 250 px bar gives
            // 105 px. A width of 0 skips the fill altogether.
            int filled = (int) Math.round(getWidth() * value);
            if (filled > 0) {
                // The gradient spans the full width rather than just the filled part, so the
                // colour at the right edge of the fill reflects progress: at half progress the
                // fill ends on the colour halfway between green and yellow.
                graphics2D.setPaint(new GradientPaint(0, 0, GREEN, getWidth(), 0, YELLOW));
                graphics2D.fill(new RoundRectangle2D.Float(0, 0, filled, getHeight(), 8, 8));
            }
            graphics2D.dispose();
        }
    }

    /** En-tete peint : le banner occupe le cote gauche et se fond vers la droite. */
    static final class Header extends JPanel {
        /**
         * May be null when the image could not be loaded in build; the header then shows only the
         * gradient, the border and the text.
         */
        private final BufferedImage banner;
        Header(BufferedImage banner) {
            this.banner = banner;
            setOpaque(false);
            // The text baselines below are fixed pixel values up to 138, so they rely on the
            // header being about this 150 px high.
            setPreferredSize(new Dimension(1000, 150));
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            int width = getWidth();
            int height = getHeight();
            // Inset by 2 px so that the 3 px yellow border drawn later stays inside the component.
            RoundRectangle2D.Float rounded =
                    new RoundRectangle2D.Float(2, 2, width - 4, height - 4, 22, 22);
            graphics2D.setPaint(new GradientPaint(0, 0, new Color(0x0B0B10),
                    width, 0, new Color(0x2A1F12)));
            graphics2D.fill(rounded);

            if (banner != null) {
                Shape previousClip = graphics2D.getClip();
                graphics2D.setClip(rounded);
                // The banner is scaled to the inner height and keeps its aspect ratio. For
                // example, a 600 x 200 image in a 150 px header gets bannerHeight 146 and
                // bannerWidth round(600 * 146 / 200) = 438.
                int bannerHeight = height - 4;
                int bannerWidth = (int) Math.round(
                        banner.getWidth() * (double) bannerHeight / banner.getHeight());
                graphics2D.drawImage(banner, 2, 2, bannerWidth, bannerHeight, null);
                // Over the last 90 px of the banner, a gradient runs from a fully transparent
                // colour (hasAlpha is true and the alpha byte is 0) to the opaque dark colour,
                // which fades the image into the background. The rectangle is 92 px wide so it
                // also covers the banner's right edge. Clipping to the rounded shape keeps the
                // corners round, and restoring the clip afterwards stops the border and text from
                // being clipped.
                graphics2D.setPaint(new GradientPaint(
                        2 + bannerWidth - 90, 0, new Color(0x0B0B10, true),
                        2 + bannerWidth, 0, new Color(0x0B0B10)));
                graphics2D.fillRect(2 + bannerWidth - 90, 2, 92, bannerHeight);
                graphics2D.setClip(previousClip);
            }

            graphics2D.setStroke(new BasicStroke(3f));
            graphics2D.setColor(YELLOW);
            graphics2D.draw(rounded);

            // All of the text lines are centred on a column at 70 % of the width, to the right of
            // the banner.
            int textCenter = (int) (width * 0.70);
            graphics2D.setColor(new Color(0xC8C9D4));
            graphics2D.setFont(font(Font.BOLD, 15f));
            center(graphics2D, "MEGA-CD  •  SEGA CD", textCenter, 36);
            graphics2D.setFont(font(Font.BOLD | Font.ITALIC, 38f));
            // A black copy is drawn 2 px right and down before the white text, which gives it a
            // drop shadow.
            center(graphics2D, "TRADUCTION", textCenter + 2, 76, Color.BLACK);
            center(graphics2D, "FRANÇAISE", textCenter + 2, 114, Color.BLACK);
            graphics2D.setColor(Color.WHITE);
            center(graphics2D, "TRADUCTION", textCenter, 74);
            center(graphics2D, "FRANÇAISE", textCenter, 112);
            graphics2D.setFont(font(Font.BOLD, 17f));
            graphics2D.setColor(YELLOW);
            String leading = "PATCHER ";
            String trailing = "KM77 / COLLECTIF AURORE";
            // The two-colour line is centred as one piece: left = centre - (leadingWidth +
            // trailingWidth) / 2, and the second part starts right where the first ends.
            int leadingWidth = graphics2D.getFontMetrics().stringWidth(leading);
            int trailingWidth = graphics2D.getFontMetrics().stringWidth(trailing);
            int left = textCenter - (leadingWidth + trailingWidth) / 2;
            graphics2D.drawString(leading, left, 138);
            graphics2D.setColor(Color.WHITE);
            graphics2D.drawString(trailing, left + leadingWidth, 138);
            graphics2D.dispose();
        }

        /**
         * Centres text horizontally on centerX, using the current font, at the given baseline.
         */
        private void center(Graphics2D g, String text, int centerX, int baseline) {
            int textWidth = g.getFontMetrics().stringWidth(text);
            g.drawString(text, centerX - textWidth / 2, baseline);
        }

        private void center(Graphics2D g, String text, int centerX, int baseline,
                            Color color) {
            // The caller's colour is put back afterwards, so later drawing is not affected by the
            // shadow colour.
            Color previous = g.getColor();
            g.setColor(color);
            center(g, text, centerX, baseline);
            g.setColor(previous);
        }
    }

    /**
     * Widgets that the event handlers and workers update after build has created them.
     */
    private JFrame frame;
    private JLabel fileLbl, sizeLbl, statusLbl, zoneHint, outLbl, spaceLbl, progLbl;
    private RoundButton createBtn;
    private JCheckBox verifyBox;
    private Bar bar;

    /**
     * The .cue file most recently chosen or dropped; it is replaced even if a previous check had
     * passed.
     */
    private File cue;
    /**
     * Output folder. setCue fills it with the cue's folder the first time only, and after that
     * only chooseOut changes it.
     */
    private File outDir;
    /**
     * True only after the check of the current cue has returned null; setCue clears it before each
     * new check.
     */
    private boolean valid;
    /**
     * Set while a check or build worker is running, and cleared in that worker's done method.
     */
    private boolean busy;
    /**
     * Starts at EUROPE to match the Europe radio button, which is created already selected.
     */
    private Core.Zone zone = Core.EUROPE;

    /**
     * Runs on the event thread. The look and feel is set before any component is created so that
     * all of them use it, and if setting it fails the default look and feel stays.
     */
    static void start() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                } catch (Exception ignored) { }
                new Gui().build();
            }
        });
    }

    private static JLabel label(String text, int style, float size, Color color) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(font(style, size));
        lbl.setForeground(color);
        return lbl;
    }

    /**
     * A fixed pixel width in the body style makes a JLabel wrap its HTML text to that width.
     */
    private static String html(int width, String body) {
        return "<html><body style='font-family:SansSerif;font-size:12px;color:#E6E6EE;width:"
                + width + "px;'>" + body + "</body></html>";
    }

    /**
     * Creates every component once, connects the handlers and shows the frame. The labels and
     * buttons stored in fields must exist before any handler or update method touches them.
     */
    private void build() {
        BufferedImage banner = null;
        BufferedImage icon = null;
        // A missing resource leads to an exception from ImageIO.read that is caught here. Both
        // images are read in the same try, so if the banner fails the icon is not read at all;
        // both then stay null and later code checks for null.
        try {
            banner = ImageIO.read(Gui.class.getResourceAsStream("/img/banner.jpg"));
            icon = ImageIO.read(Gui.class.getResourceAsStream("/img/icon.png"));
        } catch (Exception ignored) { }

        frame = new JFrame("Magical Girl Silky Lip – Traduction française – Patcher KM77 / Collectif Aurore");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        if (icon != null) {
            frame.setIconImage(icon);
        }

        JPanel content = new JPanel(new GridBagLayout());
        content.setBackground(BG);
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
        frame.setContentPane(content);
        // The same constraints object is reused for every add, so each block only changes the
        // fields that differ. Header and section 1 span three columns, sections 2 to 4 fill
        // columns 0 to 2 of row 2, and row 3 holds the two information panels.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;

        // ---- en-tete ----
        gbc.insets = new Insets(0, 0, 12, 0);
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 3;
        content.add(new Header(banner), gbc);

        // ---- section 1 : image ----
        Section sec1 = new Section("1. SÉLECTION DE L'IMAGE OFFICIELLE", RED);
        sec1.setLayout(new GridBagLayout());
        GridBagConstraints s1 = new GridBagConstraints();
        s1.anchor = GridBagConstraints.WEST;
        // The pick button spans the three rows of label pairs. The captions are in column 1, and
        // the value labels in column 2 have weightx 1 so they take up any extra width.
        s1.gridx = 0; s1.gridy = 0; s1.gridheight = 3;
        s1.insets = new Insets(0, 0, 0, 24);
        RoundButton pickBtn = new RoundButton("Choisir le .cue de Silky Lip (Japon)", RED, 13f);
        pickBtn.setPreferredSize(new Dimension(290, 44));
        sec1.add(pickBtn, s1);
        s1.gridheight = 1; s1.gridx = 1; s1.insets = new Insets(0, 0, 6, 8);
        sec1.add(label("Fichier sélectionné :", Font.BOLD, 12.5f, TEXT), s1);
        s1.gridy = 1; sec1.add(label("Taille :", Font.BOLD, 12.5f, TEXT), s1);
        s1.gridy = 2; sec1.add(label("Statut :", Font.BOLD, 12.5f, TEXT), s1);
        fileLbl = label("—", Font.PLAIN, 12.5f, TEXT);
        sizeLbl = label("—", Font.PLAIN, 12.5f, TEXT);
        statusLbl = label("Aucune image sélectionnée", Font.PLAIN, 12.5f, DIM);
        s1.gridx = 2; s1.gridy = 0; s1.weightx = 1;
        sec1.add(fileLbl, s1);
        s1.gridy = 1; sec1.add(sizeLbl, s1);
        s1.gridy = 2; sec1.add(statusLbl, s1);
        // The thumbnail is scaled once into a 150 x 50 image here rather than on every paint, and
        // it is only added when the banner loaded.
        if (banner != null) {
            s1.gridx = 3; s1.gridy = 0; s1.gridheight = 3; s1.weightx = 0;
            s1.insets = new Insets(0, 8, 0, 0); s1.anchor = GridBagConstraints.EAST;
            BufferedImage scaled = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
            Graphics2D scaleGraphics = scaled.createGraphics();
            scaleGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            scaleGraphics.drawImage(banner, 0, 0, 150, 50, null);
            scaleGraphics.dispose();
            JLabel bannerLbl = new JLabel(new ImageIcon(scaled));
            bannerLbl.setBorder(BorderFactory.createLineBorder(RED, 2));
            sec1.add(bannerLbl, s1);
        }
        // gridx is still 0 from the header, so section 1 starts in the first column and spans all
        // three.
        gbc.gridy = 1; gbc.gridwidth = 3;
        content.add(sec1, gbc);

        // ---- section 2 : travail realise ----
        Section sec2 = new Section("2. CE QUI A ÉTÉ FAIT", ORANGE);
        sec2.setLayout(new BorderLayout());
        sec2.add(label(html(345,
                "<div style='color:#F2B91E;font-weight:bold;'>Traduction française :</div>"
                + "<div>• Dialogues, menus, interface et noms d'objets traduits en français</div>"
                + "<div>• Cinématiques d'intro, de fin et chansons <b>sous-titrées en français</b> (romaji + traduction)</div>"
                + "<div>• Écran-titre (« Appuyez sur Start »), étiquettes Matin / Midi / Soir / Nuit, « Objet », « Équipe »</div>"
                + "<div>• Polices adaptées aux accents français</div>"
                + "<div>• Logos et images d'origine conservés</div><br>"
                + "<div style='color:#F2B91E;font-weight:bold;'>Zones de jeu :</div>"
                + "<div>• Europe (PAL 50 Hz), États-Unis et Japon (NTSC 60 Hz)</div>"
                + "<div>• Code région et code de sécurité adaptés</div>"
                + "<div>• Europe : audio des cinématiques et de l'intro <b>ralenti pour rester synchronisé en 50 Hz</b></div><br>"
                + "<div style='color:#F2B91E;font-weight:bold;'>Bonus :</div>"
                + "<div>• Écran de démarrage KM77 / Collectif Aurore, juste après l'écran de licence SEGA</div>"
                + "<div>• Base : version japonaise d'origine (redump)</div>"),
                Font.PLAIN, 12f, TEXT), BorderLayout.NORTH);
        // Extra width in row 2 is shared 1.2 : 1 : 1.1 between sections 2, 3 and 4, using the
        // weightx values set before each add.
        gbc.gridy = 2; gbc.gridwidth = 1; gbc.weightx = 1.2; gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 12, 12);
        content.add(sec2, gbc);

        // ---- section 3 : zone ----
        Section sec3 = new Section("3. VERSION À CRÉER", YELLOW);
        sec3.setLayout(new GridBagLayout());
        GridBagConstraints s3 = new GridBagConstraints();
        s3.gridx = 0; s3.gridy = 0; s3.anchor = GridBagConstraints.NORTHWEST; s3.weightx = 1;
        s3.insets = new Insets(0, 0, 8, 0);
        sec3.add(label("Zone de jeu", Font.BOLD, 13f, YELLOW), s3);
        ButtonGroup group = new ButtonGroup();
        JRadioButton eu = radio("Europe – PAL 50 Hz", Core.EUROPE, group, true);
        JRadioButton usa = radio("États-Unis – NTSC 60 Hz", Core.USA, group, false);
        JRadioButton jp = radio("Japon – NTSC 60 Hz", Core.JAPAN, group, false);
        s3.gridy = 1; sec3.add(eu, s3);
        s3.gridy = 2; sec3.add(usa, s3);
        s3.gridy = 3; sec3.add(jp, s3);
        zoneHint = label("", Font.PLAIN, 11.5f, DIM);
        s3.gridy = 4; s3.insets = new Insets(14, 0, 0, 0);
        sec3.add(zoneHint, s3);
        gbc.gridx = 1; gbc.weightx = 1; gbc.insets = new Insets(0, 0, 12, 12);
        sec3.setPreferredSize(null);
        content.add(sec3, gbc);
        // Must come after zoneHint has been created, because it writes into that label;
        // updateSpace below likewise needs spaceLbl.
        updateZoneHint();

        // ---- section 4 : creation ----
        Section sec4 = new Section("4. CRÉATION", GREEN);
        sec4.setLayout(new GridBagLayout());
        GridBagConstraints s4 = new GridBagConstraints();
        s4.gridx = 0; s4.gridy = 0; s4.fill = GridBagConstraints.HORIZONTAL; s4.weightx = 1;
        s4.insets = new Insets(0, 0, 10, 0);
        createBtn = new RoundButton("▶  CRÉER MON JEU", GREEN, 17f);
        createBtn.setPreferredSize(new Dimension(220, 52));
        // Stays disabled until a cue check in setCue succeeds.
        createBtn.setEnabled(false);
        sec4.add(createBtn, s4);
        bar = new Bar();
        s4.gridy = 1; s4.insets = new Insets(0, 0, 6, 0);
        sec4.add(bar, s4);
        progLbl = label(" ", Font.PLAIN, 11.5f, DIM);
        s4.gridy = 2; sec4.add(progLbl, s4);
        // Selected by default; its state is read once when create starts.
        verifyBox = new JCheckBox("Vérifier les fichiers créés (SHA-1)", true);
        verifyBox.setOpaque(false);
        verifyBox.setForeground(TEXT);
        verifyBox.setFont(font(Font.PLAIN, 12.5f));
        verifyBox.setIcon(new CheckIcon(false));
        verifyBox.setSelectedIcon(new CheckIcon(true));
        verifyBox.setFocusPainted(false);
        s4.gridy = 3; sec4.add(verifyBox, s4);
        outLbl = label("Dossier de sortie : —", Font.PLAIN, 12f, TEXT);
        s4.gridy = 4; sec4.add(outLbl, s4);
        RoundButton outBtn = new RoundButton("Changer le dossier…", new Color(0x3A3B4C), 12f);
        outBtn.setPreferredSize(new Dimension(170, 30));
        s4.gridy = 5; s4.fill = GridBagConstraints.NONE; s4.anchor = GridBagConstraints.WEST;
        sec4.add(outBtn, s4);
        spaceLbl = label(" ", Font.PLAIN, 12f, TEXT);
        s4.gridy = 6; sec4.add(spaceLbl, s4);
        JLabel infoLbl = label(html(300,
                "<span style='color:#9A9BAA;'>Une nouvelle image multi-BIN + CUE est créée dans un "
                + "nouveau dossier. Ton image officielle n'est jamais modifiée.</span>"),
                Font.PLAIN, 11.5f, DIM);
        s4.gridy = 7; s4.insets = new Insets(4, 0, 0, 0);
        sec4.add(infoLbl, s4);
        gbc.gridx = 2; gbc.weightx = 1.1; gbc.insets = new Insets(0, 0, 12, 0);
        content.add(sec4, gbc);
        updateSpace();

        // ---- section : patchs inclus ----
        Section sec5 = new Section("PATCHS INCLUS", RED);
        sec5.setLayout(new BorderLayout());
        sec5.add(label(html(690,
                "<span style='color:#F2B91E;font-weight:bold;'>Patch anglais « sliptools »</span> "
                + "(pixelfox42, alias « Pix ») – outils de reconstruction du jeu, polices, interface "
                + "et moteur de sous-titres des cinématiques. Il sert de base à cette traduction.<br>"
                + "<span style='color:#F2B91E;font-weight:bold;'>Traduction française</span> – KM77 / "
                + "Collectif Aurore : dialogues, menus, chansons et interface, adaptés au français.<br>"
                + "<span style='color:#9A9BAA;'>Écran de démarrage KM77 / Collectif Aurore inclus "
                + "dans toutes les versions.</span>"),
                Font.PLAIN, 11.5f, TEXT), BorderLayout.NORTH);
        // Section 5 spans columns 0 and 1 of row 3, which leaves column 2 for the information
        // panel.
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 2; gbc.weightx = 1.9; gbc.weighty = 0;
        gbc.insets = new Insets(0, 0, 8, 12);
        content.add(sec5, gbc);

        // ---- section : informations ----
        Section sec6 = new Section("INFORMATIONS", RED);
        sec6.setLayout(new BorderLayout());
        sec6.add(label(html(308,
                "Magical Girl Silky Lip © Telenet Japan / RIOT 1992<br>"
                + "Sega Mega-CD / Sega CD<br>"
                + "Traduction et portage : KM77 / Collectif Aurore<br>"
                + "Base de patch : sliptools, pixelfox42<br>"
                + "Version Europe testée en émulation uniquement"),
                Font.PLAIN, 11.5f, TEXT), BorderLayout.NORTH);
        gbc.gridx = 2; gbc.gridwidth = 1; gbc.weightx = 1.1; gbc.insets = new Insets(0, 0, 8, 0);
        content.add(sec6, gbc);

        // ---- pied de page ----
        JPanel foot = new JPanel(new BorderLayout());
        foot.setOpaque(false);
        foot.add(label(VERSION + " – patcher Silky Lip FR", Font.PLAIN, 11f, DIM), BorderLayout.WEST);
        foot.add(label("COLLECTIF AURORE", Font.BOLD, 11.5f, YELLOW), BorderLayout.EAST);
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 3; gbc.weightx = 1; gbc.insets = new Insets(0, 0, 0, 0);
        content.add(foot, gbc);

        // ---- interactions ----
        pickBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) { chooseCue(); }
        });
        outBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) { chooseOut(); }
        });
        createBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) { create(); }
        });
        // Drops are accepted only on the content pane and only as file lists. Only the first file
        // is used, and only if its name ends in .cue in any letter case; any other drop returns
        // false and is rejected. importData still returns true when setCue ignores the file
        // because a worker is busy.
        content.setTransferHandler(new TransferHandler() {
            public boolean canImport(TransferSupport support) {
                return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport support) {
                try {
                    List<File> files = (List<File>)
                            support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    if (!files.isEmpty()
                            && files.get(0).getName().toLowerCase().endsWith(".cue")) {
                        setCue(files.get(0));
                        return true;
                    }
                } catch (Exception ignored) { }
                return false;
            }
        });

        // The packed size becomes the minimum size, so the window cannot be shrunk below what the
        // layout needs.
        frame.pack();
        frame.setMinimumSize(frame.getSize());
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // Capture d'ecran automatique : lancez avec -Dsilky.shot=fichier.png
        String shotPath = System.getProperty("silky.shot");
        if (shotPath != null) {
            Timer quit = new Timer(1500, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        Component target = frame.getContentPane();
                        BufferedImage capture = new BufferedImage(target.getWidth(),
                                target.getHeight(), BufferedImage.TYPE_INT_RGB);
                        Graphics2D rendering = capture.createGraphics();
                        target.paint(rendering);
                        rendering.dispose();
                        ImageIO.write(capture, "png", new File(shotPath));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    System.exit(0);
                }
            });
            quit.setRepeats(false);
            quit.start();
        }
    }

    /**
     * Creates one zone radio button. Its handler stores the captured zone and refreshes the hint
     * and the space estimate. A build that is already running is not affected, because create
     * copies the zone before it starts.
     */
    private JRadioButton radio(String text, final Core.Zone value, ButtonGroup group,
                               boolean selected) {
        JRadioButton button = new JRadioButton(text, selected);
        button.setOpaque(false);
        button.setForeground(TEXT);
        button.setFont(font(Font.PLAIN, 13.5f));
        button.setIcon(new RadioIcon(false));
        button.setSelectedIcon(new RadioIcon(true));
        button.setFocusPainted(false);
        button.setIconTextGap(8);
        group.add(button);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                zone = value;
                updateZoneHint();
                updateSpace();
            }
        });
        return button;
    }

    /**
     * The paragraph about slowed-down audio is added only for zones whose pal flag is set.
     */
    private void updateZoneHint() {
        String pal = zone.pal
                ? "<br><br>Europe : l'audio des cinématiques est ralenti pour rester synchronisé"
                  + " avec l'image en 50 Hz (calcul fait par le patcher, un peu plus long)."
                : "";
        zoneHint.setText(html(280,
                "<span style='color:#9A9BAA;'>Le choix de la zone règle la fréquence de l'écran "
                + "(50 Hz ou 60 Hz) et le code région du jeu." + pal + "</span>"));
    }

    /**
     * Integer division by 1,000,000 gives decimal megabytes and drops the remainder, so
     * 649,999,999 bytes are shown as 649 Mo.
     */
    private void updateSpace() {
        spaceLbl.setText("Espace nécessaire : "
                + (Core.estimatedBytes(zone) / 1000000L) + " Mo");
    }

    /**
     * The chooser opens in the folder of the previous cue, or in its default folder when no cue
     * has been chosen yet.
     */
    private void chooseCue() {
        if (busy) {
            return;
        }
        JFileChooser chooser = new JFileChooser(cue != null ? cue.getParentFile() : null);
        chooser.setDialogTitle("Choisir le .cue de Magical Girl Silky Lip (Japon)");
        chooser.setFileFilter(new FileNameExtensionFilter("Image CD (*.cue)", "cue"));
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            setCue(chooser.getSelectedFile());
        }
    }

    /**
     * Changing the folder does not clear valid, so an image that has already been checked can be
     * built into the new folder.
     */
    private void chooseOut() {
        if (busy) {
            return;
        }
        JFileChooser chooser = new JFileChooser(outDir);
        chooser.setDialogTitle("Dossier de sortie");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            outDir = chooser.getSelectedFile();
            outLbl.setText("Dossier de sortie : " + outDir.getAbsolutePath());
        }
    }

    /**
     * State is reset before the check starts, so an image that was valid before cannot be built
     * under the new path while it is being checked. busy stays true until the worker's done method
     * runs.
     */
    private void setCue(File path) {
        if (busy) {
            return;
        }
        cue = path;
        valid = false;
        createBtn.setEnabled(false);
        fileLbl.setText(path.getName());
        sizeLbl.setText("—");
        statusLbl.setForeground(DIM);
        statusLbl.setText("Lecture du fichier .cue…");
        if (outDir == null) {
            outDir = path.getAbsoluteFile().getParentFile();
            outLbl.setText("Dossier de sortie : " + outDir.getAbsolutePath());
        }
        busy = true;
        // Each published chunk is {size or null, message}. The first chunk carries the total size
        // in bytes, and check progress sends null so that only the status text changes; the
        // progress fraction is not used here.
        new SwingWorker<String, Object[]>() {
            long total;
            protected String doInBackground() throws Exception {
                Core.Source source = Core.readCue(path);
                total = source.totalBytes;
                publish(new Object[]{total, "Vérification de l'image… (quelques secondes)"});
                return Core.checkSource(source, new Core.Progress() {
                    public void step(String message, double fraction) {
                        publish(new Object[]{null, message});
                    }
                });
            }
            // Chunks are handled in order, so the size is set once and the status shows the last
            // message in the batch.
            protected void process(List<Object[]> chunks) {
                for (Object[] chunk : chunks) {
                    if (chunk[0] != null) {
                        sizeLbl.setText(String.format("%.1f Mo",
                                ((Long) chunk[0]).longValue() / 1000000.0));
                    }
                    statusLbl.setText((String) chunk[1]);
                }
            }
            // A null result means the image passed and enables creation, while a non-null string
            // is shown as the reason it failed. Exceptions from get wrap the worker's exception,
            // so the cause is unwrapped to show its message. busy is cleared first so a new file
            // can be chosen after either outcome.
            protected void done() {
                busy = false;
                try {
                    String result = get();
                    if (result == null) {
                        valid = true;
                        statusLbl.setForeground(OK);
                        statusLbl.setText("Image valide ✔  (Magical Girl Silky Lip – Japon, 35 pistes)");
                        createBtn.setEnabled(true);
                    } else {
                        statusLbl.setForeground(BAD);
                        statusLbl.setText(result);
                    }
                } catch (Exception ex) {
                    statusLbl.setForeground(BAD);
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    statusLbl.setText("Erreur : " + cause.getMessage());
                }
            }
        }.execute();
    }

    private void create() {
        if (!valid || busy || cue == null) {
            return;
        }
        // outDir is normally already set by setCue, so the cue's own folder is only a fallback
        // here.
        final File target = outDir != null ? outDir : cue.getAbsoluteFile().getParentFile();
        long needed = Core.estimatedBytes(zone);
        // 50 MB is required on top of the estimate. For example, with needed = 700,000,000 the
        // folder must have at least 750,000,000 usable bytes, or the build does not start.
        if (target.getUsableSpace() < needed + 50 * 1000000L) {
            JOptionPane.showMessageDialog(frame,
                    "Espace disque insuffisant dans le dossier de sortie.\n"
                    + "Il faut environ " + (needed / 1000000L) + " Mo.",
                    "Espace insuffisant", JOptionPane.WARNING_MESSAGE);
            return;
        }
        busy = true;
        createBtn.setEnabled(false);
        bar.set(0);
        // The zone and the verify choice are copied before the worker starts, so later clicks
        // cannot change a build that is already running.
        final Core.Zone chosenZone = zone;
        final boolean doVerify = verifyBox.isSelected();
        new SwingWorker<File, Object[]>() {
            protected File doInBackground() throws Exception {
                return Core.build(cue, chosenZone, target, doVerify, new Core.Progress() {
                    public void step(String message, double fraction) {
                        publish(new Object[]{message, Double.valueOf(fraction)});
                    }
                });
            }
            // Only the last chunk of each batch is shown, because each progress step replaces the
            // previous one.
            protected void process(List<Object[]> chunks) {
                Object[] last = chunks.get(chunks.size() - 1);
                progLbl.setText((String) last[0]);
                bar.set(((Double) last[1]).doubleValue());
            }
            // The button is re-enabled after success or failure, and valid stays true, so the same
            // image can be built again. Choosing the first option (index 0) opens the folder;
            // closing the dialog returns another index, and a failure to open the folder is
            // ignored. On error the bar stays where it stopped and the cause is shown in the label
            // and in a dialog.
            protected void done() {
                busy = false;
                createBtn.setEnabled(true);
                try {
                    File folder = get();
                    progLbl.setText("Terminé.");
                    bar.set(1.0);
                    Object[] buttons = {"Ouvrir le dossier", "Fermer"};
                    int answer = JOptionPane.showOptionDialog(frame,
                            "Ton jeu est prêt !\n\nDossier : " + folder.getAbsolutePath()
                            + "\n\nCharge le fichier « " + Core.outName(chosenZone)
                            + ".cue » dans ton émulateur,\navec le BIOS Mega-CD / Sega CD de la zone « "
                            + chosenZone.label + " ».",
                            "Terminé", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                            null, buttons, buttons[0]);
                    if (answer == 0) {
                        try {
                            Desktop.getDesktop().open(folder);
                        } catch (Exception ignored) { }
                    }
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    progLbl.setText("Erreur : " + cause.getMessage());
                    JOptionPane.showMessageDialog(frame,
                            "La création a échoué :\n" + cause.getMessage(),
                            "Erreur", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
