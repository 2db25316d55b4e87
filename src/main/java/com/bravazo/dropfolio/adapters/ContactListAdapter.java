package com.bravazo.dropfolio.adapters;

import android.app.Activity;

import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.operations.Bravazo;

/**
 * Lists contacts the way albums are listed (each contact is a SnapAlbum), with the album list's
 * text filter.
 */
public class ContactListAdapter extends AlbumListAdapter
{
	public ContactListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] contacts)
	{
		super(parent, bravazo, contacts);
	}
}
