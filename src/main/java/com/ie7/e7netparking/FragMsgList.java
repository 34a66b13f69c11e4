/*
 * Shows a list of messages passed in as parallel string lists through the fragment arguments, one
 * row per index, and opens a dialog with the full text when a row is tapped. onCreateView copies
 * the argument lists into fields that ShowMsgDetail later reads by the same row position, so each
 * list must hold at least as many entries as MsgPKList. Confirming the dialog of an unread message
 * hands that message's key to the hosting activity.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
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
import java.util.regex.Pattern;

public class FragMsgList extends Fragment{
	//全域變數
	private View view;
	
	//訊息資料
	private ArrayList<String> MsgPKList = new ArrayList<String>();
	private ArrayList<String> MsgTypeList = new ArrayList<String>();
	private ArrayList<String> MsgNameList = new ArrayList<String>();
	private ArrayList<String> MsgList = new ArrayList<String>();
	private ArrayList<String> ReadList = new ArrayList<String>();
	private ArrayList<String> AddTimeList = new ArrayList<String>();
	private ArrayList<String> ReadTimeList = new ArrayList<String>();
	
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
	        // The list is built in code and added to the inflated layout; it stays hidden unless
	        // arguments arrive, which leaves only the background.
	        ListView list_Msg = new ListView(view.getContext());
	        layout.addView(list_Msg, new ViewGroup.LayoutParams(
	        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        
	        list_Msg.setVisibility(View.GONE);
	    	list_Msg.setScrollingCacheEnabled(false);
	        layout.setBackgroundResource(R.drawable.layout_background);//背景
	        
	        if(this.getArguments() != null){
	        	//傳入資料
	        	MsgPKList = getArguments().getStringArrayList("MsgPKList");
	        	MsgTypeList = getArguments().getStringArrayList("MsgTypeList");
				MsgNameList = getArguments().getStringArrayList("MsgNameList");
				MsgList = getArguments().getStringArrayList("MsgList");	
				ReadList = getArguments().getStringArrayList("ReadList");
				AddTimeList = getArguments().getStringArrayList("AddTimeList");
				ReadTimeList = getArguments().getStringArrayList("ReadTimeList");	
	        	
	        	//將資料列出來
	        	list_Msg.setVisibility(View.VISIBLE);

	    		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	    		String ReadStr = "";
	    		String ContentStr = "";
	    		// The row count follows MsgPKList, so any other list shorter than it raises
	    		// IndexOutOfBoundsException here.
	    		for(int i = 0; i < MsgPKList.size(); i++){
	    			HashMap<String, String> item = new HashMap<String, String>();
	    			
	    			if(ReadList.get(i).equals("1"))
	    				ReadStr = "[已讀取]";
	    			else
	    				ReadStr = "[未讀取]";
	    			
	    			// A message longer than 20 characters keeps its first 19 characters, with
	    			// every "|" removed, plus "...". A 25-character text therefore shows 19
	    			// characters and the ellipsis, while a text of exactly 20 characters is shown
	    			// whole.
	    			if(MsgList.get(i).length() > 20)
	    				ContentStr = MsgList.get(i).substring(0, 19).replace("|", "") + "...";
	    			else
	    				ContentStr = MsgList.get(i).replace("|", "");
	    			
	    			item.put("mTitle", ReadStr + MsgNameList.get(i));
	    			item.put("mContent", ContentStr + "\n" + AddTimeList.get(i));
	    			list.add(item);
	    		}
	    		
	    		//將資料秀出來  
	    		list_Msg.setAdapter(new SimpleAdapter(
	    				getActivity(), 
	    				list, 
	    				android.R.layout.simple_list_item_2, 
	    				new String[] { "mTitle", "mContent" }, 
	    				new int[] { android.R.id.text1, android.R.id.text2 } 
	    				));
	    		
	    		// Tapped positions match the list indexes because the adapter data was built in
	    		// the same order.
	    		list_Msg.setOnItemClickListener(ListClickListener);
	        }
	        return view;
    }
	
    public AdapterView.OnItemClickListener ListClickListener = new AdapterView.OnItemClickListener() {
    	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ShowMsgDetail(position);			
		}
    };

    //顯示訊息內容
	private void ShowMsgDetail(final int index){
		String ReadStr = "";
		if(ReadList.get(index).equals("1"))
			ReadStr = "[已讀取]";
		else
			ReadStr = "[未讀取]";
		
		TextView message = new TextView(getActivity());
		// In the full text each "|" becomes a line break, whereas the list preview simply drops
		// it.
		SpannableString s = new SpannableString(MsgList.get(index).replace("|", "\n"));
		Linkify.addLinks(s, Linkify.ALL);
		// Besides the standard web, email, phone and map links, text matching this regular
		// expression is linked to a fixed site address with the matched text appended.
		Pattern p = Pattern.compile("e7.NET");
        Linkify.addLinks(s, p, "http://www.parking.example/Web/index.php?");			
		message.setText(s);
		message.setLinkTextColor(Color.parseColor("#00BBFF"));
		message.setTextColor(Color.WHITE);
		message.setTextSize(16);
        // LinkMovementMethod is what makes the links inside the dialog respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(ReadStr + MsgNameList.get(index));
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setView(message);
	    builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// Only unread messages trigger the post. The cast requires the host activity to be
	        	// ActMye7 and throws ClassCastException otherwise. ReadList is not changed here,
	        	// so the title keeps its unread mark until the fragment is rebuilt with new
	        	// arguments.
	        	if(ReadList.get(index).equals("0")){
	        		ActMye7 act = (ActMye7)getActivity();
	        		act.ReadMessagePost(MsgPKList.get(index));
	        	}
	        }
	    }).show();		
	}	

    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
    }   
}
