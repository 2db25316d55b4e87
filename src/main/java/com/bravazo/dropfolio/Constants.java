/*
 * Holds the app-wide settings the rest of the app reads: build flags, device checks worked out
 * from Build fields when the class loads, preference and intent keys, request and result codes,
 * sizes and limits. Helpers sit beside them. One pair works out how much cache space to reserve
 * from the device type, a slideshow's item count and the disable_cache preference. Others show
 * toasts and OK dialogs while swallowing any Throwable, or open a chooser to send logs. The last
 * set up Dropbox SDK calls that can be sent to another host named by a system property. The static
 * block copies selected values into SharedConstants once, when this class is first initialized.
 */
package com.bravazo.dropfolio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Constants
    {
    public static final String PACKAGE = "com.bravazo.dropfolio";
    public static final    int    MIN_JOB_SCHEDULER = 24;

    public static final boolean AMAZON_STORE = false;
    /**
     * Compares Build.MANUFACTURER exactly and case-sensitively; equals is called on the literal,
     * so a null manufacturer gives false instead of throwing.
     */
    public static final boolean AMAZON        = "Amazon".equals(android.os.Build.MANUFACTURER);
    /**
     * With AMAZON_STORE false this always equals AMAZON; the FIRE_PHONE, TV and NO_GIF flags below
     * build on it.
     */
    public static final boolean AMAZON_DEVICE = AMAZON && !AMAZON_STORE;
    public static final boolean AMAZON_DEVICE_FIREOS5 = "Amazon" .equals(Build.MANUFACTURER);
    public static final boolean AMAZON_FIRE_PHONE = AMAZON_DEVICE && "SD4930UR".equals(Build.MODEL);
    /**
     * Build.MODEL is checked for null first so startsWith is never called on null; the other model
     * checks call equals on a literal, which already handles null.
     */
    public static final boolean AMAZON_TV     = AMAZON_DEVICE && Build.MODEL != null && Build.MODEL.startsWith("AFT");
    public static final boolean AMAZON_NO_GIF = AMAZON_DEVICE && "KFARWI".equals(Build.MODEL);
    /**
     * True only when Build.MODEL is exactly one of the two listed strings.
     */
    public static final boolean WINDOWS       = "Subsystem for Android(TM)".equals(Build.MODEL) || "Subsystem for Android".equals(Build.MODEL);

    /**
     * These flags are not final, so they can change at run time, but the static block copies
     * DEBUG_NEWACCOUNT, DEBUG_HTTP and DEBUG_EMAIL into SharedConstants only once; later changes
     * here do not reach those copies.
     */
    public static          boolean DEBUG               = false;
    public static          boolean DEBUG_NEWACCOUNT    = false;
    public static          boolean DEBUG_HTTP          = false;
    public static          boolean DEBUG_EMAIL         = false;
    public static          boolean POOL_BITMAPS        = false;
    public static          boolean FORCE_DEBUG         = false;

    public static final boolean SCREENSPACE           = false;
    public static final String  LOG_TAG               = "dropfolio";

    public static       int     MAX_ALBUM_SIZE        = 5000;
    public static final int     FREE_IMAGES           = 40;

    /**
     * 1,468,006,400 bytes = 1400 MiB kept free on TV devices; willItemsFitInCache also subtracts
     * it before halving.
     */
    public static       long    TV_RESERVE_FREE_SPACE = 1468006400;
    /**
     * 1,610,612,736 bytes = 1.5 GiB kept free on phones.
     */
    private static final long    PHONE_RESERVE_FREE_SPACE = 1610612736L;

    public static final long    SYNC_DELAY_AC         = 40000;
    public static       long    FREE_SPACE_GC_SIZE = 1440000;
    public static final int ASYNC_THREADPOOL_SIZE = 10;

    public static final String  PROPERTY_ACCOUNTTYPE = "AccountType";
    public static final String  PROPERTY_ALBUM = "album";
    public static final String  PROPERTY_IMAGE = "image";
    public static final String  PROPERTY_INFO = "info";
    public static final String  PROPERTY_ACCOUNT = "account";
    public static final String  PROPERTY_SELECTION = "selection";
    public static final String  PROPERTY_CASTING = "casting";
    public static final String  PROPERTY_COMMENTS = "comments";
    public static final String  PROPERTY_STATS = "stats";
    public static final String  PROPERTY_MINITOKEN = "miniToken";
    public static final String  PROPERTY_SYNCTOGGLE = "syncToggle";
    public static final String  PROPERTY_PASSWORDHASH    = "PasswordHash";
    public static final String  PROPERTY_SESSIONID    = "Session.Id";
    public static final String  PROPERTY_FILESIZELIMIT    = "FileSizeLimit";
    public static final String  PROPERTY_SYNCGROUPS="syncGroups";
    public static final String  PROPERTY_SYNCCONTACTS="syncContacts";
    public static final String  PROPERTY_SYNCALBUMS="syncAlbums";
    public static final String  PROPERTY_SYNCCATEGORIES="syncCategories";

    public static final String  BETAAPI              = "apis.live.net";
    public static final String  USERAGENT         = "com.bravazo.dropfolio/1.0";
    public static final String  STARTING          = "";

    public static final String  THUMBNAIL_EXT         = "-Ti";
    public static final int     THUMBNAIL_SIZE        = 180;
    public static final int THUMBNAIL_GAP = 2;

    public static final int     ACTIVITY_LOGIN       = 201;
    public static final int     ACTIVITY_SETTINGS    = 202;
    public static final int     ACTIVITY_UPLOAD    = 203;
    public static final int     ACTIVITY_CREATE    = 204;
    public static final int     ACTIVITY_DOWNLOADSETTINGS = 205;
    public static final int     ACTIVITY_SELECT = 206;

    public static final boolean NOOK                  = false;
    public static final boolean BLACKBERRY                  = false;
    public static final boolean FREE_VERSION          = false;
    /**
     * True as long as FREE_VERSION stays false.
     */
    public static final boolean ENABLE_TV_LOGIN       = !FREE_VERSION;
    public static final boolean ENABLE_LOCAL_PHOTOS       = true;
    public static final boolean CAST_DISABLED         = false;
    public static final boolean TRANSPARENT_SYSTEM = false;

    public static int           WHATS_NEW_VERSION     = 585;

    /**
     * Only TV devices are checked; on any other device the result is always true. Each item is
     * budgeted at 420 KiB against half the space left after TV_RESERVE_FREE_SPACE. Example: count
     * 1000 needs 430,080,000 bytes; with availableSpace 4,000,000,000 the budget is (4,000,000,000
     * − 1,468,006,400) / 2 = 1,265,996,800, so the items fit. When availableSpace is below the
     * reserve the budget is negative, and even a count of 0 does not fit.
     */
    public static boolean willItemsFitInCache(final Context context, final long count, final long availableSpace)
        {
        boolean fitInCache = true;
        if (SDKHelper.isTV(context))
            {
            // 420 * 1024 = 430,080 is int arithmetic, but multiplying by the long count makes the
            // product long, so large counts do not overflow int.
            if ((420 * 1024 * count > ((availableSpace - TV_RESERVE_FREE_SPACE) / 2)))
                {
                Bravazo.log("items will not fit into cache: " + count + " in " + ((availableSpace - TV_RESERVE_FREE_SPACE) / 2));
                fitInCache = false;
                }
            else
                Bravazo.log("items will fit in cache: " + count + " in " + ((availableSpace - TV_RESERVE_FREE_SPACE) / 2));
            }
        return fitInCache;
        }

    /**
     * Returns the bytes to keep free. Long.MAX_VALUE comes back in two cases: a GalleryActivity in
     * slideshow whose pager item count fails willItemsFitInCache, or the disable_cache preference
     * set to true. Otherwise the TV or phone reserve is returned. A negative availableSpace skips
     * the slideshow check.
     */
    public static long getReserveSpace(final Context context, final long availableSpace)
        {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (context instanceof GalleryActivity && availableSpace >= 0   )
            {
            final GalleryActivity gallery = (GalleryActivity) context;
            // getGallery() can be null, so it is checked before its pager adapter is reached.
            if (gallery.isSlideshow() && gallery.getGallery() != null)
                {
                if (!Constants.willItemsFitInCache(context, gallery.getGallery().getGalleryPagerAdapter().getCount(), availableSpace))
                    return Long.MAX_VALUE;
                }
            }
        if (settings.getBoolean("disable_cache", false))
            return Long.MAX_VALUE;
        return SDKHelper.isTV(context) ? TV_RESERVE_FREE_SPACE : PHONE_RESERVE_FREE_SPACE;
        }

    public static long getReserveSpace(final Context context)
        {
        // Passing -1 skips the slideshow check in the two-argument form, because that check needs
        // a real free-space figure.
        return getReserveSpace(context, -1);
        }

    public static int DURATION_ERROR = Toast.LENGTH_LONG;
    /**
     * Result codes, all distinct: 0xe19a to 0xe19f with 0xe19e unused here, plus 0xe18f.
     */
    public static int RESULT_NEWACCOUNT =0xe19a;
    public static int RESULT_UPLOADED =0xe19b;
    public static int RESULT_CREATED =0xe19c;
    public static int RESULT_REFRESH =0xe19d;
    public static int RESULT_LIGHT_REFRESH =0xe19f;
    public static int RESULT_CASCADING_REFRESH =0xe18f;

    /**
     * Any Throwable from building or showing the toast is printed and dropped, so callers never
     * see a failure.
     */
    public static void showError(final Context context, int messageId, int duration)
        {
        try
            {
            Toast.makeText(context, messageId, duration).show();
            }
        catch (Throwable t)
            {
            t.printStackTrace();
            }
        }

    public static void showOKDialog(final Context context, int titleId, int messageId, final String instance)
        {
        showOKDialog(context, titleId, messageId, null, instance);
        }

    public static void showOKDialog(final Context context, int titleId, int messageId)
        {
        showOKDialog(context, titleId, messageId, null, null);
        }

    /**
     * Shows a one-button dialog built from string resources; a non-null instance string is added
     * after a blank line. Any failure, including resource lookup or show, is printed and not
     * rethrown.
     */
    public static void showOKDialog(final Context context, int titleId, int messageId, final DialogInterface.OnClickListener listener, final String instance)
        {
        try
            {
            // The JSON error message is swapped for the internet error message whenever SDKHelper
            // reports no connection.
            if (messageId == R.string.error_json && !SDKHelper.isConnected(context))
                messageId = R.string.error_internet;
            String message = context.getResources().getString(messageId);
            if (instance != null)
                message += "\n\n" + instance;
            MaterialDialog dialog = new MaterialDialog.Builder(context)
                    .title(titleId)
                    .content(message)
                    .positiveText(R.string.dialog_ok)
                    .positiveFocus(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which)
                            {
                            // The listener is optional; when present it receives the dialog and
                            // the fixed which value 1.
                            if (listener != null)
                                listener.onClick(dialog, 1);
                            }
                        })
                    .build();

            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
            dialog.show();
            }
        catch (Throwable t)
            {
            t.printStackTrace();
            }
        }

    /**
     * The file argument goes in as the body text, not as an attachment, and recipient and subject
     * are fixed.
     */
    public static void sendEmail(final Context context, final String file)
        {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]
          { "help@support.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "dFolio Logs");
        intent.putExtra(Intent.EXTRA_TEXT, file);
        context.startActivity(Intent.createChooser(intent, "Send mail..."));
        }

    /**
     * Returns (1000 * 60) * 12 * 60 = 43,200,000 ms, which is 12 hours, for every value of mins.
     */
    public static long getFrequency(int mins)
        {
        long ret = (1000 * 60) * 12 * 60;
        return ret;
        }

    // Mirror the app configuration into the shared library
    static
        {
        // Static initializers run in source order, so every field this block reads is already set,
        // while CLIENT_ID and DROPBOX_HOST below are set only after it. DEBUG and DEBUG_BUILD are
        // set to false directly instead of being copied.
        SharedConstants.DEBUG = false;
        SharedConstants.DEBUG_NEWACCOUNT = DEBUG_NEWACCOUNT;
        SharedConstants.DEBUG_HTTP = DEBUG_HTTP;
        SharedConstants.DEBUG_EMAIL = DEBUG_EMAIL;
        SharedConstants.DEBUG_BUILD = false;
        SharedConstants.LOG_TAG = LOG_TAG;
        SharedConstants.PACKAGE = PACKAGE;
        SharedConstants.USERAGENT = USERAGENT;
        SharedConstants.AMAZON = AMAZON;
        SharedConstants.AMAZON_DEVICE = AMAZON_DEVICE;
        SharedConstants.AMAZON_DEVICE_FIREOS5 = AMAZON_DEVICE_FIREOS5;
        SharedConstants.AMAZON_FIRE_PHONE = AMAZON_FIRE_PHONE;
        SharedConstants.AMAZON_TV = AMAZON_TV;
        SharedConstants.AMAZON_NO_GIF = AMAZON_NO_GIF;
        SharedConstants.AMAZON_STORE = AMAZON_STORE;
        SharedConstants.GOOGLE_PLAY_REVIEW_SHORT = "http://bit.ly/3ThgN1K";
        SharedConstants.GOOGLE_PLAY_REVIEW_LONG = "https://play.google.com/store/apps/details?id=com.bravazo.dropfolio";
        SharedConstants.AMAZON_REVIEW_SHORT = "https://amzn.to/3FpcImu";
        SharedConstants.AMAZON_REVIEW_LONG = "https://www.amazon.com/review/create-review/ref=cm_cr_arp_d_wr_but_lft?ie=UTF8&channel=reviews-product&asin=B00ANATEVI";
        SharedConstants.FAQ_PACKAGE_NAME = PACKAGE;
        SharedConstants.FAQ_CLASS_NAME = "com.bravazo.dropfolio.SettingsPurchaseFAQActivity";
        }

    public static String CLIENT_ID = SystemUtils.de("b64:DAULTwscCkVEVwQeQB5V");

    /**
     * Where the Dropbox calls go: null for Dropbox itself, or the "host:port" of a Dropbox stand-in on
     * this machine (the system property dropfolio.dropbox; runs and tests here set it).
     */
    public static String DROPBOX_HOST = System.getProperty("dropfolio.dropbox");

    /** A Dropbox URL (www, api or content host), sent to DROPBOX_HOST when that is set. */
    public static String dropboxUrl(String url)
        {
        // With no override the URL is returned untouched.
        if (DROPBOX_HOST == null)
            return url;
        return url.replaceFirst("^https://(www\\.dropbox\\.com|api\\.dropboxapi\\.com|content\\.dropboxapi\\.com)/", "https://" + DROPBOX_HOST + "/");
        }

    /**
     * The SDK's request config. With DROPBOX_HOST set, its requests go there and trust the system's
     * certificates instead of the SDK's own Dropbox roots.
     */
    public static DbxRequestConfig dropboxConfig(String clientIdentifier)
        {
        // Without an override the SDK's default requestor and settings are used.
        if (DROPBOX_HOST == null)
            return new DbxRequestConfig(clientIdentifier);
        // An anonymous StandardHttpRequestor subclass hooks two points of every request: the URL
        // just before the connection is prepared, and the HTTPS connection setup.
        return DbxRequestConfig.newBuilder(clientIdentifier).withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE)
            {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException
                {
                // Every request URL, for the api, content or www host alike, goes through
                // dropboxUrl before super opens the connection.
                return super.prepRequest(dropboxUrl(url), headers, streaming);
                }

            @Override
            protected void configureConnection(HttpsURLConnection connection)
                {
                // This override does not call super, so the only socket setup the connection gets
                // is the JVM's default factory set here.
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                }
            }).build();
        }

    public static boolean SMUGMUG_PRETTY     = false;
    public static boolean SMUGMUG_EMPTYALBUMS= true;
    }
