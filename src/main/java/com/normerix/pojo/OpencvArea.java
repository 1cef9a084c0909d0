/*
 * Describes a rectangular image region by start and end row and column, with pixel counts per
 * colour, the colour having the most pixels and that colour's share of the counted total. The
 * bounds and counts start at -1 to mark them unset. The two count setters cooperate: the one
 * called second sees the other already set and computes colorMaxProportion, so colorPixSum and
 * colorMaxPix can be set in either order.
 */
package com.normerix.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OpencvArea implements Serializable {
    private int startRow=-1;
    private int startCol=-1;
    private int endRow=-1;
    private int endCol=-1;
    private Map<String,Integer> colorPixMap=new HashMap<>();//颜色 -> 像素个数
    private int colorPixSum=-1; //特征点颜色总像素个数
    private String colorMax;
    private int colorMaxPix=-1; //像素最多的颜色的像素个数
    private double colorMaxProportion;//比例：colorMaxPix/colorPixSum，保留三位小数

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }

    public Map<String, Integer> getColorPixMap() {
        return colorPixMap;
    }

    public void setColorPixMap(Map<String, Integer> colorPixMap) {
        this.colorPixMap = colorPixMap;
    }

    public int getColorPixSum() {
        return colorPixSum;
    }

    public void setColorPixSum(int colorPixSum) {
        // Uses the incoming sum because the field is assigned only afterwards. Rounding to three
        // decimals scales by 1000: 2 of 3 pixels gives 2000/3 = 666.67, rounded to 667, then
        // divided back to 0.667.
        if (colorMaxPix!=-1){
            this.setColorMaxProportion(Math.round(colorMaxPix*1000.0/colorPixSum)/1000.0);
        }
        this.colorPixSum = colorPixSum;
    }

    public String getColorMax() {
        return colorMax;
    }

    public void setColorMax(String colorMax) {
        this.colorMax = colorMax;
    }

    public int getColorMaxPix() {
        return colorMaxPix;
    }

    public void setColorMaxPix(int colorMaxPix) {
        // Mirrors setColorPixSum, pairing the incoming colorMaxPix with the stored sum; it runs
        // only once the sum has left its -1 marker.
        if (colorPixSum!=-1){
            this.setColorMaxProportion(Math.round(colorMaxPix*1000.0/colorPixSum)/1000.0);
        }
        this.colorMaxPix = colorMaxPix;
    }

    public double getColorMaxProportion() {
        return colorMaxProportion;
    }

    public void setColorMaxProportion(double colorMaxProportion) {
        this.colorMaxProportion = colorMaxProportion;
    }


    @Override
    public String toString() {
        return "OpencvArea{" +
                "startRow=" + startRow +
                ", startCol=" + startCol +
                ", endRow=" + endRow +
                ", endCol=" + endCol +
                ", colorPixMap=" + colorPixMap +
                ", colorPixSum=" + colorPixSum +
                ", colorMax='" + colorMax + '\'' +
                ", colorMaxPix=" + colorMaxPix +
                ", colorMaxProportion=" + colorMaxProportion +
                '}';
    }
}
