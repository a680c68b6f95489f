/*
 * Builds the float-button ad from the manager's strategy inside a bare Robolectric activity and
 * follows it end to end: shown in a FrameLayout, laid out, tapped, then its web page opened and
 * closed. The intent started by the tap is read from the activity's shadow and used to build the
 * second activity, so the two halves share only that intent.
 */
package com.lordavia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lordavia.ad.adtuia.AdWebActivity;
import com.lordavia.ad.adtuia.R;
import com.lordavia.ad.adtuia.TuiaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatAdTest {

    @Test
    public void tappingTheFloatAdOpensItsPageWhoseBackButtonLeaves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        StrategyAd floatAd = AdFactory.create(AdManager.getInstance().getStrategy("float_button"));
        floatAd.show(container);
        assertEquals("tuia", floatAd.getCurrentAd().getAdName());
        // The image has no size until a layout pass, and that pass runs only when the paused main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The image is expected to be 72 dp wide; at density 2.0 that is 144 pixels, and the 0.5
        // tolerance absorbs rounding to whole pixels.
        assertEquals(72 * activity.getResources().getDisplayMetrics().density, container.findViewById(R.id.ad_image).getWidth(), 0.5f);

        container.findViewById(R.id.ad_image).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), page.getComponent().getClassName());
        // The expected URL comes from the same helper, so this checks the unit and key the ad
        // passes, not the URL's form.
        assertEquals(TuiaHelper.buildActivityUrl(activity, "tuia-float-unit", "tuia-app-key"), page.getStringExtra("url"));

        AdWebActivity web = Robolectric.buildActivity(AdWebActivity.class, page).setup().get();
        web.findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
    }
}
