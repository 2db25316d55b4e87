/*
 * Shows a details screen for one image. onCreate reads a file path, an image record and an EXIF
 * record from the launching Intent. It draws a preview, blurred from API 21 and plain on older
 * systems, then fills one labelled row per field and hides each row whose value is missing or
 * cannot be parsed. Date strings are re-formatted for the device, and helper methods convert the
 * size, exposure and aperture values into readable text. onAttachedToWindow runs once the layout
 * exists and, from API 23, extends the screen under the system bars and pads the action bar and
 * the scroll area by the window insets.
 */
package com.bravazo.dropfolio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.dropfolio.data.SnapEXIF;
import com.bravazo.dropfolio.data.SnapImage;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.storage.Account;
import com.bravazo.sharedlibrary.blurry.Blurry;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InfoActivity extends SnapCompatLockActivity {
    /**
     * Bytes per megabyte (1,048,576), the divisor used by the size row.
     */
    private static final long MB = 1024 * 1024;
    /**
     * Parses both date fields of the image record; onCreate builds it with a fixed pattern and
     * zone.
     */
    private SimpleDateFormat m_dateParser = null;
    /**
     * Formats parsed dates as a medium date with a short time, in the device's default locale and
     * time zone.
     */
    private DateFormat m_formatter = null;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
		// Insets and translucent bars are handled only from API 23; older versions keep the
		// default layout below the bars.
		if (Build.VERSION.SDK_INT >= 23) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
			View mainLayout = findViewById(R.id.mainLayout);
			mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// Read here rather than in onCreate because root insets are only available once the
			// view is attached to a window.
			WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();

			View actionbarlayout = findViewById(R.id.actionbar);
			View scrollLayout = findViewById(R.id.scrollLayout);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
			FrameLayout.LayoutParams actionparms = (FrameLayout.LayoutParams) actionbarlayout.getLayoutParams();
			FrameLayout.LayoutParams scrollparms = (FrameLayout.LayoutParams) scrollLayout.getLayoutParams();
			// The action bar sits under the transparent status bar, so its content is pushed down
			// by the top inset and its height grows by the same amount; for example, a 72 px inset
			// and a 168 px toolbar give a 240 px bar.
			actionbarlayout.setPadding(0, insets.getStableInsetTop(), 0, 0);
			actionparms.height = insets.getStableInsetTop() + getResources().getDimensionPixelSize(R.dimen.toolbar_height);
			// Bottom padding keeps the last rows clear of the translucent navigation bar, and the
			// top margin starts the scrolling content just below the enlarged action bar.
			scrollLayout.setPadding(0, 0, 0, insets.getStableInsetBottom());
			scrollparms.topMargin = actionparms.height;
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		SDKHelper.setPrivateWindow(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        View mainLayout = findViewById(R.id.mainLayout);
        // User-set inset, 0 by default, applied equally to all four sides of the root layout.
        int calibrate = prefs.getInt("calibrate", 0);
        mainLayout.setPadding(calibrate, calibrate, calibrate, calibrate);
		SDKHelper.homeUp(this);
		
        Intent intent = this.getIntent();
        String filename = intent.getStringExtra("filename");
        Account account = (Account) intent.getSerializableExtra("account");
        // image and exif are read below without null checks, so the caller must supply both
        // extras; filename may be absent, which only leaves the preview empty.
        SnapImage image = (SnapImage) intent.getSerializableExtra("image");
        SnapEXIF exif = (SnapEXIF) intent.getSerializableExtra("EXIF");
        
        m_dateParser = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        // Both date rows use this pattern; text in any other shape throws ParseException, which
        // each row handles on its own.
        m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        m_formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        ImageView icon = (ImageView) findViewById(R.id.image);
		try {
			if (filename != null) {
				// A file that cannot be decoded yields null and leaves the preview blank.
				Bitmap b = BitmapFactory.decodeFile(filename);
				if (b != null) {
					// From API 21 the preview is downsampled by 8 and blurred with radius 4
					// through RenderScript; earlier versions show the bitmap unblurred.
					if (b != null && Build.VERSION.SDK_INT >= 21)
						Blurry.with(this).radius(4).sampling(8).from(b).into(SDKHelper.getRenderscript(this), icon);
					else
						icon.setImageBitmap(b);
				}
			}
		} catch (OutOfMemoryError e) {
			// An image too large to decode is dropped, leaving the preview empty instead of ending
			// the activity.
			e.printStackTrace();
		}
        // Locale-aware formatter shared by the size and aperture rows; its maximum fraction digits
        // are changed between them.
        NumberFormat nf = DecimalFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        // Each value is cast to the type this screen expects (String, Long or Integer); a value of
        // another type throws ClassCastException.
        String date = (String)image.get("date");
        String owner = (String)image.get("ownername");
        String name = (String)image.get("name");
        String desc = (String)image.get("description");
        TextView text;
        if (name != null) {
            text = (TextView)findViewById(R.id.title);
            text.setText(name);
            text.setTextSize(20);
        }
        else
        {
            View view = findViewById(R.id.titleRow);
            view.setVisibility(View.GONE);
        }
        {
            // The tags row is hidden in every case; nothing here fills it.
            View view = findViewById(R.id.tagsRow);
            view.setVisibility(View.GONE);
        }

        if (owner != null) {
            text = (TextView)findViewById(R.id.owner);
            text.setText("   by " + owner);
        }
        else
        {
            View view = findViewById(R.id.ownerRow);
            view.setVisibility(View.GONE);
        }

        {
            // The description row is likewise always hidden.
            View view = findViewById(R.id.descriptionRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.size);
        Long size = (Long)image.get("size");
        if (size != null) {
            // Above 70,000 bytes the size is shown in megabytes with up to two decimals, so
            // 1,536,000 / 1,048,576 = 1.4648 shows as "1.46 MB", while 50,000 stays "50000 bytes".
            if (size > 70000)
                text.setText(nf.format((double)size / (double)MB) + " MB");
            else
                text.setText(size + " bytes");
            
        }
        else
        {
            View view = findViewById(R.id.sizeRow);
            view.setVisibility(View.GONE);
        }

        text = (TextView)findViewById(R.id.dimensions);
        Integer width = (Integer)image.get("width");
        Integer height = (Integer)image.get("height");
        // Both dimensions are needed; if only one is present, the row is hidden.
        if (width != null && height != null)
            text.setText(width + " x " + height);
        else
        {
            View view = findViewById(R.id.dimRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.dateTaken);
        String when = (String)image.get("when_taken");
        if (when != null) {
            try {
                Date datetaken = m_dateParser.parse(when);
                text.setText(m_formatter.format(datetaken));
            } catch (ParseException e) {
                // A capture date that cannot be parsed hides its row, just as a missing one does.
                e.printStackTrace();
                View view = findViewById(R.id.dateTakenRow);
                view.setVisibility(View.GONE);
            }
        }
        else
        {
            View view = findViewById(R.id.dateTakenRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.dateModified);
        if (date != null) {
            try {
                Date datemodified = m_dateParser.parse(date);
                text.setText(m_formatter.format(datemodified));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else
        {
            View view = findViewById(R.id.dateModifiedRow);
            view.setVisibility(View.GONE);
        }

        text = (TextView)findViewById(R.id.camera);
        
        String camera = null;
        // Make and model are joined unless the model already starts with the make: make "ABC" with
        // model "ABC 10" shows "ABC 10", and with model "Z9" shows "ABC Z9". A model without a
        // make is not shown.
        if (exif.m_make != null) {
            camera = exif.m_make;
            if (exif.m_model != null) {
                if (exif.m_model.startsWith(camera))
                    camera = exif.m_model;
                else
                    camera += " " + exif.m_model;
            }
        }
        if (camera != null)
            text.setText(camera);
        else
        {
            View view = findViewById(R.id.cameraRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.exposureTime);
        if (exif.m_exposureTime != null)
            text.setText(exposureToString(exif.m_exposureTime));
        else
        {
            View view = findViewById(R.id.exposureTimeRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.iso);
        if (exif.m_ISO != null)
            text.setText(exif.m_ISO);
        else
        {
            View view = findViewById(R.id.isoRow);
            view.setVisibility(View.GONE);
        }
        
        // One decimal for the aperture, so a ratio of 2.8 shows as "f/2.8".
        nf.setMaximumFractionDigits(1);
        
        text = (TextView)findViewById(R.id.aperture);
        if (exif.m_aperture != null) {
            try {
                // Text already prefixed "f/" is shown as it is; anything else is converted, and an
                // error thrown during that hides the row.
                if (exif.m_aperture.startsWith("f/"))
                    text.setText(exif.m_aperture);
                else
                    text.setText("f/" + nf.format(convertAperatureStringValue(exif.m_aperture)));
            } catch (Throwable e) {
                View view = findViewById(R.id.apertureRow);
                view.setVisibility(View.GONE);
            }
        }
        else
        {
            View view = findViewById(R.id.apertureRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.focalLength);
        if (exif.m_focalLength != null) {
            try {
                text.setText(exif.m_focalLength);
            } catch (Throwable e) {
                View view = findViewById(R.id.focalLengthRow);
                view.setVisibility(View.GONE);
            }
        }
        else
        {
            View view = findViewById(R.id.focalLengthRow);
            view.setVisibility(View.GONE);
        }

        text = (TextView)findViewById(R.id.color);
        if (exif.m_colorSpace != null)
            text.setText(exif.m_colorSpace);
        else
        {
            View view = findViewById(R.id.colorRow);
            view.setVisibility(View.GONE);
        }
        

        text = (TextView)findViewById(R.id.icc);
        if (exif.m_iccprofile != null)
            text.setText(exif.m_iccprofile);
        else
        {
            View view = findViewById(R.id.iccRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.flash);
        if (exif.m_flash != null)
            text.setText(exif.m_flash);
        else
        {
            View view = findViewById(R.id.flashRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.hyperfocal);
        if (exif.m_hyperfocal != null)
            text.setText(exif.m_hyperfocal);
        else
        {
            View view = findViewById(R.id.hyperfocalRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.metering);
        if (exif.m_metering != null)
            text.setText(exif.m_metering);
        else
        {
            View view = findViewById(R.id.meteringRow);
            view.setVisibility(View.GONE);
        }
        
        nf.setMaximumFractionDigits(2);

        text = (TextView)findViewById(R.id.exposureBias);
        if (exif.m_exposureBiasValue != null) {
            try {
                text.setText(exif.m_exposureBiasValue);
            } catch (Throwable e) {
                View view = findViewById(R.id.exposureBiasRow);
                view.setVisibility(View.GONE);
            }
        }
        else
        {
            View view = findViewById(R.id.exposureBiasRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.program);
        if (exif.m_program != null)
            text.setText(exif.m_program);
        else
        {
            View view = findViewById(R.id.programRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.sharpness);
        if (exif.m_sharpness != null)
            text.setText(exif.m_sharpness);
        else
        {
            View view = findViewById(R.id.sharpnessRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.saturation);
        if (exif.m_saturation != null)
            text.setText(exif.m_saturation);
        else
        {
            View view = findViewById(R.id.saturationRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.software);
        if (exif.m_software != null)
            text.setText(exif.m_software);
        else
        {
            View view = findViewById(R.id.softwareRow);
            view.setVisibility(View.GONE);
        }
        
        text = (TextView)findViewById(R.id.whiteBalance);
        if (exif.m_whiteBalance != null)
            text.setText(exif.m_whiteBalance);
        else
        {
            View view = findViewById(R.id.whiteBalanceRow);
            view.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up button in the action bar closes this screen; every other item goes to the
        // superclass.
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Converts EXIF aperture text to a number. "inf" and "undef" give 0, plain numbers are parsed
     * directly, and "a/b" is divided, e.g. "56/10" gives 5.6. A part that cannot be parsed is
     * logged and counts as 0, so "x/10" gives 0. A zero denominator gives infinity or NaN rather
     * than throwing.
     */
    private float convertAperatureStringValue(String number)
    {
        float val = 0;
        int slash = number.indexOf("/");
        if (slash == -1)
        {
            try
            {
                if ("inf".equals(number) || "undef".equals(number))
                    val = 0;
                else
                    val = Float.valueOf(number).floatValue();
            } catch (NumberFormatException e) {
                Bravazo.log("", e);
            }
            return val;
        }
        String numerator = number.substring(0, slash);
        float num = 0;
        try {
            num = Float.valueOf(numerator).floatValue();
        } catch (NumberFormatException e) {
            Bravazo.log("", e);
        }
        String denominator = number.substring(slash+1);
        float denom = 0;
        try {
            denom = Float.valueOf(denominator).floatValue();
        } catch (NumberFormatException e) {
            Bravazo.log("", e);
        }
        val = num / denom;
        return val;
    }
    
    /**
     * Formats an exposure time as seconds followed by the original fraction. "1/250" gives 1 / 250
     * = 0.004, shown as "0.004s (1/250)", and "0.5" gives "0.5s (0.5)". With two space-separated
     * parts, the first is used as the seconds and the second as the fraction. Any exception
     * returns the input unchanged.
     */
    private String exposureToString(String exposure)
    {
    	try {
    		String str = null;
    		String denominator = null;
    		String[] elements = exposure.split(" ");
    		if (elements.length == 0)
    			return exposure;
    		if (elements.length == 1)
    			denominator = elements[0];
    		else
    		{
    			str = elements[0];
    			denominator = elements[1];
    		}
    		if (str == null)
    		{
		        elements = denominator.split("/");
		        if (elements.length == 0)
		            return exposure;
		        double n = 0, d = 0;
		        if (elements.length == 1)
		        {
		            n = Double.valueOf(elements[0]);
		            d = 1;
		        }
		        else
		        {
		            // Integer parsing means a fractional part such as "1.5/100" throws, and the
		            // raw text is returned instead.
		            n = Integer.valueOf(elements[0]);
		            d = Integer.valueOf(elements[1]);
		        }
		        double val = n / d;
		        // Up to five decimals with trailing zeros dropped, so 1/3 shows as 0.33333.
		        DecimalFormat df = new DecimalFormat("#.#####");
		        str = df.format(val);
    		}
    		return str + "s (" + denominator + ")";
    	} catch (Throwable e) {
    		Bravazo.log("Unable to parse exposure: " + exposure, e);
    	}
    	return exposure;
    }

}
