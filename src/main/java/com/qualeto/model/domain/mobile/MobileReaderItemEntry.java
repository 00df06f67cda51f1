package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An article as a reader list shows it: its time, its images and why it was chosen.
 */
public class MobileReaderItemEntry extends MobileItemEntry {
    private Date displayTime;
    private List<String> obBigImageIds = new ArrayList<String>();
    /**
     * Null when the article was not recommended for a reason.
     */
    private MobileReason reason;

    MobileReaderItemEntry() {
    }

    public Date getDisplayTime() {
        return displayTime;
    }

    public List<String> getObBigImageIds() {
        return obBigImageIds;
    }

    public MobileReason getReason() {
        return reason;
    }
}
