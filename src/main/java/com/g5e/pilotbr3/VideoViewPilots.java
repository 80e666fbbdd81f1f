/*
 * A VideoView subclass that adds only a context constructor.
 */
package com.g5e.pilotbr3;

import android.content.Context;
import android.widget.VideoView;

public class VideoViewPilots extends VideoView {

	public VideoViewPilots(Context context) {
		super(context);
	}
}
