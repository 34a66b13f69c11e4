package com.ie7.e7netparking;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost and TabSpec run (named in robolectric.properties): Robolectric's legacy
 * ShadowTabHost keeps the tabs in a list and makes no tab indicators, which the app reads and taps.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
