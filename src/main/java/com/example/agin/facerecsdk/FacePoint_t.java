package com.example.agin.facerecsdk;

/**
 * One landmark point of a face, in image coordinates.
 */
public class FacePoint_t {
    /**the x coordinate of the point*/
     public int x;

     /**the y coordinate of the point*/
     public int y;

}
