/*
 * Holds two Point values, lx and ry, with plain getters and setters and no checks between them.
 */
package com.ralsadex.chatrobot.Book;

import android.graphics.Point;

public class BaseGrid {
    Point lx;
    Point ry;

    public Point getLx() {
        return lx;
    }

    public void setLx(Point lx) {
        this.lx = lx;
    }

    public Point getRy() {
        return ry;
    }

    public void setRy(Point ry) {
        this.ry = ry;
    }
}
