/*
 * The send status of a private message row: still being sent, or failed.
 */
package com.qualeto.android.controller.adapter;

public enum MessageState
{
    SENDING,
    FAILED;
}
