package com.dranenor.adslzonespeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dranenor.compatibility.ViewWrapper;
import com.dranenor.speedtestengine.SpeedUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J10 and J11: the second gauge and the layer type wrapper. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gaugeView2ShowsReadingAndUnitAndLaysOut() {
		GaugeView2 gauge = new GaugeView2(RuntimeEnvironment.getApplication());
		gauge.onFinishInflate();
		gauge.setSpeedTestStarting();
		gauge.setSpeed(131072);
		assertEquals("1024", gauge.mReadingLabel.getText().toString());
		assertEquals("kilobits", gauge.mUnitText.getText().toString());
		assertNotNull(gauge.mGaugeNeedle.getAnimation());

		gauge.setSpeedUnit(SpeedUnit.Mbps);
		assertEquals("1.00", gauge.mReadingLabel.getText().toString());
		assertEquals("megabits", gauge.mUnitText.getText().toString());
		assertEquals("100M", gauge.mGaugeReading8.getText().toString());

		gauge.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		gauge.layout(0, 0, 300, 300);
		assertEquals(300, gauge.mGaugeKnob.getWidth());
		assertTrue(gauge.mReadingLabel.getWidth() > 0 && gauge.mGaugeReading4.getWidth() > 0);

		// The knob spans the gauge but draws only at its centre, so the face shows around it.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		gauge.draw(new Canvas(bitmap));
		assertEquals(0xff333333, bitmap.getPixel(150, 150));
		assertEquals(0xffe3ecf5, bitmap.getPixel(50, 250));
	}

	@Test
	public void viewWrapperSetsLayerType() {
		View view = new View(RuntimeEnvironment.getApplication());
		ViewWrapper.setLayerType(view, ViewWrapper.LAYER_TYPE_SOFTWARE(), null);
		assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
		ViewWrapper.setLayerType(view, ViewWrapper.LAYER_TYPE_NONE(), null);
		assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());
	}
}
