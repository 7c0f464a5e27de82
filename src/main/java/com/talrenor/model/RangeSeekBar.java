package com.talrenor.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import app.media.cache.MediaUtils;

import com.talrenor.camarama.R;

import java.math.BigDecimal;

/**
 * Thumb positions are kept normalized in [0,1] with min <= max. Selected values in T are derived
 * from them only when read.
 */
public class RangeSeekBar<T extends Number> extends ImageView {
	/**
	 * Field initializers run in source order, so these bitmaps must stay above thumbWidth and the
	 * half sizes, which read thumbNormal.
	 */
	private final Bitmap thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
	private final Bitmap thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
	private final Bitmap thumbDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_disabled);

	public final static Integer DEFAULT_MIN = 0;
	public final static Integer DEFAULT_MAX = 100;
	public static final int DEFAULT_COLOR = Color.argb(0xFF, 0x2E, 0xAD, 0xE6);

	private static final int INVALID_POINTER_ID = 255;

	/**
	 * Same bit layout MotionEvent uses for the pointer index, e.g. action 0x0106 gives index 1.
	 */
	private static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00, ACTION_POINTER_INDEX_SHIFT = 8;

	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	private Thumb pressedThumb = null;
	private boolean notifyWhileDragging = true;
	private OnRangeSeekBarChangeListener<T> listener;

	private final float thumbWidth = thumbNormal.getWidth();
	private final float halfThumbWidth = 0.5f * thumbWidth;
	private final float halfThumbHeight = 0.5f * thumbNormal.getHeight();

	/**
	 * Recomputed on every onDraw. Before the first draw it is 0, so conversions span the full
	 * width.
	 */
	private float leftPadding;
	private int thumbY;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private NumberType numberType;
	private T absoluteMinValue, absoluteMaxValue;
	private double absoluteMinValuePrim, absoluteMaxValuePrim;
	private RectF barRect;

	private int textSize;
	private float offset;
	private float seekerPosition;
	private int seekerWidth;
	private Paint seekerPaint;
	private RectF seekerRect;
	private boolean seekerVisible;

	private boolean singleThumb;

	private float touchX;
	private int activePointerId = INVALID_POINTER_ID;

	private int touchSlop;
	private boolean dragging;

	private enum Thumb {
		MIN, MAX;
	}


	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Stops the parent view from intercepting touch events.
	 */
	private void disallowParentIntercept() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * Draws the "normal" resp. "pressed" thumb image on specified x-coordinate.
	 *
	 * @param screenCoord
	 *            The x-coordinate in screen space where to draw the image.
	 * @param pressed
	 *            Is the thumb currently in "pressed" state?
	 * @param canvas
	 * @param isActiveStyle
	 *            false to draw the disabled image instead.
	 */
	private void drawThumb(float screenCoord, boolean pressed, Canvas canvas, boolean isActiveStyle) {
		Bitmap thumb = null;
		if (!isActiveStyle) {
			thumb = thumbDisabled;
		} else {
			thumb = pressed ? thumbPressed : thumbNormal;
		}
		canvas.drawBitmap(thumb, screenCoord - halfThumbWidth, thumbY, paint);
	}

	/**
	 * Decides which (if any) thumb is touched by the given x-coordinate.
	 *
	 * @param touchX
	 *            The x-coordinate of a touch event in screen space.
	 * @return The pressed thumb or null if none has been touched.
	 */
	private Thumb getClosestThumb(float touchX) {

		boolean minThumbPressed = isInThumbRange(touchX, normalizedMinValue);
		boolean maxThumbPressed = isInThumbRange(touchX, normalizedMaxValue);
		if (minThumbPressed && maxThumbPressed) {
			// if both thumbs are pressed (they lie on top of each other),
			// choose the one with more room to drag. this avoids "stalling" the
			// thumbs in a corner, not being able to drag them apart anymore.
			return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
		} else if (minThumbPressed) {
			return Thumb.MIN;
		} else if (maxThumbPressed) {
			return Thumb.MAX;
		}
		return null;
	}

	/**
	 * Returns Float for float attributes and Integer otherwise, including when the attribute is
	 * absent. The unchecked cast means the boxed type comes from the XML, not from T.
	 */
	@SuppressWarnings("unchecked")
	private T readAttributeValue(TypedArray typedArray, int attribute, int defaultValue) {
		final TypedValue tv = typedArray.peekValue(attribute);
		if (tv == null) {
			return (T) Integer.valueOf(defaultValue);
		} else if (tv.type == TypedValue.TYPE_FLOAT) {
			return (T) Float.valueOf(typedArray.getFloat(attribute, defaultValue));
		} else {
			return (T) Integer.valueOf(typedArray.getInteger(attribute, defaultValue));
		}
	}

	private void init(Context context, AttributeSet attrs) {
		// Without attributes the range is 0 to 100 as Integer.
		if (attrs == null) {
			setDefaultValues();
		} else {
			final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, 0, 0);
			// indices within the RangeSeekBar styleable: 1 = min, 0 = max, 2 = single thumb
			final T absoluteMinValue = readAttributeValue(attributes, 1, DEFAULT_MIN);
			final T absoluteMaxValue = readAttributeValue(attributes, 0, DEFAULT_MAX);
			setAbsoluteValues(absoluteMinValue, absoluteMaxValue);
			singleThumb = attributes.getBoolean(2, false);
			attributes.recycle();
		}
		updateNumberType();

		textSize = MediaUtils.dpToPx(context, 14);
		MediaUtils.dpToPx(context, 8);
		// Bar thickness is 2dp, so the rect extends half of that above and below its centre line.
		float lineRadius = MediaUtils.dpToPx(context, 2) / 2.0f;
		// Built before layout, when getWidth() is 0. Only top and bottom are kept, because onDraw
		// resets left and right.
		barRect = new RectF(leftPadding, halfThumbHeight + thumbY - lineRadius, getWidth() - leftPadding, halfThumbHeight + thumbY + lineRadius);

		setFocusable(true);
		setFocusableInTouchMode(true);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		seekerPaint = new Paint();
		seekerPaint.setStyle(Paint.Style.FILL);
		seekerPaint.setColor(Color.RED);
		seekerPaint.setAntiAlias(true);
		seekerWidth = MediaUtils.dpToPx(context, 2);
		// The x position here is overwritten in onDraw. Only the vertical span is kept: with a
		// 40px thumb, y runs from 10 to 30.
		float right = leftPadding + halfThumbWidth + seekerWidth;
		seekerRect = new RectF(right, halfThumbHeight / 2, right + seekerWidth, halfThumbHeight * 3 / 2);
	}

	/**
	 * Tests if the given screen coordinate lies inside the thumb image of given
	 * value. That is, if the the differance to the corresponding image
	 * x-coordinate is less than or equal to the half width of the thumb image.
	 */
	private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
		// Inclusive: a touch exactly halfThumbWidth from the thumb centre still counts.
		return Math.abs(touchX - normalizedToScreen(normalizedThumbValue)) <= halfThumbWidth;
	}

	/**
	 * Maps [0,1] onto [leftPadding, width - leftPadding]. With width 300 and padding 20, 0.5 maps
	 * to 20 + 0.5 * 260 = 150.
	 */
	private float normalizedToScreen(double normalizedCoord) {
		return (float) (leftPadding + normalizedCoord * (getWidth() - leftPadding * 2));
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		// Rounded to two decimals before conversion. With range 0..100, 0.12345 gives 12.345, then
		// 12.35, then 12 for Integer.
		double v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
		v = Math.round(v * 100) / 100d;
		return (T) numberType.convert(v);
	}

	private final void onSecondaryPointerUp(MotionEvent ev) {
		// Index of the pointer that went up, not its id.
		final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == activePointerId) {
			// This was our active pointer going up. Choose a new
			// active pointer and adjust accordingly.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			touchX = ev.getX(newPointerIndex);
			activePointerId = ev.getPointerId(newPointerIndex);
		}
	}

	/**
	 * Converts a screen coordinate to a normalized value.
	 *
	 * @return The normalized value.
	 */
	private double screenToNormalized(float screenCoord) {
		int width = getWidth();
		if (width <= 2 * leftPadding) {
			// prevent division by zero, simply return 0.
			return 0d;
		} else {
			// Clamped to [0,1]. With width 300 and padding 20, x = 10 gives 0 and x = 150 gives
			// 0.5.
			double result = (screenCoord - leftPadding) / (width - 2 * leftPadding);
			return Math.min(1d, Math.max(0d, result));
		}
	}

	@SuppressWarnings("unchecked")
	private void setDefaultValues() {
		absoluteMinValue = (T) DEFAULT_MIN;
		absoluteMaxValue = (T) DEFAULT_MAX;
		updateNumberType();
	}

	/**
	 * The number type follows the min value's class only. Selected values come back in that class
	 * even if max is boxed differently.
	 */
	private void updateNumberType() {
		absoluteMinValuePrim = absoluteMinValue.doubleValue();
		absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
		numberType = NumberType.forNumber(absoluteMinValue);
	}

	/**
	 * Moves the pressed thumb to the active pointer's position.
	 */
	private final void moveThumb(MotionEvent ev) {

		// Assumes the active pointer is present in ev.
		final int pointerIndex = ev.findPointerIndex(activePointerId);
		final float x = ev.getX(pointerIndex);
		// In single-thumb mode the MIN thumb never moves; only MAX does.
		if (Thumb.MIN.equals(pressedThumb) && !singleThumb) {
			setNormalizedMinValue(screenToNormalized(x));
		} else if (Thumb.MAX.equals(pressedThumb)) {
			setNormalizedMaxValue(screenToNormalized(x));
		}
	}

	/**
	 * Converts the given Number value to a normalized double.
	 *
	 * @param value
	 *            The Number value to normalize.
	 * @return The normalized double.
	 */
	private double valueToNormalized(T value) {
		// Values outside the absolute range give results outside [0,1]. The normalized setters
		// clamp them.
		if (0d == absoluteMaxValuePrim - absoluteMinValuePrim) {
			// prevent division by zero, simply return 0.
			return 0d;
		}
		return (value.doubleValue() - absoluteMinValuePrim) / (absoluteMaxValuePrim - absoluteMinValuePrim);
	}

	/**
	 * Sets normalized max value to value so that 0 <= normalized min value <=
	 * value <= 1. The View will get invalidated when calling this method.
	 *
	 * @param value
	 *            The new normalized max value to set.
	 */
	private void setNormalizedMaxValue(double value) {
		// The value is clamped against the min thumb first and then into [0,1], so max can never
		// pass min.
		normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
		invalidate();
	}

	/**
	 * Sets normalized min value to value so that 0 <= value <= normalized max
	 * value <= 1. The View will get invalidated when calling this method.
	 *
	 * @param value
	 *            The new normalized min value to set.
	 */
	private void setNormalizedMinValue(double value) {
		// The value is clamped against the max thumb first and then into [0,1], so min can never
		// pass max.
		normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
		invalidate();

	}

	/**
	 * Returns the absolute maximum value of the range.
	 *
	 * @return The absolute maximum value of the range.
	 */
	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	/**
	 * Returns the absolute minimum value of the range.
	 *
	 * @return The absolute minimum value of the range.
	 */
	public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}

	/**
	 * Gets the currently selected max value.
	 *
	 * @return The currently selected max value.
	 */
	public T getSelectedMaxValue() {
		return normalizedToValue(normalizedMaxValue);
	}

	/**
	 * Gets the currently selected min value.
	 *
	 * @return The currently selected min value.
	 */
	public T getSelectedMinValue() {
		return normalizedToValue(normalizedMinValue);
	}

	/**
	 * Marks that a thumb is being dragged.
	 */
	void startDragging() {
		dragging = true;
	}

	/**
	 * Marks that dragging has ended.
	 */
	void stopDragging() {
		dragging = false;
	}

	/**
	 * Set the absolute min/max values.
	 *
	 * @param _absoluteMinValue
	 *            The new absolute min value to set.
	 * @param _absoluteMaxValue
	 *            The new absolute max value to set.
	 */
	public void setAbsoluteValues(T _absoluteMinValue, T _absoluteMaxValue) {
		absoluteMinValue = _absoluteMinValue;
		absoluteMaxValue = _absoluteMaxValue;
		updateNumberType();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);

		// Touch handling between frames uses the leftPadding from the last draw.
		leftPadding = offset + halfThumbWidth;
		barRect.left = leftPadding;
		barRect.right = getWidth() - leftPadding;
		canvas.drawRect(barRect, paint);

		// Thumbs use the disabled image while the selection equals the full range. equals also
		// compares the boxed class, so Integer 100 never equals Float 100.0.
		boolean defaultSelectedStatus = getSelectedMinValue().equals(getAbsoluteMinValue()) && getSelectedMaxValue().equals(getAbsoluteMaxValue());

		// draw seek bar active range line
		float leftX = normalizedToScreen(normalizedMinValue);
		float rightX = normalizedToScreen(normalizedMaxValue);
		// The same rect is reused. It now spans only the selected range and is drawn over the gray
		// full-width bar.
		barRect.left = leftX;
		barRect.right = rightX;

		paint.setColor(DEFAULT_COLOR);
		canvas.drawRect(barRect, paint);

		// draw seekerRect
		if (seekerVisible) {
			// seekerPosition is in absolute units, not normalized. It is boxed as Float whatever T
			// is; valueToNormalized reads it only through doubleValue.
			seekerRect.left = normalizedToScreen(valueToNormalized((T) Float.valueOf(seekerPosition)));
			seekerRect.right = seekerRect.left + seekerWidth;
			canvas.drawRect(seekerRect, seekerPaint);
		}

		// draw minimum thumb (if shown)
		if (!singleThumb)
			drawThumb(normalizedToScreen(normalizedMinValue), Thumb.MIN.equals(pressedThumb), canvas, !defaultSelectedStatus);
		// draw maximum thumb
		drawThumb(normalizedToScreen(normalizedMaxValue), Thumb.MAX.equals(pressedThumb), canvas, !defaultSelectedStatus);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is 200px when unconstrained. Height is the thumb height plus 30dp, capped by any
		// size the parent imposes.
		int width = 200;
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}

		int height = thumbNormal.getHeight() + MediaUtils.dpToPx(getContext(), 30);
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcel) {
		// Expects the Bundle built by onSaveInstanceState with the same keys. Restored values are
		// not clamped or redrawn here.
		final Bundle bundle = (Bundle) parcel;
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		normalizedMinValue = bundle.getDouble("MIN");
		normalizedMaxValue = bundle.getDouble("MAX");
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putDouble("MIN", normalizedMinValue);
		bundle.putDouble("MAX", normalizedMaxValue);
		return bundle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled())
			return false;

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Remember where the motion event started
			activePointerId = event.getPointerId(event.getPointerCount() - 1);
			touchX = event.getX(event.findPointerIndex(activePointerId));
			pressedThumb = getClosestThumb(touchX);

			if (pressedThumb == null) {
				// Don't handle ACTION_DOWN if it's not over a thumb, allowing
				// events to be passed to parent views
				return super.onTouchEvent(event);
			} else {
				setPressed(true);
				invalidate();
				startDragging();
				// Moving on the down event makes a touched thumb jump to the finger.
				moveThumb(event);
				disallowParentIntercept();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != null) {
				if (dragging) {
					// Handle movement when a thumb is actively being dragged.
					moveThumb(event);
				} else {
					// Before dragging starts, movement within touchSlop is ignored, so small
					// jitters do not move a thumb.
					final float x = event.getX(event.findPointerIndex(activePointerId));
					final float diffX = x - touchX;
					// Scroll to follow the motion event
					if (Math.abs(diffX) > touchSlop) {
						setPressed(true);
						invalidate();
						startDragging();
						moveThumb(event);
						disallowParentIntercept();
					}
				}
				// Runs on every move while a thumb is held, even before the slop is exceeded.
				if (notifyWhileDragging && listener != null) {
					listener.onRangeSeekBarValuesChanged(RangeSeekBar.this, getSelectedMinValue(), getSelectedMaxValue());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Up always makes a final move and notifies, even if notifyWhileDragging is false.
			if (dragging) {
				moveThumb(event);
				stopDragging();
				setPressed(false);
			} else {
				// Just start dragging and handle the thumb movement, so that
				// the user can just move their finger to the press location and
				// allow a drag in progress
				startDragging();
				moveThumb(event);
				stopDragging();
			}
			pressedThumb = null;
			invalidate();
			if (listener != null) {
				listener.onRangeSeekBarValuesChanged(RangeSeekBar.this, getSelectedMinValue(), getSelectedMaxValue());
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The new pointer takes over, and touchX is reset so the slop is measured from it.
			final int index = event.getPointerCount() - 1;
			touchX = event.getX(index);
			activePointerId = event.getPointerId(index);
			invalidate();
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(event);
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel stops dragging without moving the thumb or notifying the listener.
			if (dragging) {
				stopDragging();
				setPressed(false);
			}
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Sets whether the listener is notified while a thumb is being dragged.
	 *
	 * @param value
	 *            the new value to use
	 */
	public void setNotifyWhileDragging(boolean value) {
		notifyWhileDragging = value;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public void setSeekerPostion(float position) {
		this.seekerPosition = position;
		invalidate();
	}

	public void setSeekerShow(boolean show) {
		this.seekerVisible = show;
		invalidate();
	}

	/**
	 * Sets the currently selected max value. The Thumb will be placed
	 * on the corresponding position in the seek bar.
	 *
	 * @param value
	 *            The Value to set the max of the range to.
	 */
	public void setSelectedMaxValue(T value) {
		if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
			// Prevent division by zero, simply set max to 1.
			setNormalizedMaxValue(1d);
		} else {
			setNormalizedMaxValue(valueToNormalized(value));
		}
	}

	/**
	 * Sets the currently selected min value. The Thumb will be placed
	 * on the corresponding position in the seek bar.
	 *
	 * @param value
	 *            The Value to set the min of the range to.
	 */
	public void setSelectedMinValue(T value) {
		if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
			// Prevent division by zero, simply set min to 0.
			setNormalizedMinValue(0d);
		} else {
			setNormalizedMinValue(valueToNormalized(value));
		}
	}

	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * Utility enumeration used to convert between Numbers and doubles.
	 */
	private enum NumberType {
		LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

		/**
		 * Checked in this order. Other Number classes throw, and a null value fails while building
		 * the message.
		 */
		public static <E extends Number> NumberType forNumber(E value) {
			if (value instanceof Long) {
				return LONG;
			}
			if (value instanceof Double) {
				return DOUBLE;
			}
			if (value instanceof Integer) {
				return INTEGER;
			}
			if (value instanceof Float) {
				return FLOAT;
			}
			if (value instanceof Short) {
				return SHORT;
			}
			if (value instanceof Byte) {
				return BYTE;
			}
			if (value instanceof BigDecimal) {
				return BIG_DECIMAL;
			}

			throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
		}

		/**
		 * Narrowing casts truncate: 12.99 gives 12 for INTEGER, and SHORT wraps, so 40000.0 gives
		 * -25536.
		 */
		public Number convert(double value) {
			switch (this) {
			case LONG:
				return (long) value;
			case DOUBLE:
				return value;
			case INTEGER:
				return (int) value;
			case FLOAT:
				return (float) value;
			case SHORT:
				return (short) value;
			case BYTE:
				return (byte) value;
			case BIG_DECIMAL:
				return BigDecimal.valueOf(value);
			}
			// Reached only if a constant is added without a matching case.
			throw new InstantiationError("can't convert " + this + " to a Number object");
		}
	}
}
