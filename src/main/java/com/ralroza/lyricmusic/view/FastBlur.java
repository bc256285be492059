/*
 * Blurs a bitmap with a stack blur. Each colour channel is averaged over a window of 2r+1 pixels,
 * with weights rising linearly from 1 at the ends to r+1 at the centre. A row pass reads pix and
 * writes the red, green and blue arrays. A column pass then reads those arrays and writes back
 * into pix, so overwriting pix does not disturb its own input. Both passes share the stack ring
 * buffer, the vmin cache and the dv table. Windows that run past the image repeat the edge pixel,
 * and alpha is kept from each source pixel.
 */
package com.ralroza.lyricmusic.view;

import android.graphics.Bitmap;

public class FastBlur {

    /**
     * 栈模糊（Stack Blur）：先按行、再按列用滑动窗口栈对 r g b 进行加权模糊。
     *
     * @param bitmap    原始位图
     * @param blurRadius    模糊半径，小于 1 时返回 null
     * @param canReuseInBitmap  是否在原位上模糊，即是否复用原图位置模糊
     */
    public static Bitmap blur(Bitmap bitmap, final int blurRadius, boolean canReuseInBitmap) {

        // With canReuseInBitmap false the blur goes into a mutable copy with the same config; with
        // true the input is written by setPixels at the end, so it must be mutable.
        Bitmap destBitmap;
        if (canReuseInBitmap) {
            destBitmap = bitmap;
        } else {
            destBitmap = bitmap.copy(bitmap.getConfig(), true);
        }

        // A radius below 1 returns null, after any copy above has been made.
        if (blurRadius < 1) {
            return null;
        }
        int width = destBitmap.getWidth();
        int height = destBitmap.getHeight();
        int wh = width * height;
        int[] pix = new int[wh];
        destBitmap.getPixels(pix, 0, width, 0, 0, width, height);

        int widthMaxIndex = width - 1;
        int heightMaxIndex = height - 1;

        // 2r+1
        int tdiameter = blurRadius + blurRadius + 1;


        //半径内颜色的总和
        int redSum;
        int greenSum;
        int blueSum;

        //每个像素对应的模糊后的颜色
        int[] red = new int[wh];
        int[] green = new int[wh];
        int[] blue = new int[wh];

        //根据所模糊的像素坐标，记录其在半径内的周围像素需要的取值索引
        int[] vmin = new int[Math.max(width, height)];

        //均值滤波中的值（其中包括高斯模糊），即 (r+1)^2
        int divisor = ((tdiameter + 1) >> 1) * ((tdiameter + 1) >> 1);
        //最终计算得到的卷积核
        int[] dv = new int[256 * divisor];
        // The weights sum to (r+1)^2; for r = 2, 1+2+3+2+1 = 9. So dv turns any weighted sum from
        // 0 to 255 * divisor into its 0..255 average by lookup instead of dividing per pixel.
        for (int i = 0; i < 256 * divisor; i++) {
            dv[i] = (i / divisor);
        }

        //滑动窗口的栈
        int[][] stack = new int[tdiameter][3];

        int r1 = blurRadius + 1;

        //当前需要进行模糊像素的位置
        int yp;
        int yi = 0;
        //总模糊像素坐标位置
        int yw = 0;

        //卷积核
        //卷积核 = 根据本身计算得到的均值滤波的值 * 每个像素经过计算得到的rsum等值
        int strokeValue;
        int rbs;
        int giSum;
        int riSum;
        int biSum;
        int stackPointer;
        int stackStart;
        int[] sir;
        int rbgSum;
        int rbbSum;
        int rbrSum;
        int routSum;
        int goutSum;
        int boutSum;

        //水平滤波，行
        for (int y = 0; y < height; y++) {
            // routSum holds the stack entries from the left end through the centre, and rbrSum
            // those right of the centre; each step of the window changes the weighted total by
            // exactly these sums.
            redSum = greenSum = blueSum = routSum = goutSum = boutSum = rbrSum = rbgSum = rbbSum = 0;

            // Negative offsets clamp to the row's first pixel and offsets past the end to its
            // last, so at the left edge the first pixel fills the whole left half.
            for (int i = -blurRadius; i <= blurRadius; i++) {
                //滑动窗口索引，-r < i < r ,x轴像素向左和向右偏移半径范围内索引 + 自身色素索引
                yp = yi + Math.min(widthMaxIndex, Math.max(i, 0));
                //滑动窗口颜色暂存
                sir = stack[i + blurRadius];
                strokeValue = pix[yp];
                sir[0] = (strokeValue & 0x00FF0000) >> 16;
                sir[1] = (strokeValue & 0x0000FF00) >> 8;
                sir[2] = strokeValue & 0x000000FF;
                rbs = r1 - Math.abs(i);
                redSum += sir[0] * rbs;
                greenSum += sir[1] * rbs;
                blueSum += sir[2] * rbs;
                if (i > 0) {
                    //滑动窗口的右侧的色素和
                    rbrSum += sir[0];
                    rbgSum += sir[1];
                    rbbSum += sir[2];
                } else {
                    //滑动窗口的左侧的色素和
                    routSum += sir[0];
                    goutSum += sir[1];
                    boutSum += sir[2];
                }
            }
            stackPointer = blurRadius;
            //进行水平移动的位置x
            for (int x = 0; x < width; x++) {
                // 将模糊后的颜色存入
                red[yi] = dv[redSum];
                green[yi] = dv[greenSum];
                blue[yi] = dv[blueSum];

                // Moving one pixel on lowers the weight of every entry up to the centre by one, so
                // their sum leaves the total.
                redSum -= routSum;
                greenSum -= goutSum;
                blueSum -= boutSum;

                // This finds the oldest, leftmost slot; for r = 2 and stackPointer = 2, (2 - 2 +
                // 5) % 5 = 0, and the added tdiameter keeps the value non-negative.
                stackStart = stackPointer - blurRadius + tdiameter;
                sir = stack[stackStart % tdiameter];

                routSum -= sir[0];
                goutSum -= sir[1];
                boutSum -= sir[2];

                // vmin depends only on x, so the first row fills it and later rows reuse it; it
                // names the pixel r + 1 to the right, clamped to the last column, which takes the
                // slot just vacated.
                if (y == 0) {
                    vmin[x] = Math.min(x + blurRadius + 1, widthMaxIndex);
                }
                strokeValue = pix[yw + vmin[x]];

                //更新r g b
                sir[0] = (strokeValue & 0x00FF0000) >> 16;
                sir[1] = (strokeValue & 0x0000FF00) >> 8;
                sir[2] = (strokeValue & 0x000000FF);

                // The incoming pixel joins the right half, and since every right-half weight grows
                // by one, the whole right-half sum is added.
                rbrSum += sir[0];
                rbgSum += sir[1];
                rbbSum += sir[2];

                redSum += rbrSum;
                greenSum += rbgSum;
                blueSum += rbbSum;

                //调整最新色素索引
                stackPointer = (stackPointer + 1) % tdiameter;
                // The slot the advanced pointer now names is the new centre, which moves from the
                // right-half sums to the left-half sums.
                sir = stack[(stackPointer) % tdiameter];
                //更新半径范围左侧的总和
                routSum += sir[0];
                goutSum += sir[1];
                boutSum += sir[2];

                //更新半径范围右侧的总和
                rbrSum -= sir[0];
                rbgSum -= sir[1];
                rbbSum -= sir[2];

                yi++;
            }
            yw += width;
        }
        //垂直滤波，列
        for (int x = 0; x < width; x++) {
            rbbSum = rbgSum = rbrSum = boutSum = goutSum = routSum = biSum = giSum = riSum = 0;
            // yp starts r rows above the top and Math.max clamps those to row 0; yp stops
            // advancing once i reaches heightMaxIndex, so short images repeat their last row.
            yp = -blurRadius * width;
            for (int i = -blurRadius; i <= blurRadius; i++) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + blurRadius];

                //更新 r g b
                sir[0] = red[yi];
                sir[1] = green[yi];
                sir[2] = blue[yi];

                rbs = r1 - Math.abs(i);
                riSum += red[yi] * rbs;
                giSum += green[yi] * rbs;
                biSum += blue[yi] * rbs;
                if (i > 0) {
                    rbrSum += sir[0];
                    rbgSum += sir[1];
                    rbbSum += sir[2];
                } else {
                    routSum += sir[0];
                    goutSum += sir[1];
                    boutSum += sir[2];
                }
                if (i < heightMaxIndex) {
                    yp += width;
                }
            }
            yi = x;
            stackPointer = blurRadius;

            // Each output pixel keeps its own alpha byte and takes the three averaged channels
            // from dv, shifted back into ARGB positions.
            for (int y = 0; y < height; y++) {
                //色素融合，2进制中用or融合r g b
                pix[yi] = (0xFF000000 & pix[yi]) | (dv[riSum] << 16) | (dv[giSum] << 8) | dv[biSum];

                riSum -= routSum;
                giSum -= goutSum;
                biSum -= boutSum;

                stackStart = stackPointer - blurRadius + tdiameter;
                sir = stack[stackStart % tdiameter];

                routSum -= sir[0];
                goutSum -= sir[1];
                boutSum -= sir[2];

                if (x == 0) {
                    // Here vmin caches a row offset, min(y + r + 1, heightMaxIndex) * width,
                    // filled on the first column and reused by the rest.
                    vmin[y] = Math.min(y + r1, heightMaxIndex) * width;
                }
                yp = vmin[y] + x;

                //更新r g b
                sir[0] = red[yp];
                sir[1] = green[yp];
                sir[2] = blue[yp];

                rbrSum += sir[0];
                rbgSum += sir[1];
                rbbSum += sir[2];

                riSum += rbrSum;
                giSum += rbgSum;
                biSum += rbbSum;

                stackPointer = (stackPointer + 1) % tdiameter;
                sir = stack[stackPointer];

                routSum += sir[0];
                goutSum += sir[1];
                boutSum += sir[2];

                rbrSum -= sir[0];
                rbgSum -= sir[1];
                rbbSum -= sir[2];

                yi += width;
            }
        }

        destBitmap.setPixels(pix, 0, width, 0, 0, width, height);

        return destBitmap;
    }
}
