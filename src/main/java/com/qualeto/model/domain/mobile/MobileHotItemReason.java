package com.qualeto.model.domain.mobile;

/**
 * The article is hot.
 */
public class MobileHotItemReason extends MobileReason {
}
