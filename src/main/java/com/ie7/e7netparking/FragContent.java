/*
 * Builds a page from the fragment's arguments: a row of up to three icon buttons above a block of
 * text. Each icon's drawable, title and content arrive as separate argument keys. Tapping an icon
 * opens an information dialog with that icon's title and content. The titles and contents are kept
 * in fields so the click listeners, which run later, can still read them. In both the page text
 * and the dialog text, each "|" becomes a line break.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragContent extends Fragment {
	
	private View view;
	/**
	 * Title and content for the first icon's dialog. They stay empty until onCreateView reads
	 * them, and they are left empty when the arguments lack those keys.
	 */
	private String Icon1_Title = "";
	private String Icon1_Content = "";
	private String Icon2_Title = "";
	private String Icon2_Content = "";
	private String Icon3_Title = "";
	private String Icon3_Content = "";
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_layout, container, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.Layout);
		// Without arguments, the inflated layout is returned with nothing added to it.
		if(getArguments()!=null)
		{
			String Content = getArguments().getString("Content");
			// -1 is both the default and the marker for "no icon", so a real resource ID passed
			// here must never be -1.
			int Icon1_ResourceID = getArguments().getInt("Icon1_ResourceID",-1);
			Icon1_Content = getArguments().getString("Icon1_Content","");
			Icon1_Title = getArguments().getString("Icon1_Title","");
			int Icon2_ResourceID = getArguments().getInt("Icon2_ResourceID",-1);
			Icon2_Content = getArguments().getString("Icon2_Content","");
			Icon2_Title = getArguments().getString("Icon2_Title","");
			int Icon3_ResourceID = getArguments().getInt("Icon3_ResourceID",-1);
			Icon3_Content = getArguments().getString("Icon3_Content","");
			Icon3_Title = getArguments().getString("Icon3_Title","");
			
			LinearLayout IconMainTable = new LinearLayout(view.getContext());
			LinearLayout Icon1Table = new LinearLayout(view.getContext());
			LinearLayout Icon2Table = new LinearLayout(view.getContext());
			LinearLayout Icon3Table = new LinearLayout(view.getContext());
			TextView txt_Content = new TextView(view.getContext());
			
			// One params object with weight 1 is shared by all three icon cells, so each cell
			// takes an equal third of the row width.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			
			// With no first icon, its empty cell is still added to the row below. The other icons
			// therefore keep their thirds; for example, a lone second icon stays centred in the
			// middle third.
			if(Icon1_ResourceID != -1)
			{
				ImageButton Icon1 = new ImageButton(view.getContext());
				// An alpha of 00 makes the button background fully transparent, so only the image
				// shows.
				Icon1.setBackgroundColor(Color.parseColor("#00ffffff")) ;
				Icon1.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						DialogInfo(Icon1_Title, Icon1_Content);
					}
				});
				Icon1.setImageResource(Icon1_ResourceID);
				Icon1Table.addView(Icon1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			if(Icon2_ResourceID != -1)
			{
				ImageButton Icon2 = new ImageButton(view.getContext());
				Icon2.setBackgroundColor(Color.parseColor("#00ffffff"));
				Icon2.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						DialogInfo(Icon2_Title, Icon2_Content);
					}
				});
				Icon2.setImageResource(Icon2_ResourceID);
				Icon2Table.addView(Icon2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			if(Icon3_ResourceID != -1)
			{
				ImageButton Icon3 = new ImageButton(view.getContext());
				Icon3.setBackgroundColor(Color.parseColor("#00ffffff"));
				Icon3.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						DialogInfo(Icon3_Title, Icon3_Content);
					}
				});
				Icon3.setImageResource(Icon3_ResourceID);
				Icon3Table.addView(Icon3, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			// The icon row is added before the text, so it sits above it.
			layout.addView(IconMainTable,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(txt_Content,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			IconMainTable.addView(Icon1Table, lp);
			IconMainTable.addView(Icon2Table, lp);
			IconMainTable.addView(Icon3Table, lp);
			// Centres each button inside its third of the row.
			Icon1Table.setGravity(Gravity.CENTER);
			Icon2Table.setGravity(Gravity.CENTER);
			Icon3Table.setGravity(Gravity.CENTER);
			
			// Uses 20 scaled pixels, so the text follows the user's font-size setting.
			txt_Content.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
			Content = Content.replace("|", "\n");
			txt_Content.setText(Content);
		}

		return view;
	}
	
	/**
	 * Shows an info dialog for one icon. The positive button has no listener, so it only closes
	 * the dialog. The dialog is built from getActivity(), so the fragment must still be attached
	 * when an icon is tapped.
	 */
	private void DialogInfo(String Title,String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		msg = msg.replace("|", "\n");
		builder.setMessage(msg);
		builder.setPositiveButton("確認", null).show();
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
}
