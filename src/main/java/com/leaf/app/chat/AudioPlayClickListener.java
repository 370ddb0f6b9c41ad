/*
 * Click handler for a message row's play button. It shows the row's stop button, then passes the
 * file to the chat controller's sendAudioFile together with an AudioCompleteRunnable built on this
 * listener. That runnable later reads the public row field to hide the button again.
 */
package com.leaf.app.chat;

import android.view.View;

import com.leaf.appsdk.ViewIds;

import java.io.File;

public class AudioPlayClickListener implements View.OnClickListener {

	public final View row;
	public final BaseChatActivity chat;
	public final File file;
	
	public AudioPlayClickListener(final ChatMessage chatMessage, 
								final View messageRow, final BaseChatActivity context, final File file) {
		this.row = messageRow;
		this.chat = context;
		this.file = file;
	}

	@Override
	public void onClick(View v) {
		
		row.findViewById(ViewIds.audioStopButton).setVisibility(View.VISIBLE);
		
		chat.controller.sendAudioFile(file, new AudioCompleteRunnable(this));
	}

}
