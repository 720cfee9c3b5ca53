/*
 * Tests the search box over an index of four videos in two folders. Setup builds the index and
 * then binds the matcher to the same recorder. Each search drains old messages, runs `match` on
 * the parsed filter, waits for 603 and collects the highlighted row carried by each 602. Tests
 * then compare titles and highlight spans.
 */
package com.norbelia.android.player.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search box: Matcher2 posts 601, one 602 per hit with its highlighted row, then 603. */
@RunWith(RobolectricTestRunner.class)
public class IndexSearchTest {
    private IndexTestSupport.Recorder screen;

    @Before
    public void setUp() throws Exception {
        File storage = IndexTestSupport.mountStorage();
        IndexTestSupport.makeFile(new File(storage, "Movies"), "Summer Beach.mp4", 60000);
        IndexTestSupport.makeFile(new File(storage, "Movies"), "Winter.mp4", 60000);
        IndexTestSupport.makeFile(new File(storage, "Camera"), "beach day.3gp", 60000);
        // A title in non-Latin characters, which the pinyin search below must find.
        IndexTestSupport.makeFile(new File(storage, "Camera"), "\u590f\u5929.mp4", 60000);
        screen = new IndexTestSupport.Recorder();
        CacheIndex.data = null;
        // The folder set is static like the data, so it is cleared before the new index is built.
        CacheIndex.folderSet = null;
        CacheIndex.init(screen);
        CacheIndex.reload();
        Matcher2.init(screen);
    }

    private List<HighlightedTitle> search(String filter) throws Exception {
        // Delivers messages left over from the reload, then clears them, so code 0 of the list is
        // this search's own first message.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        screen.codes.clear();
        screen.objects.clear();
        ExpressionSettings settings = new ExpressionSettings();
        settings.setFilter(filter);
        // Only the parsed filter entries go to the matcher; `ExpressionSettings` splits the filter
        // text into them.
        Matcher2.match(settings.getFilterEntries());
        assertTrue(screen.await(603, 10));
        assertEquals(601, (int) screen.codes.get(0));
        List<HighlightedTitle> rows = new ArrayList<>();
        // The objects list runs parallel to the codes list, so index i gives the row posted with
        // each 602.
        for (int i = 0; i < screen.codes.size(); i++) {
            if (screen.codes.get(i) == 602) {
                rows.add((HighlightedTitle) screen.objects.get(i));
            }
        }
        return rows;
    }

    private static List<String> titles(List<HighlightedTitle> rows) {
        List<String> titles = new ArrayList<>();
        for (HighlightedTitle row : rows) {
            titles.add(row.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void keywordFindsTheRowsAndHighlightsTheHit() throws Exception {
        List<HighlightedTitle> rows = search("beach");
        assertEquals(Arrays.asList("Summer Beach.mp4", "beach day.3gp"), titles(rows));

        // The two hits can arrive in either order.
        HighlightedTitle summer = rows.get(0).getTitle().startsWith("Summer") ? rows.get(0) : rows.get(1);
        Spanned text = summer.getHighlightedTitle();
        assertEquals("Summer Beach.mp4", text.toString());
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertTrue(spans.length > 0);
        // In "Summer Beach.mp4" the word "Beach" spans characters 7 to 12, end exclusive, and the
        // lowercase keyword still matches it.
        assertEquals(7, text.getSpanStart(spans[0]));
        assertEquals(12, text.getSpanEnd(spans[spans.length - 1]));
    }

    @Test
    public void everyKeywordMustMatchAndFoldersAndPinyinCount() throws Exception {
        // Every keyword must match: "movies" matches the Movies folder, which rules out the Camera
        // clip "beach day.3gp".
        assertEquals(Collections.singletonList("Summer Beach.mp4"), titles(search("beach movies")));
        assertEquals(Collections.singletonList("\u590f\u5929.mp4"), titles(search("xiatian")));
        // An empty filter matches all four videos.
        assertEquals(4, search("").size());
        assertEquals(Collections.emptyList(), titles(search("autumn")));
    }

    @Test
    public void emptyIndexReportsNoData() throws Exception {
        // After `clean` the search must still end with 603, and it also posts 604.
        CacheIndex.clean();
        search("beach");
        assertTrue(screen.await(604, 5));
    }
}
