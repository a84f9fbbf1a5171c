/*
 * Blends two ARGB colors linearly, channel by channel, at a given fraction.
 */
package com.alnovel.android.pocketpro.utils;

import android.graphics.Color;

public class ColorUtil {

    /**
     * 计算在指定渐变比例下的渐变结果
     * @param startColor    起始颜色
     * @param endColor      结束颜色
     * @param fraction      渐变比例
     * @return           渐变中的节点颜色
     */
    public static int computeGradientColor(int startColor,int endColor,float fraction){
        // The fraction is clamped to [0,1], so the result always lies between the two colors. For
        // example, 1.5 behaves as 1 and returns endColor.
        if(fraction < 0){
            fraction = 0;
        }
        if(fraction > 1){
            fraction = 1;
        }
        //各个颜色差值
        int aStart = Color.alpha(startColor);
        int aEnd = Color.alpha(endColor);
        int aDifference = aEnd - aStart;

        int rStart = Color.red(startColor);
        int rEnd = Color.red(endColor);
        int rDifference = rEnd - rStart;

        int gStart = Color.green(startColor);
        int gEnd = Color.green(endColor);
        int gDifference = gEnd - gStart;

        int bStart = Color.blue(startColor);
        int bEnd = Color.blue(endColor);
        int bDifference = bEnd - bStart;


        // Each difference can be negative, so the blend works in either direction. For example,
        // red going from 0 to 255 at 0.5 gives 0 + 127.5, which rounds to 128.
        int a = Math.round(aStart + aDifference * fraction);
        int r = Math.round(rStart + rDifference * fraction);
        int g = Math.round(gStart + gDifference * fraction);
        int b = Math.round(bStart + bDifference * fraction);

        //返回渐变结果
        return Color.argb(a,r,g,b);

    }
}
