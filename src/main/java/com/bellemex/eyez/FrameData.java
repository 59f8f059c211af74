/*
 * Holds one frame as an ARGB int buffer plus a rotated copy; rotate_flag and the output bitmaps
 * are static and shared by every instance. After the buffer is filled and optionally brightened,
 * update_rotate must run before getCurrentBuffer or getBitmap, because it fills rotate_buffer and
 * clears the bitmap cache flag.
 */
package com.bellemex.eyez;

import android.graphics.Bitmap;

import com.bellemex.eyez.internal.JNI_tool;

public class FrameData {
    private int width,height;
    public int[] buffer;
    public long timestamp;
    public static Bitmap bitmap;
    public static Bitmap bitmap_90;
    public static int rotate_flag=0;
    public int[] rotate_buffer;
    /**
     * Makes repeated getBitmap calls on the same frame copy pixels only once.
     */
    private boolean get_bitmap_flag = false;
    private boolean get_mat_flag = false;

    public FrameData(int width,int height){
        this.width=width;
        this.height=height;
        this.buffer=new int[width*height];
        this.rotate_buffer=new int[width*height];
    }
    public int[] getCurrentBuffer(){
        // Rotation 0 uses the source buffer directly; other rotations need update_rotate to have
        // filled rotate_buffer.
        if(rotate_flag==0)return buffer;
        else return rotate_buffer;
    }
    public int getCurrentWidth(){
        // Rotations 1 and 3 swap dimensions: a 640x480 frame reports 480 wide and 640 high.
        if(rotate_flag==1||rotate_flag==3)
            return height;
        else
            return width;
    }
    public int getCurrentHeight(){
        if(rotate_flag==1||rotate_flag==3)
            return width;
        else
            return height;
    }
    public float get_bright(){
        // Measures the unrotated buffer, so the result does not depend on rotate_flag.
        return JNI_tool.averageBright2(buffer);
    }
    public void set_brgiht(float scale){
        JNI_tool.setBright(buffer,scale);
    }
    public void update_rotate(){
        if(rotate_flag==1)
            JNI_tool.rotateRGBData90(buffer,rotate_buffer,width,height);
        else if(rotate_flag==2)
            JNI_tool.rotateRGBData180(buffer,rotate_buffer,width,height);
        else if(rotate_flag==3)
            JNI_tool.rotateRGBData270(buffer,rotate_buffer,width,height);
        get_bitmap_flag=false;
        get_mat_flag=false;
    }
    public static Bitmap target=null;
    /**
     * Rotations 0 and 2 draw into bitmap with row stride width; 1 and 3 into bitmap_90 with stride
     * height. The returned bitmap is shared and is overwritten by the next frame's getBitmap.
     */
    public Bitmap getBitmap(){
        if(!get_bitmap_flag) {
            if(rotate_flag==0||rotate_flag==2){
                target=bitmap;
                bitmap.setPixels(getCurrentBuffer(), 0, width,0,0 ,width,height);
            }else{
                target=bitmap_90;
                bitmap_90.setPixels(getCurrentBuffer(), 0, height,0,0 ,height,width);
            }
            get_bitmap_flag =true;
        }
        return target;
    }

}
