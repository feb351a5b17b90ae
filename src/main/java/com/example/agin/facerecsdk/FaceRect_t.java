package com.example.agin.facerecsdk;

/**
 * Area elsewhere is (right - left) * (bottom - top), so right >= left and bottom >= top give a
 * non-negative area.
 */
public class FaceRect_t {
    /**the left bound of the rect*/
     public int left;

     /**the right bound of the rect*/
     public int right;

     /**the top bound of the rect*/
     public int top;

     /**the bottom bound of the rect*/
     public int bottom;

}
