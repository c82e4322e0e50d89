/*
 * Binds each ListViewData group to a list row with its title, its cell count and a nested GridView
 * of photo thumbnails. getView reuses the tagged ListAdapterItem holder and builds a new
 * SimpleAdapter whose cells show the group's time strings. Each cell's thumbnail is looked up
 * under the cell's name in the MessageService picture thumbnail directory and loaded with Picasso.
 * Cell clicks and long clicks broadcast the cell's name with a position combined from the row and
 * cell indexes.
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

public class ListViewAdapter2  extends BaseAdapter{
	
	final String LOG_TITLE = "GridViewList => ListViewAdapter";
	
	Context mContext = null;
	LayoutInflater mInflater = null;
	List<ListViewData> mListViewData = null;
	/**
	 * gl_width sets each thumbnail's size; there is no type here because all photos use one
	 * directory.
	 */
	int gl_width = 0, gl_height = 0;
	
	public ListViewAdapter2(Context context, List<ListViewData> listViewData, int screenWidth, int screenHeight) {
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListViewData = listViewData;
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
		return 0;
	}

	@Override
	public View getView(final int listposition, View convertView, ViewGroup parent) {
		ListAdapterItem listItem = null;
		// Rows without a holder tag are inflated and tagged once; later binds reuse the cached
		// views.
		if(convertView == null || convertView.getTag() == null) {  	
			convertView = mInflater.inflate(R.layout.list_view_adapter, null);  	
			listItem = new ListAdapterItem(convertView);  	
			convertView.setTag(listItem);  
		} else {  	
			listItem = (ListAdapterItem)convertView.getTag();  
		}

		final ListViewData listInfo = (ListViewData)getItem(listposition);    
		String title = listInfo.getTitle();
		int gridViewCount = listInfo.getGridViewCount();
		
		listItem.mTextDate.setText(title); 
		listItem.mTextDataNum.setText("" + gridViewCount);
		
		// Rebuilt on every bind, with each map pairing a time string with the default photo
		// drawable, so recycled rows never keep another group's cells.
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < gridViewCount; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("text", listInfo.getGridViewTime(i));
            item.put("image", R.drawable.def_photo_img);
            items.add(item);
        }
		SimpleAdapter adapter = new SimpleAdapter(listItem.mGridView.getContext(), items, R.layout.grid_view_picture_item, 
        		new String[] {"text","image"}, new int[] {R.id.textTime,R.id.imgFile}) {
            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                // Return the GridView's item layout
                View v = super.getView(position, convertView, parent);
                ImageView iv = (ImageView) v.findViewById(R.id.imgFile);
                TextView tv = (TextView) v.findViewById(R.id.textTime);
                
                // Same sizing as a third of the width less 40 px at 16:9; e.g. a 720 px width
                // gives 200 by 112, since 200*9/16 truncates 112.5.
                LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(gl_width/3-40, (gl_width/3-40)*9/16);
        		iv.setLayoutParams(para);
        		// A recycled cell may come from one whose bind failed and hid its image.
        		iv.setVisibility(View.VISIBLE);
                
                try {
                	String strFileName = items.get(position).get("text").toString();
					// The thumbnail is cached under the file's name; the cell shows its time.
					File f = new File(MessageService.PIC_THUMBNAILPICTURE_TEMP + "/" + listInfo.getGridViewName(position));
					// A missing thumbnail explicitly loads the default photo drawable.
					if (f.exists()) {
						// A file too short for the end-marker check throws when the last two bytes
						// are indexed; e.g. an empty file reads bytes[-2], and the inner catch
						// loads the default drawable.
						byte[] bytes = new byte[(int)f.length()];
						try{  
							BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));  
						    buf.read(bytes, 0, bytes.length);  
						    buf.close();  
						    // Only load thumbnails that end with the JPEG end-of-image marker
						    if(bytes[bytes.length - 2] == (byte) 0xff && bytes[bytes.length - 1] == (byte) 0xd9) {
						    	// Only a file that passes the marker check is decoded, scaled to
						    	// 160 by 90 px; otherwise the map's default image stays.
						    	Picasso.with(mContext).load(f).resize(160, 90).into(iv);
						    }
						}catch(Exception e){  
						    Picasso.with(mContext).load(R.drawable.def_photo_img).into(iv);    
						}
					} else {
						Picasso.with(mContext).load(R.drawable.def_photo_img).into(iv);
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
		// Returns true so that a long press does not also deliver a click.
		listItem.mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {   
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("BROADCAST_DOWNLOAD_SHOW_PICTURE");
                intent.putExtra("filename", listInfo.getGridViewName(position));
                // Combines the row and cell indexes as listposition * 9 + position; e.g. row 1,
                // cell 3 sends 12.
                intent.putExtra("position", listposition * 9 + position);
                mContext.sendBroadcast(intent);
                return true;
            }
        });
		// A click sends BROADCAST_DOWNLOAD with the cell's name and the same combined position.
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
	 * Holder cached in the row's tag with the title text, the count text and the nested grid.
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
	 * Rounds dp times density to the nearest pixel; e.g. 8 dp at density 1.5 gives 12.5, which is
	 * returned as 12.
	 */
	private float getPixels(int dp) {
	    float scale = mContext.getResources().getDisplayMetrics().density;
	    return (int) (dp * scale + 0.5f);
	}
}
