/*
 * Lays out a span of time text in fixed-width cells so that the text does not jump as its digits
 * change. getSize reserves the widest sample glyph's width once per character, leaving out
 * newlines at either end, and draw places each character centred in its own cell at the same
 * pitch. An optional ignoreSymbol gets only its own natural width, in both methods. Both methods
 * read isNumbers and ignoreSymbol, so set those fields before the span is measured.
 */
package com.branotor.branotor.Common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

//为了是时间的显示不会随着时间的变化而跳动，而设计的字体
public class MonospaceSpanForTimeString extends ReplacementSpan {
    public String ignoreSymbol = null;
    public boolean isNumbers = true;

    public MonospaceSpanForTimeString() {

    }

    //获得当前paint 下最大的字宽
    //如果是数字，或者带:的数字串，就按数字处理，
    //否则按 AMP的处理
    public static int getMaxCharWidth(Paint paint, int start, int end, boolean isNumbers) {
        float maxWidth = 0;
        String string = "AMP";
        // Digits plus the colon are the sample set, so each cell is wide enough for any character
        // a clock string can show.
        if (isNumbers)
            string = "01234567890:";
        int strWidth = string.length();
        float[] widths = new float[strWidth];
        paint.getTextWidths(string, 0, string.length(), widths);
        for (int i = 0; i < strWidth; i++) {
            if (maxWidth < widths[i]) {
                maxWidth = widths[i];
            }
        }
        // Rounding to an int keeps the cell pitch the same in getSize and draw.
        int maxWidthInt = Math.round(maxWidth);
        return maxWidthInt;
    }

    //测量字符的宽度
    public static int getCharWidth(Paint paint, CharSequence c) {
        float[] widths = new float[1];
        // Only the first character of c is measured.
        paint.getTextWidths(c, 0, 1, widths);
        int width = Math.round(widths[0]);
        return width;
    }

    //代理方法，准备测量宽度
    private int getMaxCharWidth(Paint paint, int start, int end) {
        return getMaxCharWidth(paint, start, end, isNumbers);
    }

    //测量的方法
    //重写此方法可以控制文字的宽度。
    //start是我们在数组中使用的第一个字符
    //，end是我们使用的最后一个字符的后面
    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        //假如有字体尺寸 ，就取出字体的尺寸信息
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        //文本的长度
        int textLength = end - start;
        //原始开始字符的内容是\n，长度减一
        if (text.charAt(start) == '\n')
            textLength--;
        //原始结尾字符的内容是\n，长度减一
        if (text.charAt(end - 1) == '\n')
            textLength--;
        // A span holding just "\n" counts it at both ends, 1-1-1 = -1, so the length is clamped to
        // zero.
        if (textLength < 0)
            textLength = 0;
        int widht = 0;
        //假如有特别的符号
        if (ignoreSymbol != null) {
            //测量文本的位移，然后对其四舍五入的到宽度值
            float[] widths = new float[1];
            paint.getTextWidths(ignoreSymbol, 0, 1, widths);
            int spcWidth = Math.round(widths[0]);
            //得到的宽度为　四舍五入的宽度值加上 每个字符最大宽度值与文本长度减一的乘积。
            int remainLength = textLength - 1;
            // One cell is replaced by the symbol's own width, e.g. "12 34" with a cell width of 10
            // and a space width of 4 gives 10*4+4 = 44.
            widht = getMaxCharWidth(paint, 0, text.length()) * (remainLength) + spcWidth;

        }
        //如果 没有设置忽略符号
        else {
            //得到的宽度为每个字符最大宽度值与文本长度的乘积
            widht = getMaxCharWidth(paint, 0, text.length()) * textLength;
        }

        return widht;
    }

    //重写此方法可以控制文本的绘制：
    //每个字符按最大字宽居中绘制在画布canvas上
    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        int textLength = end - start;
        //获取文本的宽度放入数组
        float[] widths = new float[textLength];
        paint.getTextWidths(text, start, end, widths);
        float y_orginal = y;
        int maxCharWidth = getMaxCharWidth(paint, 0, text.length());
        int spacePosition = -1;
        if (ignoreSymbol != null) {
            // The index is relative to start; -1 means the symbol is absent, and every character
            // then uses the uniform layout below.
            spacePosition = text.subSequence(start, end).toString().indexOf(ignoreSymbol);
        }
        int i = 0;
        for (i = 0; i < textLength; i++) {
            // Half the spare space in the cell, which centres a narrower glyph.
            float moving = (maxCharWidth - widths[i]) / 2;

            //最大字宽减去计算出来的字符宽度,再除于２
            if (ignoreSymbol != null && spacePosition != -1) {
                //i==spacePosition 时，ignoreSymbol 在这个地方，按其自身宽度绘制，不居中
                if (i == spacePosition) {
                    // The symbol sits at the left edge of its cell, uncentred, matching the
                    // natural width reserved for it in getSize.
                    canvas.drawText(text, start + i, start + i + 1, x + maxCharWidth * (i) , y_orginal, paint);
                } else if (i > spacePosition) {

                    // Later characters move back one cell and forward by the symbol's width, e.g.
                    // a cell of 10 and a symbol of 4 at index 2 put index 3 at x+20+4+moving.
                    canvas.drawText(text, start + i, start + i + 1, x + (i - 1) * maxCharWidth + moving + widths[spacePosition], y_orginal, paint);
                }
                //i< spacePosition 时，前面循环，符合i < spacePosition
                else {
                    canvas.drawText(text, start + i, start + i + 1, x + maxCharWidth * (i)  + moving, y_orginal, paint);
                }
            }
            //如果不能包含特殊字符，或是ignoreSymbol -1，在此处定义 开始绘制点（漂浮点）
            //maxCharWidth * i位移，moving 字符在ｍａｘＦｏｎｔwidth中的漂浮值
            else {
                canvas.drawText(text, start + i, start + i + 1, x + maxCharWidth * (i) + moving, y_orginal, paint);
            }



        }

    }
}
