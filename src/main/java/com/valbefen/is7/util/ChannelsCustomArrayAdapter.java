/*
 * Shows a list of channels as rows. Each row's views are found once, kept in a ViewHolder set as
 * the row's tag, and filled again from mChannelsList every time getView runs. The three clickable
 * views in a row store the row's position under tag_zero and all share the adapter as their click
 * listener. onClick reads that position back and either opens the options menu, runs the action
 * for the channel's state, or opens the channel through ChannelsSummaryActivity. Actions that
 * change state return a new list, which updateData swaps in when it is not null before refreshing
 * the list.
 */
package com.valbefen.is7.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbefen.is7.ChannelsSummaryActivity;
import com.valbefen.is7.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class ChannelsCustomArrayAdapter extends ArrayAdapter<String> implements View.OnClickListener{
	
	/**
	 * getCount, getItem and getItemViewType read this list, not the values array passed to the
	 * superclass, so it must be kept in step with what the rows show.
	 */
	public ArrayList<Channel> mChannelsList;
	private ChannelsSummaryActivity mChannelSummaryActivity;

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SUBSCRIBED = 1;
	private static final int TYPE_REMOVED = 2;
	private static final int TYPE_SUGGESTED = 3;
	private static final int TYPE_VOTE = 4;
	/**
	 * Equals 5, one more than the highest type, because getItemViewType must return values from 0
	 * to getViewTypeCount() - 1.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_VOTE + 1;

	private final int layoutResourceId;
	private final Context context;
	private LayoutInflater mInflater;
	DisplayMetrics metrics;

	public ViewHolder viewHolder;

	public ChannelsCustomArrayAdapter(Context context, int layoutResourceId, ArrayList<Channel> objects, String[] values, ChannelsSummaryActivity channelsSummary) {
		super(context, layoutResourceId, values);
		this.context = context;
		mChannelsList = objects;
		this.layoutResourceId = layoutResourceId;
		mChannelSummaryActivity = channelsSummary;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		// A position past the end of the list falls back to TYPE_ITEM instead of throwing from
		// get().
		if (mChannelsList.size() > position) {
			switch (mChannelsList.get(position).state) {
			case Channel.STATESUBSCRIBED:
				type = TYPE_SUBSCRIBED;
				break;
			case Channel.STATEREMOVED:
				type = TYPE_REMOVED;
				break;
			case Channel.STATESUGGESTED:
				type = TYPE_SUGGESTED;
				break;
			case Channel.STATEVOTE:
				type = TYPE_VOTE;
				break;
			default:
				type = TYPE_ITEM;
				break;
			}
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return mChannelsList.size();
	}

	@Override
	public String getItem(int position) {
		// The item is the channel's URL string rather than the Channel object.
		return mChannelsList.get(position).mUrl;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its views are looked up only once; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(layoutResourceId, parent, false);

			viewHolder = new ViewHolder(context, parent);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvNameCh);
			viewHolder.tvState = (TextView) convertView.findViewById(R.id.tvStateCh);
			viewHolder.ivChannelIcon = (ImageView) convertView.findViewById(R.id.ivChannelIconCh);
			viewHolder.tvContextAction = (TextView) convertView.findViewById(R.id.tvContextActionCh);
			viewHolder.tvOptionsCh = (TextView) convertView.findViewById(R.id.tvOptionsCh);
			viewHolder.rlChannelRow = (RelativeLayout) convertView.findViewById(R.id.rlChannelRowCh);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every view is rebound on each call, because a recycled row may still show a different
		// channel.
		viewHolder.setRowView(mChannelsList.get(position));
		// The position is stored as a boxed Integer under the tag_zero key, which is where onClick
		// reads it back.
		viewHolder.tvContextAction.setTag(R.string.tag_zero, position);
		viewHolder.rlChannelRow.setTag(R.string.tag_zero, position);
		viewHolder.tvOptionsCh.setTag(R.string.tag_zero, position);

		// These run after setRowView, so any listeners it cleared are set again; views it hid stay
		// GONE.
		viewHolder.tvContextAction.setOnClickListener(this);
		viewHolder.rlChannelRow.setOnClickListener(this);
		viewHolder.tvOptionsCh.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(final View v) {
		int position = (Integer) v.getTag(R.string.tag_zero);
		// The list may have been replaced by updateData since the row was bound, so the position
		// is checked again before use.
		if (mChannelsList.size() > position && mChannelsList.get(position) != null) {
			Channel channel = mChannelsList.get(position);
			switch (v.getId()) {
			case R.id.tvOptionsCh:
				optionsAction(channel);
				break;
			case R.id.tvContextActionCh:
				contextActionSelector(channel, v);
				break;
			case R.id.rlChannelRowCh:
				ChannelsSummaryActivity.openChannel(channel, v, mChannelSummaryActivity, v.getContext());
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Subscribed channels are removed, removed ones restored, and suggested ones subscribed, and
	 * the list returned by each call goes to updateData; a vote only calls voteForChannel and does
	 * not refresh the list here.
	 */
	void contextActionSelector(final Channel channel, View v) {
		switch (channel.state) {
		case Channel.STATESUBSCRIBED:
			updateData(Channel.removeFromFeed(channel, mChannelSummaryActivity.getApplicationContext(),
					mChannelsList));
			break;

		case Channel.STATEREMOVED:
			updateData(Channel.restoreOnFeed(channel, mChannelSummaryActivity.getApplicationContext(),
					mChannelsList));
			break;
		case Channel.STATESUGGESTED:
			updateData(Channel.subscribeOnChannel(channel, mChannelSummaryActivity.getApplicationContext(),
					mChannelsList));
			break;

		case Channel.STATEVOTE:
			ChannelsSummaryActivity.voteForChannel(mChannelSummaryActivity, channel);
			break;

		default:
			break;
		}
	}

	public void optionsAction(final Channel channel) {
		mChannelSummaryActivity.channelOptionsMenu(mChannelSummaryActivity, channel);
	}

	public static class ViewHolder {
		TextView tvName;
		TextView tvState;
		ImageView ivChannelIcon;
		TextView tvContextAction;
		TextView tvOptionsCh;
		RelativeLayout rlChannelRow;
		Context mContext;
		ViewGroup mParent;

		public ViewHolder(Context context, ViewGroup parent) {
			this.mContext = context;
			this.mParent = parent;
		}

		/**
		 * Each bind sets state, title, action buttons and icon, so nothing from the previous
		 * channel stays on a recycled row.
		 */
		public void setRowView(Channel mChannel) {
			setState(tvState, mChannel, mContext);
			setTitle(tvName, mChannel, mContext);
			setContextAction(mChannel);
			setChannelPicture(ivChannelIcon, mChannel, mContext);

		}

		// Shows the cached icon, or the default one while the icon is downloaded
		public static void setChannelPicture(final ImageView icon, final Channel mChannel, final Context context) {
			// Files are kept at channels/<mUrl>/channelIcon and
			// channels/<mUrl>/channelinfo.property in app-private storage, so mUrl is used as the
			// directory name.
			File channelsDir = context.getDir("channels", Context.MODE_PRIVATE);
			File channelDir = new File(channelsDir, mChannel.mUrl);
			File pictureFile = new File(channelDir, "channelIcon");
			File channelInfo = new File(channelDir, "channelinfo.property");
			Bitmap pic;

			if (!pictureFile.exists()) {

				// The default icon is set first so a recycled row never keeps another channel's
				// picture while a download is pending.
				pic = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_channel);
				icon.setImageBitmap(pic);

				ConnectionDetector connection = new ConnectionDetector(context);
				if (connection.isConnectedToInternet()) {

					if (channelInfo.exists()) {
						try {
							FileInputStream fis = new FileInputStream(channelInfo);
							Properties props = new Properties();
							props.load(fis);
							// If the pictureurl key is missing, String.valueOf turns the null into
							// the text "null", and that text is still passed to the download.
							String pictureUrl = String.valueOf(props.getProperty("pictureurl"));
							fis.close();
							DownloadTask downloadTask = new DownloadTask();
							// The download writes to the same directory and name as pictureFile,
							// so a later bind takes the else branch and reads it.
							downloadTask.execute(new String[] { pictureUrl, channelDir.getAbsolutePath(),
									"channelIcon" });
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Try-with-resources closes the stream; decodeStream returns null for data it
				// cannot decode, which leaves the ImageView empty.
				try (FileInputStream iconStream = new FileInputStream(pictureFile)) {
					pic = BitmapFactory.decodeStream(iconStream);
					icon.setImageBitmap(pic);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public static void setTitle(TextView view, Channel mChannel, Context context) {
			// The "undefined" title shows as an empty name, so a recycled row drops the name its
			// view already had.
			if (!mChannel.getChannelTitle().equals("undefined")) {
				view.setText(mChannel.getChannelTitle());
			} else {
				view.setText("");
			}
		}

		public static void setState(TextView view, Channel mChannel, Context context) {
			// getStateRes and getStateColor return string resource ids; the colour text must be in
			// a form Color.parseColor accepts, or it throws IllegalArgumentException.
			view.setText(context.getResources().getString(Channel.getStateRes(mChannel.state)));
			view.setBackgroundColor(Color.parseColor(context.getResources().getString(
					Channel.getStateColor(mChannel.state))));
		}
		
		private void setContextAction(Channel mChannel) {
			
			// The root channel has no actions, so both views are hidden and their listeners
			// dropped.
			if (mChannel.getEncodedUrl().equals(mContext.getResources().getString(R.string.root_channel))) {
				tvContextAction.setVisibility(android.view.View.GONE);
				tvContextAction.setOnClickListener(null);
				tvOptionsCh.setVisibility(android.view.View.GONE);
				tvOptionsCh.setOnClickListener(null);
			} else if (mChannel.state == Channel.STATESUBSCRIBED) {
				tvContextAction.setVisibility(android.view.View.GONE);
				tvContextAction.setOnClickListener(null);
				tvOptionsCh.setVisibility(android.view.View.VISIBLE);
			} else {
				tvContextAction.setVisibility(android.view.View.VISIBLE);
				tvOptionsCh.setVisibility(android.view.View.VISIBLE);
				tvContextAction.setText(mContext.getResources().getString(Channel.getContextActionRes(mChannel.state)));

				// Black is used if the state matches none of the cases.
				String color = "#000000";
				switch (mChannel.state) {
				case Channel.STATESUBSCRIBED:
					color = mContext.getResources().getString(Channel.getStateColor(Channel.STATEREMOVED));
					break;
				// The button takes the colour of the state it leads to: a removed or suggested row
				// shows the subscribed colour, and a vote row keeps the vote colour.
				case Channel.STATEREMOVED:
					color = mContext.getResources().getString(Channel.getStateColor(Channel.STATESUBSCRIBED));
					break;
				case Channel.STATESUGGESTED:
					color = mContext.getResources().getString(Channel.getStateColor(Channel.STATESUBSCRIBED));
					break;
				case Channel.STATEVOTE:
					color = mContext.getResources().getString(Channel.getStateColor(Channel.STATEVOTE));
					break;
				default:
					break;
				}

				tvContextAction.setTextColor(Color.parseColor(color));
			}
		}
	}

	/**
	 * With a null argument the current list is kept, but the flag is still set and the list still
	 * refreshed.
	 */
	public void updateData(ArrayList<Channel> listChannelsFromPreferences) {
		if (listChannelsFromPreferences != null) {
			mChannelsList = listChannelsFromPreferences;
		}
		// This tells the activity that channel data changed, before notifyDataSetChanged rebinds
		// the visible rows.
		mChannelSummaryActivity.updateFlag(true);
		notifyDataSetChanged();
	}
}
