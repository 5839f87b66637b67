/*
 * Text view that loads a bundled font asset and applies it in bold to every instance at
 * construction.
 */
package com.zalnodex.server.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewBig extends AppCompatTextView {

    public TextViewBig(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextViewBig(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextViewBig(Context context) {
        super(context);
        init();
    }

    public void init() {
        String source = "data/fonts/ui_font_01.ttf";
        // Each constructor calls init, so every new instance loads the font file from assets
        // again; createFromAsset throws if that path is absent from the assets.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), source);
        setTypeface(tf, Typeface.BOLD);
    }
}
