package com.lorsara.Utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

/**
 * Determinate progress drawn as a ring (grey track, blue arc from 12 o'clock, clockwise) with a
 * title text in the middle.
 */
public class CircularProgressBar extends ProgressBar {

	public interface ProgressAnimationListener {
		void onAnimationStart();

		void onAnimationProgress(int progress);

		void onAnimationFinish();
	}

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circle = new RectF();
	private String title = "";

	public CircularProgressBar(Context context, AttributeSet attrs) {
		// The horizontal style is determinate, so setProgress takes effect.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
		titlePaint.setColor(Color.rgb(0x21, 0x21, 0x21));
		titlePaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 14;
		trackPaint.setStrokeWidth(stroke);
		arcPaint.setStrokeWidth(stroke);
		float left = (getWidth() - size) / 2 + stroke;
		float top = (getHeight() - size) / 2 + stroke;
		circle.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
		canvas.drawArc(circle, 0, 360, false, trackPaint);
		float sweep = getMax() > 0 ? 360f * getProgress() / getMax() : 0;
		canvas.drawArc(circle, -90, sweep, false, arcPaint);
		titlePaint.setTextSize(size / 5);
		float baseline = getHeight() / 2f - (titlePaint.descent() + titlePaint.ascent()) / 2;
		canvas.drawText(title, getWidth() / 2f, baseline, titlePaint);
	}

	/**
	 * Moves the progress linearly from start to end over durationMs, reporting each step.
	 */
	public void animateProgressTo(int start, int end, int durationMs, final ProgressAnimationListener listener) {
		setProgress(start);
		ValueAnimator animator = ValueAnimator.ofInt(start, end);
		animator.setDuration(durationMs);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int progress = (Integer) animation.getAnimatedValue();
				if (progress != getProgress()) {
					setProgress(progress);
					listener.onAnimationProgress(progress);
					invalidate();
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.onAnimationStart();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onAnimationFinish();
			}
		});
		animator.start();
	}
}
