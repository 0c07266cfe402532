/*
 * A TextView that, from each of its constructors, loads the AvenirLTStd-Light font from the app's
 * assets and sets it as its typeface; isInEditMode only defers to the parent.
 */
package com.talmero.adnoteOTA.Services;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TalmeroListTextView extends TextView {

	public TalmeroListTextView(Context context) {
		super(context);
		applyFont();
		
	}

	public TalmeroListTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
		
	}

	public TalmeroListTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
		
	}

	/**
	 * Each new view reads the font file again, because nothing here caches the Typeface between
	 * instances.
	 */
	private void applyFont() {
      Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirLTStd-Light.otf");
	  setTypeface(myTypeface);
	}

    @Override
    public boolean isInEditMode() {
        return super.isInEditMode();
    }
}
