/*
 * Shows a swipeable three-step guide, each page an image with a title and text taken from
 * index-aligned arrays, along with a dot indicator, a back button that returns RESULT_OK, a button
 * that opens TreamActivity and a logo that opens a store search.
 */
package com.miridor.nua.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class InfoActivity extends Activity implements OnClickListener{


	private LayoutInflater mInflater;
	private ViewFlow viewFlow;
	private TextView txt_header;
	/**
	 * stepTitles, ids and stepTexts are index-aligned. getCount uses ids.length, so the other two
	 * need at least as many entries.
	 */
	private String[] stepTitles = { "Step 1", "Step 2", "Step 3" };
	private final int[] ids = { R.drawable.radio_info_1, R.drawable.radio_info_2, R.drawable.radio_info_3 };
	private String[] stepTexts = { "Press and hold Live Radio Widget and Drag.", "Drop the Dragged Radio Icon in Widget screen.", "Now ready to go. Play the Live Radio. " };


	public class ImageAdapter extends BaseAdapter {

		/**
		 * Sets the activity's shared inflater, so getView works only with an adapter built this
		 * way.
		 */
		public ImageAdapter(InfoActivity infoActivity) {
			mInflater = (LayoutInflater)infoActivity.
	                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return ids.length;
		}

		public Object getItem(int position) {
			return ids[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// Reuses a recycled page when ViewFlow passes one, so every field is set again below,
			// not only on inflation.
			if (itemView == null) {
				itemView = mInflater.inflate(R.layout.image_item, null);
			}

			ImageView imgView = itemView.findViewById(R.id.imgView);
			imgView.setImageResource(ids[position]);

			TextView txt = itemView.findViewById(R.id.txt_content);
			// fromHtml renders any markup in the step strings instead of showing the tags.
			txt.setText(Html.fromHtml(stepTexts[position]));

			txt = itemView.findViewById(R.id.txt_index);
			txt.setText(Html.fromHtml(stepTitles[position]));
			
			return itemView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infoactivity);
		viewFlow = findViewById(R.id.viewflow);
		
		Button btn=findViewById(R.id.btn_back);
		btn.setOnClickListener(this);
		
		btn=findViewById(R.id.btn_nua);
		btn.setOnClickListener(this);
		
		// Starts at position 0, the first step.
		viewFlow.setAdapter(new ImageAdapter(this),0);
		CircleFlowIndicator indic = findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);

		ImageView img_nua=findViewById(R.id.nua_logo);
		img_nua.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.btn_back) {
			setResult(Activity.RESULT_OK);
			finish();
		}
		else if (v.getId() == R.id.btn_nua) {	
			onPause();
			// TreamActivity opens on top, and this activity stays in the back stack.
			Intent intent = new Intent(this, TreamActivity.class);
			startActivity(intent);
		}
		else if (v.getId() == R.id.nua_logo) {	
			// Needs an app that handles market: URIs. Without one, nothing opens.
			try {
				startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=examplepublisher&hl=en")));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}

		}
	}
}
