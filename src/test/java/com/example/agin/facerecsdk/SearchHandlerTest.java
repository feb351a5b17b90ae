/*
 * Builds, queries, edits and reopens a file-backed feature library. Library limits are checked
 * too: feature length, item capacity and replacement by id. Item helpers fill SearchDBItem fields
 * directly and read back ids in result order.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchHandlerTest extends SdkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SearchDBItem item(String id, float... feat) {
        SearchDBItem item = new SearchDBItem();
        item.image_id = id;
        item.feat = feat;
        return item;
    }

    private static List<String> ids(List<SearchResultItem> result) {
        List<String> ids = new ArrayList<>();
        for (SearchResultItem item : result) {
            ids.add(item.image_id);
        }
        return ids;
    }

    @Test
    public void findsTheNearestAndKeepsTheLibraryInItsFile() {
        String path = new File(folder.getRoot(), "library.txt").getPath();
        // Features here are 4 floats, and the small library below shows that the last argument
        // caps the item count.
        SearchHandler search = (SearchHandler) HandlerFactory.createSearcher(path, 4, 3);
        assertEquals(0, search.searchBuildLib(new ArrayList<>(List.of(item("a", 1, 0, 0, 0), item("b", 0, 1, 0, 0)))));
        assertEquals(0, search.searchAdd(item("c", 0, 0, 1, 0)));
        float[] nearA = {0.9f, 0.1f, 0, 0};

        ArrayList<SearchResultItem> found = new ArrayList<>();
        // Two queries with top 2 return 4 results in query order: a then b for nearA, then c for
        // the exact match.
        assertEquals(4, search.searchFindBatch(new ArrayList<>(List.of(nearA, new float[]{0, 0, 1, 0})), 2, found));
        assertEquals(List.of("a", "b", "c"), ids(found).subList(0, 3));
        // nearA differs from a by 0.1 in two places, a squared distance of 0.02, and the asserted
        // score 0.995 equals 1 - 0.02/4.
        assertEquals(1 - 0.02f / 4, found.get(0).score, 1e-5);
        assertEquals(1f, found.get(2).score, 1e-5);

        ArrayList<SearchResultItem> near = new ArrayList<>();
        // This overload reports the raw 0.02 as the score. Only a falls under 0.5, since b is at
        // 1.62 and c at 1.82, so the count is 1.
        assertEquals(1, search.searchFind(nearA, 3, near, 0.5f));
        assertEquals(0.02f, near.get(0).score, 1e-5);

        assertEquals(0, search.searchDelete("a"));
        assertTrue(search.searchGet("a", new float[4]) < 0);
        // A deleted id can be neither fetched nor deleted again.
        assertTrue(search.searchDelete("a") < 0);
        search.destroy();

        SearchHandler reopened = (SearchHandler) HandlerFactory.createSearcher(path, 4, 3);
        ArrayList<SearchResultItem> after = new ArrayList<>();
        // Asking for 5 returns only the 2 items left, so the delete persisted in the file.
        assertEquals(2, reopened.searchFind(nearA, 5, after));
        assertEquals(List.of("b", "c"), ids(after));
        float[] b = new float[4];
        assertEquals(0, reopened.searchGet("b", b));
        assertArrayEquals(new float[]{0, 1, 0, 0}, b, 0);
    }

    @Test
    public void refusesWrongLengthsAndAFullLibrary() {
        SearchHandler search = (SearchHandler) HandlerFactory.createSearcher(
                new File(folder.getRoot(), "small.txt").getPath(), 2, 1);
        // Two items overflow capacity 1, and a 3-float feature is refused in a 2-float library.
        assertTrue(search.searchBuildLib(new ArrayList<>(List.of(item("a", 1, 0), item("b", 0, 1)))) < 0);
        assertTrue(search.searchAdd(item("a", 1, 0, 0)) < 0);
        assertEquals(0, search.searchAdd(item("a", 1, 0)));
        // Adding an existing id replaces its feature rather than taking a second slot, as the get
        // below shows.
        assertEquals(0, search.searchAdd(item("a", 0, 1)));
        assertTrue(search.searchAdd(item("b", 1, 0)) < 0);
        // Queries must also match the feature length.
        assertTrue(search.searchFind(new float[]{1, 0, 0}, 1, new ArrayList<>()) < 0);
        float[] a = new float[2];
        search.searchGet("a", a);
        assertArrayEquals(new float[]{0, 1}, a, 0);
    }
}
