// Stand-in for the GIF view library (not served): shows the given resource as a still image.
package com.medialablk.easygifview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EasyGifView extends ImageView {
    public EasyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifFromResource(int resId) {
        setImageResource(resId);
    }
}
