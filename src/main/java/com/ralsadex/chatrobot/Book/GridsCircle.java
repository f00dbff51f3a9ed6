/*
 * Write-only holder for a circle around a group of grid cells, with an integer centre and a float
 * radius.
 */
package com.ralsadex.chatrobot.Book;

/**
 * 包住一组格子的圆（圆心与半径）
 */
public class GridsCircle {
    int circleX;
    int circleY;
    float circleRadius;

    public void setCircleX(int circleX) {
        this.circleX = circleX;
    }

    public void setCircleY(int circleY) {
        this.circleY = circleY;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }
}
