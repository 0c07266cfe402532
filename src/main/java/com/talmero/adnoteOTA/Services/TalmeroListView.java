/*
 * A ListView that tells a single item click apart from two clicks on the same item within the
 * system double-tap timeout. setOnItemDoubleClickListener installs an item click listener. That
 * listener records the click's adapter view, view, position and id in fields and posts a delayed
 * SINGLE_TAP message. A second click on the same position cancels that message and posts
 * DOUBLE_TAP instead. The handler reads the shared fields when a message arrives, so callbacks
 * always report the most recent click, and it runs on the looper of the thread that constructed
 * the view.
 */
package com.talmero.adnoteOTA.Services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

public class TalmeroListView extends ListView {

	/**
	 * True between a first click and either the delivery of its SINGLE_TAP or a matching second
	 * click.
	 */
	private boolean tapPending     = false;
	private int     firstTapPosition = -1;
	private int position = -1;
	private OnItemDoubleTapListener doubleTapListener = null;
	private AdapterView<?> adapterView = null;
	private View clickedView = null;
	/**
	 * Overwritten with the adapter's id on every click before any callback can read it.
	 */
	private long itemId = 12315L;
	private static final int   doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	private Message pendingMessage = null;

	private static String tag = "DoubleTapListView";

	public TalmeroListView(Context context) {
		super(context);
		initView();
	}

	public TalmeroListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public TalmeroListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void initView(){
		// A transparent selector hides the pressed and selected highlight of rows.
		setSelector(android.R.color.transparent);
	}

	public interface OnItemDoubleTapListener {
		void onDoubleTap(AdapterView<?> adapterView, View view, int position, long id);
		void onSingleTap(AdapterView<?> adapterView, View view, int position, long id);
	}

	public void setOnItemDoubleClickListener(OnItemDoubleTapListener listener){
		doubleTapListener = listener;

		// Null is rejected before any item click listener is installed by this call.
		if (doubleTapListener == null){
			throw new IllegalArgumentException("OnItemDoubleTapListener cannot be null");
		}
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				TalmeroListView.this.adapterView = adapterView;
				clickedView = view;
				TalmeroListView.this.position = position;
				itemId = id;
				if (!tapPending) {  //This is the first tap
					firstTapPosition = position;
					tapPending = true;
					// The first message is created fresh; later ones come from the handler's
					// message pool.
					if(pendingMessage == null)
						pendingMessage = new Message();
					else pendingMessage = handler.obtainMessage();
					handler.removeMessages(TalmeroListView.SINGLE_TAP);
					pendingMessage.what = SINGLE_TAP;
					handler.sendMessageDelayed(pendingMessage, doubleTapTimeout);
				}
				else {  //This constitutes a double tap of the same item
					// Example with a 300 ms timeout: clicks on row 4 at 0 ms and 200 ms fire
					// onDoubleTap once. Clicks on row 4 and then row 6 restart the wait for row 6,
					// so only row 6 gets onSingleTap.
					if (firstTapPosition == position){
						handler.removeMessages(TalmeroListView.SINGLE_TAP);
						TalmeroListView.this.position = position;
						pendingMessage = handler.obtainMessage();
						pendingMessage.what = DOUBLE_TAP;
						//The double tap is queued at the front of the message queue
						handler.sendMessageAtFrontOfQueue(pendingMessage);
						tapPending = false;
					}else{  //first tap happened on a different item, so treat it as a new first tap
						pendingMessage = handler.obtainMessage();
						handler.removeMessages(TalmeroListView.SINGLE_TAP);
						tapPending = true;
						pendingMessage.what = SINGLE_TAP;
						firstTapPosition = position;
						handler.sendMessageDelayed(pendingMessage, doubleTapTimeout);
					}
				}
			}
		});
	}





	private static final int DOUBLE_TAP = 2, SINGLE_TAP = 1;
	/**
	 * DOUBLE_TAP leaves tapPending alone because the click listener already cleared it; SINGLE_TAP
	 * clears it so that the next click starts a new pair.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
				case DOUBLE_TAP:
					doubleTapListener.onDoubleTap(adapterView, clickedView, position, itemId);
					break;
				case SINGLE_TAP:
					tapPending = false;
					doubleTapListener.onSingleTap(adapterView, clickedView, position, itemId);
					break;

			}
		}
	};

}
