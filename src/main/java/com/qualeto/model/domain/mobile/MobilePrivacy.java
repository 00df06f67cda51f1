package com.qualeto.model.domain.mobile;

/**
 * Who can see a collection folder.
 */
public enum MobilePrivacy {
    PUBLIC, PRIVATE
}
