/*
 * Three shake modes: off, on with voice and on without voice; plain constants with no data.
 */
package com.qualeto.android.model.domain;

public enum ShakeLoadMode {
    CLOSE_SHAKE, OPEN_WITH_VOICE, OPEN_WITHOUT_VOICE
}
