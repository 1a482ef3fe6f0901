/*
 * Drives the guide screen under Robolectric. A first guide shows the gesture page title, and its
 * begin button starts the main screen. A second guide built later in the same test starts the main
 * screen by itself, so finishing the guide has to be remembered between the two builds.
 */
package com.lenovo.aura.mumd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuidActivityTest {

	@Test
	public void guideShowsPagesThenBeginOpensMainAndLaterLaunchSkipsIt() {
		ActivityController<GuidActivity> first = Robolectric.buildActivity(GuidActivity.class).setup();
		GuidActivity guide = first.get();
		TextView title = guide.findViewById(R.id.guid_title_textView);
		assertEquals(guide.getString(R.string.guid_gesture_string), title.getText().toString());

		guide.findViewById(R.id.guid_begin_btn).performClick();
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// setup() runs create, start and resume, so the jump to the main screen has to happen
		// inside that lifecycle, with no click.
		GuidActivity again = Robolectric.buildActivity(GuidActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
