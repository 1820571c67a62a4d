package sybelix;

import common.loadsave;

import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.IntConsumer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the game: reads the texts and the layout, opens the window with its menus and deals a
 * solvable game.
 */
public class Main {

    static game my_game;
    static svgpanel panel;
    static HashMap<String, String> langdef = new HashMap<>(); // Texte der Sprachdatei
    static boolean showfree = false;
    static sound my_sound = new sound();
    static JFrame fenster;
    static JMenuItem undobutt;
    static int schritt = 0; // nächster Eintrag von lliste für den Lösungsschritt

    public static void main(String args[]) {
        loadsave fh = new loadsave();
        for (String zeile : fh.get_ressource("/sprache.txt").split("\n")) {
            String s[] = zeile.split("=", 2);
            if (s.length == 2) {
                langdef.put(s[0], s[1].trim());
            }
        }
        // The panel's constructor scales the board with my_game, so the game comes first.
        my_game = new game();
        panel = new svgpanel();
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (panel.get_screen() == 0) {
                    my_game.klick(panel.calc_maus(e.getX(), e.getY()));
                }
            }
        });
        panel.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                panel.set_aktstein(panel.calc_maus(e.getX(), e.getY()));
            }
        });
        panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                panel.set_size(panel.getWidth(), panel.getHeight());
            }
        });
        fenster = new JFrame(langdef.get("TITEL"));
        fenster.setJMenuBar(mach_menu());
        // The layout is scaled before the window resizes the panel, so two scalings never overlap.
        my_game.prepare_level(fh.get_ressource("/layout.txt").split("\n"));
        my_game.mach_loesbar();
        fenster.add(panel);
        fenster.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        fenster.pack();
        fenster.setVisible(true);
    }

    static JMenuBar mach_menu() {
        JMenuBar leiste = new JMenuBar();
        JMenu spiel = new JMenu(langdef.get("SPIEL"));
        JMenu ansicht = new JMenu(langdef.get("ANSICHT"));
        leiste.add(spiel);
        leiste.add(ansicht);
        eintrag(spiel, new JMenuItem(langdef.get("NEU")), e -> my_game.mach_loesbar());
        eintrag(spiel, new JMenuItem(langdef.get("NEUSTART")), e -> my_game.restart());
        undobutt = eintrag(spiel, new JMenuItem(langdef.get("UNDO")), e -> my_game.undo());
        eintrag(spiel, new JMenuItem(langdef.get("TIPP")), e -> my_game.mach_zugliste());
        eintrag(spiel, new JMenuItem(langdef.get("DREHEN")), e -> my_game.drehen());
        eintrag(spiel, new JMenuItem(langdef.get("LOESUNG")), e -> my_game.zeige_lsg());
        eintrag(spiel, new JMenuItem(langdef.get("SCHRITT")), e -> {
            // The steps go on while the pair shown last is still highlighted, else they start
            // over from the restarted board.
            if (my_game.zliste.get_size() != 2
                    || my_game.zliste.get_element(1) != my_game.lliste.get_element(schritt - 1)) {
                my_game.restart();
                schritt = 0;
            }
            schritt = my_game.zeichmal(schritt);
        });
        eintrag(spiel, new JMenuItem(langdef.get("SPEICHERN")), e -> speichern());
        eintrag(spiel, new JMenuItem(langdef.get("LADEN")), e -> laden());
        eintrag(ansicht, new JCheckBoxMenuItem(langdef.get("RESTSTEINE")), e -> panel.set_screen(1 - panel.get_screen()));
        eintrag(ansicht, new JCheckBoxMenuItem(langdef.get("FREI")), e -> showfree = !showfree);
        eintrag(ansicht, new JCheckBoxMenuItem(langdef.get("SOUND")), e -> my_game.soundon = !my_game.soundon);
        auswahl(ansicht, "HINTERGRUND", id -> panel.set_bg(id));
        auswahl(ansicht, "STEINE", id -> panel.set_tileset(id));
        return leiste;
    }

    static JMenuItem eintrag(JMenu m, JMenuItem it, ActionListener a) {
        it.addActionListener(a);
        m.add(it);
        return it;
    }

    // A submenu with one entry per name in the list key_LISTE; entry i calls wahl with i.
    static void auswahl(JMenu m, String key, IntConsumer wahl) {
        JMenu sub = new JMenu(langdef.get(key));
        String namen[] = langdef.get(key + "_LISTE").split(",");
        for (int i = 0; i < namen.length; i++) {
            int id = i;
            eintrag(sub, new JMenuItem(namen[i]), e -> wahl.accept(id));
        }
        m.add(sub);
    }

    static Path spielstand() {
        return Paths.get(System.getProperty("user.home"), "sybelix.sav");
    }

    static void speichern() {
        try {
            Files.write(spielstand(), Arrays.asList(my_game.backup_status()));
        } catch (IOException e) {
            popup(e.toString());
        }
    }

    static void laden() {
        try {
            my_game.restore_status(Files.readAllLines(spielstand()).toArray(new String[0]));
        } catch (IOException e) {
            popup(langdef.get("KEINSTAND"));
        }
    }

    // Rescales the panel to the current layout.
    static void resize() {
        panel.set_size(svgpanel.panelx, svgpanel.panely);
    }

    static void set_undobutt(boolean an) {
        undobutt.setEnabled(an);
    }

    static void play(int nr) {
        my_sound.play_sound(nr);
    }

    // The game's threads call this too, so the dialog is shown on the event thread.
    static void popup(String text) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(fenster, text));
    }
}
