/*
 * Draws a five-axis radar chart: three concentric five-sided rings with a title at each outer
 * vertex, and over them a filled region whose corners lie along the same axes at distances set by
 * the data values. onSizeChanged fixes the centre and radius. onDraw then draws the rings before
 * the region, so the region sits on top. The axes point 0, 72, 144, 216 and 288 degrees clockwise
 * from straight up, and each vertex is written out rather than looped. The data and the maximum
 * are read only while drawing, so setData must supply at least five values before the first draw.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.R;

/**
 * description：五边形雷达图
 */
public class RadarChartView extends View {
    private int count = 5;                 //数据个数
    /**
     * 72 degrees in radians: sin and cos of angle and angle / 2 give the upper-right (72°) and
     * lower-right (144°) directions, and negated sines mirror them to the left.
     */
    private float angle = (float) (Math.PI * 2 / count);  //弧度
    /**
     * A value equal to this lands on the outer ring; it does not change the ring spacing.
     */
    private float maxValue = 3;            //数据最大值
    private Paint mainPaint;               //雷达区画笔
    private Paint valuePaint;              //值区画笔
    private Paint titlePaint;
    private float radius;                  //网格最大半径
    private int centerX;                   //中心坐标
    private int centerY;
    private double[] data;          //数据
    /**
     * Rings are spaced radius / (levels - 1) apart, so this must stay above 1.
     */
    private int levels = 3;                //面的个数

    public RadarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainPaint = new Paint();
        mainPaint.setColor(Color.parseColor("#b5b5b5"));
        mainPaint.setStrokeWidth(3);
        mainPaint.setAntiAlias(true);// 抗锯齿
        mainPaint.setStyle(Paint.Style.STROKE); // 设置空心
        // 雷达值覆盖区画笔
        valuePaint = new Paint();
        valuePaint.setColor(Color.parseColor("#f39700"));
        valuePaint.setStrokeWidth(3);
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE); // 设置实心
        // 标题画笔
        titlePaint = new Paint();
        titlePaint.setColor(Color.parseColor("#ff767676"));
        titlePaint.setStrokeWidth(1);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(40);
    }

    public RadarChartView(Context context) {
        this(context, null);
    }

    /**
     * 设置值
     */
    public void setData(double[] data) {
        // Needs at least five entries before the next draw and does not redraw by itself, so call
        // invalidate after changing it.
        this.data = data;
    }

    /**
     * 设置最大数据
     */
    public void setMaxValue(float maxValue) {
        // Changes only where values wrap and which value counts as full, not the distance per
        // unit.
        this.maxValue = maxValue;
    }

    /**
     * 设置最外边框变色
     */
    public void setMainPaintColor(int color) {
        mainPaint.setColor(color);
    }

    /**
     * 设置最内部颜色
     */
    public void setValuePaintColor(int color) {
        valuePaint.setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPolygon(canvas);
        drawRegion(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The integer halving happens before the float scale: w=1080, h=801 gives 400 * 0.5 =
        // 200px. The centre is pushed 10px down, and postInvalidate redraws with the new geometry.
        radius = Math.min(h, w) / 2 * 0.5f;
        centerX = w / 2;
        centerY = h / 2 + 10;
        postInvalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * 绘制正n边形
     */
    private void drawPolygon(Canvas canvas) {
        Path path = new Path();
        // With three levels the rings sit at radius/2, radius and 1.5 * radius, so the outer ring
        // reaches 0.75 of half the shorter side.
        float r = radius / (levels - 1);// r是蜘蛛丝之间的间距
        for (int i = 1; i <= levels; i++) {
            float curR = r * i;// 蜘蛛丝半径
            path.reset();
            for (int j = 0; j < count; j++) {
                // j == 0 starts the ring at the upper-right vertex; the else branch traces the
                // other vertices clockwise back to that start.
                if (j == 0) {
                    // 起始点
                    path.moveTo((float) (centerX + Math.sin(angle) * curR),
                            (float) (centerY - curR * Math.cos(angle)));
                    // Titles go only on the outermost ring: 10px right of the vertex, lowered by
                    // half the height that Util.getTextHeight reports.
                    if (i == levels) {
                        String text = getResources().getString(R.string.elec_level_title_01);
                        canvas.drawText(text, (float) (centerX + Math.sin(angle) * curR) + 10, (float) (centerY - curR * Math.cos(angle)) + Util.getTextHeight(text, titlePaint) / 2, titlePaint);
                    }
                } else {
                    // 右下方的点
                    path.lineTo((float) (centerX + Math.sin(angle / 2) * curR),
                            (float) (centerY + Math.cos(angle / 2) * curR));
                    if (i == levels) {
                        String text = getResources().getString(R.string.elec_level_title_02);
                        canvas.drawText(text, (float) (centerX + Math.sin(angle / 2) * curR) + 10, (float) (centerY + Math.cos(angle / 2) * curR) + Util.getTextHeight(text, titlePaint) / 2, titlePaint);
                    }
                    // 左下方的点
                    path.lineTo((float) (centerX - Math.sin(angle / 2) * curR),
                            (float) (centerY + Math.cos(angle / 2) * curR));
                    if (i == levels) {
                        String text = getResources().getString(R.string.elec_level_title_03);
                        // Left-side titles are moved left by their own width plus 20px so they end
                        // clear of the vertex.
                        canvas.drawText(text, (float) (centerX - Math.sin(angle / 2) * curR) + (Util.getTextWidth(text, titlePaint) + 20) * -1, (float) (centerY + Math.cos(angle / 2) * curR) + Util.getTextHeight(text, titlePaint) / 2, titlePaint);
                    }
                    // 对称的点
                    path.lineTo((float) (centerX - Math.sin(angle) * curR),
                            (float) (centerY - Math.cos(angle) * curR));
                    if (i == levels) {
                        String text = getResources().getString(R.string.elec_level_title_04);
                        canvas.drawText(text, (float) (centerX - Math.sin(angle) * curR) + (Util.getTextWidth(text, titlePaint) + 20) * -1, (float) (centerY - Math.cos(angle) * curR) + Util.getTextHeight(text, titlePaint) / 2, titlePaint);
                    }

                    // 正上方的点
                    path.lineTo(centerX, centerY - curR);
                    if (i == levels) {
                        String text = getResources().getString(R.string.elec_level_title_05);
                        // The top title is centred by shifting it left by half of its width plus
                        // 10px, and it is lifted 10px above the vertex.
                        canvas.drawText(text, centerX + (Util.getTextWidth(text, titlePaint) + 10) * -1 / 2, centerY - curR - 10, titlePaint);
                    }
                    path.lineTo((float) (centerX + Math.sin(angle) * curR),
                            (float) (centerY - curR * Math.cos(angle)));
                }
            }
            // 描绘闭合
            path.close();
            canvas.drawPath(path, mainPaint);
        }
    }

    /**
     * 绘制如同伞骨架的直线
     */
    private void drawLines(Canvas canvas) {
        Path path = new Path();
        path.reset();

        float r = radius / levels * 5;// 骨架线长度
        path.moveTo((float) (centerX + Math.sin(angle) * r),
                (float) (centerY - Math.cos(angle) * r));
        path.lineTo(centerX, centerY);
        path.moveTo((float) (centerX + Math.sin(angle / 2) * r),
                (float) (centerY + Math.cos(angle / 2) * r));
        path.lineTo(centerX, centerY);
        path.moveTo((float) (centerX - Math.sin(angle / 2) * r),
                (float) (centerY + Math.cos(angle / 2) * r));
        path.lineTo(centerX, centerY);
        path.moveTo((float) (centerX - Math.sin(angle) * r),
                (float) (centerY - r * Math.cos(angle)));
        path.lineTo(centerX, centerY);
        path.moveTo(centerX, centerY - r);
        path.lineTo(centerX, centerY);
        path.close();
        canvas.drawPath(path, mainPaint);
    }

    /**
     * 绘制区域
     */
    private void drawRegion(Canvas canvas) {
        Path path = new Path();
        // The alpha is reset here because the previous draw left this paint at 90.
        valuePaint.setAlpha(255);// 不透明
        // A value v sits v * r from the centre, with r = radius / 2, so with maxValue 3 a value of
        // 3 reaches the outer ring and 1.5 reaches the middle ring.
        float r = radius / (levels - 1);// r是蜘蛛丝之间的间距
        // 中心坐标是（centerX，centerY）
        // 绘制 i==0所对应的点
        float x;
        // With maxValue 3, a value of 4 becomes 4 % 3 = 1 and lands on the inner ring; Java's %
        // keeps the sign of a negative value, which points the corner the opposite way.
        float y;
        // 等于最大值时取最大值，否则对最大值取余
        x = (float) (centerX + Math.sin(angle)
                * ((data[0] == maxValue ? maxValue : data[0] % maxValue) * r));
        y = (float) (centerY - Math.cos(angle)
                * ((data[0] == maxValue ? maxValue : data[0] % maxValue) * r));
        path.moveTo(x, y);
        // Each corner gets a 5px dot at full alpha, before the region is outlined and filled.
        canvas.drawCircle(x, y, 5, valuePaint);
        // 绘制 i==1所对应的点
        x = (float) (centerX + Math.sin(angle / 2)
                * ((data[1] == maxValue ? maxValue : data[1] % maxValue) * r));
        y = (float) (centerY + Math.cos(angle / 2)
                * ((data[1] == maxValue ? maxValue : data[1] % maxValue) * r));
        path.lineTo(x, y);
        canvas.drawCircle(x, y, 5, valuePaint);
        // 绘制 i==2所对应的点
        x = (float) (centerX - Math.sin(angle / 2)
                * ((data[2] == maxValue ? maxValue : data[2] % maxValue) * r));
        y = (float) (centerY + Math.cos(angle / 2)
                * ((data[2] == maxValue ? maxValue : data[2] % maxValue) * r));
        path.lineTo(x, y);
        canvas.drawCircle(x, y, 5, valuePaint);
        // 绘制 i==3所对应的点
        x = (float) (centerX - Math.sin(angle)
                * ((data[3] == maxValue ? maxValue : data[3] % maxValue) * r));
        y = (float) (centerY - Math.cos(angle)
                * ((data[3] == maxValue ? maxValue : data[3] % maxValue) * r));
        path.lineTo(x, y);
        canvas.drawCircle(x, y, 5, valuePaint);
        // 绘制 i==4所对应的点
        x = centerX;
        // The top axis needs no trigonometry; the value moves the point straight up.
        y = (float) (centerY - r * (data[4] == maxValue ? maxValue : data[4] % maxValue));
        path.lineTo(x, y);
        canvas.drawCircle(x, y, 5, valuePaint);

        // 回到第一个点
        path.lineTo((float) (centerX + Math.sin(angle)
                        * ((data[0] == maxValue ? maxValue : data[0] % maxValue) * r)),
                (float) (centerY - Math.cos(angle)
                        * ((data[0] == maxValue ? maxValue : data[0] % maxValue) * r)));
        path.close();
        // The outline is stroked opaque first, then the same path is filled at alpha 90 over it.
        // The style goes back to FILL_AND_STROKE, which the corner dots on the next draw depend
        // on.
        valuePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, valuePaint);
        valuePaint.setAlpha(90);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path, valuePaint);

    }
}
