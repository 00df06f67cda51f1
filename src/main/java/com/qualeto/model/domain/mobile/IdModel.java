package com.qualeto.model.domain.mobile;

/**
 * A model object known by its id.
 */
public abstract class IdModel {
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
