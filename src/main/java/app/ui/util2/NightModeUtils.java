/*
 * Reports whether the current resources configuration is in night mode by masking the night bits
 * of uiMode.
 */
package app.ui.util2;

import android.content.Context;
import android.content.res.Configuration;

public class NightModeUtils {

	public static boolean isNightMode(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}


}
