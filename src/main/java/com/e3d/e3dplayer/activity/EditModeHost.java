package com.e3d.e3dplayer.activity;

/**
 * 所有需要编辑 就继承 这个
 */
public interface EditModeHost {

   /**
    * Implementers show or hide their edit controls according to isShow.
    */
   void isShowEdit(boolean isShow);


}
