/*
 * Runs a Mahjongg-style solitaire over 144 tiles. It lays the tiles out from a level description,
 * decides which tiles are free, removes matching pairs, undoes moves and reshuffles types. It also
 * builds a deal with a recorded solution, replays that solution, and saves or restores the state.
 * The grid f maps each cell to the index of the tile anchored there, and sync_feld must rebuild it
 * whenever positions change, because ist_frei reads it together with each tile's active flag.
 * zliste is shared: it holds the current selection or highlight, and mach_zugliste temporarily
 * refills it with all matchable pairs. The background threads loop only while their own field
 * still points at them, so setting that field to null stops them.
 */
package sybelix;

import common.liste;

import java.util.Random;

public class game {

    /**
     * Bounds of the grid f; level coordinates must stay below these or the writes into f fail.
     */
    static final int maxx = 36;
    static final int maxy = 24;
    static final int maxz = 8;
    static final int cmax = 144; // Anzahl der Steine
    static final int fmax = 36; // Zahl der Ziffernpaare

    /**
     * Extent of the loaded layout, set by prepare_level; static, so every game instance and tile
     * calculation shares it.
     */
    static int xmax = maxx;
    static int ymax = maxy;
    static int zmax = maxz;
    /**
     * The threads poll these references, and other methods stop a thread by assigning null.
     */
    Thread lsg_thread, loesbar_thread, timer_thread;

    /**
     * While true the timer does not count; klick leaves it true once the board is empty, so the
     * time freezes at the finish.
     */
    boolean gestoppt = false;

    sprite stein[] = new sprite[cmax];
    /**
     * Tiles still on the board; every removed pair takes 2.
     */
    int rest = cmax;
    int zeit = 1000;
    
    String meldung = "";
    boolean soundon = false; // Soundausgabe an/aus
    boolean show_zugliste = true;

    /**
     * Index of the selected tile, or -1 when none is selected.
     */
    int gewaehlt = -1;

    /**
     * A tile index sits only at each tile's anchor cell, with -1 elsewhere; removed tiles keep
     * their entries, so readers must check is_aktiv.
     */
    int f[][][] = new int[maxx][maxy][maxz];
    /**
     * Entries come in pairs, newest pair last.
     */
    liste sliste = new liste(cmax); // Stapelspeicher für undo
    /**
     * Holds either a flat pair list (pair p at entries 2p and 2p+1) or the tiles currently
     * highlighted.
     */
    liste zliste = new liste(2 * cmax); // Liste der möglichen Zugpaare
    /**
     * Pairs in an order of removal that clears the board.
     */
    liste lliste = new liste(cmax); // Lösung
    int tliste[] = new int[cmax]; // permutierte Ziffernliste
    int pliste[] = new int[cmax]; // permutierte Prioritätenliste
    int v[] = new int[cmax]; // Hilfsliste für Mischalgorithmus
    Random r = new Random();

    // Konstruktor
    public game() {
        // Each tile starts inactive, with type id mod 36, until a level is prepared.
        int i;
        for (i = 0; i < cmax; i++) {
            stein[i] = new sprite(i);
        }
    }

    public int get_xmax() {
        return xmax;
    }

    public int get_ymax() {
        return ymax;
    }

    public int get_zmax() {
        return zmax;
    }

    //
    // LEVEL VORBEREITEN
    //
    // Daten aus String-Feld in Mahjongg-Struktur umsetzen
    //
    public void prepare_level(String raw[]) {
        int i, k;
        String s1[];

        // Daten aus String-Feld in das Mahjongg-Feld "f" umsetzen
        // 
        // Format: x,y,z - Sequenz
        //
        k = 0;
        // Needs at least cmax entries of three comma-separated integers; each run of four entries
        // shares a type, so entries 0-3 get type 0 and 140-143 get type 35.
        for (i = 0; i < cmax; i++) {
            s1 = raw[i].split(",");
            stein[i].set_koo(Integer.parseInt(s1[0]),
                    Integer.parseInt(s1[1]), Integer.parseInt(s1[2]));
            stein[i].set_typ(k);
            if (i % 4 == 3) {
                k++;
            }
            // sync_feld below replaces this by first clearing cells left from a previous level.
            f[stein[i].ix][stein[i].iy][stein[i].iz] = i;
            stein[i].on();
        }

        sync_feld();
        xmax = 0;
        ymax = 0;
        zmax = 0;
        for (i = 0; i < cmax; i++) {
            if (xmax < stein[i].ix) {
                xmax = stein[i].ix;
            }
            if (ymax < stein[i].iy) {
                ymax = stein[i].iy;
            }
            if (zmax < stein[i].iz) {
                zmax = stein[i].iz;
            }
        }
        // Example: largest ix 28, iy 14 and iz 4 give xmax 30, ymax 16 and zmax 5.
        xmax = xmax + 2;
        ymax = ymax + 2;
        zmax = zmax + 1;
        // Tiles recompute screen position and priority from the new extents, and only then can
        // sort_prio order them.
        for (i = 0; i < cmax; i++) {
            stein[i].set_maxkoo(xmax, ymax, zmax);
        }

        sort_prio();
        Main.resize();
    }

    public void neu() {
        int i;
        // Dropping lsg_thread makes a running solution demo stop after its current blink.
        lsg_thread = null;
        // The stored solution belongs to the old deal.
        lliste.leeren();
        for (i = 0; i < cmax; i++) {
            stein[i].on();
        }
        // All tiles are switched on first so mischen redistributes every type.
        mischen();
        restart();
    }

    public void drehen() {
        int i;
        // Mirrors the layout in x and y and keeps the layers; with xmax 30, ix 0 becomes 29 and ix
        // 28 becomes 1.
        for (i = 0; i < cmax; i++) {
            stein[i].set_koo(xmax - stein[i].ix - 1, ymax - stein[i].iy - 1, stein[i].iz);
        }
        // Priority order and grid must follow the new positions, or drawing and ist_frei use stale
        // data.
        sort_prio();
        sync_feld();
    }

    public void restart() {
        if (lsg_thread != null) {
            lsg_thread = null;
        }
        // Returns to the start of the current deal: types stay and every tile is back on.
        gewaehlt = -1;
        rest = cmax;
        zliste.leeren();
        sliste.leeren();
        steinsort();
        for (int i = 0; i < cmax; i++) {
            stein[i].on();
        }
        Main.set_undobutt(false);
        meldung = "";
        zeit = 0;
        gestoppt = false;
        // Only the first restart starts the timer, because nothing in this class resets
        // timer_thread; later calls just reset zeit.
        if (timer_thread == null) {
            start_timer();
        }
    }

    public void klick(int nr) {
        // Any click stops the solution demo and the solvability search, and pauses the timer while
        // it is handled.
        if (lsg_thread != null) {
            lsg_thread = null;
        }
        if (loesbar_thread != null) {
            loesbar_thread = null;
        }
        if (timer_thread != null) {
            gestoppt = true;
        }

        if (nr >= 0) {
            // A blocked tile is ignored and the current selection stays.
            if (ist_frei(nr)) {
                zliste.leeren();
                if (gewaehlt < 0) { // Es wurde noch kein Stein gewählt:
                    gewaehlt = nr;
                    zliste.add_liste(nr); // Markiere einen Stein als gewählt
                    Main.play(0);
                } else if (nr != gewaehlt && stein[nr].get_typ() == stein[gewaehlt].get_typ()) { // zweiter Stein gewählt:
                    Main.play(1);
                    // Both tiles are pushed together so undo can pop them as one move.
                    sliste.add_liste(nr); // Stapelspeicher mit den beiden gewählten Steinen aufstocken.
                    sliste.add_liste(gewaehlt);
                    stein[nr].off(); // Beide Steine verschwinden lassen.
                    stein[gewaehlt].off();
                    gewaehlt = -1; // Es ist wieder kein Stein gewählt
                    rest = rest - 2; // Die Restzahl muss um 2 sinken
                    // The size is 2 right after the first pair, so only that push turns the button
                    // on.
                    if (sliste.get_size() < 3) {
                        Main.set_undobutt(true);
                    }
                    // is_move refills and empties zliste, which is already empty here.
                    if (rest > 0 && !is_move()) {
                        Main.popup(Main.langdef.get("OUTAMOVES"));
                    } else if (rest == 0) {
                        Main.my_sound.play_sound(3);
                    }
                } else { // evtl. ist kein Stein gewählt bzw. die Steintypen stimmen nicht überein
                    // A tile of another type replaces the selection.
                    gewaehlt = nr; // Markiere das, was angeklickt wurde
                    zliste.add_liste(nr);
                    Main.play(0);
                }
            }
        }
        // Time resumes unless the board is cleared.
        if (rest > 0) {
            gestoppt = false;
        }
    }

    public void undo() {
        int n0, n1, n2;
        n0 = sliste.get_size();
        // Needs a whole pair on the stack; the current selection is left unchanged.
        if (n0 > 1) {
            Main.play(2);
            n1 = sliste.get_element(n0 - 1); // Index des rechten Steines
            n2 = sliste.get_element(n0 - 2); // Index des linken Steines
            stein[n1].on(); // beide wieder aktivieren
            stein[n2].on();
            rest = rest + 2; // Und Restecounter wieder um 2 erhöhen
            sliste.shorten(n0 - 2); // Stapelspeicher um 2 erniedrigen
        }
        // With 4 entries, one undo leaves 2 and the button stays on; the next leaves 0 and turns
        // it off.
        if (sliste.get_size() < 2) {
            Main.set_undobutt(false);
        }
    }

    /**
     * Adds every pair i<j of active free tiles of equal type; three free tiles a, b, c of one type
     * give (a,b), (a,c), (b,c), which is 6 entries. The outer loop skips the last tile, which has
     * no later partner.
     */
    public void mach_zugliste() {
        int i, j;
        zliste.leeren();
        for (i = 0; i < cmax - 1; i++) {
            if (stein[i].is_aktiv()) {
                if (ist_frei(i)) {
                    for (j = i + 1; j < cmax; j++) {
                        if (stein[j].typ == stein[i].typ && stein[j].is_aktiv()) {
                            if (ist_frei(j)) {
                                zliste.add2(i);
                                zliste.add2(j);
                            }
                        }
                    }
                }
            }
        }
    }

    void sync_feld() {
        int i;
        int j, k;
        // Clears the whole maxx by maxy by maxz array, not just the layout extent; afterwards
        // every tile, active or not, is written, and a later index overwrites an earlier one at
        // the same cell.
        for (k = 0; k < maxz; k++) {
            for (j = 0; j < maxy; j++) {
                for (i = 0; i < maxx; i++) {
                    f[i][j][k] = -1;
                }
            }
        }
        for (i = 0; i < cmax; i++) {
            f[stein[i].ix][stein[i].iy][stein[i].iz] = i;
        }
    }

    // Ermittlung, ob noch zumindest 1 Zug möglich ist
    boolean is_move() {
        // The pair list overwrites zliste and is then emptied, so any highlight is gone;
        // show_zugliste is false only while the list is built.
        boolean ret;
        show_zugliste = false;
        mach_zugliste();
        ret = zliste.get_size() > 0;
        zliste.leeren();
        show_zugliste = true;
        return ret;
    }

    //
    // SORTIERALGORITHMEN
    //
    void sort_prio() {
        int i;
        int v[] = new int[cmax];
        for (i = 0; i < cmax; i++) {
            v[i] = stein[i].get_prio();
        }
        // pliste receives tile indices by ascending priority, so lower layers come first.
        pliste = shelsort(v);
    }

    // Sortiert die Ziffernliste
    void steinsort() {
        int i;
        int v[] = new int[cmax];
        for (i = 0; i < cmax; i++) {
            v[i] = stein[i].get_typ();
        }
        // tliste receives tile indices ordered by type.
        tliste = shelsort(v);
    }

    /**
     * Sorts indices, not values: it returns vec with wert[vec[0]] <= wert[vec[1]] <= and so on,
     * and wert needs at least cmax entries. The order among equal values is whatever the swaps
     * leave.
     */
    int[] shelsort(int wert[]) {
        int i, k;
        int vec[] = new int[cmax];
        for (i = 0; i < cmax; i++) {
            vec[i] = i;
        }
        int delta = cmax / 2;
        boolean getauscht;
        while (delta > 0) {
            getauscht = false;
            for (i = 0; i < cmax - delta; i++) {
                if (wert[vec[i]] > wert[vec[i + delta]]) {
                    // Elemente vertauschen
                    k = vec[i];
                    vec[i] = vec[i + delta];
                    vec[i + delta] = k;
                    getauscht = true;
                }
            }

            // The gap starts at 72 and halves only after a pass without swaps, so the gap-1 passes
            // repeat until nothing moves and the result is fully ordered.
            if (!getauscht) {
                delta = delta / 2;
            }
        }
        return vec;
    }
    //
    // das Mischen
    //
    // Es werden die Ziffernsymbole der verfügbaren Steine gemischt; dabei
    // wird sichergestellt, dass zumindest ein Zugpaar gebildet werden
    // kann !!!

    boolean mischen() {
        int i, j, k, ptr, fptr;

        // Types are only permuted among active tiles, so removed tiles keep theirs and the count
        // of each type is unchanged.
        ptr = 0;
        fptr = 0;
        zliste.leeren();
        for (i = 0; i < cmax; i++) {
            if (stein[i].is_aktiv()) {
                v[ptr] = stein[i].get_typ();
                ptr++;
                if (ist_frei(i)) {
                    fptr++;
                }
            }
        }
        // With fewer than two free tiles no pair can form, so nothing is shuffled and false is
        // returned.
        if (fptr > 1) {
            while (zliste.get_size() < 1) {
                // Each slot swaps with a random one, then the types go back to the active tiles in
                // the same index order.
                for (i = 0; i < ptr; i++) {
                    k = r.nextInt(ptr) % ptr;
                    j = v[i];
                    v[i] = v[k];
                    v[k] = j;
                }
                ptr = 0;
                for (i = 0; i < cmax; i++) {
                    if (stein[i].is_aktiv()) {
                        stein[i].set_typ(v[ptr]);
                        ptr++;
                    }
                }
                // Shuffling repeats until at least one matchable pair exists.
                mach_zugliste();
            }
        }
        // tliste is rebuilt because types moved; zliste is cleared because mach_zugliste filled
        // it.
        steinsort();
        zliste.leeren();
        return (fptr > 1);
    }

    boolean ist_frei(int nr) {
        boolean rechts, links;
        boolean frei;
        rechts = true;
        links = true;
        frei = true;
        int i, j;
        int ix = stein[nr].get_ix();
        int iy = stein[nr].get_iy();
        int iz = stein[nr].get_iz();
        // A tile is covered if any active tile is anchored one layer up within one cell in x and
        // y; top-layer tiles skip this check. Whether tile nr itself is active is left to the
        // callers.
        if (iz < zmax - 1) { // Stein oben?
            for (i = -1; i < 2; i++) {
                if (ix + i >= 0 && ix + i < xmax) {
                    for (j = -1; j < 2; j++) {
                        if (iy + j >= 0 && iy + j < ymax) {
                            if (f[i + ix][j + iy][iz + 1] >= 0) {
                                if (stein[f[i + ix][j + iy][iz + 1]].is_aktiv()) {
                                    frei = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (frei) {
            // ix > 1 keeps ix-2 in range, so tiles at ix 0 or 1 count as open on the left.
            if (ix > 1) { // Stein links?
                for (j = -1; j < 2; j++) {
                    if (iy + j >= 0 && iy + j < ymax) {
                        if (f[ix - 2][j + iy][iz] >= 0) {
                            if (stein[f[ix - 2][j + iy][iz]].is_aktiv()) {
                                links = false;
                            }
                        }
                    }
                }
            }
            if (ix < xmax - 2) { // Stein rechts?
                for (j = -1; j < 2; j++) {
                    if (iy + j >= 0 && iy + j < ymax) { // für grosse Layouts
                        if (f[ix + 2][j + iy][iz] >= 0) {
                            if (stein[f[ix + 2][j + iy][iz]].is_aktiv()) {
                                rechts = false;
                            }
                        }
                    }
                }

            }
        }
        // Free means uncovered with at least one side open; a tile at (4,6,0) with active tiles at
        // (2,6,0) and (6,5,0) is blocked, and becomes free once (6,5,0) is removed.
        if (frei) {
            frei = (rechts || links);
        }
        return (frei);
    }
    //
    // LOESUNG ERZEUGEN
    //
    // Anmerkung: es werden nur lösbare Mahjongg-Layouts erzeugt!!!

    public void mach_loesbar() {
        // State 0 deals a new shuffled layout, and state 1 removes random pairs with versuch, then
        // reshuffles the rest. Since mischen only retypes tiles still on the board, recorded pairs
        // keep their types, so lliste stays a valid removal order for the final deal.
        loesbar_thread = new Thread() {

            int k = 0;
            int cnt = 0;
            int weitermit = 0;

            @Override
            public void run() {
                // Ends when klick drops the reference, when versuch clears the board (-1), or
                // after too many deals (-99).
                while (loesbar_thread == this && weitermit >= 0) {
                    switch (weitermit) {
                        case 0:
                            cnt++;
                            neu();
                            lliste.leeren();
                            // cnt reaches 100 on the hundredth visit, so at most 99 deals are
                            // tried.
                            if (cnt < 100) {
                                weitermit = 1;
                            } else {
                                weitermit = -99;
                            }
                            break;
                        case 1:
                            k = versuch();
                            // No free tile means no active tile is left, because the leftmost tile
                            // on the highest occupied layer is always free.
                            if (k < 1) {
                                weitermit = -1;
                            } else if (mischen()) {
                                weitermit = 1;
                            } else {
                                weitermit = 0;
                            }
                            break;
                    }
                    yield();
                }
                if (weitermit == -99) {
                    Main.popup("Warning! Pattern too complicated!");
                } else {
                    // restart puts every tile back with its final type, also after cancellation.
                    restart();
                }
            }
        };
        loesbar_thread.start();
    }

    /**
     * Returns the number of active free tiles left; 0 means the board was cleared.
     */
    int versuch() {

        int i;
        int k; // Gruppengroesse
        int n1, n2; // Elementenummern
        int cnt = 0;
        mach_zugliste();

        k = zliste.get_size();
        while (k > 1) {
            // k becomes the pair count; with 6 entries there are 3 pairs, i is 0 to 2, and pair i
            // sits at 2i and 2i+1. rest drops here and restart resets it.
            k /= 2;
            i = r.nextInt(k) % k;
            n1 = zliste.get_element(2 * i);
            n2 = zliste.get_element(2 * i + 1);
            stein[n1].off();
            stein[n2].off();
            rest -= 2;
            lliste.add_liste(n1);
            lliste.add_liste(n2);
            mach_zugliste();
            k = zliste.get_size();
        }
        for (i = 0; i < cmax; i++) {
            if (stein[i].is_aktiv() && ist_frei(i)) {
                cnt++;
            }
        }
        return (cnt);
    }

    //
    // LÖSUNG ZEIGEN, ANSCHAUEN UND WEGLÖSCHEN
    //
    public void zeige_lsg() {
        // restart first, so the replay begins from the full board.
        restart();
        lsg_thread = new Thread() {

            int i, k1, k2;
            int k = 0;

            public void run() {
                zliste.leeren();

                while (this != null && k < cmax) {
                    k1 = lliste.get_element(k);
                    k2 = lliste.get_element(k + 1);
                    // i runs from 6 to 1: even steps add the pair to zliste and odd steps clear
                    // it, giving three flashes at 250 ms, 1.5 s per pair.
                    for (i = 6; i > 0; i--) {
                        if (i % 2 == 0) {
                            blink_on(k1);
                            blink_on(k2);
                        } else {
                            zliste.leeren();
                        }
                        // Checked at every step, so klick or neu stops the demo within one 250 ms
                        // step.
                        if (lsg_thread == null) {
                            break;
                        }
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            break;
                        }

                    }
                    if (lsg_thread == null) {
                        break;
                    }
                    stein[k1].off();
                    stein[k2].off();
                    zliste.leeren();
                    k = k + 2;
                }
                // Also after a stop, the board returns to the start of the deal.
                restart();
            }
        };
        // Starts only when a solution is stored.
        if (lliste.get_size() > 0) {
            lsg_thread.start();
        } else {
            lsg_thread = null;
        }
    }

    void blink_on(int nr) {
        zliste.add_liste(nr);
    }

    int zeichmal(int ein) {
        // Removes the pair shown last, then highlights the pair starting at lliste entry ein.
        // Returns the index of the following pair.
        // Past the last pair nothing more is highlighted.
        int k = ein;
        aufraeumen();
        // With 144 entries, ein 0 highlights entries 0 and 1 and returns 2, while ein 144
        // highlights nothing and returns 144.
        if (k + 1 < lliste.get_size()) {
            zliste.add_liste(lliste.get_element(k));
            k++;
            zliste.add_liste(lliste.get_element(k));
            k++;
        }
        return (k);
    }

    void aufraeumen() {
        // A non-empty zliste must hold at least two entries, and only the first two tiles are
        // switched off.
        if (zliste.get_size() > 0) {
            stein[zliste.get_element(0)].off();
            stein[zliste.get_element(1)].off();
            zliste.leeren();
        }
    }

    void start_timer() {
        timer_thread = new Thread() {
            public void run() {
                while (timer_thread != null) {
                    // Counts once a second while not paused and stops at 999999; interrupts are
                    // ignored and the loop goes on.
                    if (zeit < 999999 && !gestoppt) {
                        zeit++;
                    }
                    {
                        try {
                            sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
        };
        timer_thread.start();
    }

    // Erzeugt ein String-Array, das den aktuellen Status zurück liefert
    public String[] backup_status() {

        // Entry 0 is "zeit,stack size,stack entries"; at time 42 after removing tiles 7 and 3 it
        // reads "42,2,7,3". Entry i+1 is "ix,iy,iz,typ,1 or 0" for tile i.
        String gstat[] = new String[cmax + 1];
        int i;
        int k;
        k = sliste.get_size();
        gstat[0] = zeit + "," + k;
        for (i = 0; i < k; i++) {
            gstat[0] = gstat[0] + "," + sliste.get_element(i);
        }
        for (i = 0; i < stein.length; i++) {
            if (stein[i].is_aktiv()) {
                k = 1;
            } else {
                k = 0;
            }
            gstat[i + 1] = stein[i].get_ix() + "," + stein[i].get_iy()
                    + "," + stein[i].get_iz() + "," + stein[i].get_typ() + "," + k;
        }
        return (gstat);
    }

    // Restauriert Status aus String-Array
    public void restore_status(String gstat[]) {

        String temp[];
        int i, k;

        // Expects the cmax+1 entries that backup_status writes.
        temp = gstat[0].split(",");
        zeit = Integer.parseInt(temp[0]);
        k = Integer.parseInt(temp[1]);
        // The remaining count comes from the stack length: "42,2,7,3" gives zeit 42 and rest 142.
        rest = stein.length - k;
        sliste.leeren();
        for (i = 0; i < k; i++) {
            sliste.add_liste(Integer.parseInt(temp[i + 2]));
        }
        for (i = 0; i < stein.length; i++) {
            temp = gstat[i + 1].split(",");
            stein[i].set_koo(Integer.parseInt(temp[0]), Integer.parseInt(temp[1]),
                    Integer.parseInt(temp[2]));
            stein[i].set_typ(Integer.parseInt(temp[3]));
            if (Integer.parseInt(temp[4]) == 0) {
                stein[i].off();
            } else {
                stein[i].on();
            }
        }
        // The grid and both orders follow the restored positions and types. The saved status
        // holds no solution and no selection.
        sort_prio();
        sync_feld();
        steinsort();
        lliste.leeren();
        zliste.leeren();
        gewaehlt = -1;
        // Undo is offered only when at least one pair is on the stack.
        Main.set_undobutt(k > 1);
    }

}
