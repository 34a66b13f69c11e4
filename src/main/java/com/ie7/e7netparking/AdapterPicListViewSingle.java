/*
 * Turns two parallel arrays, titles and bitmaps, into list rows: the title array's length sets the
 * row count, and position i shows title[i] with icon[i]. Recycled row views keep their child views
 * in a ViewTag, so the lookups run only when a row is first inflated.
 */
package com.ie7.e7netparking;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a picture and a single title.
 */
public class AdapterPicListViewSingle extends BaseAdapter{
    private LayoutInflater myInflater;  
    CharSequence[] title = null;
    Bitmap[] icon = null;
      
    public AdapterPicListViewSingle(Context ctxt, CharSequence[] title, Bitmap[] icon){  
        super();  
        myInflater = LayoutInflater.from(ctxt);  
        this.title = title;
        this.icon = icon;
    }  

    @Override
    public int getCount(){
        return title.length; 
    }
    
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
 
        // A null convertView means there is no row to reuse, so a new one is inflated and its tag
        // is attached.
        if (convertView == null){
            convertView = myInflater.inflate(R.layout.layout_piclistviewsingle, null);
            viewTag = new ViewTag( 
                    (ImageView)convertView.findViewById(R.id.list_pic), 
                    (TextView)convertView.findViewById(R.id.list_title));

            convertView.setTag(viewTag);  
         }
         else{  
             viewTag = (ViewTag)convertView.getTag();  
         }
            
         // The icon array is read at every position of title, so it must be at least as long.
         viewTag.icon.setImageBitmap(icon[position]);
         viewTag.title.setText(title[position]);  
         viewTag.title.setTextSize(18);
      
         return convertView;  
    }  

    class ViewTag{
        ImageView icon;
        TextView title;
          
        public ViewTag(ImageView icon, TextView title){  
            this.icon = icon;  
            this.title = title; 
        }  
    }  
}
