/*
 * Shows a device's channels plus one final "all" row, keeps one row checked, and hands the checked
 * list position back to the caller. onCreate finds the device's channel list in
 * InitCamActivity.AllChannelArrayList by the "dev_uid" extra. It builds the rows and pre-checks
 * the one whose channel index equals the "Index" extra. Tapping a row moves the check and redraws
 * the list. The title bar's save button returns the checked position as "clickpos" and finishes.
 */
package com.tutk.kalay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class EventSelectChannelActivity extends Activity implements View.OnClickListener{

	private ListView channelListView;
	
	private ChannelListAdapter adapter;
	
	private int channelIndex;
	/**
	 * List position of the checked row, not a channel index; stays 0 (the first row) when no
	 * channel matches "Index", and equals channelInfos.size() when the "all" row is checked.
	 */
	private int selectedPos;
	private String deviceUid;
	
	/**
	 * Rows shown by the adapter; stays empty when no device matches or it has no channels, in
	 * which case save still returns position 0.
	 */
	private ArrayList<ChannelItem> items = new ArrayList<ChannelItem>();
	
	ArrayList<ChannelInfo> channelInfos = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title text and save button belong to the action bar's custom view, so they can be
		// found before setContentView.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView tv = (TextView)findViewById(R.id.bar_text);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getText(R.string.txt_channellist));

		Button saveBtn = (Button)findViewById(R.id.bar_right_btn);
        saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setText(getText(R.string.save));
		saveBtn.setTextColor(getResources().getColor(R.color.white));
		saveBtn.setOnClickListener(this);
		
		ImageButton backBtn = (ImageButton)findViewById(R.id.bar_btn);
		
		setContentView(R.layout.event_selectchannel_activity);
		deviceUid = getIntent().getStringExtra("dev_uid");
        channelIndex = getIntent().getIntExtra("Index", 0);

        // The first device whose UID matches supplies the channels; channelInfos stays null if
        // none does.
        for (int nIndex = 0; nIndex < InitCamActivity.AllChannelArrayList.size(); nIndex++)
        {
	        if (InitCamActivity.AllChannelArrayList.get(nIndex).devUid.equals(deviceUid))
	        {
        		channelInfos = InitCamActivity.AllChannelArrayList.get(nIndex).mChannelInfoList;
        		break;
	        }
        }
        if (channelInfos != null && channelInfos.size() > 0)
        {
            // one extra entry at the end stands for "all channels"
            for (int i = 0; i <= channelInfos.size(); i++) {
            	// The loop runs one step past the last channel, and this guard keeps that step
            	// from indexing channelInfos; with 3 channels, positions 0 to 2 are channels and
            	// position 3 is the "all" row, whose channelIndex is 3.
            	if (i != channelInfos.size()) {
					if (channelInfos.get(i).ChannelIndex == channelIndex) {
						selectedPos = i;
					}
				}
            	ChannelItem item;
            	if (i == channelInfos.size()) {
					item = new ChannelItem(channelInfos.size(), getText(R.string.txtAll).toString());
				} else {
					item = new ChannelItem(channelInfos.get(i).ChannelIndex, channelInfos.get(i).ChannelName);
				}
            	items.add(item);
			}
        }
		
		channelListView = (ListView)findViewById(R.id.mChannelList);
		adapter = new ChannelListAdapter(this);
		channelListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle bd = new Bundle();
		// The list position is returned, not the channel index, so the caller maps it back itself;
		// with 3 channels, 3 means "all".
		bd.putInt("clickpos", selectedPos);
		intent.putExtras(bd);
		EventSelectChannelActivity.this.setResult(RESULT_OK, intent);
		Debug_Log.i("VT", "clickpos = "+selectedPos);
		EventSelectChannelActivity.this.finish();
	}
	
	private class ChannelListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        
        public ChannelListAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() 
        {
            return items.size();
        }

        @Override
        public Object getItem(int position) 
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) 
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ChannelItem item = items.get(position);
            if(item == null)
            {
                return null;
            }
            View v = null;
            ViewHolder holder;
            // A recycled row brings its ViewHolder in its tag, so inflating and view lookups
            // happen only for new rows.
            if(convertView == null)
            {
                v = inflater.inflate(R.layout.channel_list, null);
                holder = new ViewHolder();
                holder.selectImg = (ImageView)v.findViewById(R.id.channel_select);
                holder.img = (ImageView)v.findViewById(R.id.img);
                holder.channelName = (TextView) v.findViewById(R.id.channel_name);
                holder.channelLayout = (LinearLayout) v.findViewById(R.id.channel_lyt);
                
                v.setTag(holder);
            }
            else
            {
                v = convertView;
                holder = (ViewHolder)v.getTag();
            }
            if(holder != null)
            {
                holder.channelName.setText(item.channelName);
                // A new listener is set on every bind because a recycled row may now stand for a
                // different position.
                holder.channelLayout.setOnClickListener(new ChannelClickListener(position, holder));
                
                // Both branches set the check mark, since a recycled row keeps the visibility from
                // the position it showed before.
                if (position == selectedPos) {
					Log.i("TV", "isSelect clickpos = "+selectedPos);
					holder.selectImg.setVisibility(View.VISIBLE);
				} else {
					holder.selectImg.setVisibility(View.GONE);
				}
            }
            
            return v;
        }
        
        private class ViewHolder
        {
        	public ImageView selectImg;
            public ImageView img;
            public TextView channelName;
            public LinearLayout channelLayout;
        }
        
        private class ChannelClickListener implements View.OnClickListener
        {
            private int position;
            private ViewHolder holder;
            
            public ChannelClickListener(int position, ViewHolder holder)
            {
                this.position = position;
                this.holder = holder;
            }
            
            @Override
            public void onClick(View v) 
            {
            	// Only the checked position changes here; notifyDataSetChanged redraws every row
            	// so the old mark hides and the new one shows, and nothing is returned until save
            	// is pressed.
            	selectedPos = position;
            	adapter.notifyDataSetChanged();
            }
        }
    }
	
	private class ChannelItem
    {
        public int channelIndex;
        public String channelName;
        
        public ChannelItem(int channelIndex, String channelName)
        {
            this.channelIndex = channelIndex;
            this.channelName = channelName;
        }
    }
}
