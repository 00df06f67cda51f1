/*
 * Part of the stand-in for the app's backend (see StubServer): reading an article and what its
 * screens do with it, and the first-action prompts a user has seen (AddPromptTask).
 */
package com.qualeto.stub.server;

import com.qualeto.model.domain.mobile.MobilePrompt;

public final class ArticlePaths implements Paths {
    @Override
    public void register(StubServer server) {
        final Store store = server.store();

        // AddPromptTask: the login user has seen this prompt; the user's details list it.
        server.post("prompt/add", request -> {
            store.addPrompt(request.user().user.getId(), MobilePrompt.valueOf(request.param("prompt")));
            return null;
        });
    }
}
