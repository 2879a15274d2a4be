package com.fenbevel.gesturelock;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * The 3x3 pattern view: the user drags a finger across the dots; each dot touched is added once.
 * The grid is a square as wide as the view's shorter side, centred. When the finger lifts, the
 * listener gets the cells in the order they were drawn.
 */
public class LockPatternView extends View {
	private static final String TAG = "LockPatternView";

	/** One dot of the grid: index = row * 3 + column. */
	public static class Cell {
		public final int row;
		public final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int index() {
			return row * 3 + column;
		}
	}

	public interface OnPatternListener {
		void onPatternDetected(List<Cell> pattern);
	}

	private final List<Cell> mPattern = new ArrayList<Cell>();
	private boolean[] mUsed = new boolean[9];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPatternListener mListener;
	private float mX, mY;
	private boolean mDrawing;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void clearPattern() {
		mPattern.clear();
		mUsed = new boolean[9];
		invalidate();
	}

	/** A pattern as its cells' indexes, e.g. "0125". */
	public static String patternToString(List<Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (Cell cell : pattern) {
			sb.append(cell.index());
		}
		return sb.toString();
	}

	public static List<Cell> stringToPattern(String string) {
		List<Cell> pattern = new ArrayList<Cell>();
		for (int i = 0; i < string.length(); i++) {
			// Expects the digits '0'..'8' that patternToString writes; any other character gives a
			// cell outside the grid.
			int index = string.charAt(i) - '0';
			pattern.add(new Cell(index / 3, index % 3));
		}
		return pattern;
	}

	/** Logs which dots the pattern uses, as a 3x3 grid (not the order they are drawn in). */
	public static void printPattern(List<Cell> pattern) {
		char[] grid = "...\n...\n...".toCharArray();
		for (Cell cell : pattern) {
			// Each grid line is three dots and a newline, so a row is 4 chars wide: row 1, column
			// 2 is char 6.
			grid[cell.row * 4 + cell.column] = 'o';
		}
		Log.v(TAG, pattern.size() + " cells:\n" + new String(grid));
	}

	private float side() {
		// A third of the shorter side, so the grid is square.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		// The offset centres the square. Width 900 and height 1200 give side 300, centerX(0) = 150
		// and centerY(0) = 150 + 150 = 300.
		return (getWidth() - 3 * side()) / 2 + side() * (column + 0.5f);
	}

	private float centerY(int row) {
		return (getHeight() - 3 * side()) / 2 + side() * (row + 0.5f);
	}

	/** Adds the dot under (x, y), if the point is near a dot not used yet. */
	private void hit(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX(i % 3), dy = y - centerY(i / 3);
			// Hit radius is side / 3, compared squared: with side 300, within 100 px of a dot's
			// centre. A dot the finger skips over is not added.
			if (!mUsed[i] && dx * dx + dy * dy < side() * side() / 9) {
				mUsed[i] = true;
				mPattern.add(new Cell(i / 3, i % 3));
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mX = event.getX();
		mY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every new touch starts a new pattern.
			clearPattern();
			mDrawing = true;
			hit(mX, mY);
			break;
		case MotionEvent.ACTION_MOVE:
			hit(mX, mY);
			break;
		case MotionEvent.ACTION_UP:
			mDrawing = false;
			if (!mPattern.isEmpty() && mListener != null) {
				// A copy, because the listener clears the view's own list through clearPattern().
				mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			}
			break;
		}
		invalidate();
		// Returning true keeps the MOVE and UP events of the gesture coming here.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The dot radius is side / 8 (37.5 px for side 300) and the line width half of that.
		float r = side() / 8;
		mPaint.setStrokeWidth(r / 2);
		mPaint.setColor(Color.rgb(0x33, 0x99, 0x33));
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1), b = mPattern.get(i);
			canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPaint);
		}
		if (mDrawing && !mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), mX, mY, mPaint);
		}
		for (int i = 0; i < 9; i++) {
			mPaint.setColor(mUsed[i] ? Color.rgb(0x33, 0x99, 0x33) : Color.GRAY);
			canvas.drawCircle(centerX(i % 3), centerY(i / 3), r, mPaint);
		}
	}
}
