package gardarix.com.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The Class ScreenConfiguration.
 */
public class ScreenConfiguration {
	
	/**
	 * Checks if the screen configuration is small screen.
	 * @param context
	 * @return {@code true}, if the screen configuration is for small screen
	 */
	public static boolean isSmallScreen(Context context){
		// A screen counts as small when its size bucket is SMALL, or when it is NORMAL at medium
		// density (160 dpi) or below. LARGE and XLARGE are never small.
		return ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL)
				||
				(((context.getResources().getConfiguration().screenLayout & 
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_NORMAL)			
					&& (context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_MEDIUM));
	}

}
