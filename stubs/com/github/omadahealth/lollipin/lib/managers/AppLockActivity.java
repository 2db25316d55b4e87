/*
 * Stand-in for com.github.omadahealth:lollipin (AppLockActivity), which no registry serves: the
 * keypad screen that sets a new PIN (type 0, asked twice) or unlocks the app with it (type 4).
 * Its layout is the app's res/layout/activity_pin_code.xml; the keys carry the ids pinned in
 * res/values/pin_ids.xml.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.dropfolio.R;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;

/**
 * Keypad screen. Subclasses say what a right or wrong PIN and the "forgot" link do besides the
 * lock's own handling.
 */
public abstract class AppLockActivity extends PinCompatActivity
{
	private static final int PIN_LENGTH = 4;
	private static final int[] DIGIT_KEYS = {
		R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2, R.id.pin_code_button_3,
		R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6, R.id.pin_code_button_7,
		R.id.pin_code_button_8, R.id.pin_code_button_9
	};

	protected TextView mForgotTextView;
	private TextView mStepTextView;
	private TextView mDotsTextView;
	private int mType = AppLock.UNLOCK_PIN;
	private int mAttempts = 1;
	private String mPinCode = "";
	private String mFirstPin = null;

	/** Called with the attempt count when an entered PIN is wrong (or a new PIN's two entries differ). */
	public abstract void onPinFailure(int attempts);

	/** Called with the attempt count when the PIN was set or the app unlocked. */
	public abstract void onPinSuccess(int attempts);

	/** Called when the "forgot" link is tapped. */
	public abstract void showForgotDialog();

	/** The keypad's current type: AppLock.ENABLE_PINLOCK, AppLock.CONFIRM_PIN or AppLock.UNLOCK_PIN. */
	public int getType()
	{
		return mType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_code);
		mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
		mStepTextView = (TextView) findViewById(R.id.pin_code_step_textview);
		mDotsTextView = (TextView) findViewById(R.id.pin_code_dots);
		mForgotTextView = (TextView) findViewById(R.id.pin_code_forgot_textview);
		mForgotTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showForgotDialog();
			}
		});
		for (int i = 0; i < DIGIT_KEYS.length; i++)
		{
			final String digit = String.valueOf(i);
			findViewById(DIGIT_KEYS[i]).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onDigit(digit);
				}
			});
		}
		findViewById(R.id.pin_code_button_clear).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (mPinCode.length() > 0)
					setPinCode(mPinCode.substring(0, mPinCode.length() - 1));
			}
		});
		AppLock appLock = LockManager.getInstance().getAppLock();
		if (appLock != null && appLock.getLogoId() != 0)
		{
			ImageView logo = (ImageView) findViewById(R.id.iconImage);
			logo.setImageResource(appLock.getLogoId());
			logo.setVisibility(View.VISIBLE);
		}
		showStep(null);
		setPinCode("");
	}

	@Override
	public void onBackPressed()
	{
		// The unlock keypad can't be dismissed: back leaves the app, which stays locked.
		if (mType == AppLock.UNLOCK_PIN)
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}

	private void onDigit(String digit)
	{
		if (mPinCode.length() >= PIN_LENGTH)
			return;
		setPinCode(mPinCode + digit);
		if (mPinCode.length() == PIN_LENGTH)
			onPinEntered(mPinCode);
	}

	private void onPinEntered(String pin)
	{
		setPinCode("");
		switch (mType)
		{
			case AppLock.ENABLE_PINLOCK:
				mFirstPin = pin;
				mType = AppLock.CONFIRM_PIN;
				showStep(null);
				break;
			case AppLock.CONFIRM_PIN:
				if (pin.equals(mFirstPin))
				{
					AppLock.setPasscode(this, pin);
					succeed();
				}
				else
				{
					mFirstPin = null;
					mType = AppLock.ENABLE_PINLOCK;
					showStep("The PINs don't match. Try again.");
					onPinFailure(mAttempts++);
				}
				break;
			default:
				if (AppLock.checkPasscode(this, pin))
				{
					succeed();
				}
				else
				{
					showStep("Wrong PIN. Try again.");
					onPinFailure(mAttempts++);
				}
				break;
		}
	}

	private void succeed()
	{
		AppLock.writeLastActiveMillis(this);
		setResult(RESULT_OK);
		onPinSuccess(mAttempts);
		finish();
	}

	private void showStep(String error)
	{
		String step;
		if (mType == AppLock.ENABLE_PINLOCK)
			step = "Choose a PIN";
		else if (mType == AppLock.CONFIRM_PIN)
			step = "Enter the PIN again";
		else
			step = "Enter your PIN";
		mStepTextView.setText(error != null ? error + "\n" + step : step);
	}

	private void setPinCode(String pin)
	{
		mPinCode = pin;
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < PIN_LENGTH; i++)
			dots.append(i < pin.length() ? '\u25CF' : '\u25CB');
		mDotsTextView.setText(dots);
	}
}
