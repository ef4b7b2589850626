// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the app calls.
// A plain banner placeholder: the layouts give it its size and colour, and no ad is loaded into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
