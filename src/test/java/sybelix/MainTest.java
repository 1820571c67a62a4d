/*
 * Starts the whole program through Main.main and plays it the way a user does: menu entries are
 * found by their text and clicked, and mouse events are sent to the panel at a tile's position.
 * All tests share the one game instance g and the static window. Each test starts from a fresh
 * deal made by the NEU entry. The assertions then read the game's fields directly (rest, lliste,
 * zliste, gewaehlt, stein).
 */
package sybelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts the program as a user does and plays it through its window. */
class MainTest {

    static game g;

    @BeforeAll
    static void starten() throws Exception {
        // user.home points at a fresh temporary directory before main runs, so spielstand()
        // resolves the save file there and the first LADEN in speichern_und_laden finds no file.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Main.main(new String[0]);
        g = Main.my_game;
        // Joining loesbar_thread makes the tests wait until the first deal is finished before they
        // read lliste or rest.
        g.loesbar_thread.join();
    }

    @BeforeEach
    void neues_spiel() throws Exception {
        menu("NEU");
        // Each test waits at most 20 seconds for the new deal.
        g.loesbar_thread.join(20000);
    }

    // Clicks the menu entry with the text of langdef key (or the text itself).
    static void menu(String key) {
        // getOrDefault lets a test pass the literal text of a submenu entry such as "Rot", which
        // comes from a _LISTE value and not from a key. A text that matches nothing gives null
        // here, so the test fails with an exception.
        suche(Main.fenster.getJMenuBar(), Main.langdef.getOrDefault(key, key)).doClick(0);
    }

    static JMenuItem suche(MenuElement m, String text) {
        for (MenuElement e : m.getSubElements()) {
            // Elements that have sub-elements (a JMenu and its popup menu) are searched
            // recursively, so the search goes from the bar through the menus down to the leaf
            // items.
            JMenuItem it = e.getSubElements().length > 0 ? suche(e, text) : (JMenuItem) e;
            if (it != null && it.getText().equals(text)) {
                return it;
            }
        }
        return null;
    }

    static void maus(int id, int nr) {
        sprite s = g.stein[nr];
        // The point is the tile's position shifted by svgpanel.rand and half of dx and dy, aimed
        // at the middle of the tile so that calc_maus resolves it back to nr.
        Main.panel.dispatchEvent(new MouseEvent(Main.panel, id, 0, 0, s.get_x() + svgpanel.rand + svgpanel.dx / 2,
                s.get_y() + svgpanel.rand + svgpanel.dy / 2, 1, false, MouseEvent.BUTTON1));
    }

    static void klick(int nr) {
        maus(MouseEvent.MOUSE_PRESSED, nr);
    }

    // A free pair of one type: {i, j}.
    static int[] paar() {
        // mach_zugliste fills zliste with free pairs, two entries per pair. The first pair is kept
        // and zliste is emptied so no hint stays shown.
        g.mach_zugliste();
        int p[] = {g.zliste.get_element(0), g.zliste.get_element(1)};
        g.zliste.leeren();
        return p;
    }

    // The grid f holds each tile at its position.
    static void feld_stimmt() {
        // For each of the 144 tiles, the grid cell at its ix, iy, iz must hold that tile's own
        // number.
        for (int i = 0; i < 144; i++) {
            assertEquals(i, g.f[g.stein[i].ix][g.stein[i].iy][g.stein[i].iz]);
        }
    }

    static int blockiert() {
        // Returns the lowest-numbered tile that ist_frei rejects.
        for (int i = 0;; i++) {
            if (!g.ist_frei(i)) {
                return i;
            }
        }
    }

    // The message of the dialog that shows within two seconds, which is then closed.
    static String popup() throws Exception {
        // Main.popup shows the dialog through invokeLater, so it appears later; this polls 20
        // times every 100 ms, for two seconds in all.
        for (int t = 0; t < 20; t++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                    return (String) ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
                }
            }
        }
        return null;
    }

    @Test
    void start_mit_loesbarem_spiel() {
        assertTrue(Main.fenster.isShowing());
        assertEquals(144, g.rest);
        assertEquals(144, g.lliste.get_size());
        // Replays the solution pair by pair. Each pair must be free and of one type at its turn,
        // and off() takes it away so the next pair is checked on the smaller board.
        for (int k = 0; k < 144; k += 2) {
            int a = g.lliste.get_element(k), b = g.lliste.get_element(k + 1);
            assertTrue(g.ist_frei(a) && g.ist_frei(b) && g.stein[a].typ == g.stein[b].typ);
            g.stein[a].off();
            g.stein[b].off();
        }
        menu("NEUSTART");
        // The check allows zeit to be 1 in case the clock has ticked once after the restart.
        assertTrue(g.rest == 144 && g.zeit <= 1);
        assertTrue(g.stein[g.lliste.get_element(0)].is_aktiv());
    }

    @Test
    void paar_entfernen_und_undo() {
        klick(blockiert());
        // A click on a blocked tile leaves no selection.
        assertEquals(-1, g.gewaehlt);
        int p[] = paar();
        klick(p[0]);
        klick(p[1]);
        assertEquals(142, g.rest);
        assertFalse(g.stein[p[0]].is_aktiv() || g.stein[p[1]].is_aktiv());
        assertTrue(Main.undobutt.isEnabled());
        menu("UNDO");
        assertEquals(144, g.rest);
        assertTrue(g.stein[p[0]].is_aktiv());
        // After the only removal is undone, there is nothing left to undo, so the entry is
        // disabled.
        assertFalse(Main.undobutt.isEnabled());
    }

    @Test
    void keine_zuege_und_leeres_brett() throws Exception {
        // zwei_uebrig changes tile types, so the types are saved here and put back in finally even
        // when an assertion fails.
        int typ[] = new int[144];
        for (int i = 0; i < 144; i++) {
            typ[i] = g.stein[i].typ;
        }
        try {
            zwei_uebrig();
        } finally {
            for (int i = 0; i < 144; i++) {
                g.stein[i].set_typ(typ[i]);
            }
        }
    }

    // Leaves two corner tiles of layer 0 (a pair) and tile 140 of the top layer on tile 129.
    void zwei_uebrig() throws Exception {
        int a = 0, b = 71, oben = 140, unten = 129;
        for (int i = 0; i < 144; i++) {
            g.stein[i].off();
        }
        for (int i : new int[] {a, b, oben, unten}) {
            g.stein[i].on();
            g.stein[i].set_typ(i == unten ? 1 : 0);
        }
        // rest is set by hand to match the four tiles switched on.
        g.rest = 4;
        klick(a);
        klick(b);
        // After a and b (type 0) go, only oben (type 0) and unten (type 1) remain, which is no
        // pair, so the no-moves message shows.
        assertEquals(Main.langdef.get("OUTAMOVES"), popup());
        menu("UNDO");
        g.stein[oben].off();
        g.stein[unten].off();
        g.rest = 2;
        klick(a);
        klick(b); // the board is cleared and the clock stops
        assertEquals(0, g.rest);
        assertTrue(g.gestoppt);
    }

    @Test
    void tipp_zeigt_alle_freien_paare() {
        menu("TIPP");
        assertTrue(g.zliste.get_size() >= 2 && g.show_zugliste);
        for (int k = 0; k < g.zliste.get_size(); k += 2) {
            int a = g.zliste.get_element(k), b = g.zliste.get_element(k + 1);
            assertTrue(g.ist_frei(a) && g.ist_frei(b) && g.stein[a].typ == g.stein[b].typ);
        }
    }

    @Test
    void drehen() {
        int x = g.stein[0].ix;
        menu("DREHEN");
        // DREHEN mirrors x: with get_xmax() 30, ix 2 becomes 27.
        assertEquals(g.get_xmax() - x - 1, g.stein[0].ix);
        feld_stimmt();
    }

    @Test
    void loesung_zeigen_und_abbrechen() throws Exception {
        menu("LOESUNG");
        // The pause gives the solution playback time to take off the first pair. A later click on
        // a blocked tile stops it: lsg_thread becomes null and the board is whole again.
        Thread.sleep(2500);
        assertFalse(g.stein[g.lliste.get_element(0)].is_aktiv());
        klick(blockiert());
        Thread.sleep(1000);
        assertEquals(null, g.lsg_thread);
        assertTrue(g.stein[g.lliste.get_element(0)].is_aktiv());
    }

    @Test
    void loesung_schrittweise() {
        for (int k = 0; k < 144; k += 2) {
            menu("SCHRITT");
            assertEquals(g.lliste.get_element(k), g.zliste.get_element(0));
            assertEquals(g.lliste.get_element(k + 1), g.zliste.get_element(1));
        }
        // After the last pair, zliste is empty, so the next click fails Main's size check,
        // restarts and resets schritt to 0.
        menu("SCHRITT"); // past the last pair
        assertEquals(0, g.zliste.get_size());
        assertFalse(g.stein[g.lliste.get_element(142)].is_aktiv());
        menu("SCHRITT"); // starts over
        assertTrue(g.stein[g.lliste.get_element(142)].is_aktiv());
        assertEquals(g.lliste.get_element(0), g.zliste.get_element(0));
    }

    @Test
    void ansicht_schalter() {
        menu("RESTSTEINE");
        assertEquals(1, Main.panel.get_screen());
        int p[] = paar();
        klick(p[0]);
        // While screen is 1, Main's mousePressed passes no click to the game.
        assertEquals(-1, g.gewaehlt); // no clicks on the remaining tiles
        menu("RESTSTEINE");
        assertEquals(0, Main.panel.get_screen());
        menu("FREI");
        maus(MouseEvent.MOUSE_MOVED, p[0]);
        assertTrue(Main.showfree);
        // Mouse moves set aktstein on either screen.
        assertEquals(p[0], Main.panel.aktstein);
        menu("FREI");
        menu("SOUND");
        assertTrue(g.soundon);
        menu("SOUND");
        assertFalse(g.soundon);
    }

    @Test
    void ton_aus_spielt_nichts() {
        // Output is captured because a failed sound load prints a line. With soundon false,
        // play_sound returns before loading anything, so nothing is printed.
        PrintStream alt = System.out;
        ByteArrayOutputStream aus = new ByteArrayOutputStream();
        System.setOut(new PrintStream(aus));
        g.soundon = false;
        g.klick(paar()[0]);
        Main.my_sound.play_sound(3);
        System.setOut(alt);
        assertEquals("", aus.toString());
    }

    @Test
    void hintergrund_steine_fenster() throws Exception {
        menu("Rot");
        assertEquals(new java.awt.Color(64, 0, 0), svgpanel.bgcolor);
        menu("Blau");
        // A pixel of bild[0] is sampled before and after the Wappen tileset to show that the tile
        // image was redrawn. Kanji then sets that tileset again for later tests.
        int kanji = Main.panel.bild[0].getRGB(svgpanel.breite / 2, svgpanel.hoehe / 4);
        menu("Wappen");
        assertNotEquals(kanji, Main.panel.bild[0].getRGB(svgpanel.breite / 2, svgpanel.hoehe / 4));
        menu("Kanji");
        int breite = svgpanel.breite;
        // The resize reaches set_size through componentResized on the event thread, hence the
        // pause. pack() restores the window's size.
        Main.fenster.setSize(600, 450);
        Thread.sleep(500);
        assertTrue(svgpanel.breite < breite);
        Main.fenster.pack();
    }

    @Test
    void speichern_und_laden() throws Exception {
        menu("LADEN"); // no file yet
        assertEquals(Main.langdef.get("KEINSTAND"), popup());
        assertEquals(144, g.rest);
        int p[] = paar();
        klick(p[0]);
        klick(p[1]);
        // The snapshot is taken after one removal. NEU and DREHEN then change the board, so the
        // equality after LADEN shows that the saved state came back.
        String stand[] = g.backup_status();
        menu("SPEICHERN");
        menu("NEU");
        g.loesbar_thread.join();
        menu("DREHEN");
        menu("LADEN");
        assertEquals(Arrays.asList(stand), Arrays.asList(g.backup_status()));
        assertEquals(142, g.rest);
        assertTrue(Main.undobutt.isEnabled());
        // After loading, lliste is empty while the undo history is back, as the enabled entry and
        // the working UNDO show.
        assertEquals(0, g.lliste.get_size());
        feld_stimmt();
        menu("UNDO");
        assertTrue(g.stein[p[0]].is_aktiv() && g.stein[p[1]].is_aktiv());
    }
}
