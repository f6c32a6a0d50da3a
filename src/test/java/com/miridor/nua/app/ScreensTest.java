package com.miridor.nua.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void playerScreenStartsAndStopsTheRadio() throws Exception {
		app.getSharedPreferences("radioadds", 0).edit()
				.putString("bigjson", "{\"images\":[{\"name\":\"big.png\"}]}").commit();
		new File(app.getFilesDir(), "banner/bigbanner").mkdirs();
		new FileOutputStream(new File(app.getFilesDir(), "banner/bigbanner/big.png")).close();
		ServiceController<RadioService> radio = Robolectric.buildService(RadioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
				radio.get().onBind(null));
		WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) activity.findViewById(R.id.img_banner)).getDrawable());

		WidgetActivity.imgbtn_play.performClick();
		assertEquals(RadioService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(WidgetActivity.frameAnimation.isRunning());

		WidgetActivity.imgbtn_play.setTag(true); // as RadioService does once the stream plays
		WidgetActivity.imgbtn_play.performClick();
		assertTrue(shadowOf(radio.get()).isStoppedBySelf());

		activity.findViewById(R.id.btn_info).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult()
				.intent.getComponent().getClassName());
	}

	@Test
	public void helpScreenSwipesPagesAndLeads() {
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
		ViewFlow flow = activity.findViewById(R.id.viewflow);
		long now = SystemClock.uptimeMillis();
		flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 50, 0));
		flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 40, 50, 0));
		assertEquals(1, flow.getDisplayedChild());
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
		((CircleFlowIndicator) activity.findViewById(R.id.viewflowindic)).draw(canvas);
		assertSame(Paint.Style.FILL, shadowOf(canvas).getDrawnCircle(1).paint.getStyle());
		assertSame(Paint.Style.STROKE, shadowOf(canvas).getDrawnCircle(0).paint.getStyle());

		activity.findViewById(R.id.btn_nua).performClick();
		assertEquals(TreamActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.btn_back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void teamScreenGoesBack() {
		TreamActivity activity = Robolectric.buildActivity(TreamActivity.class).setup().get();
		activity.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
