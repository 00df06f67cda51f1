/*
 * Adds the liked article, with its counters, to the fields of a MobileUpdateEntry.
 */
package com.qualeto.model.domain.mobile;

/**
 * A user liked an article.
 */
public class MobileItemLikeUpdateEntry extends MobileUpdateEntry {
    private MobileItemEntry itemEntry;

    MobileItemLikeUpdateEntry() {
    }

    public MobileItemEntry getItemEntry() {
        return itemEntry;
    }
}
