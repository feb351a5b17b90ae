/*
 * Plain holder of integer gender, race and age values for AttributeHandler.
 */
package com.example.agin.facerecsdk;

public class FaceAttribute_t {
    public int gender;

    public int race;

    public int age;
}
