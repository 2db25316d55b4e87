package com.bravazo.dropfolio;

import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.dropfolio.operations.Bravazo;

/**
 * Sign-in on a TV: LoginTVAsyncTask asks the device-code relay (DEVICE_URL) for a code, which the
 * user enters on another device; the sign-in then finishes through AltLoginActivity.LoginTask.
 */
public class TVLoginActivity extends SnapCompatLockActivity implements IProgress
{
	/**
	 * The device-code relay. A placeholder host: the relay is not rebuilt here; point this at a
	 * stand-in to run the flow.
	 */
	public static String DEVICE_URL = "https://device.app-vendor.example/device";

	private MaterialDialog m_progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// SKELETON: the code layout, a progress dialog, then new LoginTVAsyncTask(this).execute().
	}

	/**
	 * Shows the code from the relay's JSON answer and waits for the sign-in.
	 */
	public void displayDeviceCode(String json)
	{
		throw new UnsupportedOperationException("SKELETON");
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
