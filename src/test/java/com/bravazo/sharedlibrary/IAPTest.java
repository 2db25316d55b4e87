/*
 * Covers the trial and entitlement rules of IAP and the status line IAPActivity shows, a store
 * purchase that starts but never completes, a paid store supplied by the PaidStore shadow, a
 * licence server refusing registration, the ReviewUtils prompt threshold, and the purchase FAQ
 * row. Trial state follows app_first_login in the default preferences, which firstLogin rewrites,
 * so each trial test sets it before asking IAP anything.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bravazo.dropfolio.SettingsPurchaseFAQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import standin.LicenseServerStandIn;

/** The trial, the purchase state from the store, the licence server's refusal, and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class IAPTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** Logs in (the trial starts) daysAgo days ago, as the first run records it. */
	private void firstLogin(long daysAgo)
	{
		// The value is epoch milliseconds daysAgo days before now; idling the main looper runs
		// anything posted in response to the change.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong("app_first_login", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)).commit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** IAP.show from an activity, and the purchase screen it opens, as the user sees it. */
	private IAPActivity showPaywall()
	{
		// IAP.show needs an activity to start from. Robolectric records the intent it starts
		// instead of launching it, and the test then builds IAPActivity from that intent.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAP.show(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(IAPActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(IAPActivity.class, intent).setup().get();
	}

	private String state(IAPActivity paywall)
	{
		return ((TextView)paywall.findViewById(R.id.iap_state)).getText().toString();
	}

	@Test
	public void newInstallIsInItsTrialWithEveryDayLeft()
	{
		firstLogin(0);
		// In this environment trial_days reads as 14.
		long trialDays = RemoteConfig.number("trial_days");
		assertEquals(14, trialDays);
		assertTrue(IAP.isTrial(mApp));
		assertTrue(IAP.isEntitled(mApp));
		// Logging in just now leaves slightly under 14 days, which toDays truncates to 13; the
		// paywall text shows 14, one more than the truncated value.
		assertEquals(trialDays - 1, TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(mApp)));
		assertEquals("Your free trial has 14 days left.", state(showPaywall()));

		// A login 12 days ago leaves slightly under 2 days, and the text again shows the higher
		// count.
		firstLogin(trialDays - 2);
		assertTrue(IAP.isEntitled(mApp));
		assertEquals("Your free trial has 2 days left.", state(showPaywall()));
	}

	@Test
	public void afterTrialDaysNeitherTrialNorEntitled()
	{
		// Logging in exactly trial_days ago ends the trial at the boundary, and the remaining time
		// is 0 rather than negative.
		firstLogin(RemoteConfig.number("trial_days"));
		assertFalse(IAP.isTrial(mApp));
		assertFalse(IAP.isEntitled(mApp));
		assertEquals(0, IAP.trialRemaining(mApp));

		IAPActivity paywall = showPaywall();
		assertEquals("Your free trial has ended.", state(paywall));
		// The store stand-in starts the flow and never completes it: still not entitled.
		paywall.findViewById(R.id.iap_lifetime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(IAP.isEntitled(mApp));
		assertEquals("Your free trial has ended.", state(paywall));
	}

	@Test
	@Config(shadows = PaidStore.class, instrumentedPackages = PaidStore.PACKAGE)
	public void paidIsEntitledAndNotInTrial()
	{
		// 44 days after the first login the trial is long over, so entitlement here comes only
		// from the purchase.
		firstLogin(RemoteConfig.number("trial_days") + 30);
		assertTrue(IAP.isEntitled(mApp));
		assertFalse(IAP.isTrial(mApp));
		assertTrue(IAP.isLifetime(mApp));
		assertFalse(IAP.isBusiness(mApp));
		assertEquals("You own a license. Thank you!", state(showPaywall()));
	}

	@Test
	public void licenceServerRefusalLeavesUserUnregistered() throws Exception
	{
		// Port 0 lets the system pick a free port.
		LicenseServerStandIn server = LicenseServerStandIn.start(0);
		// LICENSE_SERVER is static, so it is put back in finally even when an assertion fails, and
		// later tests see the real value.
		String real = IAP.LICENSE_SERVER;
		IAP.LICENSE_SERVER = server.getUrl();
		try
		{
			IAP.registerGooglePlay(mApp, "user@example.com");
			IAPActivity.sendLicenseData(mApp);
			// Together, the two calls reach the server twice.
			assertEquals(2, server.getRequests());

			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			assertFalse(IAP.isRegistered(activity));
			assertTrue(IAP.needsGooglePlayRegistration(activity));
			// After the refusal there is no registered email and no reported support code.
			assertNull(PreferenceManager.getDefaultSharedPreferences(mApp).getString(IAP.IAP_REGISTERED_EMAIL, null));
			assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("reported_support_code", false));
		}
		finally
		{
			IAP.LICENSE_SERVER = real;
			server.stop();
		}
	}

	@Test
	public void reviewPromptComesOnlyWhenItsScoreIsReached()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Shares continue while the score is more than 3 below PROMPT_SCORE, and no dialog may
		// appear meanwhile; if PROMPT_SCORE were 10, sharing would stop at a score of 7. The test
		// relies on the next share reaching the threshold.
		while (ReviewUtils.score(activity) + 3 < ReviewUtils.PROMPT_SCORE)
		{
			ReviewUtils.sharePhoto(activity, false);
			assertNull(ShadowDialog.getLatestDialog());
		}
		ReviewUtils.sharePhoto(activity, false);
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// At most once in its period.
		ShadowDialog.getLatestDialog().dismiss();
		// reset clears the record of the latest dialog, so a null afterwards means no new dialog
		// was shown.
		ShadowDialog.reset();
		ReviewUtils.sharePhoto(activity, false);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void purchaseFaqRowOpensItsAnswerPage()
	{
		SettingsPurchaseFAQActivity faq = Robolectric.buildActivity(SettingsPurchaseFAQActivity.class).setup().get();
		// Row 0 is the category, row 1 the one-time purchase question.
		faq.getListView().performItemClick(null, 1, 1);
		Intent page = shadowOf(faq).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://www.photoapp.example/pro", page.getDataString());
	}
}
