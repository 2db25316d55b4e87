package com.bravazo.dropfolio.data;

import java.io.Serializable;

/**
 * A category an album belongs to (listed under the album's "category" property). Sync can skip
 * whole categories by id.
 */
public class SnapCollection implements Serializable {
    private static final long serialVersionUID = 4207935318640146217L;
    private String m_id;

    public SnapCollection(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }
}
