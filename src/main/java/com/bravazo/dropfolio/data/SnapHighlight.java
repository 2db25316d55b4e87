/*
 * Holds one highlight as an integer id, a string key and a type string. Two type constants,
 * Featured and Random, are defined alongside; the constructor stores whatever type string it is
 * given without checking it, and the getters only read the fields back.
 */
package com.bravazo.dropfolio.data;

import java.io.Serializable;

public class SnapHighlight implements Serializable {
    private static final long serialVersionUID = 845801780870483381L;
    public static final String TYPE_FEATURED = "Featured";
    public static final String TYPE_RANDOM = "Random";
    private String m_key;
    private String m_type;

    private int m_id;

    public SnapHighlight(int id, String key, String type) {
        m_id = id;
        m_key = key;
        m_type = type;
    }

    public int getId() {
        return m_id;
    }

    public String getKey() {
        return m_key;
    }

    public String getType(){
        return m_type;
    }
}
