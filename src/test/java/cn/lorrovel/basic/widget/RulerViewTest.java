/*
 * Drives a RulerView laid out 1000 px wide with synthetic touch moves and records every text it
 * draws. It checks that setRuler keeps the value inside the new range, that a drag of
 * divider-sized moves changes the value step by step, and that a zero scale width still drags and
 * draws labels.
 */
package cn.lorrovel.basic.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ruler the personal info and goal screens pick numbers with: its range, dragging and labels. */
@RunWith(RobolectricTestRunner.class)
public class RulerViewTest {

	private final RulerView ruler = new RulerView(RuntimeEnvironment.getApplication());

	@Test
	public void aNewRangeKeepsTheValueInside() {
		ruler.setRuler(0, 10, 1, 1);
		assertEquals(10f, ruler.getValue(), 0f);
	}

	@Test
	public void tenthsDraggedOneByOneStayTenthsAndEveryWholeIsLabelled() {
		ruler.setRuler(0, 10, 1, 10);
		ruler.setValue(0);
		drag(100, 23);
		assertTrue(labels().containsAll(Arrays.asList("0", "1", "2", "3")));
		drag(100, 2);
		// From 0, the 23 moves and then 2 more add up to 25 tenths.
		assertEquals(2.5f, ruler.getValue(), 0f);
	}

	@Test
	public void aScaleWidthOfNothingStillDragsAndDraws() {
		ruler.setRuler(0, 100, 10, 10);
		ruler.setScaleWidth(0);
		ruler.setValue(50);
		drag(0, 10);
		assertEquals(60f, ruler.getValue(), 0f);
		assertTrue(labels().contains("60"));
	}

	/** Lays the ruler out 1000 px wide and drags it left by that many dividers, one at a time. */
	private void drag(int scaleWidth, int dividers) {
		if (scaleWidth > 0) {
			ruler.setScaleWidth(scaleWidth);
		}
		ruler.layout(0, 0, 1000, 100);
		// Pixel distance of one move: the scale width times the screen density, over ten, but at
		// least 1, so a zero scale width moves 1 px per step.
		int divider = Math.max(1, (int) (scaleWidth * RuntimeEnvironment.getApplication().getResources()
				.getDisplayMetrics().density) / 10);
		int x = 900;
		ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
		for (int i = 0; i < dividers; i++) {
			x -= divider;
			ruler.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, x, 50, 0));
		}
	}

	/** The texts the ruler draws. */
	private List<String> labels() {
		List<String> labels = new ArrayList<>();
		// This canvas records the text of each drawText call instead of painting, so labels holds
		// every text the ruler draws in one pass.
		ruler.draw(new Canvas(Bitmap.createBitmap(1000, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels.add(text);
			}
		});
		return labels;
	}
}
