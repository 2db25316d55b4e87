package com.bravazo.dropfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.adapters.AlbumListAdapter;
import com.bravazo.dropfolio.data.SnapAlbum;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.exceptions.UserException;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.GetAlbumsAsyncTask;
import com.bravazo.dropfolio.tasks.StartSlideshowTask;
import com.bravazo.sharedlibrary.IAP;
import com.bravazo.sharedlibrary.LoadLocalPhotos;
import com.bravazo.sharedlibrary.LoadSMBPhotos;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.tasks.SMBThumbBaseAsyncTask;
import com.bravazo.sharedlibrary.tasks.ThumbBaseAsyncTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectAlbumActivity extends CastActivity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
	private Bravazo m_bravazo = null;
	private MaterialDialog m_progressDialog = null;
	private LocalTabHelper mLocalTabHelper = null;
	private int m_position = 0;
	private SnapImage[] m_albums = null;
	int mCurrentSort = -1;

	public static List<SnapAlbum> buildSlideshowForTab(Context context, Bravazo bravazo, int tab) throws UserException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>();

		// Check if the source is actually available
		if (tab == LocalTabHelper.TYPE_NETWORK && LoadSMBPhotos.activeConnection(context) == null)
			return albumsToShow;
		if (tab == LocalTabHelper.TYPE_LOCAL && !LoadLocalPhotos.hasLocalPhotosPermission(context))
			return albumsToShow;

		if (tab == LocalTabHelper.TYPE_NETWORK || tab == LocalTabHelper.TYPE_LOCAL)
		{
			SnapImage[] albums = bravazo.getRootAlbums(context, 0, false, tab);
			HashMap<Integer, Integer> invisible = new HashMap<Integer, Integer>();
			// The invisible map is filled only when album selection is on. An empty map means
			// every album is included, so without a selection the loop keeps all albums.
			if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) != 0)
			{
				AlbumListAdapter.slideshowLoad(context, invisible, albums, tab);
			}
			int position = 0;
			// position counts every entry, including non-albums, so the keys in the invisible map
			// match indices into albums.
			for (SnapImage image : albums)
			{
				if (image instanceof SnapAlbum || image.isAlbum())
				{
					if (invisible.isEmpty() || invisible.containsKey(position))
					{
						if (image instanceof SnapAlbum)
							albumsToShow.add((SnapAlbum) image);
						else
							albumsToShow.add(image.toAlbum());
					}
				}
				position++;
			}

			// With no album selection, a virtual folder at the starting location is added (default
			// "root") so the slideshow walks the whole tree from there.
			if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0)
			{
				String startingLocationId = LocalTabHelper.getLocalStartingLocation(context, tab, "root");
				SnapAlbum virtualAlbum = new SnapAlbum();
				virtualAlbum.put("id", startingLocationId);
				virtualAlbum.put("type", "folder");
				virtualAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), tab);
				if (tab == LocalTabHelper.TYPE_NETWORK)
				{
					// Network folders carry the SMB connection details in the album's own map so
					// the slideshow can reach the share.
					LoadSMBPhotos.loadIntoAlbumMap(context, virtualAlbum.m_data);
				}
				else
				{
					virtualAlbum.put("path", "/");
				}
				albumsToShow.add(virtualAlbum);
			}
		}
		else
		{
			SnapAlbum[] albums = bravazo.getStartingAlbums(context, false, tab);
			// A null result from the service leaves the list empty.
			if (albums != null)
			{
				if (prefs.getInt(LocalTabHelper.selectAlbumVariable(context, tab), 0) == 0)
				{
					for (SnapAlbum album : albums)
					{
						// Albums classed as "other" are left out of the default service slideshow.
						if (!SnapAlbumOperations.isOtherAlbum(album))
							albumsToShow.add(album);
					}
					String startingLocationId = SDKHelper.getSessionString(context, "startingLocation", "");
					// The root folder is added only when the starting location is empty, "root",
					// or ends in a "_root" id. A deeper starting location relies on the starting
					// albums alone.
					if (startingLocationId.equals("") || startingLocationId.equals("root") || startingLocationId.contains("_root"))
					{
						SnapAlbum virtualAlbum = new SnapAlbum();
						virtualAlbum.put("id", "");
						virtualAlbum.put("type", "folder");
						virtualAlbum.put("title", startingLocationId);
						albumsToShow.add(virtualAlbum);
					}
				}
				else
				{
					HashMap<Integer, Integer> invisible = new HashMap<Integer, Integer>();
					AlbumListAdapter.slideshowLoad(context, invisible, albums, tab);
					int position = 0;
					for (SnapImage image : albums)
					{
						if (image instanceof SnapAlbum || image.isAlbum())
						{
							if (invisible.isEmpty() || invisible.containsKey(position))
							{
								if (image instanceof SnapAlbum)
									albumsToShow.add((SnapAlbum) image);
								else
									albumsToShow.add(image.toAlbum());
							}
						}
						position++;
					}
				}
			}
		}
		return albumsToShow;
	}

	private void startSlideshow()
	{
		try
		{
			// Every attempt is counted here, including ones that later fail.
			IAP.incrementSlideshow(this);
			// Any earlier dialog is dismissed first so m_progressDialog refers to only one dialog.
			stopProgress();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			m_progressDialog = MyProgressDialog.show(this, getString(R.string.menu_slideshow), getString(com.bravazo.sharedlibrary.R.string.loading_photo_data),
					true, true);
			// Check if combine all sources is enabled
			if (prefs.getBoolean("slideshowCombineSources", false))
			{
				// Build slideshow from all three sources
				List<SnapAlbum> localAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_LOCAL);
				List<SnapAlbum> networkAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_NETWORK);
				List<SnapAlbum> serviceAlbums = buildSlideshowForTab(getBaseContext(), m_bravazo, LocalTabHelper.TYPE_SERVICE);
				// Combine all into one list for slideshow
				List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>();
				// Sources are played in the order local, network, service.
				albumsToShow.addAll(localAlbums);
				albumsToShow.addAll(networkAlbums);
				albumsToShow.addAll(serviceAlbums);

				Bravazo.log("Robin - starting slideshow with " + localAlbums.size() + " local, " + networkAlbums.size() + " network, "
						+ serviceAlbums.size() + " service albums");
				new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
			}
			else
			{
				// Otherwise, slideshow only from the current tab
				int tab = LocalTabHelper.activeTab(this);
				// On the local or network tab, build from that tab
				if (tab == LocalTabHelper.TYPE_LOCAL || tab == LocalTabHelper.TYPE_NETWORK)
				{
					List<SnapAlbum> albumsToShow = buildSlideshowForTab(getBaseContext(), m_bravazo, tab);
					new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
				}
				else
				{
					// Service tab
					if (prefs.getInt(LocalTabHelper.selectAlbumVariable(this, tab), 0) == 0)
					{
						SnapAlbum[] albums = m_bravazo.getStartingAlbums(this, false, tab);
						// When the service returns no albums, no task starts and the dialog opened
						// above must be closed here.
						if (albums != null)
						{
							List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>(albums.length);
							for (SnapAlbum album : albums)
							{
								albumsToShow.add(album);
							}
							String startingLocationId = SDKHelper.getSessionString(this, "startingLocation", "");
							SDKHelper.getSessionString(this, "startingLocationLabel", "");
							if (!LocalTabHelper.isServicePhotos(this))
							{
								startingLocationId = LocalTabHelper.getLocalStartingLocation(this, "root");
								LocalTabHelper.getLocalStartingLocationTitle(this, "");
							}
							// The id may have been replaced by the local starting location above,
							// so it is checked again.
							if (startingLocationId.equals("") || startingLocationId.equals("root") || startingLocationId.contains("_root"))
							{
								SnapAlbum virtualAlbum = new SnapAlbum();
								virtualAlbum.put("id", "");
								virtualAlbum.put("type", "folder");
								virtualAlbum.put("title", startingLocationId);

								// Off the service tab, the virtual folder is tagged with the
								// active tab so it is loaded from local or network storage.
								if (!LocalTabHelper.isServicePhotos(this))
								{
									virtualAlbum.put(PhotoUtils.getPROP_LOCAL_TYPE(), LocalTabHelper.activeTab(this));
									if (LocalTabHelper.isNetworkPhotos(this))
									{
										LoadSMBPhotos.loadIntoAlbumMap(this, virtualAlbum.m_data);
									}
								}

								albumsToShow.add(virtualAlbum);
							}
							new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
						}
						else
						{
							stopProgress();
						}
					}
					else
					{
						ListAdapter adapter = getListAdapter();
						SnapImage[] albums;
						// The albums already shown are preferred, then the cached m_albums, and
						// only then a fresh fetch. This keeps positions aligned with the invisible
						// map.
						if (adapter instanceof AlbumListAdapter)
							albums = ((AlbumListAdapter) adapter).getAlbums();
						else
							albums = m_albums != null ? m_albums : m_bravazo.getRootAlbums(this, 0, false, tab);
						HashMap<Integer, Integer> invisible = new HashMap<Integer, Integer>();
						AlbumListAdapter.slideshowLoad(this, invisible, albums, tab);
						List<SnapAlbum> albumsToShow = new ArrayList<SnapAlbum>();
						int position = 0;
						for (SnapImage image : albums)
						{
							if (image instanceof SnapAlbum || image.isAlbum())
							{
								if (invisible.isEmpty() || invisible.containsKey(position))
								{
									if (image instanceof SnapAlbum)
										albumsToShow.add((SnapAlbum) image);
									else
										albumsToShow.add(image.toAlbum());
								}
							}
							position++;
						}
						new StartSlideshowTask(this, getBravazo(), albumsToShow).execute();
					}
				}
			}
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			stopProgress();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.delete:
			final SnapImage deleteImage = (SnapImage) getListAdapter().getItem(m_position);
			ImageContextMenu.delete(this, m_bravazo, true, (String) deleteImage.get("path"), null);
			return true;
		case R.id.hide:
			SnapImage hideImage = (SnapImage) getListAdapter().getItem(m_position);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String id = (String) hideImage.get("id");
			SharedPreferences.Editor editor = prefs.edit();
			// Hidden state is kept per album id under the key "a" + id. Unhide writes false rather
			// than removing the key.
			editor.putBoolean("a" + id, true);
			SDKHelper.commit(editor);
			// The list is reloaded only once it has an adapter. Otherwise there is nothing to
			// refresh yet.
			if (getListView() != null && getListView().getAdapter() != null)
				new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
			return true;

		case R.id.unhide:
			SnapImage unhideImage = (SnapImage) getListAdapter().getItem(m_position);
			SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String id1 = (String) unhideImage.get("id");
			SharedPreferences.Editor editor1 = prefs1.edit();
			editor1.putBoolean("a" + id1, false);
			SDKHelper.commit(editor1);
			if (getListView() != null && getListView().getAdapter() != null)
				new GetAlbumsAsyncTask(this, false, true, LocalTabHelper.activeTab(this)).execute();
			return true;
		case R.id.sendurl:
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Cleanup runs before launching so work for the current list does not carry over into the
		// opened album.
		m_bravazo.cleanup();
		launchAlbum(view, (SnapImage) ((BaseAdapter) getListView().getAdapter()).getItem(position));
	}

	public void cancelTasks()
	{
		ListAdapter adapter = getListAdapter();
		if (adapter instanceof AlbumListAdapter)
		{
			((AlbumListAdapter) adapter).cancel();
		}
		// Pending thumbnail loads for both local and SMB sources are reset after the adapter's own
		// loads are cancelled.
		ThumbBaseAsyncTask.restart();
		SMBThumbBaseAsyncTask.restart();
	}

	@Override
	public void refresh()
	{
		populateList(true, LocalTabHelper.activeTab(this));
	}

	@Override
	public void castStarted()
	{
		castLogo();
	}

	public void enableFastScroll(final AbsListView gallery)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Fast scroll is never used on TV. The tab helper still collapses on scroll there.
		final boolean fastScroll = !SDKHelper.isTV(this);
		// The fast scroller starts off and is turned on only while a tracked scroll is in
		// progress.
		gallery.setFastScrollEnabled(false);
		gallery.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			boolean track = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int newState)
			{
				// Collapse the tab helper once scrolling starts
				if (mLocalTabHelper != null && newState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					mLocalTabHelper.collapseForScroll();
				}
				if (!fastScroll)
					return;
				// Tracking starts only on a non-idle scroll of more than 30 grid items or 20 list
				// items. Shorter lists keep the plain header.
				int grid_threshold = 30;
				if (LocalTabHelper.isList(getBaseContext()))
					grid_threshold = 20;
				if (newState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && gallery.getCount() > grid_threshold)
					track = true;
				else
				{
					// When scrolling stops, the sort header replaces the scroll index label.
					track = false;
					fillSortHeader();
				}
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
			{
				if (!fastScroll)
					return;
				if (track)
				{
					// At the top, with swipeToRefresh on (the default), the fast scroller is
					// hidden and the header is restored.
					if (firstVisibleItem == 0 && prefs.getBoolean("swipeToRefresh", true))
					{
						gallery.setFastScrollEnabled(false);
						fillSortHeader();
					}
					else
					{
						gallery.setFastScrollEnabled(true);
						final Object sr = gallery.getItemAtPosition(firstVisibleItem);
						if (sr instanceof SnapImage)
						{
							final String name = ((SnapImage) sr).getStringForSort(mCurrentSort);
							if (name != null)
							{
								updateScrollIndexLayout(name);
							}
						}
						else
							fillSortHeader();
					}
				}
			}
		});
	}

	public void showFastScrollPosition()
	{
		final GridView gv = (GridView) getListView();
		if (gv != null)
		{
			final int position = gv.getSelectedItemPosition();
			// Nothing selected (-1) or no focus shows the header instead of an index label.
			if (position < 0 || !gv.hasFocus())
			{
				fillSortHeader();
			}
			else
			{
				Object dateObject = gv.getItemAtPosition(position);
				if (dateObject instanceof SnapImage)
				{
					String label = ((SnapImage) dateObject).getStringForSort(mCurrentSort);
					if (label != null)
					{
						updateScrollIndexLayout(label);
					}
				}
				else
					fillSortHeader();
			}
		}
	}

	public void recalculateHeaderSizes()
	{
	};

	public boolean reverseIndicator(int firstVisibleItem)
	{
		// True only when the first item is visible.
		return firstVisibleItem == 0;
	}
}
