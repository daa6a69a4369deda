/*
 * Holds a page id set at construction and a mutable used flag, false by default.
 */
package pl.elnobex.lbx_android.model;

public class LBPage {
    public int id;
    public boolean used;

    public LBPage(int id) {
        this.id = id;
    }
}
