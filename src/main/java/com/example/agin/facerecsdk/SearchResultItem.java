/*
 * Holds one search match, an image id and its score, which the search handler rewrites in place.
 */
package com.example.agin.facerecsdk;

public class SearchResultItem {
    public String image_id;
    public float score;
    public SearchResultItem(String id, float s) {
        image_id = id;
        score = s;
    }
}
