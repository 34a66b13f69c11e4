/*
 * Shows a list of coupons with pictures and opens a detail screen for the one tapped. The
 * arguments carry two sets of lists. The OnList lists hold what each row shows, in row order; the
 * other lists hold the full data for every coupon, matched by position. A tap maps the row to its
 * coupon PK, finds that PK in CouponPKList, and sends the entries at that position, plus the row's
 * picture, to ActCouponDetail. Row pictures are read from external storage by file name and scaled
 * to a share of the screen width.
 */
package com.ie7.e7netparking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class FragCouponList extends Fragment {

	private View view;
	
	//傳資料進來的變數
	private ArrayList<String> CouponIDList = new ArrayList<String>();
	/**
	 * These lists and the two coordinate arrays are replaced by the argument lists in
	 * onCreateView. Entry i of each describes the coupon whose PK is entry i of CouponPKList.
	 */
	private ArrayList<String> CouponPKList = new ArrayList<String>();
	private ArrayList<String> AddTimeList = new ArrayList<String>();
	private ArrayList<String> UsedTimeList = new ArrayList<String>();
	private ArrayList<String> ShopPKList = new ArrayList<String>();
	private ArrayList<String> TitleList = new ArrayList<String>();
	private ArrayList<String> ContentList = new ArrayList<String>();
	private ArrayList<Integer> OriPriceList = new ArrayList<Integer>();
	private ArrayList<Integer> NowPriceList = new ArrayList<Integer>();
	private ArrayList<String> NoteList = new ArrayList<String>();
	private ArrayList<String> ShopNameList = new ArrayList<String>();
	private ArrayList<String> ShopAddrList = new ArrayList<String>();
	private ArrayList<String> ShopTelList = new ArrayList<String>();
	private ArrayList<String> LocationNoteList = new ArrayList<String>();
	private ArrayList<String> FromUseTimeList = new ArrayList<String>();
	private ArrayList<String> ToUseTimeList = new ArrayList<String>();
	private ArrayList<Integer> CollectList = new ArrayList<Integer>();
	private ArrayList<Integer> CouponValidList = new ArrayList<Integer>();
	private double[] LatitudeArr;
	private double[] LongitudeArr;
	private ArrayList<Integer> UsedNumList = new ArrayList<Integer>();
	private ArrayList<Integer> UseLimitList = new ArrayList<Integer>();
	
	/**
	 * Row data, one entry per list row. OnListCouponPicList is built from the OnListPicList file
	 * names in the same order, so ShowDetail can take a picture by row position.
	 */
	private ArrayList<String> OnListCouponPKList = new ArrayList<String>();
	private ArrayList<Bitmap> OnListCouponPicList = new ArrayList<Bitmap>();
	private ArrayList<String> OnListTitle = new ArrayList<String>();
	private ArrayList<String> OnListContent = new ArrayList<String>();
	private ArrayList<String> OnListPicList = new ArrayList<String>();
	private ArrayList<String> OnListOther1 = new ArrayList<String>();
	private ArrayList<String> OnListOther2 = new ArrayList<String>();
	

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_list, container, false);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.Layout);
		
		final ListView list_Coupon = new ListView(view.getContext());
		list_Coupon.setScrollingCacheEnabled(false);//關閉快取效果
		
		layout.setBackgroundResource(R.drawable.layout_background); 
		
		if(getArguments()!=null)
		{
			//新增list到layout
			layout.addView(list_Coupon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			//取得bundle裡的資料
			OnListCouponPKList = getArguments().getStringArrayList("OnListCouponPKList");
			OnListTitle = getArguments().getStringArrayList("OnListTitle");
			OnListContent = getArguments().getStringArrayList("OnListContent");
			OnListPicList = getArguments().getStringArrayList("OnListPicList");
			OnListOther1 = getArguments().getStringArrayList("OnListOther1");
			OnListOther2 = getArguments().getStringArrayList("OnListOther2");
			
			
			CouponPKList = getArguments().getStringArrayList("CouponPKList");
			CouponIDList = getArguments().getStringArrayList("CouponIDList");
			UsedTimeList = getArguments().getStringArrayList("UsedTimeList");
			ShopPKList = getArguments().getStringArrayList("ShopPKList");
			TitleList = getArguments().getStringArrayList("TitleList");
			AddTimeList = getArguments().getStringArrayList("AddTimeList");
			ContentList = getArguments().getStringArrayList("ContentList");
			OriPriceList = getArguments().getIntegerArrayList("OriPriceList");
			NowPriceList = getArguments().getIntegerArrayList("NowPriceList");
			NoteList = getArguments().getStringArrayList("NoteList");
			ShopNameList = getArguments().getStringArrayList("ShopNameList");
			ShopAddrList = getArguments().getStringArrayList("ShopAddrList");
			ShopTelList = getArguments().getStringArrayList("ShopTelList");
			LocationNoteList = getArguments().getStringArrayList("LocationNoteList");
			FromUseTimeList = getArguments().getStringArrayList("FromUseTimeList");
			ToUseTimeList = getArguments().getStringArrayList("ToUseTimeList");
			CollectList = getArguments().getIntegerArrayList("CollectList");
			CouponValidList = getArguments().getIntegerArrayList("CouponValidList");
			LatitudeArr = getArguments().getDoubleArray("LatitudeArr");
			LongitudeArr = getArguments().getDoubleArray("LongitudeArr");
			UsedNumList = getArguments().getIntegerArrayList("UsedNumList");
			UseLimitList = getArguments().getIntegerArrayList("UseLimitList");
			
			// With no rows, the list gets no adapter and no click listener, so it shows empty.
			if(OnListCouponPKList.size()>0)
			{
				//string array
				String[] Title = new String[OnListTitle.size()];
				// toArray fills the given array in place because the array's size matches the
				// list.
				OnListTitle.toArray(Title);
				
				String[] Content = new String[OnListContent.size()];
				OnListContent.toArray(Content);
				
				String[] Other1Arr = new String[OnListOther1.size()];
				OnListOther1.toArray(Other1Arr);
				
				String[] Other2Arr = new String[OnListOther2.size()];
				OnListOther2.toArray(Other2Arr);
				
				//load圖片
		        OnListCouponPicList = ReadPic(OnListPicList);
		        
		        Bitmap[] OnListPicArr = new Bitmap[OnListCouponPicList.size()];
				OnListCouponPicList.toArray(OnListPicArr);
				
				//設定adapter
				ListAdapter adp = new AdapterPicListviewBigPic(getActivity(), Title,Content, OnListPicArr,Other1Arr,Other2Arr);
				list_Coupon.setAdapter(adp);
				
				//set onItemClickListener
				list_Coupon.setOnItemClickListener(ListClickListener);
				
			}
			else
			{
				list_Coupon.setAdapter(null);
			}
		}

		return view;
	}
	
	/**
	 * Public field holding the row listener; the tapped row's position goes straight to
	 * ShowDetail.
	 */
	public AdapterView.OnItemClickListener ListClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			ShowDetail(position);
		}
	};
	
	//filter 然後把資訊帶到下個activity
	private void ShowDetail(int Index)
	{
		// Index is the row position and indexes the OnList lists; index below is the position in
		// the full lists. For example, row 0 whose PK sits at position 3 of CouponPKList sends
		// entry 3 of every full list but picture 0.
		String SelectedPK = OnListCouponPKList.get(Index);
		
		//找資料
		int index = CouponPKList.indexOf(SelectedPK);
		// indexOf returns the first match, so a PK repeated in CouponPKList always opens its first
		// occurrence. A PK that is not found only prints a message.
		if(index != -1)
		{
			//走訪CouponList 找一樣的PK值 找index 透過index么來帶取重要資料
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActCouponDetail.class);
			Bundle bundle = new Bundle();//透過Bundle物件將參數放進去
			bundle.putString("CouponID", CouponIDList.get(index));
			bundle.putString("CouponPK", CouponPKList.get(index));
			bundle.putString("Title", TitleList.get(index));
			bundle.putString("Content", ContentList.get(index));
			bundle.putInt("OriPrice", OriPriceList.get(index));
			bundle.putInt("NowPrice", NowPriceList.get(index));
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();   
			// The row picture is encoded as PNG bytes to go in the bundle. PNG is lossless, so the
			// quality value 100 does not change the output.
			OnListCouponPicList.get(Index).compress(Bitmap.CompressFormat.PNG, 100, stream);//透過bitmap壓縮成byte[]	
			byte[] Pic = stream.toByteArray();
			
			bundle.putByteArray("Pic", Pic); // 利用bitmap 壓縮成byte陣列 在壓回去變成byte陣列也可以
			
			bundle.putString("ShopPK", ShopPKList.get(index));
			bundle.putString("ShopName", ShopNameList.get(index));
			bundle.putString("ShopAddr", ShopAddrList.get(index));
			bundle.putString("ShopTel", ShopTelList.get(index));
			bundle.putString("LocationNote", LocationNoteList.get(index));
			bundle.putString("FromUseTime", FromUseTimeList.get(index));
			bundle.putString("ToUseTime", ToUseTimeList.get(index));
			bundle.putInt("Collect", CollectList.get(index));
			bundle.putInt("CouponValid", CouponValidList.get(index));
			// The coordinate arrays are indexed like the lists, so index must be below their
			// length too.
			bundle.putDouble("Latitude", LatitudeArr[index]);
			bundle.putDouble("Longitude", LongitudeArr[index]);
			bundle.putInt("UsedNum", UsedNumList.get(index));
			bundle.putInt("UseLimit", UseLimitList.get(index));
			
			intent.putExtras(bundle);//將bundle物件指給intent

			// Started through the host activity with request code 1, so the result is delivered to
			// that activity's onActivityResult rather than to this fragment's.
			getActivity().startActivityForResult(intent, 1);//第二個參數:辨別是哪個Intent
		}
		else
		{
			System.out.println("Can't find index of "+SelectedPK);
		}
	}

	/**
	 * Reads each name in NameList from ie7/Pic on external storage, in NameList order. A name with
	 * no matching file, or whose file is no picture, gets the picture shown for one that could not
	 * be downloaded, so the list stays as long as NameList.
	 */
	private ArrayList<Bitmap> ReadPic(ArrayList<String> NameList) { //從SDcard裡面讀圖片
		ArrayList<Bitmap> b = new ArrayList<Bitmap>();
		ArrayList<String> PathList = new ArrayList<String>();
		// Only the removed state skips reading, in which case an empty list is returned; any other
		// state goes on to the folder.
		boolean isRemoved = Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED);

		try {
			if (!isRemoved) {
				File SDCardpath = Environment.getExternalStorageDirectory();
				File myDataPath = new File(SDCardpath.getAbsolutePath() + "/ie7/" + "Pic" + "/");//用getAbsolutePath()會顯示完整路徑，其他方式要修改上面/ie7/ 那裡
				File[] FileList = null;
				// Creates the folder if needed. A newly created folder lists no files, so every
				// name gets the picture shown for one that could not be downloaded.
				if (!myDataPath.exists()) {
					myDataPath.mkdirs();//產生資料夾
				}
				// listFiles may return null. The inner loop's null check then gives every name the
				// fallback picture.
				FileList = myDataPath.listFiles();//取得資料夾下所有檔案

				for (int i = 0; i < NameList.size(); i++) {
					// 組出每張圖片的完整路徑
					
					String str = SDCardpath.getAbsolutePath() + "/ie7/" + "Pic" + "/" + NameList.get(i);
				    
					PathList.add(str);
				}

				// 讀取圖片成bitmap後，縮放大小並放入bitmapList
				for (int i = 0; i < PathList.size(); i++) {
					// Every file in the folder is checked for each name. Paths within one folder
					// are distinct, so at most one file matches.
					for (int j = 0; FileList != null && j < FileList.length; j++) {
						if (PathList.get(i).equals(FileList[j].toString())) {
							Bitmap pic = BitmapFactory.decodeFile(FileList[j].toString());
							if (pic != null) b.add(BitmapResize(pic));
						}
					}
					// b holds exactly one picture per earlier name, so b.size() == i means this
					// name has none yet. For example, with names a.png and b.png where only a.png
					// exists: after i=0 b has size 1; at i=1 nothing matches, the size is still 1,
					// and the fallback is added.
					if (b.size() == i) b.add(BitmapResize(BitmapFactory.decodeResource(getResources(), R.drawable.couponlost)));
				}
			}
		} catch (Exception e) {
			// An exception stops reading, so the returned list then holds pictures only for the
			// names handled before it.
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Overwritten on every BitmapResize call, so only the latest scale is kept.
	 */
	private float ScaleRate;
	private Bitmap BitmapResize(Bitmap bitmap) {
		// resize height and width
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);// 取得螢幕相關資訊的物件

		float DMwidth = dm.widthPixels;//取得螢幕像素(寬)

		// Scales the picture so its width becomes 35% of the screen width, keeping its aspect
		// ratio. For example, on a 1080-pixel-wide screen a 540x300 picture gives 1080*0.35/540 =
		// 0.7, producing 378x210.
		ScaleRate = DMwidth * 0.35f / bitmap.getWidth(); //取得縮放的比例大小:螢幕大小*指定百分比/bitmap寬
		Matrix matrix = new Matrix();
		matrix.postScale(ScaleRate, ScaleRate);// 縮放的比例
		// The final true turns on filtering, so the scaled pixels are smoothed.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);// 建立縮放後的圖片
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
}
