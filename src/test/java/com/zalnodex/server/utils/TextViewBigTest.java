/*
 * Checks under Robolectric that a TextViewBig built in code and one built from an attribute set
 * both get the bold style of the typeface loaded from the bundled font asset, and that the two
 * match.
 */
package com.zalnodex.server.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextViewBigTest {

    @Test
    public void builtInCodeAndFromAttributesHasBoldAssetFace() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface asset = Typeface.createFromAsset(context.getAssets(), "data/fonts/ui_font_01.ttf");
        TextViewBig inCode = new TextViewBig(context);
        // The attribute set is built empty, so this runs the layout constructor with no XML
        // attributes set.
        TextViewBig fromLayout = new TextViewBig(context, Robolectric.buildAttributeSet().build());

        assertEquals(Typeface.BOLD, inCode.getTypeface().getStyle());
        // The expected value is a bold face derived from the same asset loaded above.
        assertEquals(Typeface.create(asset, Typeface.BOLD), inCode.getTypeface());
        assertEquals(inCode.getTypeface(), fromLayout.getTypeface());
    }
}
