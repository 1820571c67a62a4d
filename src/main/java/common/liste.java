package common;

import java.util.Arrays;

/**
 * A list of int values, such as tile indices. The repaint thread reads it while the game's
 * threads change it, so a read never throws.
 */
public class liste {

    int wert[];
    int size = 0;

    public liste(int capacity) {
        wert = new int[capacity];
    }

    public void leeren() {
        size = 0;
    }

    // Adds nr only if it is not in the list yet.
    public void add_liste(int nr) {
        if (in_liste(nr) < 0) {
            add2(nr);
        }
    }

    // Adds nr even if it is in the list already. A full list grows.
    public void add2(int nr) {
        if (size >= wert.length) {
            wert = Arrays.copyOf(wert, 2 * wert.length + 2);
        }
        wert[size] = nr;
        size++;
    }

    public int get_size() {
        return (size);
    }

    // Entry i, or -1 outside the list.
    public int get_element(int i) {
        int w[] = wert;
        if (i < 0 || i >= size || i >= w.length) {
            return (-1);
        }
        return (w[i]);
    }

    // Keeps the first n entries.
    public void shorten(int n) {
        if (n < size) {
            size = n;
        }
    }

    // Position of nr, or -1.
    public int in_liste(int nr) {
        int w[] = wert;
        for (int i = 0; i < size && i < w.length; i++) {
            if (w[i] == nr) {
                return (i);
            }
        }
        return (-1);
    }
}
