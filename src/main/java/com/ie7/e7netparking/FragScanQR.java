package com.ie7.e7netparking;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The QR scan page of ActMye7: a button that starts the scanner through ActMye7.onScanQR(). The
 * button shows only when the page has its arguments (Msg "Scan"); without arguments the page is
 * empty.
 */
public class FragScanQR extends Fragment {

	private View view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_scanqr, container, false);
		Button btn_ScanQR = (Button) view.findViewById(R.id.btn_ScanQR);
		if (getArguments() != null) {
			btn_ScanQR.setVisibility(View.VISIBLE);
			btn_ScanQR.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((ActMye7) getActivity()).onScanQR();
				}
			});
		}
		return view;
	}
}
