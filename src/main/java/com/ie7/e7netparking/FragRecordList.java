/*
 * Lists usage records passed as parallel title and content lists, or shows a no-data message when
 * the title list is empty. When the arguments also carry TicketUsedTimeList, rows become
 * clickable. A tap collects that ticket's usage times from the stored maps and shows them in a
 * dialog. TicketPKList maps each row position to the ticket key used for that lookup.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FragRecordList extends Fragment{
	//全域變數
	private View view;
	
	private ArrayList<String> TitleList = new ArrayList<String>();
	private ArrayList<String> ContentList = new ArrayList<String>();
	/**
	 * Each map can give at most one time per ticket key, so several usages of one ticket need
	 * several maps.
	 */
	private ArrayList<HashMap<String, String>> TicketUsedTimeList = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> TicketPKList = new ArrayList<String>();
	/**
	 * Set only when usage times are supplied; it decides whether a row tap does anything.
	 */
	private boolean AllowListClick = false;
	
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
	        ListView list_Record = new ListView(view.getContext());
	        layout.setBackgroundResource(R.drawable.layout_background);//背景
	        list_Record.setScrollingCacheEnabled(false);
	        TextView txt_NoData = new TextView(view.getContext());
            txt_NoData.setText("無使用資訊");
            txt_NoData.setTextSize(20);
	        
	        if(this.getArguments() != null){
	        	TitleList = getArguments().getStringArrayList("TitleList");
				ContentList = getArguments().getStringArrayList("ContentList");
								
	        	if(TitleList.size() > 0){
	        		layout.addView(list_Record, new ViewGroup.LayoutParams(
	    	        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        		//有使用時間
	        		if(getArguments().getStringArrayList("TicketUsedTimeList") != null){
	        			AllowListClick = true;
	        			
	        			//查看使用時間
	        			TicketPKList = getArguments().getStringArrayList("TicketPKList");
	        			// The stored value must be an ArrayList of HashMap<String, String>; the
	        			// cast checks only the outer type at runtime.
	        			TicketUsedTimeList = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("TicketUsedTimeList");
	        		}
		        	
		        	//將資料列出來
		    		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		    		// ContentList must have at least as many entries as TitleList, since both are
		    		// read by the same index.
		    		for(int i = 0; i < TitleList.size(); i++){
		    			HashMap<String, String> item = new HashMap<String, String>();
		    			item.put("mTitle", TitleList.get(i));
		    			item.put("mContent", ContentList.get(i));
		    			list.add(item);
		    		}
		    		
		    		//將資料秀出來  
		    		list_Record.setAdapter(new SimpleAdapter(
		    				getActivity(), 
		    				list, 
		    				android.R.layout.simple_list_item_2, 
		    				new String[] { "mTitle", "mContent" }, 
		    				new int[] { android.R.id.text1, android.R.id.text2 } 
		    				));
		    		
		    		//判斷是否可點選
		    		if(AllowListClick)		    		
		    			list_Record.setOnItemClickListener(ll_Ticket);
		    		else
		    			list_Record.setOnItemClickListener(null);
	        	}
	        	else{
	        		// The list is never added in this branch, so only the centred message fills
	        		// the layout.
	        		layout.addView(txt_NoData, new ViewGroup.LayoutParams(
	        				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        		txt_NoData.setGravity(Gravity.CENTER);
	        	}
	        }
	       
	        return view;
    }    

    //停車券使用紀錄事件
	 public AdapterView.OnItemClickListener ll_Ticket = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GetTicketUsedList(position);
			}
	 };
	 
	 private void GetTicketUsedList(int position){
			//直接從暫存資料查
			String NowTicketPK = TicketPKList.get(position);
			ArrayList<String> NowTicketUsedTimeList = new ArrayList<String>();
			// Scans every map in order; for example, maps {A:t1}, {B:t2} and {A:t3} give t1 and t3
			// for ticket A.
			for(int i = 0; i < TicketUsedTimeList.size(); i++){
				if(TicketUsedTimeList.get(i).containsKey(NowTicketPK))
					NowTicketUsedTimeList.add(TicketUsedTimeList.get(i).get(NowTicketPK));
			}
			
			String[] TicketUsedTimeArr;
			
			//建立選單			
			if(NowTicketUsedTimeList.size() > 0){
				// The times are shown as plain dialog items with no item listener.
				TicketUsedTimeArr = new String[NowTicketUsedTimeList.size()];
				NowTicketUsedTimeList.toArray(TicketUsedTimeArr);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle("停車券使用時間");	
				builder.setItems(TicketUsedTimeArr, null);
				builder.setPositiveButton("確認", null);
				builder.show();
			}
			else{
				// A ticket with no matching map has no usage, and gets its own alert.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle("停車券資訊");	
				builder.setMessage("本停車券無使用紀錄!");
				builder.setPositiveButton("確認", null);
				builder.show();
			}
		}

    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
    }   
}
