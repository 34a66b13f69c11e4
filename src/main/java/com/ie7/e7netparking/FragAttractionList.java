/*
 * Lists attraction names from the fragment arguments and opens ActAttractionDetail for the tapped
 * one. Names and keys arrive as two parallel lists, and a row's position selects the key at the
 * same index. When the key list is empty, a centered "no attractions to recommend" message appears
 * instead of the list.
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

public class FragAttractionList extends Fragment {

	/**
	 * Both lists are replaced by the argument lists. They must have the same length, because names
	 * fill the rows and keys are indexed by row position.
	 */
	private ArrayList<String> AttractionPKList = new ArrayList<String>();
	private ArrayList<String> AttractionNameList = new ArrayList<String>();

	private View view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.Layout);

		ListView list_Attraction = new ListView(view.getContext());
		layout.addView(list_Attraction, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		list_Attraction.setVisibility((View.GONE));

		TextView txt_NoData = new TextView(view.getContext());
		txt_NoData.setText("無可推薦景點");
		txt_NoData.setTextSize(20);

		// Without arguments nothing is shown. With them, both list keys must be present because
		// their results are dereferenced, and emptiness is judged by the key list alone.
		if (getArguments() != null) {
			AttractionNameList = getArguments().getStringArrayList(
					"AttractionNameList");
			AttractionPKList = getArguments().getStringArrayList(
					"AttractionPKList");

			if (AttractionPKList.size() > 0) {
				String[] ArrAttractionName = new String[AttractionNameList
						.size()];
				AttractionNameList.toArray(ArrAttractionName);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_list_item_1,
						ArrAttractionName);
				list_Attraction.setAdapter(adapter);
				list_Attraction.setVisibility(View.VISIBLE);

				list_Attraction
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								GoToActAttractionDetail(position);
							}
						});
			} else {
				layout.addView(txt_NoData, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
				txt_NoData.setGravity(Gravity.CENTER);
			}
		}
		return view;
	}

	private void GoToActAttractionDetail(int position) {
		// Sends the key at the tapped position as AttractionPK and finishes the hosting activity
		// so Back skips this list.
		Intent intent = new Intent();
		intent.setClass(getActivity(), ActAttractionDetail.class);
		Bundle bundle = new Bundle();
		bundle.putString("AttractionPK", AttractionPKList.get(position));
		intent.putExtras(bundle);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
