/*
 * Mutable bounding box of a grid area. Because right and bottom are excluded, the width is right
 * minus left, so left 10 and right 30 give a width of 20.
 */
package com.ralsadex.chatrobot.Book;

/**
 * 格子区域的外接矩形（right、bottom 为开区间边）
 */
public class GridRect {
    int left;
    int top;
    int right;
    int bottom;

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
