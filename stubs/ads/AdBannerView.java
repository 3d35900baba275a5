/*
 * Stand-in for an ad network's banner. The app names no ad SDK and an ad service is not rebuilt:
 * this only shows a plain grey strip marked "Ad" where the banner would be.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBannerView extends TextView {

	public AdBannerView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setPadding(0, 8, 0, 8);
	}
}
