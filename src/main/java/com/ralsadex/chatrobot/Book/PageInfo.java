package com.ralsadex.chatrobot.Book;

/**
 * Holds a page number and a grid cell position as plain public fields.
 */
public class PageInfo {
    // 目前的页码
    public int page;
    // 所在的 grid 格子坐标
    public int g_x;
    public int g_y;
}
