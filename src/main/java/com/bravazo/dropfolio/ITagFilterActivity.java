/*
 * Implemented by activities that can filter their contents by tag.
 */
package com.bravazo.dropfolio;

public interface ITagFilterActivity {
    public void setTagFilter(String tag);
}
