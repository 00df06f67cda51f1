package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a reader list, and the mark that asks the server for the page after it.
 */
public class MobileReaderModule {
    /**
     * The page mark of a module with no page after it.
     */
    private static final int NO_NEXT_PAGE = -1;

    private List<MobileReaderItemEntry> itemEntries;
    private int nextPageMark;

    public MobileReaderModule() {
        this(new ArrayList<MobileReaderItemEntry>(), NO_NEXT_PAGE);
    }

    public MobileReaderModule(List<MobileReaderItemEntry> itemEntries, int nextPageMark) {
        this.itemEntries = itemEntries;
        this.nextPageMark = nextPageMark;
    }

    /**
     * The live list: changing it changes the module.
     */
    public List<MobileReaderItemEntry> getItemEntries() {
        return itemEntries;
    }

    public int getNextPageMark() {
        return nextPageMark;
    }

    public boolean hasNext() {
        return nextPageMark != NO_NEXT_PAGE;
    }

    /**
     * Adds the entries of the next page after these and takes its page mark.
     */
    public void append(MobileReaderModule nextModule) {
        itemEntries.addAll(nextModule.itemEntries);
        nextPageMark = nextModule.nextPageMark;
    }

    /**
     * Replaces the entries and the page mark with those of a newly loaded first page.
     */
    public void update(MobileReaderModule newModule) {
        itemEntries.clear();
        itemEntries.addAll(newModule.itemEntries);
        nextPageMark = newModule.nextPageMark;
    }
}
