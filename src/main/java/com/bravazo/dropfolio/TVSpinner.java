package com.bravazo.dropfolio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

/**
 * A Spinner whose tap can run a click listener of the caller's (for example a folder picker)
 * instead of opening its own drop-down list. Spinner itself refuses setOnClickListener.
 */
public class TVSpinner extends Spinner
{
	private View.OnClickListener mMyOnClickListener = null;

	public TVSpinner(Context context)
	{
		super(context);
	}

	public TVSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * With a listener set, a tap (or D-pad center) calls it and the drop-down stays closed; null
	 * restores the drop-down.
	 */
	public void setMyOnClickListener(View.OnClickListener listener)
	{
		mMyOnClickListener = listener;
	}

	@Override
	public boolean performClick()
	{
		if (mMyOnClickListener != null)
		{
			mMyOnClickListener.onClick(this);
			return true;
		}
		return super.performClick();
	}

	/**
	 * With a listener set, a touch ends in a click on release only: Spinner's own touch handling
	 * would open the drop-down on a long press.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mMyOnClickListener == null)
			return super.onTouchEvent(event);
		if (isEnabled() && event.getActionMasked() == MotionEvent.ACTION_UP)
			performClick();
		return true;
	}
}
