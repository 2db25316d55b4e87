/*
 * Builds a slideshow playlist from a Dropbox folder in the background, then hands it to the
 * gallery activity on the UI thread. doInBackground takes the folder id from the device's
 * "dropbox" music location, or else from the "musicId" preference. It lists that folder, keeps
 * entries whose title ends in an audio extension, and shuffles or sorts them according to
 * "musicRandom". onPostExecute turns the kept JSON entries into MusicTrack objects only if the
 * activity still accepts a request for the generation captured at construction. A null result
 * shows a folder-not-found error and an empty list shows an empty-folder error.
 */
package com.bravazo.dropfolio.tasks;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.bravazo.dropfolio.Constants;
import com.bravazo.dropfolio.GalleryActivity;
import com.bravazo.dropfolio.R;
import com.bravazo.dropfolio.operations.SnapAlbumOperations;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.MusicLocation;
import com.bravazo.sharedlibrary.MusicTrack;
import com.bravazo.sharedlibrary.MusicUtils;
import com.bravazo.sharedlibrary.tasks.GalleryBaseAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class GetMusicAsyncTask extends GalleryBaseAsyncTask<Object, Void, List<JSONObject>> {
    GalleryActivity mActivity;
    Bravazo mBravazo;
    /**
     * Generation passed back to acceptsMusicRequest, so the activity can drop a result that
     * arrives after a newer request.
     */
    long    mGeneration;

    public GetMusicAsyncTask(GalleryActivity activity, Bravazo bravazo, long generation) {
        mActivity = activity;
        mBravazo = bravazo;
        mGeneration = generation;
    }

    @Override
    protected List<JSONObject> doInBackground(Object... params) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
            // The per-device location wins over the shared "musicId" preference; if both are
            // missing, path stays null and the method returns null.
            MusicLocation deviceLocation = MusicUtils.getMusicLocation(mActivity, "dropbox");
            String path = null;
            if (deviceLocation != null)
                path = deviceLocation.getId();
            else
                path = sp.getString("musicId", null);

            Bravazo.log("Sam - playing music id: " + path);
            if (path != null) {
                boolean random = sp.getBoolean("musicRandom", true);
                List<JSONObject> files = new ArrayList<>();
                // Decoded twice so a doubly encoded id becomes a plain path, e.g. "%252FMusic"
                // becomes "%2FMusic" and then "/Music".
                String currentFolder = Uri.decode(Uri.decode(path));
                // Deleted entries are excluded from the listing.
                ListFolderResult listFolderResult = Account.getDropBoxClient().files().listFolderBuilder(currentFolder).withIncludeDeleted(false).start();
                if (listFolderResult != null) {
                    for (Metadata entry : listFolderResult.getEntries()) {
                        JSONObject json = SnapAlbumOperations.toJSON(entry, true);
                        String name = json.getString("title");
                        // Lowercased only for the extension test, so "Song.MP3" matches ".mp3";
                        // the title stored in json keeps its case.
                        name = name.toLowerCase();
                        if (name.endsWith(".aac") || name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".wav") || name.endsWith(".flac") || name.endsWith(".ogg") || name.endsWith(".oga")) {
                            files.add(json);
                        }
                    }
                    // Lists of zero or one file are returned in listing order.
                    if (files.size() > 1) {
                        if (random)
                            Collections.shuffle(files);
                        else {
                            Collections.sort(files, new Comparator<JSONObject>() {
                                public int compare(JSONObject c1, JSONObject c2) {
                                    // A missing title on either entry makes the pair compare equal
                                    // instead of aborting the sort.
                                    try {
                                        return c1.getString("title").compareToIgnoreCase(c2.getString("title"));
                                    } catch (Throwable e) {
                                        return 0;
                                    }
                                }
                            });
                        }
                    }
                    Bravazo.log("Sam - returning audio: " + files.size());
                    return files;
                }
            }
        } catch (Throwable e) {
            Bravazo.log("Sam -", e);
        }

        // Reached when no folder is configured, the listing is null, or any exception was logged;
        // onPostExecute treats null as folder not found.
        return null;
    }

    @Override
    protected void onPostExecute(List<JSONObject> files) {
        // When the activity rejects this source or generation, nothing is shown, not even an
        // error.
        if (mActivity.acceptsMusicRequest("dropbox", mGeneration)) {
            if (files != null && files.size() > 0) {
                try {
                    List<MusicTrack> sounds = new ArrayList<>();
                    for (JSONObject json : files) {
                        String id = json.getString("id");
                        // Decoding then encoding leaves exactly one level of encoding, e.g.
                        // "/a%20b" becomes "/a b" and then "%2Fa%20b".
                        id = Uri.decode(id);
                        id = Uri.encode(id);
                        // The title falls back to the encoded id when the entry has no "title".
                        sounds.add(new MusicTrack(id, json.optString("title", id), "dropbox", null, null));
                    }
                    mActivity.setSlideshowMusic(sounds);
                } catch (Throwable e) {
                    Bravazo.log("", e);
                }
            } else if (files == null) {
                Constants.showError(mActivity, R.string.error_music_folder_404, Toast.LENGTH_LONG);
            } else if (files.size() == 0) {
                Constants.showError(mActivity, R.string.error_music_folder_empty, Toast.LENGTH_LONG);
            }
        }
    }
}
