/*
 * Holds an image as a flat float array of w*h*channel values, row-major with interleaved channels.
 * load_bitmap_normize_rect fills it from a frame region through native helpers, staging pixels in
 * a static buffer shared by all instances, and to_bitmap converts values expected in 0 to 1 back
 * into an ARGB bitmap.
 */
package com.bellemex.eyez;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bellemex.eyez.internal.JNI_tool;

public class MyTensor_image {

    private int w;
    private int h;
    private int channel=3;
    public float[] datas;

    /**
     * Staging buffer for crop output, room for 250,000 pixels, reused by every instance.
     */
    private static int[] pixels=new int[500*500];

    public MyTensor_image(int w,int h)
    {
        datas=new float[w*h*3];

        this.w=w;
        this.h=h;
        this.channel=3;
    }

    public MyTensor_image(int w,int h,int channel){
        datas=new float[w*h*channel];
        this.channel=channel;
        this.w=w;
        this.h=h;
    }

    /**
     * The crop is staged in pixels, then converted into datas at this tensor's size; the w and h
     * parameters describe the crop, not the tensor.
     */
    public void load_bitmap_normize_rect(FrameData frameData, int cx, int cy, int w, int h){
        JNI_tool.crop_rect(frameData.getCurrentBuffer(),frameData.getCurrentWidth(),frameData.getCurrentHeight(),cx,cy,w,h,pixels);
        JNI_tool.load_bitmap_normize_datas(pixels, w, h, this.w, this.h, datas);
    }

    public Bitmap to_bitmap() {
        // 1. 创建一个新的 Bitmap，这里使用 ARGB_8888 格式
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // 2. 创建一个长度 w*h 的 int 数组，用于存放 ARGB 颜色值
        int[] pixels = new int[w * h];

        // 3. 遍历每个像素，转换颜色
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                // 根据通道数访问数据，先确定 R, G, B（如果通道数为 4，则还有 A）
                // 行优先：idx = y * w + x
                int base_idx = (y * w + x) * channel;
                // R, G, B are read at consecutive offsets, so channel must be at least 3; a fourth
                // value is used as alpha only when channel is 4.
                float r = datas[base_idx + 0];
                float g = datas[base_idx + 1];
                float b = datas[base_idx + 2];
                float a = 1.0f;
                if (channel == 4)
                {
                    a = datas[base_idx + 3];
                }

                //缩放到0-255并截断，规范颜色
                int r_i = Math.min(255, Math.max(0, (int)(r * 255.0f)));
                int g_i = Math.min(255, Math.max(0, (int)(g * 255.0f)));
                int b_i = Math.min(255, Math.max(0, (int)(b * 255.0f)));
                int a_i = Math.min(255, Math.max(0, (int)(a * 255.0f)));

                // 构造 ARGB 颜色值，顺序为：alpha, red, green, blue
                int color = Color.argb(a_i, r_i, g_i, b_i);

                // 存入 pixels 数组，数组的索引为 y * w + x
                pixels[y * w + x] = color;
            }
        }

        // 4. 将像素数组设置到 Bitmap 中
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }



}
