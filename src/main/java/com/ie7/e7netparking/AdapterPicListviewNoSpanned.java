package com.ie7.e7netparking;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterPicListviewNoSpanned extends BaseAdapter{
    private LayoutInflater myInflater;  
    CharSequence[] title = null;
    CharSequence[] info = null;
    Bitmap[] icon = null;
    CharSequence[] other1 = null;
    CharSequence[] other2 = null;
      
    public AdapterPicListviewNoSpanned(Context ctxt, CharSequence[] title, 
    		CharSequence[] info, Bitmap[] icon, CharSequence[] other1, CharSequence[] other2){  
        super();  
        myInflater = LayoutInflater.from(ctxt);  
        this.title = title;
        this.info = info;
        this.icon = icon;
        this.other1 = other1;
        this.other2 = other2;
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
            convertView = myInflater.inflate(R.layout.layout_piclistviewnospanned, null);
            viewTag = new ViewTag( 
                    (ImageView)convertView.findViewById(R.id.list_pic), 
                    (TextView)convertView.findViewById(R.id.list_title), 
      	      		(TextView)convertView.findViewById(R.id.list_info), 
      	      		(TextView)convertView.findViewById(R.id.txt_other1),
      	      		(TextView)convertView.findViewById(R.id.txt_other2));

            convertView.setTag(viewTag);
         }
         else{  
             viewTag = (ViewTag)convertView.getTag();  
         }
            
         viewTag.icon.setImageBitmap(icon[position]);
         viewTag.title.setText(title[position]);  
         viewTag.title.setTextSize(16);
         viewTag.info.setText(info[position]);
         viewTag.info.setTextSize(14);
         
         viewTag.other1.setText(other1[position]);
         viewTag.other1.setTextSize(13);
    
         viewTag.other2.setText(other2[position]);
         viewTag.other2.setTextSize(13);
         
         viewTag.info.setSelected(true);
      
         return convertView;  
    }  

    class ViewTag{
        ImageView icon;
        TextView title;
        TextView info;
        TextView other1;
        TextView other2;
        
        public ViewTag(ImageView icon, TextView title, TextView info, TextView other1, TextView other2){  
            this.icon = icon;  
            this.title = title; 
            this.info = info;
            this.other1 = other1;
            this.other2 = other2;
        }  
    }  
}
