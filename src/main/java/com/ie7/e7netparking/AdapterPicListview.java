/*
 * Adapts parallel arrays of titles, info lines, struck-through text and bitmaps to list rows built
 * from layout_piclistview. The row count comes from title alone, so every other array must be at
 * least that long, or getView throws for the later positions. Rows reuse inflated views through a
 * ViewTag stored on each view, which saves repeated findViewById calls.
 */
package com.ie7.e7netparking;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterPicListview extends BaseAdapter{
    private LayoutInflater myInflater;  
    CharSequence[] title = null;
    CharSequence[] info = null;
    CharSequence[] spanned = null;
    Bitmap[] icon = null;
      
    public AdapterPicListview(Context ctxt, CharSequence[] title, CharSequence[] info, 
    		CharSequence[] spanned, Bitmap[] icon){  
        super();  
        myInflater = LayoutInflater.from(ctxt);  
        this.title = title;
        this.info = info;
        this.icon = icon;
        this.spanned = spanned;
    }  

    @Override
    public int getCount(){
        return title.length; 
    }
    
    /**
     * Returns only the title; getItemId below is just the position.
     */
    @Override
    public Object getItem(int position) {    
        return title[position];
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){  
        ViewTag viewTag;  
 
        // A null convertView means no recycled row is available, so a row is inflated and its
        // child views are cached in a tag. Otherwise the cached tag is reused.
        if (convertView == null){
            convertView = myInflater.inflate(R.layout.layout_piclistview, null);
            viewTag = new ViewTag( 
                    (ImageView)convertView.findViewById(R.id.list_pic), 
                    (TextView)convertView.findViewById(R.id.list_title), 
      	      		(TextView)convertView.findViewById(R.id.list_info), 
       	      		(TextView)convertView.findViewById(R.id.list_spanned));

            convertView.setTag(viewTag);  
         }
         else{  
             viewTag = (ViewTag)convertView.getTag();  
         }
            
         // Every field is set on each call because a recycled row still shows the previous item's
         // values.
         viewTag.icon.setImageBitmap(icon[position]);
         viewTag.title.setText(title[position]);  
         viewTag.title.setTextSize(16);
         viewTag.info.setText(info[position]);
         viewTag.info.setTextSize(15);
         
         // The strikethrough covers the whole text: a 5-character entry gets the span over 0..5.
         // spanned[position] must not be null.
         SpannableString sp = new SpannableString(spanned[position]);
         sp.setSpan(new StrikethroughSpan(), 0, spanned[position].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         viewTag.spanned.setText(sp);
         
         viewTag.spanned.setTextSize(12);
      
         return convertView;  
    }  

    /**
     * Holds the four child views of one row, so rebinding skips the lookups.
     */
    class ViewTag{
        ImageView icon;
        TextView title;
        TextView info;
        TextView spanned;
          
        public ViewTag(ImageView icon, TextView title, TextView info, TextView spanned){  
            this.icon = icon;  
            this.title = title; 
            this.info = info;
            this.spanned = spanned;
        }  
    }  
}
