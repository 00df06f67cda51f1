package com.qualeto.model.domain.mobile;

/**
 * A chat of the login user with another user: its last message and how many it holds.
 */
public class MobilePrivateMsgChatInfo {
    private MobilePrivateMsg privateMsg;
    private int totalCount;

    MobilePrivateMsgChatInfo() {
    }

    public MobilePrivateMsg getPrivateMsg() {
        return privateMsg;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
