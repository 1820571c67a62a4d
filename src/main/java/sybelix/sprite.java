/*
 * Models one tile: its grid position, type and active flag, from which it derives a screen pixel
 * position and a drawing priority using the layout extents and cell sizes. Each setter recomputes
 * the derived values so they stay in step.
 */
package sybelix;

public class sprite {

    /**
     * Defaults until set_maxkoo passes the extents of the loaded layout.
     */
    int maxx = game.maxx;
    int maxy = game.maxy;
    int maxz = game.maxz;

    /**
     * Pixel size of one grid cell; each layer is shifted by dzx, dzy.
     */
    int dx = 50;
    int dy = 75;
    int dzx = 25;
    int dzy = 25;

    int id;
    int ix, iy, iz;
    int prio;
    int x, y;
    int typ;
    int xoff, yoff;

    boolean im_spiel;

    public sprite(int nr) {
        id = nr;
        ix = 0;
        iy = 0;
        typ = nr % game.fmax;
        im_spiel = false;
    }

    public void on() {
        im_spiel = true;
    }

    public void off() {
        im_spiel = false;
    }

    public boolean is_aktiv() {
        return (im_spiel);
    }
    
    public void set_typ(int nr){
        typ=nr;
    }

    public void set_koo(int xx, int yy, int zz) {
        ix = xx;
        iy = yy;
        iz = zz;
        calc_prio();
        calc_koo();
    }

    public void set_maxkoo(int xx, int yy, int zz) {
        maxx = xx;
        maxy = yy;
        maxz = zz;
        calc_koo();
        calc_prio();
    }

    public void set_sizes(int xx, int yy, int zx, int zy) {
        dx = xx;
        dy = yy;
        dzx = zx;
        dzy = zy;
        calc_koo();
    }

    public int get_id() {
        return (id);
    }

    public int get_typ() {
        return (typ);
    }

    public int get_x() {
        return (x);
    }

    public int get_y() {
        return (y);
    }

    public int get_prio() {
        return (prio);
    }

    public int get_iz() {
        return (iz);
    }

    public int get_ix() {
        return (ix);
    }

    public int get_iy() {
        return (iy);
    }

    public boolean geklickt(int xx, int yy) {
        // The hit box spans 2dx by 2dy from (x,y) with edges excluded, because a tile covers two
        // cells each way.
        boolean getroffen = (xx > x && xx < x + 2 * dx);
        if (getroffen) {
            getroffen = yy > y && yy < y + 2 * dy;
        }
        return (getroffen);
    }

    void calc_prio() {
        // iz*maxx*maxy exceeds every ix+iy, so each layer sorts after all lower ones and ties
        // within a layer go by ix+iy; with maxx 30, maxy 16, (4,6,1) gives 490.
        prio = ix + iy + iz * maxx * maxy;
    }

    void calc_koo() {
        // Higher layers shift up and left, and the offset maxz*dzx keeps x non-negative; with
        // default sizes and maxz 5, ix 4, iz 2 gives x 125+200-50=275.
        xoff = maxz * dzx;
        yoff = maxz * dzy;
        x = xoff + ix * dx - iz * dzx;
        y = yoff + iy * dy - iz * dzy;
    }
}
