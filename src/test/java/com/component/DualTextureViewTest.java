package com.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DualTextureViewTest {

	@Test
	public void singleShowsOnlyTheLeftViewAndDualBothWithTheMiddlePadding() {
		DualTextureView dual = new DualTextureView(RuntimeEnvironment.getApplication(), null);
		dual.setImageSize(1080, 607);
		assertFalse(dual.getDualView());
		assertEquals(View.VISIBLE, dual.getViewLeft().getVisibility());
		assertEquals(View.GONE, dual.getViewRight().getVisibility());
		assertEquals(1080, dual.getViewLeft().getLayoutParams().width);

		dual.setDualView(true);
		dual.setImageSize(540, 303);
		dual.setPaddingMeddle(41);
		assertTrue(dual.getDualView());
		assertEquals(View.VISIBLE, dual.getViewRight().getVisibility());
		LinearLayout.LayoutParams left = (LinearLayout.LayoutParams) dual.getViewLeft().getLayoutParams();
		LinearLayout.LayoutParams right = (LinearLayout.LayoutParams) dual.getViewRight().getLayoutParams();
		assertEquals(540, left.width);
		assertEquals(20, left.rightMargin);
		assertEquals(21, right.leftMargin);

		dual.setDualView(false);
		assertEquals(View.GONE, dual.getViewRight().getVisibility());
		assertEquals(0, ((LinearLayout.LayoutParams) dual.getViewLeft().getLayoutParams()).rightMargin);
	}
}
