/*
 * Pairs one feature vector with its image identifier as a plain holder.
 */
package com.example.agin.facerecsdk;

public class SearchDBItem {
    public float[] feat;
    public String image_id;

    public SearchDBItem() {};
}
