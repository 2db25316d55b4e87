/*
 * Lets the user choose where downloaded data is stored. It lists the root of each external files
 * directory with its free space, and adds an editable custom entry when the current location lies
 * on none of them. The save handler runs its checks in order: unchanged location, existence,
 * writability, then free space against the synced thumbnail and print sizes; each failure shows an
 * error dialog and stops. If the old location has no files folder, the new path goes straight into
 * the "storageLocation" preference. Otherwise, after confirmation, LocationMoveActivity runs with
 * request code 98, and onActivityResult closes this screen when it succeeds.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.ExoUtils;
import com.bravazo.sharedlibrary.LoadLocalAlbums;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class DownloadLocationActivity extends SnapCompatLockActivity implements IProgress
{
    /**
     * Current data directory, read in onCreate; the save handler compares the choice against it
     * and passes it to the move as "oldLocation".
     */
    private String m_startingLocation = null;

    /**
     * One spinner entry: location is the path that gets stored, freelocation is the path queried
     * for free space, and custom marks the user-editable entry.
     */
    public class Location
    {
        public boolean custom = false;
        public String location = "";
        public String name = "";
        public String freelocation = "";

        /**
         * ArrayAdapter shows each entry through toString, so the spinner displays name.
         */
        public String toString()
        {
            return name;
        }

        /**
         * Formats the free bytes under freelocation as gigabytes with at most one decimal, e.g.
         * 5,905,580,032 / 1,073,741,824 gives "5.5". Any failure, such as an unusable path, is
         * logged and returns the invalid-path text instead.
         */
        public String getFree()
        {
            try
            {
                StatFs statFs = new StatFs(freelocation);
                long value = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();

                NumberFormat formatter = new DecimalFormat("#########.#");
                // Dividing as a double keeps fractional gigabytes; the int product 1024^3 =
                // 1,073,741,824 still fits in an int.
                String formatValue = formatter.format((double) value / (1024 * 1024 * 1024));

                return getResources().getString(com.bravazo.sharedlibrary.R.string.storage_gb_free, formatValue);
            }
            catch (Throwable e)
            {
                Bravazo.log("", e);
                return getResources().getString(com.bravazo.sharedlibrary.R.string.error_invalid_path);
            }

        }
        /**
         * Gives the same byte count as getFree, but raw and without a catch, so a bad path throws
         * to the caller.
         */
        public long getFreeSpace()
        {
            StatFs statFs = new StatFs(freelocation);
            long value = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();

            return (value);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadlocation);
        setTitle(R.string.downloadLocation);
        // The custom path field stays hidden until the custom entry is selected.
        findViewById(R.id.custom).setVisibility(View.GONE);
        SDKHelper.homeUp(this);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                finish();
            }
        });
        List<Location> values = new ArrayList<Location>();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        m_startingLocation = SDKHelper.getDataDirectoryProperty(this);
        int index = 0;

        File[] locations = SDKHelper.getExternalFilesDirs(this);
        for (File file : locations)
        {
            if (file != null)
            {
                // Cuts the path just after the slash before "/Android/data", leaving the volume
                // root, e.g. "/storage/emulated/0/Android/data/pkg/files" becomes
                // "/storage/emulated/0/". If the marker is absent, indexOf gives -1 and the result
                // is an empty string.
                String path = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
                Location location = new Location();
                location.custom = false;
                location.location  = path;
                location.freelocation  = path;
                location.name  = LoadLocalAlbums.labelForStorageVolume(this, path) + " (" + location.getFree() + ")";
                values.add(location);
            }
        }
        // Finds the first root that prefixes the current location. index stops at that entry, or
        // reaches values.size() when none matches, which is exactly where the custom entry is
        // appended.
        boolean found = false;
        for (Location l : values)
        {
            if (m_startingLocation.startsWith(l.location))
            {
                found = true;
                break;
            }
            index++;
        }

        // the custom entry is only offered when the current location is not a known volume
        if (!found)
        {
            // The custom entry starts with the current location; its freelocation stays empty
            // until save fills it, and its name has no free-space suffix.
            Location location = new Location();
            location.custom = true;
            location.location  = m_startingLocation;
            location.name  = LoadLocalAlbums.labelForStorageVolume(this, m_startingLocation);
            values.add(location);

            location.location  = m_startingLocation;
        }

        ArrayAdapter<Location> adapter = new ArrayAdapter<Location>(this, R.layout.textview, values);
        final Spinner spinner = findViewById(R.id.locations);
        spinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Indexing values works because the adapter was built on this same list.
                Location location = values.get(i);
                if (location.custom)
                {
                    EditText custom = findViewById(R.id.custom);
                    custom.setText(location.location);
                    custom.setVisibility(View.VISIBLE);
                }
                else
                    findViewById(R.id.custom).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        // Preselects the current location; since the listener is already attached, choosing the
        // custom entry also reveals its text field.
        spinner.setSelection(index);
        if (SDKHelper.isTV(this))
            spinner.setBackgroundDrawable(getResources().getDrawable(R.drawable.focused));

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Location l = (Location) spinner.getSelectedItem();
                if (l.custom)
                {
                    EditText custom = findViewById(R.id.custom);
                    // Custom text is trimmed and given a trailing slash so it matches the
                    // volume-root form, e.g. " /mnt/usb " becomes "/mnt/usb/". freelocation is
                    // filled in here because custom entries start with it empty.
                    l.location = custom.getText().toString();
                    l.location = l.location.trim();
                    if (!l.location.endsWith("/"))
                        l.location += "/";
                    l.freelocation = l.location;
                }

                // An unchanged choice just closes the screen, with no checks and no move.
                if (l.location.equals(m_startingLocation))
                {
                    finish();
                    return;
                }

                // mkdirs failures are only printed; the existence check below decides whether to
                // continue.
                try
                {
                    File dir = new File(l.freelocation);
                    if (!dir.exists())
                        dir.mkdirs();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }

                if (!(new File(l.freelocation).exists()))
                {
                    MaterialDialog dialog = new MaterialDialog.Builder(DownloadLocationActivity.this).title(R.string.title_error).content(getResources().getString(com.bravazo.sharedlibrary.R.string.location_not_exist)).positiveText(R.string.dialog_ok).positiveFocus(true).build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                    return;
                }

                // Writability is tested on the app's folder under Android/data on the chosen root,
                // created first, rather than on the root itself.
                File dirCheckWrite = new File(l.freelocation + "/Android/data/com.bravazo." + Constants.LOG_TAG);
                dirCheckWrite.mkdirs();

                if (!dirCheckWrite.canWrite())
                {
                    MaterialDialog dialog = new MaterialDialog.Builder(DownloadLocationActivity.this).title(R.string.title_error).content(getResources().getString(com.bravazo.sharedlibrary.R.string.location_no_write)).positiveText(R.string.dialog_ok).positiveFocus(true).build();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                    dialog.show();
                    return;
                }

                // Sync statistics are stored per user; with no current user the key suffix is
                // empty.
                String user = prefs.getString("currentUser", null);
                if (user == null)
                    user = "";
                long  syncDate = prefs.getLong("SyncDate" + user, 0);
                long  thumbSize = prefs.getLong("SyncThumbSize" + user, 0);
                long  printSize = prefs.getLong("SyncPrintSize" + user, 0);

                // A syncDate of 0 means no sync has been recorded, so the space check is skipped.
                if (syncDate != 0)
                {
                    // Example: 3072 MiB free minus 1536 MiB of thumbnails and 819 MiB of prints
                    // leaves about 717 MiB, under the 1000 MiB margin, so the no-space error is
                    // shown.
                    long free = l.getFreeSpace();

                    //so move out at least 1G
                    if (free - thumbSize - printSize < 1000L * 1024L * 1024L)
                    {
                        MaterialDialog dialog = new MaterialDialog.Builder(DownloadLocationActivity.this).title(R.string.title_error).content(getResources().getString(com.bravazo.sharedlibrary.R.string.location_no_space)).positiveText(R.string.dialog_ok).positiveFocus(true).build();
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                        dialog.show();
                        return;
                    }
                }
                // The old files folder is the starting location, plus the prefix SDKHelper gives
                // for it, plus LOG_TAG and "/files/".
                String oldDir = SDKHelper.getStorageLocationPrefix(m_startingLocation);
                File oldLocation = new File(m_startingLocation + oldDir + Constants.LOG_TAG + "/files/");
                // With nothing to move, the new location is saved without asking and the screen
                // closes.
                if (!oldLocation.exists())
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("storageLocation", l.location);
                    editor.apply();

                    finish();
                    return;
                }
                MaterialDialog dialog = new MaterialDialog.Builder(DownloadLocationActivity.this).title(R.string.areyousure).content(getResources().getString(com.bravazo.sharedlibrary.R.string.location_confirm, l.name)).positiveText(R.string.dialog_yes).positiveFocus(true).onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        ExoUtils.setSCache(null);
                        Intent intent = new Intent(DownloadLocationActivity.this, LocationMoveActivity.class);
                        intent.putExtra("oldLocation", m_startingLocation);
                        intent.putExtra("newLocation", l.location);
                        // Request code 98 is the one onActivityResult waits for.
                        startActivityForResult(intent, 98);
                    }
                }).negativeText(R.string.dialog_no).build();
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Closes only after a successful move; a cancelled or failed move leaves this screen open.
        if (requestCode == 98 && resultCode == RESULT_OK)
        {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static final long MB = 1024*1024;
    public static final long GB = 1024*1024*1024;

    /**
     * Dialog handed in through setProgress, kept so it can be dismissed later.
     */
    private MaterialDialog m_progressDialog = null;

    /**
     * Dismiss errors are only printed, and the field is cleared either way, so a second call does
     * nothing.
     */
    public void stopProgress()
    {
        if (m_progressDialog != null)
        {
            try
            {
                m_progressDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }

    public void setProgress(MaterialDialog dialog)
    {
        m_progressDialog = dialog;
    }
    
    @Override
    protected void onPause()
    {
        // Dismissing here keeps no progress dialog showing while the activity is paused.
        stopProgress();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return (true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the "mount" command, reads its output with errors merged in, and collects the paths of
     * read-write vold volumes. A failed command is logged and leaves an empty output, which yields
     * an empty set.
     */
    public static HashSet<String> getExternalMounts()
    {
        HashSet<String> mounts = new HashSet<String>();
        // Case-insensitive; a line must contain "vold", then one of the listed file systems, then
        // "rw", in that order.
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String s = "";
        try
        {
            final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1)
            {
                s = s + new String(buffer, 0, read);
            }
            is.close();
            // Waits for the process only after its output has been read to the end.
            process.waitFor();
        }
        catch (Exception e)
        {
            Bravazo.log("", e);
        }

        try
        {
            for (String line: s.split("\n"))
            {
                // Lines mentioning "asec" are skipped even when they match the pattern.
                if (!line.toLowerCase(Locale.US).contains("asec"))
                {
                    if (line.matches(reg))
                    {
                        // Keeps each token that starts with "/" and has no "vold" in it, e.g.
                        // "/dev/block/vold/179:1 /mnt/sdcard vfat rw" yields only "/mnt/sdcard";
                        // the set drops duplicates.
                        String[] parts = line.split(" ");
                        for (String part : parts)
                        {
                            if (part.startsWith("/"))
                                if (!part.toLowerCase(Locale.US).contains("vold"))
                                    mounts.add(part);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            Bravazo.log("", e);
        }
        return mounts;
    }


	/**
	 * Pads the main layout by the "calibrate" preference on every side, with extra top padding of
	 * 8 scaled units on TV; e.g. calibrate 10 gives 10 on the left, right and bottom and 10 plus
	 * the TV padding on top.
	 */
	@Override
	protected void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		View view = findViewById(R.id.mainLayout);
		if (view != null)
		{
			int calibrate = prefs.getInt("calibrate", 0);
			int tvPadding = 0;
			if (SDKHelper.isTV(this))
				tvPadding = SDKHelper.scaleToDPI(this, 8);

			view.setPadding(calibrate, calibrate + tvPadding, calibrate, calibrate);
		}
		super.onResume();

	}
}
