/*
 * Part of the stand-in for the app's backend (see StubServer): the paths of one area of the app,
 * such as its accounts or its comments. An area registers them with server.get/post and keeps its
 * state in the Store.
 */
package com.qualeto.stub.server;

public interface Paths {
    void register(StubServer server);
}
