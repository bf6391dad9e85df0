/*
 * Robolectric tests of the custom views: the second gauge's reading, unit, scale labels and
 * drawing, and the main screen's gauge label and needle angle at speed 0. They also check the
 * progress view's bar and disabled overlay widths and the layer type wrapper. The views are
 * measured and laid out at exact sizes so that widths and pixel positions can be checked.
 */
package com.dranenor.adslzonespeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.dranenor.compatibility.ViewWrapper;
import com.dranenor.speedtestengine.SpeedUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The second gauge and the layer type wrapper; the main screen's gauge and progress bar. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * Measures with EXACTLY specs, then lays out from the origin, so the view gets exactly the
	 * given size.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gaugeView2ShowsReadingAndUnitAndLaysOut() {
		GaugeView2 gauge = new GaugeView2(RuntimeEnvironment.getApplication());
		// Built in code rather than inflated, so onFinishInflate is called by hand to set up its
		// child views.
		gauge.onFinishInflate();
		gauge.setSpeedTestStarting();
		// 131072 B/s × 8 / 1024 = 1024 kilobits. Setting a speed also starts the needle animation.
		gauge.setSpeed(131072);
		assertEquals("1024", gauge.mReadingLabel.getText().toString());
		assertEquals("kilobits", gauge.mUnitText.getText().toString());
		assertNotNull(gauge.mGaugeNeedle.getAnimation());

		// Switching to Mbps redraws the reading, the unit text and the scale labels, so 1024 kbps
		// reads 1.00.
		gauge.setSpeedUnit(SpeedUnit.Mbps);
		assertEquals("1.00", gauge.mReadingLabel.getText().toString());
		assertEquals("megabits", gauge.mUnitText.getText().toString());
		assertEquals("100M", gauge.mGaugeReading8.getText().toString());

		layout(gauge, 300, 300);
		assertEquals(300, gauge.mGaugeKnob.getWidth());
		assertTrue(gauge.mReadingLabel.getWidth() > 0 && gauge.mGaugeReading4.getWidth() > 0);

		// The knob spans the gauge but draws only at its centre, so the face shows around it.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		gauge.draw(new Canvas(bitmap));
		assertEquals(0xff333333, bitmap.getPixel(150, 150));
		assertEquals(0xffe3ecf5, bitmap.getPixel(50, 250));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gaugeViewLabelsItsUnitAndTurnsTheNeedleAboutItsCentre() {
		// The gauge is inflated inside the speedtest layout, so it shows the unit used by default.
		View screen = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.speedtest, null);
		GaugeView gauge = (GaugeView) screen.findViewById(R.id.gaugeview);
		assertEquals("kbps", gauge.mUnitText.getText().toString());

		// At speed 0 the needle, scaled to the gauge, points to -123 degrees from the top.
		layout(gauge, 400, 400);
		// The tip is the top centre of the needle image, and mapping it through the image matrix
		// gives its place on screen.
		float[] tip = { gauge.mGaugeNeedle.getDrawable().getIntrinsicWidth() / 2f, 0 };
		gauge.mGaugeNeedle.getImageMatrix().mapPoints(tip);
		double angle = Math.toRadians(-123);
		// The 400 × 400 gauge has its centre at 200,200 and radius 200. sin(-123°) ≈ -0.839 and
		// cos(-123°) ≈ -0.545, which put the tip near 32,309, within 1 pixel.
		assertEquals(200 + 200 * Math.sin(angle), tip[0], 1);
		assertEquals(200 - 200 * Math.cos(angle), tip[1], 1);
	}

	@Test
	public void progressViewStartsAtItsAttributeAndLaysOutTheDisabledOverlay() {
		// A percentComplete of 0.5 makes the bar, child 0, half of the 400 width.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.percentComplete, "0.5").build();
		ProgressView progress = new ProgressView(RuntimeEnvironment.getApplication(), attrs);
		layout(progress, 400, 20);
		assertEquals(200, progress.getChildAt(0).getWidth());

		// When disabled, the overlay, child 1, spans the whole width after the next layout.
		progress.setEnabled(false);
		layout(progress, 400, 20);
		assertFalse(progress.isEnabled());
		assertEquals(400, progress.getChildAt(1).getWidth());
	}

	@Test
	public void viewWrapperSetsLayerType() {
		View view = new View(RuntimeEnvironment.getApplication());
		// The wrapper's constants map to the View layer types, and the assertions check the view's
		// layer type after each call.
		ViewWrapper.setLayerType(view, ViewWrapper.LAYER_TYPE_SOFTWARE(), null);
		assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
		ViewWrapper.setLayerType(view, ViewWrapper.LAYER_TYPE_NONE(), null);
		assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());
	}
}
