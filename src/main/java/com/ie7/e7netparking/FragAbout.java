/*
 * Shows the details of one destination in a fragment whose views are all built in code inside the
 * inflated Layout container. It has a row of up to three info icons, then website, address, phone
 * and guide buttons, then an about text. Every control starts hidden and is revealed only from the
 * fragment arguments, which also fill the fields that the click handlers read later. Tapping an
 * icon opens an info dialog. The four buttons launch a browser, map directions, the phone dialer
 * or ActGuide through the matching private method.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class FragAbout extends Fragment {

	private View view;
	private String About;
	private String Website;

	private String Addr;
	private String Tel;
	private double Latitude;
	private double Longitude;
	private String Name;
	private String DestinationType;
	private String PK;
	private String GuideAvailable;

	/**
	 * These default to empty, so a dialog for an icon without a title or content shows blank text
	 * rather than null.
	 */
	private String Icon1_Title = "";
	private String Icon1_Content = "";
	private String Icon2_Title = "";
	private String Icon2_Content = "";
	private String Icon3_Title = "";
	private String Icon3_Content = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_layout, container, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.Layout);

		LinearLayout table_1 = new LinearLayout(view.getContext());
		LinearLayout table_2 = new LinearLayout(view.getContext());
		LinearLayout table_3 = new LinearLayout(view.getContext());
		LinearLayout table_4 = new LinearLayout(view.getContext());

		LinearLayout IconMainTable = new LinearLayout(view.getContext());
		LinearLayout Icon1Table = new LinearLayout(view.getContext());
		LinearLayout Icon2Table = new LinearLayout(view.getContext());
		LinearLayout Icon3Table = new LinearLayout(view.getContext());

		
		// Weight 1 on each of the three cells splits the row width equally, so icon positions stay
		// fixed even when a cell stays empty.
		LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight=1.0f;
		
		// Added first, so the icon row sits above the button rows and the about text, which follow
		// in the order they are added below.
		layout.addView(IconMainTable, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		IconMainTable.addView(Icon1Table,lp);
		IconMainTable.addView(Icon2Table,lp);
		IconMainTable.addView(Icon3Table,lp);
		Icon1Table.setGravity(Gravity.CENTER);
		Icon2Table.setGravity(Gravity.CENTER);
		Icon3Table.setGravity(Gravity.CENTER);
		
		
		Button btn_Website = new Button(view.getContext());
		btn_Website.setText("前往網站");
		btn_Website.setTextColor(Color.WHITE);
		btn_Website.setBackgroundResource(R.layout.style_btn);
		// Hidden until the arguments hold a usable website; the other buttons and the text follow
		// the same pattern.
		btn_Website.setVisibility(View.GONE);
		btn_Website.setOnClickListener(ll_Website);
		table_1.addView(btn_Website, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		table_1.setGravity(Gravity.CENTER);
		layout.addView(table_1);

		Button btn_Addr = new Button(view.getContext());
		btn_Addr.setTextColor(Color.WHITE);
		btn_Addr.setBackgroundResource(R.layout.style_btn);
		btn_Addr.setVisibility(View.GONE);
		btn_Addr.setOnClickListener(ll_Addr);
		table_2.addView(btn_Addr, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		table_2.setGravity(Gravity.CENTER);
		layout.addView(table_2);

		Button btn_Tel = new Button(view.getContext());
		btn_Tel.setTextColor(Color.WHITE);
		btn_Tel.setBackgroundResource(R.layout.style_btn);
		btn_Tel.setVisibility(View.GONE);
		btn_Tel.setOnClickListener(ll_Tel);
		table_3.addView(btn_Tel, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		table_3.setGravity(Gravity.CENTER);
		layout.addView(table_3);

		Button btn_Guide = new Button(view.getContext());
		btn_Guide.setVisibility(View.GONE);
		btn_Guide.setOnClickListener(ll_Guide);
		btn_Guide.setText("停車指引");
		btn_Guide.setTextColor(Color.WHITE);
		btn_Guide.setBackgroundResource(R.layout.style_btn);
		table_4.addView(btn_Guide, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		table_4.setGravity(Gravity.CENTER);
		layout.addView(table_4);

		TextView txt_About = new TextView(view.getContext());
		txt_About.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		layout.addView(txt_About, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		txt_About.setVisibility(View.GONE);

		// Without arguments only the empty icon row exists and every button and the text stay
		// hidden. With arguments, About, Tel, Website and GuideAvailable must be present, since
		// each is dereferenced below.
		if (getArguments() != null) {
			About = getArguments().getString("About");
			Website = getArguments().getString("Website");

			Name = getArguments().getString("Name");
			Addr = getArguments().getString("Addr");
			Latitude = getArguments().getDouble("Latitude");
			Longitude = getArguments().getDouble("Longitude");
			Tel = getArguments().getString("Tel");

			DestinationType = getArguments().getString("DestinationType");
			PK = getArguments().getString("PK");
			GuideAvailable = getArguments().getString("GuideAvailable");

			// -1 is the default for a missing key and means no button for that slot.
			int Icon1_ResourceID = getArguments().getInt("Icon1_ResourceID",
					-1);
			Icon1_Content = getArguments()
					.getString("Icon1_Content", "");
			Icon1_Title = getArguments()
					.getString("Icon1_Title", "");
			int Icon2_ResourceID = getArguments().getInt("Icon2_ResourceID",
					-1);
			Icon2_Content = getArguments()
					.getString("Icon2_Content", "");
			Icon2_Title = getArguments()
					.getString("Icon2_Title", "");
			int Icon3_ResourceID = getArguments().getInt("Icon3_ResourceID",
					-1);
			Icon3_Content = getArguments()
					.getString("Icon3_Content", "");
			Icon3_Title = getArguments()
					.getString("Icon3_Title", "");

			
			if (Icon1_ResourceID != -1) {
				
				ImageButton Icon1 = new ImageButton(view.getContext());
				// A fully transparent background leaves only the icon image visible.
				Icon1.setBackgroundColor(Color.parseColor("#00ffffff"));
				Icon1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the fields at click time, so it shows the title and content stored
						// from the arguments.
						DialogInfo(Icon1_Title, Icon1_Content);
					}
				});

				Icon1.setImageResource(Icon1_ResourceID);
				Icon1Table.addView(Icon1, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (Icon2_ResourceID != -1) {
				ImageButton Icon2 = new ImageButton(view.getContext());
				Icon2.setBackgroundColor(Color.parseColor("#00ffffff"));
				Icon2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogInfo(Icon2_Title, Icon2_Content);
					}
				});

				Icon2.setImageResource(Icon2_ResourceID);
				Icon2Table.addView(Icon2, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			if (Icon3_ResourceID != -1) {
				ImageButton Icon3 = new ImageButton(view.getContext());
				Icon3.setBackgroundColor(Color.parseColor("#00ffffff"));
				Icon3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogInfo(Icon3_Title, Icon3_Content);
					}
				});
				Icon3.setImageResource(Icon3_ResourceID);
				Icon3Table.addView(Icon3, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			
			// "|" marks a line break, e.g. "Open daily|Free parking" shows as two lines.
			txt_About.setText(About.replace("|", "\n"));
			btn_Addr.setText(Addr);

			// Shown only for a non-blank value other than the literal text "null"; "  " and "null"
			// both keep it hidden.
			if (Tel.trim().length() > 0 && !Tel.trim().equals("null")) {
				btn_Tel.setText(Tel);
				btn_Tel.setVisibility(View.VISIBLE);
			}

			txt_About.setVisibility(View.VISIBLE);
			// The same non-blank, not-"null" test gates the website button, because
			// AttractionWebsite parses Website as a URI.
			if (Website.trim().length() > 0 && !Website.trim().equals("null")) {
				btn_Website.setVisibility(View.VISIBLE);
			}
			// Only exactly "T" reveals the guide button; "t" or any other value keeps it hidden.
			if (GuideAvailable.equals("T")) {
				btn_Guide.setVisibility(View.VISIBLE);
			}
			// Shown whenever arguments exist, even if Addr is empty.
			btn_Addr.setVisibility(View.VISIBLE);

		}
		return view;
	}

	/**
	 * Uses the same "|" line-break rule as the about text. The confirm button has no listener and
	 * only closes the dialog.
	 */
	private void DialogInfo(String Title,String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(msg.replace("|", "\n"));
		builder.setPositiveButton("確認", null).show();
	}

	public View.OnClickListener ll_Website = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AttractionWebsite();
		}
	};

	// attraction website
	public void AttractionWebsite() {

		// Opens Website in whatever app handles a VIEW intent for it. If none does, the same
		// intent is tried once more and then a long toast asks the user to install an app that
		// opens web pages.
		Uri uri = Uri.parse(Website);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				Intent unrestrictedIntent = new Intent(
						Intent.ACTION_VIEW, uri);
				startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException innerEx) {
				Toast.makeText(getActivity().getApplicationContext(),
						"請安裝可開啟網頁之APP", Toast.LENGTH_LONG).show();
			}
		}
	}

	private View.OnClickListener ll_Addr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AttractionGuide();
		}
	};

	// attraction_guide
	private void AttractionGuide() {
		// Locale.ENGLISH keeps "." as the decimal separator on any device locale. %f prints six
		// decimals, so latitude 25.5, longitude 121.25 and name "Mall" give
		// daddr=25.500000,121.250000 (Mall) as the directions target.
		String uri = String.format(Locale.ENGLISH,
				"http://maps.google.com/maps?daddr=%f,%f (%s)", Latitude,
				Longitude, Name);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				Intent unrestrictedIntent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException innerEx) {
				Toast.makeText(getActivity().getApplicationContext(),
						"請安裝Google map APP", Toast.LENGTH_LONG).show();
			}
		}
	}

	private View.OnClickListener ll_Tel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AttractionTel();
		}
	};

	// attraction_tel
	private void AttractionTel() {
		// ACTION_DIAL opens the dialer with the number filled in and places no call; Tel is used
		// exactly as received.
		Uri uri = Uri.parse("tel:" + Tel);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				Intent unrestrictedIntent = new Intent(Intent.ACTION_DIAL,
						uri);
				startActivity(unrestrictedIntent);
			} catch (ActivityNotFoundException innerEx) {
				Toast.makeText(getActivity().getApplicationContext(),
						"請安裝可撥打電話之APP", Toast.LENGTH_LONG).show();
			}
		}
	}

	private View.OnClickListener ll_Guide = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GoToGuide();
		}
	};

	// parking lot guide
	private void GoToGuide() {
		// Passes the destination type and PK to ActGuide, then finishes the hosting activity so
		// Back does not return here.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("DestinationType", DestinationType);
		bundle.putString("PK", PK);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), ActGuide.class);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
