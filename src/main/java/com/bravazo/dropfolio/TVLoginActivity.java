package com.bravazo.dropfolio;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;
import com.bravazo.dropfolio.tasks.LoginTVAsyncTask;
import com.bravazo.sharedlibrary.HttpUtils;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Sign-in on a TV: LoginTVAsyncTask asks the device-code relay (DEVICE_URL) for a code, which the
 * user enters on another device at the address shown; this screen then asks the relay every
 * "interval" seconds whether the sign-in was allowed, and finishes it through
 * AltLoginActivity.LoginTask with the authorization code the relay hands back.
 */
public class TVLoginActivity extends SnapCompatLockActivity implements IProgress
{
	/**
	 * The device-code relay: POST starts a sign-in, GET ?device_code=… tells how it stands. With
	 * a Dropbox stand-in set (Constants.DROPBOX_HOST), its /device route; otherwise a placeholder
	 * host, the relay not being rebuilt here.
	 */
	public static String DEVICE_URL = Constants.DROPBOX_HOST == null ? "https://device.app-vendor.example/device" : "https://" + Constants.DROPBOX_HOST + "/device";

	private MaterialDialog	m_progressDialog = null;
	private final Handler	m_handler = new Handler(Looper.getMainLooper());
	private String			m_deviceCode = null;
	private long			m_interval = 5000L;
	private long			m_expires = 0;
	private boolean			m_done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tvlogin);
		SDKHelper.homeUp(this);
		setTitle(R.string.connect);
		setProgress(MyProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading), true, false));
		new LoginTVAsyncTask(this).execute();
	}

	/**
	 * Shows the code from the relay's JSON answer and waits for the sign-in.
	 */
	public void displayDeviceCode(String json)
	{
		try
		{
			JSONObject device = new JSONObject(json);
			m_deviceCode = device.getString("device_code");
			String url = device.optString("verification_url", device.optString("url"));
			m_interval = Math.max(1, device.optLong("interval", 5)) * 1000L;
			m_expires = System.currentTimeMillis() + device.optLong("expires_in", 600) * 1000L;
			((TextView) findViewById(R.id.url)).setText(url);
			((TextView) findViewById(R.id.code)).setText(device.getString("user_code"));
			findViewById(R.id.codeLayout).setVisibility(View.VISIBLE);
			schedulePoll();
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
			fail(getString(R.string.error_unexpected));
		}
	}

	private void schedulePoll()
	{
		m_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (!m_done && !isFinishing())
					new PollTask().execute();
			}
		}, m_interval);
	}

	/**
	 * Asks the relay how the sign-in stands: "pending", "authorized" with the code, or "denied".
	 */
	private class PollTask extends AsyncTask<Object, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Object... params)
		{
			Request request = new Request.Builder().url(DEVICE_URL + "?device_code=" + Uri.encode(m_deviceCode)).build();
			try (Response response = HttpUtils.client.newCall(request).execute())
			{
				return new JSONObject(response.body().string());
			}
			catch (Throwable t)
			{
				// A failed poll is tried again at the next interval.
				Bravazo.log("", t);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject state)
		{
			if (m_done || isFinishing())
				return;
			String status = state == null ? "pending" : state.optString("status");
			if ("authorized".equals(status))
			{
				m_done = true;
				setProgress(MyProgressDialog.show(TVLoginActivity.this, getString(R.string.app_name), getString(R.string.loading), true, false));
				// The code is handed over as the redirect of a sign-in would bring it.
				new AltLoginActivity.LoginTask(TVLoginActivity.this, "dropfolio://auth?code=" + Uri.encode(state.optString("code")), true).execute();
			}
			else if ("pending".equals(status) && System.currentTimeMillis() < m_expires)
			{
				schedulePoll();
			}
			else if ("denied".equals(status))
			{
				fail(getString(R.string.must_allow));
			}
			else
			{
				// Run out of time, or the relay no longer knows the code.
				fail(getString(R.string.tv_code_expired));
			}
		}
	}

	/**
	 * Tells the user the sign-in did not happen and closes the screen.
	 */
	private void fail(String message)
	{
		m_done = true;
		stopProgress();
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.connect)
				.content(message)
				.positiveText(R.string.dialog_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						finish();
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				})
				.positiveFocus(true)
				.build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		m_done = true;
		m_handler.removeCallbacksAndMessages(null);
		stopProgress();
		super.onDestroy();
	}

	@Override
	public void setProgress(MaterialDialog dialog)
	{
		m_progressDialog = dialog;
	}

	@Override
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
				Bravazo.log("", e);
			}
			m_progressDialog = null;
		}
	}
}
