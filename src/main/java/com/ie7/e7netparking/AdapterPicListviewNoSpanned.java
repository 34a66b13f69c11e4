package com.ie7.e7netparking;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The big-picture list for rows whose texts are plain (not Spanned): the same rows as
 * AdapterPicListviewBigPic.
 */
public class AdapterPicListviewNoSpanned extends AdapterPicListviewBigPic{
    public AdapterPicListviewNoSpanned(Context ctxt, CharSequence[] title, 
    		CharSequence[] info, Bitmap[] icon, CharSequence[] other1, CharSequence[] other2){  
        super(ctxt, title, info, icon, other1, other2);
    }  
}
