/*
 * Binds each ListViewData group to a list row that shows the group's title, its cell count and a
 * nested GridView of video thumbnails. getView reuses a ListAdapterItem holder kept in the row's
 * tag, then builds a fresh SimpleAdapter from the group's time strings. That adapter's getView
 * sizes each image, derives a .jpg name from an .avi or .mp4 entry and loads the thumbnail with
 * Picasso from one of two MessageService directories, chosen by the type given to the constructor.
 * Clicks and long clicks on a cell broadcast the cell's name and a position combined from the row
 * and cell indexes.
 */
package com.component.gridviewlist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talrinex.smarp.R;
import com.service.MessageService;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListViewAdapter  extends BaseAdapter{
	
	final String LOG_TITLE = "GridViewList => ListViewAdapter";
	
	Context mContext = null;
	LayoutInflater mInflater = null;
	List<ListViewData> mListViewData = null;
	/**
	 * gl_width sizes every thumbnail cell; gl_type picks the thumbnail directory when a cell is
	 * bound.
	 */
	int gl_width = 0, gl_height = 0, gl_type = 0;
	
	public ListViewAdapter(Context context, List<ListViewData> listViewData, int screenWidth, int screenHeight, int type) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListViewData = listViewData;
		gl_type = type;
		gl_width = screenWidth;
		gl_height = screenHeight;
	}

	@Override
	public int getCount() {
		return mListViewData.size();
	}

	@Override
	public Object getItem(int index) {
		return mListViewData.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int listposition, View convertView, ViewGroup parent) {
		// A view with no holder tag is inflated afresh and tagged with a new ListAdapterItem, so
		// the findViewById lookups run once per inflated row and recycled rows reuse them.
		ListAdapterItem listItem = null;
		if(convertView == null || convertView.getTag() == null) {  	
			convertView = mInflater.inflate(R.layout.list_view_adapter, null);  	
			listItem = new ListAdapterItem(convertView);  	
			convertView.setTag(listItem);  
		} else {  	
			listItem = (ListAdapterItem)convertView.getTag();  
		}

		// Final because both click listeners below capture it, along with listposition, to build
		// their broadcasts.
		final ListViewData listInfo = (ListViewData)getItem(listposition);    
		String title = listInfo.getTitle();
		int gridViewCount = listInfo.getGridViewCount();
		
		listItem.mTextDate.setText(title); 
		listItem.mTextDataNum.setText("" + gridViewCount);
		
		// A new list of maps and a new SimpleAdapter are built on every bind, so a recycled row's
		// grid shows only this group's cells. Each map binds the time string to textTime and the
		// default video drawable to imgFile.
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < gridViewCount; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("text", listInfo.getGridViewTime(i));
            try {
            	item.put("image", R.drawable.def_video_img);
            } catch(Exception e) {
            	
            } 
            items.add(item);
        }
		SimpleAdapter adapter = new SimpleAdapter(listItem.mGridView.getContext(), items, R.layout.grid_view_item, 
        		new String[] {"text","image"}, new int[] {R.id.textTime,R.id.imgFile}) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                // Return the GridView's item layout
                View v = super.getView(position, convertView, parent);
                ImageView iv = (ImageView) v.findViewById(R.id.imgFile);
                TextView tv = (TextView) v.findViewById(R.id.textTime);
                
                // Each image is a third of the screen width less 40 px, at 16:9; e.g. a 1080 px
                // width gives 1080/3-40 = 320 wide and 320*9/16 = 180 high.
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(gl_width/3-40, (gl_width/3-40)*9/16);
        		iv.setLayoutParams(para);
        		// A recycled cell may come from one whose bind failed and hid its image.
        		iv.setVisibility(View.VISIBLE);
                
                try {
                	String strFileName = items.get(position).get("text").toString(), tmpFileName = "";
					File f = null;
					// The thumbnail shares the media name with the extension swapped, e.g.
					// clip.mp4 becomes clip.jpg.
					if(strFileName.endsWith("avi") || strFileName.endsWith("mp4")) {
						tmpFileName = strFileName.substring(0, strFileName.length() - 3) + "jpg";
					}
					// Type 4 reads from the record thumbnail directory; any other type reads from
					// the protect directory.
					if(gl_type == 4) {
						f = new File(MessageService.RECORD_THUMBNAILPICTURE_TEMP + "/" + tmpFileName);
					} else {
						f = new File(MessageService.PROTECT_THUMBNAILPICTURE_TEMP + "/" + tmpFileName);
					}
					if (f.exists()) {
						// Thumbnails of 100 bytes or less get the default drawable. A missing file
						// triggers no Picasso load, so the cell keeps the drawable that
						// SimpleAdapter bound from the map.
						if(f.length() > 100) {
							// The whole file is read so its last two bytes can be checked; a
							// failure while opening or reading falls back to the default drawable.
							byte[] bytes = new byte[(int)f.length()];
							try{  
								BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
							    buf.read(bytes, 0, bytes.length);  
							    buf.close();
							    // Only load thumbnails that end with the JPEG end-of-image marker
							    if(bytes[bytes.length - 2] == (byte) 0xff && bytes[bytes.length - 1] == (byte) 0xd9) {
									// Picasso scales the file to 160 by 90 px. A file failing the
									// marker check loads nothing and keeps the map's default
									// image.
									Picasso.with(mContext).load(f).resize(160, 90).into(iv);
							    }
							}catch(Exception e){  
							    Picasso.with(mContext).load(R.drawable.def_video_img).into(iv);
							}
						} else {
							Picasso.with(mContext).load(R.drawable.def_video_img).into(iv);
						}
					}
	                tv.setText(strFileName);
                } catch (Exception e) {
                	iv.setVisibility(View.GONE);
                }
                return v;
            }
		};
		listItem.mGridView.setAdapter(adapter);
		listItem.mGridView.setScrollingCacheEnabled(false);
		// Returning true consumes the long press, so the click listener below does not also fire
		// for it.
		listItem.mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {   
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename", listInfo.getGridViewName(position));
                // The position sent is listposition * 9 + position; e.g. cell 4 of row 2 sends 22.
                intent.putExtra("position", listposition * 9 + position);
                mContext.sendBroadcast(intent);
                return true;
            }
        });
		// A plain click sends BROADCAST_DOWNLOAD with the cell's name from getGridViewName, not
		// its time string, and the same combined position.
		listItem.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent("BROADCAST_DOWNLOAD");
				intent.putExtra("filename", listInfo.getGridViewName(position));
				intent.putExtra("position", listposition * 9 + position);
				mContext.sendBroadcast(intent);
			}
        });
        return convertView;
	}

	/**
	 * Holder stored in the row view's tag, caching the title text, the count text and the nested
	 * grid.
	 */
	class ListAdapterItem {
		TextView mTextDate = null, mTextDataNum = null;
		GridView mGridView = null;
		public ListAdapterItem(View view) {
			mTextDate = (TextView)view.findViewById(R.id.textDate);
			mTextDataNum = (TextView)view.findViewById(R.id.textDataNum);
			mGridView = (GridView)view.findViewById(R.id.gridViewList);
		}
	}
	
	/**
	 * Converts dp to pixels by scaling with the display density and adding 0.5 before truncating;
	 * e.g. 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, returned as 26.
	 */
	private float getPixels(int dp) {
	    float scale = mContext.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
}
