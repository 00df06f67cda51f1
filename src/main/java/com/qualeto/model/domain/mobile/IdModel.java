package com.qualeto.model.domain.mobile;

import java.io.Serializable;

/**
 * A model object known by its id. It is Serializable so that the objects that go into a Bundle
 * inside a MobileSubscriptionInfo keep their id there.
 */
public abstract class IdModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;

    IdModel() {
    }

    IdModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
