package com.fenbevel.gesturelock;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Shell: its issue makes it the 3x3 pattern view.
public class LockPatternView extends View {
	public static class Cell {
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static List<Cell> stringToPattern(String string) { return new ArrayList<Cell>(); }
	public static void printPattern(List<Cell> pattern) {}
}
