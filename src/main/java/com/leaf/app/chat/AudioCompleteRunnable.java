/*
 * Hides the stop button on the row held by an AudioPlayClickListener; that listener hands one to
 * controller.sendAudioFile along with the audio file.
 */
package com.leaf.app.chat;

import android.view.View;

import com.leaf.appsdk.ViewIds;

public class AudioCompleteRunnable implements Runnable {
	
	public final AudioPlayClickListener listener;

	public AudioCompleteRunnable(AudioPlayClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.row.findViewById(ViewIds.audioStopButton).setVisibility(View.GONE);
	}

}
