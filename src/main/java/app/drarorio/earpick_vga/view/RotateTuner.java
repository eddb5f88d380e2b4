/*
 * Draws a draggable scale for choosing a value between min and max, with a fixed cursor at the
 * centre of the view. onMeasure sizes the view, works out the pixels per block and paints the
 * whole padded scale, marks and labels, into an off-screen bitmap. onDraw then copies a view-sized
 * window of that bitmap centred on the current value and draws the cursor over it. onTouchEvent
 * turns a drag along the scale axis into a new value, clamped to [min, max], and reports changes
 * to the TunerListener. Setters that change anything painted into the bitmap, or its geometry,
 * call requestLayout so onMeasure rebuilds it before the next draw.
 */
package app.drarorio.earpick_vga.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.drarorio.earpick_vga.R;

public class RotateTuner extends View {

	private static final String TAG = "RotateTuner";
	
	private static final int DEFAULT_MIN = -180;
	
	private static final int DEFAULT_MAX = 180;
	
	/**
	 * Units covered by one block: one mark is drawn per unit and every step-th mark is big and
	 * labelled, so step 10 gives nine small marks between labels.
	 */
	private static final int DEFAULT_STEP = 10;
	
	/**
	 * Blocks shown on each side of the cursor, and the padding added beyond min and max before
	 * that padding is snapped.
	 */
	private static final int DEFAULT_DENSITY = 3;
	
	private static final int DEFAULT_ORIGIN = 0;
	
	private static final int DEFAULT_COLOR = 0xff000000;
	
	private static final int DEFAULT_OUT_RANGED_COLOR = 0xff888888;
	
	private static final int DEFAULT_CURSOR_COLOR = 0xff000000;
	
	private static final int DEFAULT_LINE_THICKNESS = 1;
	
	private static final int DEFAULT_CURSOR_THICKNESS = 2;
	
	private static final float DEFAULT_SMALL_MARK_LENGTH = 6;
	
	private static final float DEFAULT_BIG_MARK_LENGTH = 12;
	
	private static final float DEFAULT_CURSOR_LENGTH = 18;
	
	private static final float DEFAULT_TEXT_GAP = 5;
	
	private static final float DEFAULT_FONT_SIZE = 10;
	
	/**
	 * Same as VERTICAL_RIGHT.
	 */
	private static final int DEFAULT_ORIENTATION = 3;
	
	/**
	 * Fraction of a block added at each end of the visible window; with density 3 the view is 3 *
	 * 2 + 2 * 0.15 = 6.3 blocks long.
	 */
	private static final float DEFAULT_TAIL_RATIO = 0.15f;
	
	/**
	 * Marks run horizontally with labels above; the next constants put labels below, left or right
	 * of the marks.
	 */
	public static final int HORIZONTAL_ABOVE = 0x00; 
	
	public static final int HORIZONTAL_BELOW = 0x01; 
	
	public static final int VERTICAL_LEFT = 0x02; 
	
	/**
	 * Any orientation value other than these four takes the VERTICAL_RIGHT branches everywhere.
	 */
	public static final int VERTICAL_RIGHT = 0x03;
	
	/**
	 * OUTPUT_INTEGER truncates each value toward zero with an int cast, so -14.7 becomes -14;
	 * OUTPUT_DECIMAL keeps the float.
	 */
	public static final int OUTPUT_INTEGER = 0x00;
	
	public static final int OUTPUT_DECIMAL = 0x01;
	
	/**
	 * Called when a drag changes the value, and on every setValue and every accepted setScale,
	 * even when the value did not change.
	 */
	public interface TunerListener {
		
		public void onTuned(float value);
		
	}
	
	/**
	 * Base coordinate X when touch event trigger
	 */
	private float baseX;
	
	/**
	 * Base coordinate Y when touch event trigger
	 */
	private float baseY;
	
	/**
	 * Minimum value of scale
	 */
	private int min;
	
	/**
	 * Maximum value of scale
	 */
	private int max;
	
	/**
	 * Range between maximum and minimum
	 */
	private int range;
	
	/**
	 * The length of a block
	 */
	private int blockSize;
	
	/**
	 * Value span covered by one block
	 */
	private int step;
	
	/**
	 * The density of scaling mark
	 */
	private int density;
	
	/**
	 * The output type. Integer or decimal
	 */
	private int outputType;
	
	/**
	 * The origin point of scale
	 */
	private int origin;
	
	/**
	 * Open lower bound of rotation
	 */
	private int unreachableMin;
	
	/**
	 * Open upper bound of rotation
	 */
	private int unreachableMax;
	
	/**
	 * The ratio of image tail blocks to whole image
	 */
	private float tailRatio;
	
	/**
	 * Orientation of rotate tuner
	 */
	private int orientation;
	
	/**
	 * Color of scale font
	 */
	private int color;
	
	/**
	 * Color of font out of range
	 */
	private int colorOutRanged;
	
	/**
	 * Color of the cursor
	 */
	private int cursorColor;
	
	/**
	 * Thickness of scale lines
	 */
	private int lineThickness;
	
	/**
	 * Thickness of cursor lines
	 */
	private int cursorThickness;

	/**
	 * Length of small marks
	 */
	private int smallMarkLength;

	/**
	 * Length of big markings
	 */
	private int bigMarkLength;

	/**
	 * Length of cursor marks
	 */
	private int cursorLength;

	/**
	 * Spacing between mark and text
	 */
	private int textGap;

	/**
	 * Font size of text
	 */
	private int fontSize;

	/**
	 * Current value of the tuner
	 */
	private float value;
	
	/**
	 * Text height of 0
	 */
	private int textHeight;

	/**
	 * Paint for marks and labels whose value lies in [min, max]; its text alignment follows the
	 * orientation, so labels centre on horizontal marks, end at the label column for VERTICAL_LEFT
	 * and start after the marks otherwise.
	 */
	private final Paint linePaint;
	
	/**
	 * Same as linePaint but in the out-of-range colour, used for the padding marks beyond min and
	 * max.
	 */
	private final Paint outRangedLinePaint;
	
	private final Paint cursorPaint;
	
	/**
	 * Cursor bar at the view centre, rebuilt in onMeasure and drawn last in onDraw so it stays
	 * over the sliding scale.
	 */
	private RectF cursorRect;
	
	/**
	 * Reused by every onDraw as the window into source.
	 */
	private final Rect srcRect;
	
	/**
	 * Covers the whole view, so a window of the view's size is copied without scaling.
	 */
	private Rect dstRect;
	
	/**
	 * Pixel position of the committed value inside source along the scale axis; drags are measured
	 * from it.
	 */
	private int cursorPosition;
	
	/**
	 * Pixel positions of min and max inside source; drag results are clamped between them.
	 */
	private int lowerBound;
	
	private int upperBound;
	
	/**
	 * Widest label in pixels; only computed for vertical orientations, where it sets the label
	 * column width.
	 */
	private int maxTextWidth;
	
	/**
	 * The whole padded scale pre-rendered, recycled and recreated on every onMeasure.
	 */
	private Bitmap source;
	
	private TunerListener listener;
	
	public RotateTuner(Context context) {
		this(context, null);
	}
	
	public RotateTuner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Reads the XML attributes and throws IllegalArgumentException for an origin or initial value
	 * outside [min, max] or a tail ratio outside [0, 1); everything that depends on the view size
	 * waits for onMeasure.
	 */
	public RotateTuner(Context context, AttributeSet attrs, int defStyle) throws IllegalArgumentException {
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RotateTuner);
		min = typedArray.getInt(R.styleable.RotateTuner_tunerMin, DEFAULT_MIN);
		max = typedArray.getInt(R.styleable.RotateTuner_tunerMax, DEFAULT_MAX);
		step = typedArray.getInt(R.styleable.RotateTuner_tunerStep, DEFAULT_STEP);
		density = typedArray.getInt(R.styleable.RotateTuner_tunerDensity, DEFAULT_DENSITY);
		outputType = typedArray.getInt(R.styleable.RotateTuner_tunerOutputType, OUTPUT_DECIMAL);
		origin = typedArray.getInt(R.styleable.RotateTuner_tunerOrigin, DEFAULT_ORIGIN);
		if (origin < min) {
			throw new IllegalArgumentException("origin " + origin + " is less than min " + min);
		} else if (origin > max) {
			throw new IllegalArgumentException("origin " + origin + " is greater than max " + max);
		}
		tailRatio = typedArray.getFloat(R.styleable.RotateTuner_tunerTailRatio, DEFAULT_TAIL_RATIO);
		if (tailRatio < 0 || tailRatio >= 1) {
			throw new IllegalArgumentException("tail should be greater than or equal to 0 and less than 1");
		}
		orientation = typedArray.getInt(R.styleable.RotateTuner_tunerOrientation, DEFAULT_ORIENTATION);
		lineThickness = typedArray.getDimensionPixelSize(R.styleable.RotateTuner_tunerLineThickness, dp2px(context, DEFAULT_LINE_THICKNESS));
		cursorThickness = typedArray.getDimensionPixelSize(R.styleable.RotateTuner_tunerCursorThickness, dp2px(context, DEFAULT_CURSOR_THICKNESS));
		smallMarkLength = typedArray.getDimensionPixelSize(R.styleable.RotateTuner_tunerSmallMarkLength, dp2px(context, DEFAULT_SMALL_MARK_LENGTH));
		bigMarkLength = typedArray.getDimensionPixelSize(R.styleable.RotateTuner_tunerBigMarkLength, dp2px(context, DEFAULT_BIG_MARK_LENGTH));
		cursorLength = typedArray.getDimensionPixelSize(R.styleable.RotateTuner_tunerCursorLength, dp2px(context, DEFAULT_CURSOR_LENGTH));
		textGap = typedArray.getDimensionPixelSize(R.styleable.RotateTuner_tunerTextGap, dp2px(context, DEFAULT_TEXT_GAP));
		fontSize = typedArray.getDimensionPixelSize(R.styleable.RotateTuner_tunerFontSize, sp2px(context, DEFAULT_FONT_SIZE));
		// The initial value defaults to the origin and is truncated before the range check in
		// integer mode, so 12.7 becomes 12.
		value = typedArray.getFloat(R.styleable.RotateTuner_tunerValue, origin);
		if (outputType == OUTPUT_INTEGER) {
			value = (int) value;
		}
		if (value < min) {
			throw new IllegalArgumentException("value " + value + " is less than min " + min);
		} else if (value > max) {
			throw new IllegalArgumentException("value " + value + " is greater than max " + max);
		}
		color = typedArray.getColor(R.styleable.RotateTuner_tunerColor, DEFAULT_COLOR);
		colorOutRanged = typedArray.getColor(R.styleable.RotateTuner_tunerOutRangedColor, DEFAULT_OUT_RANGED_COLOR);
		cursorColor = typedArray.getColor(R.styleable.RotateTuner_tunerCursorColor, DEFAULT_CURSOR_COLOR);
		typedArray.recycle();
		
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(color);
		linePaint.setTextSize(fontSize);
		switch (orientation) {
		case HORIZONTAL_BELOW:
		case HORIZONTAL_ABOVE:
			linePaint.setTextAlign(Paint.Align.CENTER);
			break;
		case VERTICAL_LEFT:
			linePaint.setTextAlign(Paint.Align.RIGHT);
			break;
		case VERTICAL_RIGHT:
		default:
			linePaint.setTextAlign(Paint.Align.LEFT);
			break;
		}
		Rect bounds = new Rect();
		// The height of the glyph 0 serves as the label height: it is the baseline for labels
		// above and, halved, centres vertical labels on their mark.
		linePaint.getTextBounds("0", 0, 1, bounds);
		textHeight = bounds.height();
		
		outRangedLinePaint = new Paint();
		outRangedLinePaint.setAntiAlias(true);
		outRangedLinePaint.setColor(colorOutRanged);
		outRangedLinePaint.setTextSize(fontSize);
		switch (orientation) {
		case HORIZONTAL_BELOW:
		case HORIZONTAL_ABOVE:
			outRangedLinePaint.setTextAlign(Paint.Align.CENTER);
			break;
		case VERTICAL_LEFT:
			outRangedLinePaint.setTextAlign(Paint.Align.RIGHT);
			break;
		case VERTICAL_RIGHT:
		default:
			outRangedLinePaint.setTextAlign(Paint.Align.LEFT);
			break;
		}
		
		cursorPaint = new Paint();
		cursorPaint.setAntiAlias(true);
		cursorPaint.setColor(cursorColor);
		
		// Pads the scale by density steps past each end and shifts it by the origin's offset
		// within a step; min -180, max 180, step 10, density 3, origin 0 give -210 and 210.
		// Integer division truncates toward zero, so min -175 gives -205 / 10 * 10 = -200.
		unreachableMin = (min - density * step) / step * step + origin % step;
		unreachableMax = (max + density * step) / step * step + origin % step;
		
		srcRect = new Rect();
	}

	/**
	 * Measures the view, then rebuilds everything tied to pixels: block size, bitmap, cursor bar,
	 * the pixel positions of min, max and value, and every mark and label.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width, height;
		// Locals for the centre line of the marks and cursor, separate from the touch fields of
		// the same names.
		int baseX, baseY;
		switch (orientation) {
		case HORIZONTAL_BELOW:
		case HORIZONTAL_ABOVE:
			width = MeasureSpec.getSize(widthMeasureSpec);
			// Width comes from the parent; height fits one label row, the longer of cursor and big
			// mark, and two text gaps.
			height = fontSize + Math.max(cursorLength, bigMarkLength) + textGap * 2;
			baseX = width / 2;
			if (orientation == HORIZONTAL_ABOVE) {
				// With labels above, the mark centre line sits below the label row; with labels
				// below it sits near the top and labels take the bottom.
				baseY = textGap + fontSize + Math.max(cursorLength, bigMarkLength) / 2;
			} else {
				baseY = textGap + Math.max(cursorLength, bigMarkLength) / 2;
			}
			break;
		case VERTICAL_LEFT:
		case VERTICAL_RIGHT:
		default:
			// Height comes from the parent; width fits the widest label beside the marks, the
			// longer of cursor and big mark, and two text gaps.
			maxTextWidth = calcMaxTextWidth(unreachableMin, unreachableMax, step, linePaint);
			height = MeasureSpec.getSize(heightMeasureSpec);
			width = maxTextWidth + Math.max(cursorLength, bigMarkLength) + textGap * 2;
			baseX = width / 2;
			if (orientation == VERTICAL_LEFT) {
				baseY = height / 2;
				baseX = maxTextWidth + textGap + Math.max(cursorLength, bigMarkLength) / 2;
			} else {
				baseY = height / 2;
				baseX = textGap + Math.max(cursorLength, bigMarkLength) / 2;
			}
			break;
		}
		setMeasuredDimension(width, height);
		dstRect = new Rect(0, 0, width, height);
		// The old bitmap is freed before a new one is made, since its size depends on the measured
		// size and the scale.
		if (source != null) {
			source.recycle();
		}
		switch (orientation) {
		case HORIZONTAL_BELOW:
		case HORIZONTAL_ABOVE:
			// The view length holds density blocks each side of the cursor plus tailRatio of a
			// block at each end: width 630, density 3, tail 0.15 gives 630 / 6.3 = 100 px per
			// block.
			blockSize = (int) (width / (density * 2 + 2 * tailRatio));
			// One block per step across the padded scale plus a spare block at each end: -210 to
			// 210 at step 10 with 100 px blocks gives 42 * 100 + 200 = 4400 px.
			source = Bitmap.createBitmap((unreachableMax - unreachableMin) / step * blockSize + 2 * blockSize, height, Bitmap.Config.ARGB_8888);
			cursorRect = new RectF(baseX - cursorThickness / 2.0f, baseY - cursorLength / 2.0f, baseX + cursorThickness / 2.0f, baseY + cursorLength / 2.0f);
			break;
		case VERTICAL_LEFT:
		case VERTICAL_RIGHT:
		default:
			blockSize = (int) (height / (density * 2 + 2 * tailRatio));
			source = Bitmap.createBitmap(width, (unreachableMax - unreachableMin) / step * blockSize + 2 * blockSize, Bitmap.Config.ARGB_8888);
			cursorRect = new RectF(baseX - cursorLength / 2.0f, baseY - cursorThickness / 2.0f, baseX + cursorLength / 2.0f, baseY + cursorThickness / 2.0f);
			break;
		}
		// Pixel length of [min, max]: 360 / 10 * 100 = 3600 in the running example.
		range = (int) ((max - min) / (float) step * blockSize);
		// Each position is blockSize plus the distance from unreachableMin in blocks, as the
		// factors of (unreachableMax - unreachableMin) cancel: lowerBound = 100 + 30 / 10 * 100 =
		// 400, upperBound = 4000, and value 0 sits at 2200.
		lowerBound = blockSize + (int) ((min - unreachableMin) / (float)(unreachableMax - unreachableMin) * (unreachableMax - unreachableMin) / step * blockSize);
		upperBound = blockSize + (int) ((max - unreachableMin) / (float)(unreachableMax - unreachableMin) * (unreachableMax - unreachableMin) / step * blockSize);
		cursorPosition = blockSize + (int) ((value - unreachableMin) / (float)(unreachableMax - unreachableMin) * (unreachableMax - unreachableMin) / step * blockSize);
		// Pixels per unit; one mark is drawn for each integer from unreachableMin to
		// unreachableMax, 10 px apart in the example.
		float span = blockSize / (float)step;
		int nowValue;
		int drawCount = 0;
		Canvas c = new Canvas(source);
		RectF markRect = new RectF();
		switch (orientation) {
		case HORIZONTAL_BELOW:
		case HORIZONTAL_ABOVE:
			for (nowValue = unreachableMin; nowValue <= unreachableMax; nowValue++, drawCount++) {
				markRect.left = blockSize + drawCount * span - lineThickness / 2.0f;
				// Counting from unreachableMin, every step-th mark is big and labelled; the others
				// are small.
				markRect.top = baseY - (drawCount % step == 0 ? bigMarkLength/ 2.0f : smallMarkLength / 2.0f);
				markRect.right = blockSize + drawCount * span + lineThickness / 2.0f;
				markRect.bottom = baseY + (drawCount % step == 0 ? bigMarkLength/ 2.0f : smallMarkLength / 2.0f);
				// Marks and labels outside [min, max] take the out-of-range paint.
				c.drawRoundRect(markRect, lineThickness / 2.0f, lineThickness / 2.0f, (nowValue >= min && nowValue <= max ? linePaint : outRangedLinePaint));
				if (drawCount % step == 0 ) {
					if (orientation == HORIZONTAL_ABOVE) {
						// Labels above have their baseline at textHeight, labels below at the
						// bottom edge.
						c.drawText(String.valueOf(nowValue), markRect.centerX(), textHeight, (nowValue >= min && nowValue <= max ? linePaint : outRangedLinePaint));
					} else {
						c.drawText(String.valueOf(nowValue), markRect.centerX(), height, (nowValue >= min && nowValue <= max ? linePaint : outRangedLinePaint));
					}
				}
			}
			break;
		case VERTICAL_LEFT:
		case VERTICAL_RIGHT:
		default:
			for (nowValue = unreachableMin; nowValue <= unreachableMax; nowValue++, drawCount++) {
				markRect.left = baseX - (drawCount % step == 0 ? bigMarkLength/ 2.0f : smallMarkLength / 2.0f);
				markRect.top = blockSize + drawCount * span - lineThickness / 2.0f;
				markRect.right = baseX + (drawCount % step == 0 ? bigMarkLength/ 2.0f : smallMarkLength / 2.0f);
				markRect.bottom = blockSize + drawCount * span + lineThickness / 2.0f;
				c.drawRoundRect(markRect, lineThickness / 2.0f, lineThickness / 2.0f, (nowValue >= min && nowValue <= max ? linePaint : outRangedLinePaint));
				if (drawCount % step == 0 ) {
					if (orientation == VERTICAL_LEFT) {
						// Right-aligned labels end at maxTextWidth for VERTICAL_LEFT; otherwise
						// they start after the marks and two text gaps. Adding half of textHeight
						// centres the digits on the mark.
						c.drawText(String.valueOf(nowValue), maxTextWidth, markRect.centerY() + textHeight / 2.0f, (nowValue >= min && nowValue <= max ? linePaint : outRangedLinePaint));
					} else {
						c.drawText(String.valueOf(nowValue), Math.max(cursorLength, bigMarkLength) + textGap * 2, markRect.centerY() + textHeight / 2.0f, (nowValue >= min && nowValue <= max ? linePaint : outRangedLinePaint));
					}
				}
			}
			break;
		}
	}

	/**
	 * The scale slides under the fixed cursor: larger values lie further right or down in the
	 * bitmap, so raising the value moves the scale left or up.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Same mapping as cursorPosition but taken from value, so a drag shows live before
		// cursorPosition is committed.
		int drawPosition = blockSize + (int) ((value - unreachableMin) / (float)(unreachableMax - unreachableMin) * (unreachableMax - unreachableMin) / step * blockSize);
		switch (orientation) {
		case HORIZONTAL_BELOW:
		case HORIZONTAL_ABOVE:
			srcRect.left = drawPosition - getWidth() / 2;
			srcRect.right = drawPosition + getWidth() / 2;
			srcRect.top = 0;
			srcRect.bottom = getHeight();
			break;
		case VERTICAL_LEFT:
		case VERTICAL_RIGHT:
		default:
			srcRect.left = 0;
			srcRect.right = getWidth();
			srcRect.top = drawPosition - getHeight() / 2;
			srcRect.bottom = drawPosition + getHeight() / 2;
			break;
		}
		canvas.drawBitmap(source, srcRect, dstRect, null);
		canvas.drawRoundRect(cursorRect, cursorThickness / 2.0f, cursorThickness / 2.0f, cursorPaint);
	}

	/**
	 * Returning true for every event keeps MOVE and UP coming to this view after DOWN.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float deltaChange = 0;
		float newValue = value;
		float newX = event.getX();
		float newY = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Press point in view coordinates that each MOVE and UP is measured from.
			baseX = newX;
			baseY = newY;
			break;
			
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			switch (orientation) {
			case HORIZONTAL_BELOW:
			case HORIZONTAL_ABOVE:
				// Dragging left or up gives a positive delta and raises the value, so the scale
				// follows the finger.
				deltaChange = baseX - newX;
				break;
			case VERTICAL_LEFT:
			case VERTICAL_RIGHT:
			default:
				deltaChange = baseY - newY;
			}
			// the stored cursor position only moves once the finger is lifted
			int newPosition;
			// Clamping to the pixel positions of min and max keeps the result within [min, max].
			if (cursorPosition + deltaChange < lowerBound) {
				newPosition = lowerBound;
			} else if (cursorPosition + deltaChange > upperBound) {
				newPosition = upperBound;
			} else {
				newPosition = (int) (cursorPosition + deltaChange);
			}
			// Maps the pixel position back to a value: dragging 150 px left from 2200 gives 2350,
			// and (2350 - 400) / 3600 * 360 - 180 = 15.
			newValue = (newPosition - lowerBound) / (float) range * (max - min) + min;
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
				cursorPosition = newPosition;
			}
			break;
		default:
			break;
		}
		
		// Truncating before the comparison means sub-unit moves in integer mode neither redraw nor
		// notify.
		if (outputType == OUTPUT_INTEGER) {
			newValue = (int) newValue;
		}
		// DOWN leaves newValue equal to value, so a press alone never notifies.
		if (newValue != value) {
			value = newValue;
			invalidate();
			if (listener != null) {
				listener.onTuned(value);
			}
		}
		return true;
	}
	
	/**
	 * Set tuner listener
	 */
	public void setListener(TunerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Forced to set the value of the tuner 
	 */
	public void setValue(float value) {
		// Unlike a drag, this commits cursorPosition at once and always notifies. Before the first
		// layout blockSize is 0, so cursorPosition is only right once onMeasure recomputes it.
		if (outputType == OUTPUT_DECIMAL) {
			this.value = value;
		} else {
			this.value = (int) value;
		}
		cursorPosition = blockSize + (int) ((this.value - unreachableMin) / (float)(unreachableMax - unreachableMin) * (unreachableMax - unreachableMin) / step * blockSize);
		this.invalidate();
		if (listener != null) {
			listener.onTuned(this.value);
		}
	}
	
	/**
	 * Get current value of the tuner
	 */
	public float getValue() {
		return value;
	}
	
	/**
	 * Get the orientation of rotate tuner for setting - {@link RotateTuner#HORIZONTAL_ABOVE}, {@link RotateTuner#HORIZONTAL_BELOW}, 
	 * {@link RotateTuner#VERTICAL_LEFT}, {@link RotateTuner#VERTICAL_RIGHT}
	 */
	public int getOrientation() {
		return orientation;
	}
	
	/**
	 * Set orientation of rotate tuner - {@link RotateTuner#HORIZONTAL_ABOVE}, {@link RotateTuner#HORIZONTAL_BELOW}, 
	 * {@link RotateTuner#VERTICAL_LEFT}, {@link RotateTuner#VERTICAL_RIGHT}
	 */
	public void setOrientation(int orientation) {
		// Text alignment is set before the layout pass because onMeasure draws the labels with it;
		// requestLayout rebuilds the shape, block size and bitmap.
		this.orientation = orientation;
		switch (orientation) {
		case HORIZONTAL_BELOW:
		case HORIZONTAL_ABOVE:
			linePaint.setTextAlign(Paint.Align.CENTER);
			outRangedLinePaint.setTextAlign(Paint.Align.CENTER);
			break;
		case VERTICAL_LEFT:
			linePaint.setTextAlign(Paint.Align.RIGHT);
			outRangedLinePaint.setTextAlign(Paint.Align.RIGHT);
			break;
		case VERTICAL_RIGHT:
		default:
			linePaint.setTextAlign(Paint.Align.LEFT);
			outRangedLinePaint.setTextAlign(Paint.Align.LEFT);
			break;
		}
		requestLayout();
	}
	
	/**
	 * Get the output type of rotate tuner {@link RotateTuner#OUTPUT_INTEGER}, {@link RotateTuner#OUTPUT_DECIMAL}
	 */
	public int getOutputType() {
		return outputType;
	}
	
	/**
	 * Set output type of rotate tuner - {@link RotateTuner#OUTPUT_INTEGER}, {@link RotateTuner#OUTPUT_DECIMAL}
	 */
	public void setOutputType(int outputType) {
		// Switching to integer truncates the current value without notifying the listener;
		// switching to decimal leaves it as is.
		this.outputType = outputType;
		if (outputType == OUTPUT_INTEGER) {
			value = (int) value;
			invalidate();
		}
	}
	
	/**
	 * Logs and returns with nothing changed on a bad range, origin or initial value. Otherwise it
	 * stores the scale, recomputes the padded ends with the constructor's formula, leaves the
	 * bitmap, bounds and cursorPosition to the layout pass, and notifies the listener at once.
	 */
	public void setScale(int min, int max, int step, int density, int origin, float initialValue) {
		if (max <= min) {
			Log.e(TAG, "Invalid range! Max " + max +" is less than or equal to min " + min);
			return;
		}
		if (origin < min || origin > max) {
			Log.e(TAG, "Invalid origin " + origin + " while min is " + min + " and max is " + max);
			return;
		}
		if (initialValue < min || initialValue > max) {
			Log.e(TAG, "Invalid initialValue " + initialValue + " while min is " + min + " and max is " + max);
			return;
		}
		this.max = max;
		this.min = min;
		this.step = step;
		this.density = density;
		this.origin = origin;
		this.value = (outputType == OUTPUT_DECIMAL) ? initialValue : (int)initialValue;
		unreachableMin = (min - density * step) / step * step + origin % step;
		unreachableMax = (max + density * step) / step * step + origin % step;
		requestLayout();
		if (listener != null) {
			listener.onTuned(value);
		}
	}
	
	/**
	 * Get minimum value of the rotate tuner
	 */
	public int getMin() {
		return min;
	}
	
	/**
	 * Get maximum value of the RotateTuner
	 */
	public int getMax() {
		return max;
	}
	
	/**
	 * Get step value of the RotateTuner
	 */
	public int getStep() {
		return step;
	}
	
	/**
	 * Get density of the RotateTuner
	 */
	public int getDensity() {
		return density;
	}
	
	/**
	 * Get origin point of the RotateTuner
	 */
	public int getOrigin() {
		return origin;
	}
	
	public void setColor(int color) {
		this.color = color;
		linePaint.setColor(color);
		// The marks are drawn into the scale bitmap in onMeasure, so it is built again.
		requestLayout();
		invalidate();
	}
	
	public int getColor() {
		return color;
	}

	public void setOutRangedColor(int color) {
		this.colorOutRanged = color;
		outRangedLinePaint.setColor(color);
		requestLayout();
		invalidate();
	}
	
	public int getOutRangedColor() {
		return colorOutRanged;
	}
	
	public void setCursorColor(int color) {
		this.cursorColor = color;
		cursorPaint.setColor(color);
		// The cursor is drawn straight in onDraw, not into the bitmap, so a redraw is enough.
		invalidate();
	}
	
	/**
	 * Returns pixels, while setFontSize takes sp.
	 */
	public int getFontSize() {
		return fontSize;
	}
	
	public void setFontSize(float sizeSp) {
		fontSize = sp2px(getContext(), sizeSp);
		linePaint.setTextSize(fontSize);
		outRangedLinePaint.setTextSize(fontSize);
		// textHeight is measured again because label placement depends on it.
		Rect bounds = new Rect();
		linePaint.getTextBounds("0", 0, 1, bounds);
		textHeight = bounds.height();
		requestLayout();
	}
	
	/**
	 * These length getters return pixels; the matching setters take dp and truncate the converted
	 * value.
	 */
	public int getBigMarkLength() {
		return bigMarkLength;
	}
	
	public void setBigMarkLength(float length) {
		bigMarkLength = dp2px(getContext(), length);
		requestLayout();
	}
	
	public int getSmallMarkLength() {
		return smallMarkLength;
	}
	
	public void setSmallMarkLength(float length) {
		smallMarkLength = dp2px(getContext(), length);
		requestLayout();
	}
	
	public int getCursorLength() {
		return cursorLength;
	}
	
	public void setCursorLength(float length) {
		cursorLength = dp2px(getContext(), length);
		requestLayout();
	}
	
	public int getTextGap() {
		return textGap;
	}
	
	public void setTextGap(float gap) {
		textGap = dp2px(getContext(), gap);
		requestLayout();
	}
	
	public int getLineThickness() {
		return lineThickness;
	}
	
	public void setLineThickness(float thickness) {
		lineThickness = dp2px(getContext(), thickness);
		requestLayout();
	}
	
	public int getCursorThickness() {
		return cursorThickness;
	}
	
	public void setCursorThickness(float thickness) {
		cursorThickness = dp2px(getContext(), thickness);
		requestLayout();
	}
	
	public float getTailRatio() {
		return tailRatio;
	}
	
	public void setTailRatio(float tailRatio) {
		this.tailRatio = tailRatio;
		// A larger ratio shows more of a block at each end and makes each block shorter on the
		// next layout.
		requestLayout();
	}
	
	/**
	 * The cast truncates, so 1 dp at a 1.5 scale gives 1 px.
	 */
	private static int dp2px(Context c, float dpValue) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, c.getResources().getDisplayMetrics()));
	}

	private static int sp2px(Context c, float spValue) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, c.getResources().getDisplayMetrics()));
	}
	
	/**
	 * Measures the same labels onMeasure draws, every step-th value from the lower end, and
	 * returns the widest, truncated to whole pixels.
	 */
	private int calcMaxTextWidth(int min, int max, int step, Paint paint) {
		int nowValue;
		float maxWidth = 0;
		for (nowValue = min; nowValue <= max; nowValue += step) {
			float width = paint.measureText(String.valueOf(nowValue));
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		return (int) maxWidth;
	}
	
}
