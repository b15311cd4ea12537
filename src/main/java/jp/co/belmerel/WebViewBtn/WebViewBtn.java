/*
 * Shows an image button on top of the Unity activity inside a full-screen AbsoluteLayout and
 * reports taps through a polled flag. Init builds the button and layout and attaches them on the
 * UI thread, and SetArea rescales and moves the button. A touch grows the button while it is
 * pressed, and a click removes everything through Dispose and sets the flag that IsClick reads.
 * The btn fields hold the current area, which the touch scaling and SetArea share.
 */
package jp.co.belmerel.WebViewBtn;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;

public class WebViewBtn {

	private Button imgBtn;
	private AbsoluteLayout layout;
	/**
	 * Written on the UI thread by the click listener and read by IsClick from the caller's thread,
	 * hence volatile.
	 */
	private volatile Boolean isClick = false;

	private Activity unityActivity;

	private int btnW = 100;
	private int btnH = 100;
	private int btnX = 100;
	private int btnY = 100;

	/**
	 * Pressing enlarges the button 1.2 times about its centre: 100x100 at (100,100) becomes
	 * 120x120 at (90,90). Releasing restores the stored area.
	 */
	private void SetTouchScale(Boolean flag){
		if (flag){
			unityActivity.runOnUiThread(new Runnable() {
				public void run() {
					double scale = 1.2;
					int scW = (int)(btnW * scale);
					int scH = (int)(btnH * scale);
					int scX = btnX - (int)((scW - btnW) * 0.5);
					int scY = btnY - (int)((scH - btnH) * 0.5);
					imgBtn.setLayoutParams(new AbsoluteLayout.LayoutParams(scW, scH, scX, scY));
				}
			});
		}else{
			unityActivity.runOnUiThread(new Runnable() {
				public void run() {
					imgBtn.setLayoutParams(new AbsoluteLayout.LayoutParams(btnW, btnH, btnX, btnY));
				}
			});
		}
	}

	/**
	 * The activity reference is cleared at once, so a second call does nothing; the view removal
	 * itself runs later on the UI thread.
	 */
	public void Dispose(){
		if(unityActivity != null){
			unityActivity.runOnUiThread(new Runnable() {
				public void run() {
					layout.removeView(imgBtn);
					((ViewGroup) layout.getParent()).removeView(layout);
					imgBtn = null;
					layout = null;
				}
			});
			unityActivity = null;
		}
	}

	public void Init(Activity unityAct) {

		isClick = false;

		unityActivity = unityAct;

		// The button and layout are built on the calling thread and attached only in the UI-thread
		// runnable at the end.
		imgBtn = new Button(unityAct);

		//必ず作った画像を読み込む
		int resid = unityAct.getResources().getIdentifier("close_btn", "drawable", unityAct.getPackageName());
		imgBtn.setBackgroundResource(resid);

		//クリックイベント
		imgBtn.setOnClickListener(new View.OnClickListener() 
        {
    		public void onClick(View v) 
            {
    			// Removes the button before the flag is raised, so once IsClick returns 1 the
    			// button is already queued for removal.
    			Dispose();

    			isClick = true;
    		}
    	});

		//タッチイベント
		imgBtn.setOnTouchListener(new android.view.View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					SetTouchScale(true);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					SetTouchScale(false);
				}

				//コレをTRUEにするとクリックイベントが反応しなくなる、FALSEにするとアニメーションが再生されなくなる
				return false;
			}
		});

		//レイアウト設定
		layout = new AbsoluteLayout(unityAct);

		//レイアウトにボタンを追加する
		layout.addView(imgBtn, new AbsoluteLayout.LayoutParams(btnW, btnH, btnX, btnY));

		// Fill-parent params make the layout cover the content area, so the absolute coordinates
		// count from its top-left corner.
		unityAct.runOnUiThread(new Runnable() {
			public void run() {
				unityActivity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		});
	}

	/**
	 * Returns 1 after a click and 0 otherwise; only Init resets the flag.
	 */
	public int IsClick() {
		if (isClick) {
			return 1;
		} else {
			return 0;
		}
	}

	public void SetArea(int x, int y, int width, int height, int baseWidth, int baseHeight) {
		WindowManager wm = (WindowManager) unityActivity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Scale factors map the base resolution to the display. For example, base width 1280 on a
		// 1920-pixel display gives 1.5, so x=100 becomes btnX=150.
		float magnifitionX = (float) disp.getWidth() / (float) baseWidth;
		float magnifitionY = (float) disp.getHeight() / (float) baseHeight;

		System.out.println("getWidth : " + disp.getWidth());
		System.out.println("getHeight : " + disp.getHeight());

		// Scaled from the base resolution to the screen, and stored so later touch scaling starts
		// from the new area. Init must run first, because unityActivity has to be set.
		btnW = (int) (width * magnifitionX);
		btnH = (int) (height * magnifitionY);
		btnX = (int) (x * magnifitionX);
		btnY = (int) (y * magnifitionY);

		unityActivity.runOnUiThread(new Runnable() {
			public void run() {
				imgBtn.setLayoutParams(new AbsoluteLayout.LayoutParams(btnW, btnH, btnX, btnY));
			}
		});
	}
}
