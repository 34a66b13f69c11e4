/*
 * Lists parking locations by name from the fragment's arguments, or shows a no-data message when
 * there are none. LocationNameList and LocationPKList are parallel, so a tapped row's position
 * picks its PK. A tap opens ActParkingLocationDetail with that PK and closes the current activity.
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

public class FragLocationList extends Fragment {

	private View view;
	
	//傳資料進來的變數
	private ArrayList<String> LocationPKList = new ArrayList<String>();
	private ArrayList<String> LocationNameList = new ArrayList<String>();

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.Layout);
		
		final ListView list_Location = new ListView(view.getContext());
		layout.addView(list_Location, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The list stays hidden until there are rows. Because GONE takes no space, the no-data
		// text added later fills the layout.
		list_Location.setVisibility(View.GONE);

		final TextView txt_NoData = new TextView(view.getContext());
		txt_NoData.setText("無可推薦停車場");
		// Without a unit, the size is in scaled pixels.
		txt_NoData.setTextSize(20);
		
		if(getArguments()!=null)
		{
			
			//取得bundle裡的資料
			LocationNameList = getArguments().getStringArrayList("LocationNameList");
			LocationPKList = getArguments().getStringArrayList("LocationPKList");
			
			// Tests the PK list but builds rows from the name list, so both lists must be the same
			// length for positions to line up.
			if(LocationPKList.size()>0)
			{
				String[] ArrLocationName = new String[LocationNameList.size()];
				LocationNameList.toArray(ArrLocationName);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1,ArrLocationName);
				
				list_Location.setAdapter(adapter);
				list_Location.setVisibility(View.VISIBLE);
				
				//設定list click event
				list_Location.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent,View v,int position,long id){
						GoToActLocationDetail(position);
					}
				});
			}
			else
			{
				//no data
				layout.addView(txt_NoData, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				txt_NoData.setGravity(Gravity.CENTER);
			}
		}

		return view;
	}
	
	private void GoToActLocationDetail(int position)
	{
		//bundle裡放停車場的PK
		Intent intent = new Intent();
		intent.setClass(getActivity(), ActParkingLocationDetail.class);
		//一個Bundle物件用來將參數傳遞到其他Activity
		Bundle bundle = new Bundle();
		
		// position is the row index in the name list and is used directly on the PK list. The host
		// activity is then finished, so going back does not return to this list.
		bundle.putString("LocationPK", LocationPKList.get(position));
		
		intent.putExtras(bundle);
		
		//啟動ActParkingLocationDetail
		startActivity(intent);
		
		//關掉目前的activity
		getActivity().finish();
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
}
