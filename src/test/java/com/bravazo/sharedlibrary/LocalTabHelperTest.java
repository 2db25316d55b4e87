/*
 * Checks that LocalTabHelper picks the active source from the local_tab int and the
 * enable_local_photos flag, and that list mode, starting folder, sort key and album file key are
 * kept per source. The default preferences carry over between steps, so each step commits before
 * the helper reads.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tab rules the album screen and its lists rest on: which source is active and the settings
 * each source keeps for itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTabHelperTest
{
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void theServiceIsActiveWhileLocalPhotosAreOff()
	{
		// With local photos off, the service is active even though local_tab names the network
		// tab; once they are on, the network tab counts.
		prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_NETWORK).putBoolean("enable_local_photos", false).commit();
		assertTrue(LocalTabHelper.isServicePhotos(context));
		prefs.edit().putBoolean("enable_local_photos", true).commit();
		assertTrue(LocalTabHelper.isNetworkPhotos(context));
		assertTrue(PhotoUtils.isNetworkOrLocalActive(context));
	}

	@Test
	public void eachTabKeepsItsOwnSettings()
	{
		prefs.edit().putBoolean("enable_local_photos", true).putInt("local_tab", LocalTabHelper.TYPE_LOCAL).commit();
		// List mode is set while the device tab is active; after switching to the service tab it
		// reads false, so each tab keeps its own.
		LocalTabHelper.setList(context, true);
		// As the folder picker stores the device tab's starting folder.
		prefs.edit().putString("startingLocation_local", "/storage/DCIM").putString("startingLocationLabel_local", "DCIM").commit();
		// The stored folder wins over the "root" default.
		assertEquals("/storage/DCIM", LocalTabHelper.getLocalStartingLocation(context, "root"));
		assertEquals("DCIM", LocalTabHelper.getLocalStartingLocationTitle(context, ""));
		assertNotEquals(LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.TYPE_LOCAL), LocalTabHelper.sortAlbumsVariable(context, LocalTabHelper.TYPE_SERVICE));

		prefs.edit().putInt("local_tab", LocalTabHelper.TYPE_SERVICE).commit();
		assertFalse(LocalTabHelper.isList(context));
		// The network tab has no stored starting folder, so the default comes back.
		assertEquals("root", LocalTabHelper.getLocalStartingLocation(context, LocalTabHelper.TYPE_NETWORK, "root"));

		// The network album key changes with the active SMB share: no connection, the photos share
		// and the videos share each give a different key, while the service key stays "ALBUMS".
		String noShare = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
		LoadSMBPhotos.makeActiveConnection(context, new SMBConnection("nas", "photos", "me", "pw", null));
		String nas = LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK);
		LoadSMBPhotos.makeActiveConnection(context, new SMBConnection("nas", "videos", "me", "pw", null));
		assertNotEquals(noShare, nas);
		assertNotEquals(nas, LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_NETWORK));
		assertEquals("ALBUMS", LocalTabHelper.albumFileVariable(context, LocalTabHelper.TYPE_SERVICE));
	}
}
