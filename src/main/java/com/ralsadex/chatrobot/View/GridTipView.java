/*
 * Draws a stroked circle over the image to mark one cell of a grid laid across the view's visible
 * area. The grid size, centre cell, radius in cells and colour are set one by one or all together
 * through setParaments. onDraw converts these values to pixels on every draw.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GridTipView extends AppCompatImageView {
    private Paint p;
    /**
     * The radius and the grid values start at -1, which the guard in onDraw treats as unset, so no
     * circle appears until they are given.
     */
    private float tipCircleGridRadius = -1;
    private int tipCircleColor = -1;

    private int centerGridX = -1;
    private int centerGridY = -1;

    private int gridXTotal = -1;
    private int gridYTotal = -1;
    public GridTipView(Context context) {
        this(context, null);
    }

    public GridTipView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridTipView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public int getGridXTotal() {
        return gridXTotal;
    }

    public void setGridXTotal(int gridXTotal) {
        this.gridXTotal = gridXTotal;
    }

    public int getGridYTotal() {
        return gridYTotal;
    }

    public void setGridYTotal(int gridYTotal) {
        this.gridYTotal = gridYTotal;
    }

    public float getTipCircleGridRadius() {
        return tipCircleGridRadius;
    }

    public void setTipCircleGridRadius(float tipCircleGridRadius) {
        this.tipCircleGridRadius = tipCircleGridRadius;
    }

    public int getTipCircleColor() {
        return tipCircleColor;
    }

    public void setTipCircleColor(int tipCircleColor) {
        this.tipCircleColor = tipCircleColor;
    }

    public int getCenteGridX() {
        return centerGridX;
    }

    public void setCenterGridX(int centerGridX) {
        this.centerGridX = centerGridX;
    }

    public int getCenterGridY() {
        return centerGridY;
    }

    public void setCenterGridY(int centerGridY) {
        this.centerGridY = centerGridY;
    }

    /**
     * Sets all values at once and then invalidates, so a single redraw reflects them. radius is the
     * circle's radius in grid cells.
     */
    public void setParaments(int gridXTotal, int gridYTotal, int centeGridX, int centerGridY, float radius, int color) {

        setGridXTotal(gridXTotal);
        setGridYTotal(gridYTotal);
        setCenterGridX(centeGridX);
        setCenterGridY(centerGridY);
        setTipCircleGridRadius(radius);
        setTipCircleColor(color);

        invalidate();

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skips the circle while any count or centre is negative or the radius is not positive;
        // the image itself is still drawn by super.onDraw.
        if(gridXTotal < 0 || gridYTotal < 0|| tipCircleGridRadius <= 0 || centerGridX < 0 || centerGridY < 0)
            return;

        int mHeight = this.getMeasuredHeight();//获取ImageView高度
        int rectHeight = mHeight / 2;
        // A 16-pixel stroke draws only the outline, so the image shows through the inside of the
        // circle.
        Paint p = new Paint();
        p.setColor(tipCircleColor);//设置颜色
        p.setStrokeWidth(16);//设置画笔粗细
        p.setStyle(Paint.Style.STROKE);

        Rect bmpRect = new Rect();
        // The grid spans the local visible rectangle, so a partly clipped view maps the whole grid
        // onto its visible part only.
        this.getLocalVisibleRect(bmpRect);

        // Cell numbers are 1-based and integer division is used: with a visible width of 400,
        // gridXTotal 40 and centerGridX 11, centerX is left plus 400*10/40, which is 100, the left
        // edge of cell 11.
        int centerX = bmpRect.left + (bmpRect.right - bmpRect.left)*(centerGridX-1)/gridXTotal;
        int centerY = bmpRect.top + (bmpRect.bottom - bmpRect.top)*(centerGridY-1)/gridYTotal;
        // The radius is scaled by cell width only; for example, 2 cells on a 400-pixel width of 40
        // cells gives 20 pixels, and the circle stays round even when cells are not square.
        float readPointRadius = (bmpRect.right - bmpRect.left)*tipCircleGridRadius/gridXTotal;

        canvas.drawCircle(
                centerX,
                centerY,
                readPointRadius,
                p);
    }

}
