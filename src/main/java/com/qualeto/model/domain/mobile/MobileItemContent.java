package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * The html of an article and the ids of its big images.
 */
public class MobileItemContent {
    private String itemContent;
    private List<String> bigImageIds = new ArrayList<String>();

    MobileItemContent() {
    }

    public String getItemContent() {
        return itemContent;
    }

    public List<String> getBigImageIds() {
        return bigImageIds;
    }
}
