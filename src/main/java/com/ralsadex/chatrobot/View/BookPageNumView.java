/*
 * Draws a horizontal row of page markers for a paged book, one circle per page, with at most a
 * fixed number of markers visible at once. Callers pass the page count, the current page and a
 * per-page state array to setParaments, which stores them and requests a redraw, and onDraw reads
 * that shared state. Each marker gets an outer ring whose paint depends on whether its state entry
 * is 1, an inner disc painted one way for pages up to and including the current page and another
 * way for later pages, and a centered label. onDraw picks one of four layouts: every page when
 * they all fit, the first window, a window pinned to the last pages, or a window that starts at
 * the current page.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ralsadex.chatrobot.CommUtil.Util;

/**
 * 书本页数显示
 */
public class BookPageNumView extends  View {
    private Context mCtx;
    private Paint paint;
    /**
     * Window size that setParaments always applies, so after that call at most 12 markers are
     * drawn.
     */
    private int Def_MAX_SHOW=12;
    private int maxShowNum=0;
    private int totalNum=0;
    private  int curShowNum=0;
    private float mProgress;
    /**
     * Per-page state indexed by page number, where 1 selects the ring paint for finished pages; it
     * must hold at least totalNum entries, because onDraw reads it for every page it shows.
     */
    private int[] finshedPageArray;

    /**
     * Call this before the view can draw anything, because maxShowNum and totalNum stay 0 until it
     * runs and onDraw returns early when the total is 0.
     */
    public void setParaments(int total,int cur,int[] pageState){
        setMaxShowNum(Def_MAX_SHOW);
        setTotalNum(total);
        finshedPageArray=pageState;
        // Caps the current page at the last index, so with total 5 and cur 9 the current page
        // becomes 4; negative values are not raised.
        setCurShowNum((cur)< (total -1)?(cur):(total -1));
        invalidate();
    }

    public BookPageNumView(Context context) {
        this(context,null);
        mCtx=context;
    }

    public BookPageNumView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
        mCtx=context;
    }

    /**
     * The shorter constructors chain here, and mCtx is kept so onDraw can convert sp sizes through
     * Util.sp2px.
     */
    public BookPageNumView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCtx=context;
    }

    public int getMaxShowNum() {
        return maxShowNum;
    }

    public void setMaxShowNum(int maxShowNum) {
        this.maxShowNum = maxShowNum;
    }

    public int getTotalNum() {
        return totalNum;
    }
    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }
    public int getCurShowNum() {
        return curShowNum;
    }
    public void setCurShowNum(int curShowNum) {
        this.curShowNum = curShowNum;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a positive page count has been set.
        if(getTotalNum()<=0) return;
        int cy=this.getMeasuredHeight()/2;

        // Splits the width into maxShowNum+1 equal gaps, so marker i is centered at
        // (i+1)*intervalwidth; with a width of 650 and a window of 12, the spacing is 50.
        int intervalwidth=this.getMeasuredWidth()/(getMaxShowNum()+1);

        Paint blurpaint=new Paint();
        blurpaint.setColor(0x6622ac38);

        Paint redpaint=new Paint();
        redpaint.setColor(0xfffff100);

        Paint ripplepaint=new Paint();
        ripplepaint.setColor(0x66ffffff);

        Paint linepaint=new Paint();
        linepaint.setColor(0xffffffff);

        Paint textPaint=new Paint();
        textPaint.setColor(0xff000000);
        getResources().getDisplayMetrics();
        //自定义字体大小和 颜色
        textPaint.setTextSize(Util.sp2px(mCtx,14));
        Paint.FontMetrics fontMetrics=textPaint.getFontMetrics();
        // fontMetrics.top is negative, so subtracting half of it moves the text baseline below the
        // vertical center, and the fixed 8 pixels lift it back up slightly.
        int offsetY=cy-(int)fontMetrics.top/2-8;
        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);

        // Outer ring radius and inner disc radius, which are half of 30sp and half of 22sp.
        int intervalwidthR=(Util.sp2px(mCtx,30)/2);
        int intervalwidthR2=(Util.sp2px(mCtx,22)/2);
        //调整绘制画面的部分
        if(getTotalNum()<= getMaxShowNum()) {//	全部显示
            // When every page fits, the spacing is recomputed from the page count, so with a width
            // of 600 and 5 pages the markers sit at x = 100, 200, 300, 400 and 500.
            intervalwidth = this.getMeasuredWidth() / (getTotalNum() + 1);
            for (int i = 0; i < getCurShowNum()+0+1; i++) {
                // This zero-height rect spans the marker's slot and is only used for centerX,
                // which lands on the circle center to within one pixel of integer rounding.
                Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                // The ring paint depends on the stored state, while the inner disc drawn next
                // marks position relative to the current page.
                if(finshedPageArray[i]==1){
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                }else {
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                }
                // Pages 0 through the current page get the highlight disc, and index 0 and the
                // last index get the escaped special labels instead of a number.
                canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, redpaint);
                if(i+0  ==0){
                    canvas.drawText("\u5c01",r.centerX(),offsetY, textPaint);//居中显示
                }else if(i+0 ==getTotalNum()-1){
                    canvas.drawText("\u5e95",r.centerX(),offsetY, textPaint);//居中显示
                }else {
                    canvas.drawText(i + "", r.centerX(), offsetY, textPaint);//居中显示
                }

            }
            // Pages after the current one are drawn with the plain inner disc.
            for (int i = getCurShowNum()+1; i < getTotalNum(); i++) {
                Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                if(finshedPageArray[i]==1){
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                }else {
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                }
                canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, linepaint);
                if(i ==getTotalNum()-1){
                    canvas.drawText("\u5e95",r.centerX(),offsetY, textPaint);//居中显示
                }else {
                    canvas.drawText(i + "", r.centerX(), offsetY, textPaint);//居中显示
                }

            }
        }else if(getCurShowNum()<= (getMaxShowNum()-1)){
            // More pages than fit, but the current page lies inside the first window, so slots
            // 0..11 show pages 0..11; index 0 gets its special label, and the last page cannot
            // appear here because the total exceeds the window.
            for (int i = 0; i < getCurShowNum()+0+1; i++) {
                Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                if(finshedPageArray[i]==1){
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                }else {
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                }
                canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, redpaint);

                if(i==0){
                    canvas.drawText("\u5c01",r.centerX(),offsetY, textPaint);//居中显示
                }else {
                    canvas.drawText(i + "", r.centerX(), offsetY, textPaint);//居中显示
                }
            }
            // Upper bound is the window size, not the total, so pages beyond index 11 are not
            // drawn.
            for (int i = getCurShowNum()+1; i < getMaxShowNum(); i++) {
                Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                if(finshedPageArray[i]==1){
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                }else {
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                }
                canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, linepaint);
                canvas.drawText(i + "", r.centerX(), offsetY, textPaint);//居中显示
            }
        }else {
            // Within one window of the end, the window is pinned to the last maxShowNum pages so
            // it never runs past the final page.
            if((getCurShowNum()+getMaxShowNum())>=getTotalNum()) {//	currentpageNum==TotalNum时，由最大值到尾部显示
                // Example: 20 pages with current page 15 gives offset 8, so slots 0..11 show pages
                // 8..19.
                int offset = getTotalNum() - getMaxShowNum();//经过偏移后的起始值
                // Slot i shows page i+offset, and the slots up to the current page (8 slots here,
                // pages 8..15) get the highlight disc.
                for (int i = 0; i < getCurShowNum() - offset+1; i++) {
                    Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                    if(finshedPageArray[i+offset]==1){
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                    }else {
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                    }
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, redpaint);
                    if(i+offset  ==0){
                        canvas.drawText("\u5c01",r.centerX(),offsetY, textPaint);//居中显示
                    }else if(i+offset ==getTotalNum()-1){
                        canvas.drawText("\u5e95",r.centerX(),offsetY, textPaint);//居中显示
                    }else {
                        canvas.drawText(i + offset + "", r.centerX(), offsetY, textPaint);//居中显示
                    }
                }
                // The remaining slots show the later pages, and the final slot always carries the
                // last-page label, since the pinned window ends on the total.
                for (int i = getCurShowNum()-offset+1; i < getMaxShowNum(); i++) {
                    Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                    if(finshedPageArray[i+offset]==1){
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                    }else {
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                    }
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, linepaint);
                    if(i+offset ==getTotalNum()-1){
                        canvas.drawText("\u5e95",r.centerX(),offsetY, textPaint);//居中显示
                    }else {
                        canvas.drawText(i + offset + "", r.centerX(), offsetY, textPaint);//居中显示
                    }
                }
            }else {//两边缩放，固定宽度的状态
                // Otherwise the window starts at the current page, so with 40 pages and current
                // page 15 the slots show pages 15..26.
                int offset = getCurShowNum();//经过偏移后的起始值
                // This loop always runs once, because the bound works out to 1, and it draws only
                // the current page in slot 0.
                for (int i = 0; i < (getCurShowNum() - offset+1); i++) {
                    Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                    if(finshedPageArray[i+offset]==1){
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                    }else {
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                    }
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, redpaint);
                    canvas.drawText((i + offset) + "", r.centerX(), offsetY, textPaint);//居中显示
                }
                // Slots 1..11 show the next pages; because current+12 is less than the total here,
                // neither the first nor the last page is visible, so only numbers are drawn.
                for (int i = getCurShowNum()-offset+1; i < getMaxShowNum(); i++) {
                    Rect r=new Rect(intervalwidth/2+i*intervalwidth,this.getMeasuredHeight(),intervalwidth/2+(i+1)*intervalwidth,this.getMeasuredHeight());
                    if(finshedPageArray[i+offset]==1){
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, blurpaint);
                    }else {
                        canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR, ripplepaint);
                    }
                    canvas.drawCircle(i*intervalwidth+intervalwidth,cy,intervalwidthR2, linepaint);
                    canvas.drawText((i + offset) + "", r.centerX(), offsetY, textPaint);//居中显示
                }
            }
        }
    }

}
