/*
 * Turns parallel arrays into rows with a picture, three texts at fixed sizes and up to four small
 * icons; title's length sets the row count, and every other array is read at the same position.
 * The four icon arrays are bundled into one, so icon[k][position] is the k-th small icon of a row.
 * Recycled rows keep their child views in a ViewTag, so the lookups run only when a row is first
 * inflated.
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
 * Rows of picture, title, info, two extra texts and up to four small icons. A null icon is hidden.
 */
public class AdapterPicListviewIcon extends BaseAdapter{
    private LayoutInflater myInflater;  
    CharSequence[] title = null;
    CharSequence[] info = null;
    Bitmap[] pic = null;
    CharSequence[] other1 = null;
    CharSequence[] other2 = null;
    Bitmap[][] icon = null;
      
    public AdapterPicListviewIcon(Context ctxt, CharSequence[] title, CharSequence[] info, Bitmap[] pic, 
    		CharSequence[] other1, CharSequence[] other2, Bitmap[] icon1, Bitmap[] icon2, Bitmap[] icon3, Bitmap[] icon4){  
        super();  
        myInflater = LayoutInflater.from(ctxt);  
        this.title = title;
        this.info = info;
        this.pic = pic;
        this.other1 = other1;
        this.other2 = other2;
        // The outer index is the icon slot from 0 to 3 and the inner index is the row, so each of
        // the four arrays must cover every position.
        this.icon = new Bitmap[][]{icon1, icon2, icon3, icon4};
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
    public View getView(int position, View convertView, ViewGroup parent) {  
        ViewTag viewTag;  
 
        if (convertView == null){
            convertView = myInflater.inflate(R.layout.layout_piclistviewicon, null);
            viewTag = new ViewTag( 
                    (ImageView)convertView.findViewById(R.id.list_pic), 
                    (TextView)convertView.findViewById(R.id.list_title), 
      	      		(TextView)convertView.findViewById(R.id.list_info), 
      	      		(TextView)convertView.findViewById(R.id.txt_other1),
      	      		(TextView)convertView.findViewById(R.id.txt_other2),
      	      		new ImageView[]{
      	      			(ImageView)convertView.findViewById(R.id.img_icon1),
      	      			(ImageView)convertView.findViewById(R.id.img_icon2),
      	      			(ImageView)convertView.findViewById(R.id.img_icon3),
      	      			(ImageView)convertView.findViewById(R.id.img_icon4)});

            convertView.setTag(viewTag);
         }
         else{  
             viewTag = (ViewTag)convertView.getTag();  
         }
            
         viewTag.pic.setImageBitmap(pic[position]);
         viewTag.title.setText(title[position]);  
         viewTag.title.setTextSize(16);
         viewTag.info.setText(info[position]);
         viewTag.info.setTextSize(14);
         
         viewTag.other1.setText(other1[position]);
         viewTag.other1.setTextSize(13);
    
         viewTag.other2.setText(other2[position]);
         viewTag.other2.setTextSize(13);
         
         // Every slot is set on each bind, including hiding it, because a recycled row may still
         // show another row's icons; a row with only icon1 and icon3 shows two icons and collapses
         // the other two with GONE so no gap is left.
         for(int i = 0; i < viewTag.icon.length; i++){
        	 Bitmap b = icon[i][position];
        	 viewTag.icon[i].setImageBitmap(b);
        	 viewTag.icon[i].setVisibility(b == null ? View.GONE : View.VISIBLE);
         }
      
         return convertView;  
    }  

    class ViewTag{
        ImageView pic;
        TextView title;
        TextView info;
        TextView other1;
        TextView other2;
        ImageView[] icon;
        
        public ViewTag(ImageView pic, TextView title, TextView info, TextView other1, TextView other2, ImageView[] icon){  
            this.pic = pic;  
            this.title = title; 
            this.info = info;
            this.other1 = other1;
            this.other2 = other2;
            this.icon = icon;
        }  
    }  
}
