/*
 * Stand-in for fr.castorflex.android.circularprogressbar (CircularProgressDrawable and its
 * Builder), which no registry serves: a small working indeterminate progress drawable, one arc
 * that turns while it grows and shrinks, with the Builder setters this app calls.
 */
package fr.castorflex.android.circularprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate circular progress: an arc between MIN_SWEEP and MAX_SWEEP degrees that turns at a
 * steady pace while its length swings, both scaled by the sweep speed.
 */
public class CircularProgressDrawable extends Drawable implements Animatable
{
	/** Flat stroke ends. */
	public static final int STYLE_NORMAL = 0;
	/** Round stroke ends. */
	public static final int STYLE_ROUNDED = 1;

	private static final float MIN_SWEEP = 20f;
	private static final float MAX_SWEEP = 300f;
	/** Degrees per second at speed 1. */
	private static final float ROTATION_DEGREES_PER_SECOND = 360f;
	/** Length of one grow-and-shrink of the arc at speed 1, in seconds. */
	private static final float SWEEP_CYCLE_SECONDS = 1.6f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcBounds = new RectF();
	private final float mStrokeWidth;
	private final float mSweepSpeed;
	private final ValueAnimator mAnimator;
	private long mStartTime;

	private CircularProgressDrawable(int color, float strokeWidth, float sweepSpeed, int style)
	{
		mStrokeWidth = strokeWidth;
		mSweepSpeed = sweepSpeed;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(color);
		mPaint.setStrokeCap(style == STYLE_ROUNDED ? Paint.Cap.ROUND : Paint.Cap.BUTT);
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(1000);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				invalidateSelf();
			}
		});
	}

	@Override
	public void draw(Canvas canvas)
	{
		float seconds = (SystemClock.uptimeMillis() - mStartTime) / 1000f * mSweepSpeed;
		float rotation = (seconds * ROTATION_DEGREES_PER_SECOND) % 360f;
		float cycles = seconds / SWEEP_CYCLE_SECONDS;
		long cycle = (long) cycles;
		float phase = cycles - cycle;
		// 0 → 1 → 0 over one cycle
		float swing = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase));
		float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * swing;
		// While the arc grows its head runs ahead; while it shrinks its tail catches up, so each
		// cycle moves the tail on by MAX_SWEEP - MIN_SWEEP.
		float tail = (cycle % 360) * (MAX_SWEEP - MIN_SWEEP) + (phase < 0.5f ? 0f : (MAX_SWEEP - MIN_SWEEP) * (1f - swing));
		float start = (rotation + tail) % 360f;
		canvas.drawArc(mArcBounds, start - 90f, sweep, false, mPaint);
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		float inset = mStrokeWidth / 2f + 0.5f;
		mArcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
	}

	@Override
	public void setAlpha(int alpha)
	{
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void start()
	{
		if (mAnimator.isStarted())
			return;
		mStartTime = SystemClock.uptimeMillis();
		mAnimator.start();
		invalidateSelf();
	}

	@Override
	public void stop()
	{
		mAnimator.cancel();
		invalidateSelf();
	}

	@Override
	public boolean isRunning()
	{
		return mAnimator.isRunning();
	}

	/**
	 * Builds the drawable: one colour, a stroke width in pixels, a speed factor and a stroke style.
	 */
	public static class Builder
	{
		private int mColor = 0xff33b5e5;
		private float mStrokeWidth;
		private float mSweepSpeed = 1f;
		private int mStyle = STYLE_ROUNDED;

		public Builder(Context context)
		{
			mStrokeWidth = 4f * context.getResources().getDisplayMetrics().density;
		}

		public Builder color(int color)
		{
			mColor = color;
			return this;
		}

		public Builder sweepSpeed(float sweepSpeed)
		{
			if (sweepSpeed <= 0)
				throw new IllegalArgumentException("sweepSpeed must be positive");
			mSweepSpeed = sweepSpeed;
			return this;
		}

		public Builder strokeWidth(float strokeWidth)
		{
			if (strokeWidth < 0)
				throw new IllegalArgumentException("strokeWidth must not be negative");
			mStrokeWidth = strokeWidth;
			return this;
		}

		/** STYLE_NORMAL or STYLE_ROUNDED. */
		public Builder style(int style)
		{
			mStyle = style;
			return this;
		}

		public CircularProgressDrawable build()
		{
			return new CircularProgressDrawable(mColor, mStrokeWidth, mSweepSpeed, mStyle);
		}
	}
}
