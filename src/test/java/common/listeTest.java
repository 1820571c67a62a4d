package common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class listeTest {

    @Test
    void regeln() {
        liste l = new liste(2);
        l.add_liste(5);
        l.add_liste(5); // no repeat
        l.add2(7);
        l.add2(7); // repeat kept, past the capacity
        assertEquals(3, l.get_size());
        assertEquals(1, l.in_liste(7));
        assertEquals(-1, l.in_liste(9));
        l.shorten(1); // undo keeps the first entries
        assertEquals(1, l.get_size());
        assertEquals(5, l.get_element(0));
        assertEquals(-1, l.get_element(1)); // beyond the list, no exception
        l.leeren();
        assertEquals(-1, l.in_liste(5));
    }
}
