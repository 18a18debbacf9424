/*
 * Invalidates a view at a fixed interval by sending itself delayed messages until stop sets the
 * delay to 0; a message already queued still invalidates once more.
 */
package com.fenvador.android.util;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class RepaintHandler extends Handler {
	
	private View view;
	private int delayTime;
	
	public RepaintHandler(View view, int dtime){
		this.view = view;
		delayTime = dtime;
	}
	
	public void start(){
		sendMessageDelayed( obtainMessage(), delayTime );
	}
	public void start(int dtime){
		delayTime = dtime;
		sendMessageDelayed( obtainMessage(), delayTime );
	}
	
	public void stop(){
		delayTime = 0;
	}
	
	public boolean isStoped(){
		return (delayTime == 0) ? true : false;
	}
	
	@Override
	public void handleMessage( Message msg ){
        view.invalidate();  //get UiThread to Repaint UI
		// A zero delay ends the loop without sending another message.
		if(delayTime == 0) return;
		sendMessageDelayed( obtainMessage(), delayTime );
	}
}
