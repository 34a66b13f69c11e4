/*
 * Lists shop names from the fragment arguments. On a tap, it opens the shop detail activity for
 * the shop at that position, passes its key and closes the current activity. ShopNameList feeds
 * the rows and ShopPKList supplies the key, so the two must line up by index. With no shops, a
 * centred no-data message is shown instead.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FragShopList extends Fragment{
	//全域變數
	private View view;
	
	//商店資料
	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
		
 	@Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        
        //初始化 View 物件
        view = inflater.inflate(R.layout.fragment_list, container, false);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.Layout);
		// The list is always added but starts hidden, so an empty result leaves it invisible
		// beside the message.
		ListView list_Shop = new ListView(view.getContext());
	    layout.addView(list_Shop, new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        list_Shop.setVisibility(View.GONE);
        list_Shop.setScrollingCacheEnabled(false);            
       
        TextView txt_NoData = new TextView(view.getContext());
        txt_NoData.setText("無可推薦商店");
        txt_NoData.setTextSize(20);
 
        if(this.getArguments() != null){
        	ShopNameList = getArguments().getStringArrayList("ShopNameList");
        	ShopPKList = getArguments().getStringArrayList("ShopPKList");

        	// Emptiness is judged on the key list, while the rows come from the name list.
        	if(ShopPKList.size() > 0){        	                	
		        //將資料秀出來  	
	    		String[] ArrShopName = new String[ShopNameList.size()];
	    		ShopNameList.toArray(ArrShopName);    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ArrShopName);    		
	    		list_Shop.setAdapter(adapter);    

	    		list_Shop.setVisibility(View.VISIBLE);
	    		list_Shop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    			@Override
	    			public void onItemClick(AdapterView<?> parent, View view,
	    					int position, long id) {
	    				GoToActShopDetail(position);
	    			}
	    		});
        	}
        	else{
        		layout.addView(txt_NoData, new ViewGroup.LayoutParams(
        				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        		txt_NoData.setGravity(Gravity.CENTER);
        	}
        }
          
        return view;
    }
      
    private void GoToActShopDetail(int position){
		//切換至商店明細頁
		Intent intent = new Intent();
		intent.setClass(getActivity(), ActShopDetail.class);
		Bundle bundle = new Bundle();
		//傳遞商店PK
		bundle.putString("ShopPK", ShopPKList.get(position));
		intent.putExtras(bundle);
		
		startActivity(intent);
		// Finishing the host activity removes it from the back stack, so going back from the
		// detail page does not return to this list.
		getActivity().finish();
    }
    
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
    }   
}
