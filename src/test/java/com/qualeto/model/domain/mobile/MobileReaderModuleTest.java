/*
 * Checks MobileReaderModule's paging. A module holds item entries plus a next-page mark: append
 * concatenates another page and takes its mark, update replaces both in place, and the mark
 * survives a JSON round trip through JacksonMapper. Entries are parsed from small JSON arrays
 * rather than constructed directly.
 */
package com.qualeto.model.domain.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

public class MobileReaderModuleTest {

    private final JacksonMapper jacksonMapper = new JacksonMapper();

    /**
     * Puts a comma before every element but the first, since the builder is longer than "[" only
     * after the first append; ("a", "b") gives [{"item":{"id":"a"}},{"item":{"id":"b"}}]. Ids are
     * inserted unescaped, so they must contain no quotes.
     */
    private List<MobileReaderItemEntry> entries(String... itemIds) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String itemId : itemIds) {
            json.append(json.length() > 1 ? "," : "").append("{\"item\":{\"id\":\"").append(itemId).append("\"}}");
        }
        return jacksonMapper.fromJson(json.append("]").toString(),
                new TypeReference<ArrayList<MobileReaderItemEntry>>() {
                });
    }

    private static List<String> itemIds(MobileReaderModule module) {
        List<String> ids = new ArrayList<String>();
        for (MobileReaderItemEntry entry : module.getItemEntries()) {
            ids.add(entry.getItem().getId());
        }
        return ids;
    }

    @Test
    public void appendAddsTheNextPageAndTakesItsPageMark() throws Exception {
        // Marks 2 and 3 count as having a next page; -1 below and the no-argument constructor
        // count as not having one.
        MobileReaderModule module = new MobileReaderModule(entries("a", "b"), 2);
        assertTrue(module.hasNext());

        module.append(new MobileReaderModule(entries("c"), 3));
        assertEquals(Arrays.asList("a", "b", "c"), itemIds(module));
        assertEquals(3, module.getNextPageMark());
        assertTrue(module.hasNext());

        module.append(new MobileReaderModule(entries("d"), -1));
        assertEquals(Arrays.asList("a", "b", "c", "d"), itemIds(module));
        assertFalse(module.hasNext());
    }

    @Test
    public void updateReplacesEntriesAndPageMarkInTheSameList() throws Exception {
        MobileReaderModule module = new MobileReaderModule();
        assertFalse(module.hasNext());
        List<MobileReaderItemEntry> shown = module.getItemEntries();

        // The second update replaces rather than appends, and the list object stays the one
        // captured above, so a holder of that earlier reference sees the new entries.
        module.update(new MobileReaderModule(entries("a", "b"), 2));
        module.update(new MobileReaderModule(entries("x"), 7));
        assertSame(shown, module.getItemEntries());
        assertEquals(Arrays.asList("x"), itemIds(module));
        assertEquals(7, module.getNextPageMark());
    }

    @Test
    public void pageMarkSurvivesTheCacheFile() throws Exception {
        // Serialises with toJson and reads back through toTypeRef, the same pair a cache file goes
        // through.
        MobileReaderModule module = jacksonMapper.fromJson(
                jacksonMapper.toJson(new MobileReaderModule(entries("a"), 20)), JacksonMapper.toTypeRef(MobileReaderModule.class));
        assertEquals(20, module.getNextPageMark());
        assertEquals(Arrays.asList("a"), itemIds(module));
    }
}
