/*
 * Outlines groups of grid cells over an image on a 40 by 20 grid. The caller hands in a list of
 * groups through setListGridsField. On each draw, EV_BookTools.getGridsOutLineRect gives the
 * bounding rectangle of each group. That rectangle is converted from cell numbers to pixels within
 * the visible area and filled with a stretched drawable.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ralsadex.chatrobot.Book.BaseGrid;
import com.ralsadex.chatrobot.Book.GridRect;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.R;

import java.util.List;

public class GridsOutlineView extends AppCompatImageView {
    private Paint p;
    private float tipCircleGridRadius = -1;
    private int tipCircleColor = -1;

    private int centerGridX = -1;
    private int centerGridY = -1;

    private int gridXTotal = -1;
    private int gridYTotal = -1;
    private Paint wlPaint;
    private List<List<BaseGrid>> mListGridsField;
    private Context mCtx = null;

    public GridsOutlineView(Context context) {
        this(context, null);
        init();
        mCtx = context;
    }

    public GridsOutlineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        init();
        mCtx = context;
    }

    public GridsOutlineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        mCtx = context;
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

    public void setParaments(int gridXTotal, int gridYTotal, int centeGridX, int centerGridY, float radius, int color) {

        setGridXTotal(gridXTotal);
        setGridYTotal(gridYTotal);
        setCenterGridX(centeGridX);
        setCenterGridY(centerGridY);
        setTipCircleGridRadius(radius);
        setTipCircleColor(color);

        invalidate();

    }

    /**
     * Sets the grid to 40 columns and 20 rows and prepares a thin red stroke paint; setGridXTotal,
     * setGridYTotal or setParaments called after construction override the grid size.
     */
    public void init() {
        gridXTotal = 40;
        gridYTotal = 20;
        wlPaint = new Paint();
        wlPaint.setStyle(Paint.Style.STROKE);
        wlPaint.setColor(Color.RED);
        wlPaint.setStrokeWidth(2f);
    }
    /**
     * Only stores the list and does not invalidate, so the new outlines appear on the next redraw
     * of the view.
     */
    public void setListGridsField(List<List<BaseGrid>> listGridsField) {
        mListGridsField = listGridsField;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect bmpRect = new Rect();
        this.getLocalVisibleRect(bmpRect);
        // Float division keeps fractional cell sizes; for example, a 790-pixel width over 40
        // columns gives 19.75 rather than 19.
        float cellWidth = (float) (bmpRect.right - bmpRect.left)/gridXTotal;
        float cellHeight = (float) (bmpRect.bottom - bmpRect.top)/gridYTotal;

        // With no list set, only the image drawn by super.onDraw appears.
        if(mListGridsField == null)
            return;

        for (int i = 0; i < mListGridsField.size(); ++i) {
            GridRect rt = EV_BookTools.getGridsOutLineRect(mListGridsField.get(i));
            // A null outline skips only its own group; the groups after it are still drawn.
            if(rt == null)
                continue;
            Bitmap bmp = Util.getBitmapFormResources(mCtx, R.drawable.elec_point_read_grid);
            // Cell numbers are 1-based: with cellWidth 20, a left of 3 maps to 40 pixels past the
            // visible left and a right of 7 maps to 120, the start of cell 7, so cells 3 to 6 are
            // covered. A null source rectangle stretches the whole bitmap into that area.
            canvas.drawBitmap(bmp, null, new RectF(bmpRect.left + cellWidth*(rt.getLeft()-1), bmpRect.top + cellHeight*(rt.getTop()-1),
                    bmpRect.left + cellWidth*(rt.getRight()-1), bmpRect.top + cellHeight*(rt.getBottom()-1)), wlPaint);
        }


    }

}
