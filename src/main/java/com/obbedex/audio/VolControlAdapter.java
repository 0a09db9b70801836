/*
 * Builds a RecyclerView list of volume rows: row 0 is a master row, and every later row stands for
 * one app from the supplied ApplicationInfo list. Since the view type equals the position,
 * onCreateViewHolder gives each holder its app's identity once, and onBindViewHolder later reads
 * the current volume and mute state from VolControlHelper into the seek bar and speaker icon.
 * Bound holders are kept by position so other code can reach them through getVolumeItems. The row
 * count comes from mVolumeData, so data must be set before rows are created.
 */
package com.obbedex.audio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedex.audio.widget.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

class VolControlAdapter extends RecyclerView.Adapter {

    private Context mContext = ApplicationLoader.getApp();
    private VolControlHelper mHelper = VolControlHelper.mInstance;
    private List<ApplicationInfo> mVolumeData = new ArrayList<>();
    /**
     * Filled during binding; binding the same position again replaces the earlier holder.
     */
    private SparseArray<VolumeItem> mVolumeItems = new SparseArray<>();

    void setVolumeData(List<ApplicationInfo> data) {
        // Appends rather than replaces, so calling this twice keeps duplicates, and it does not
        // notify the adapter itself.
        mVolumeData.addAll(data);
    }

    SparseArray<VolumeItem> getVolumeItems() {
        return mVolumeItems;
    }

    // Each position gets its own view type, so viewType doubles as the item position.
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Only position 0 gets the master layout, because the view type is the position.
        if (viewType == 0) {
            itemView = inflater.inflate(R.layout.recycler_item_master, parent, false);
        } else {
            itemView = inflater.inflate(R.layout.recycler_item_app, parent, false);
        }
        VolumeItem volumeItem = new VolumeItem(itemView);
        volumeItem.position = viewType;
        // Indexing by viewType works only because it equals the position; the master row also
        // takes the list's first entry, so its name and uid are set even though binding shows the
        // master title.
        ApplicationInfo appInfo = mVolumeData.get(viewType);
        volumeItem.pkgName = appInfo.packageName;
        PackageManager pm = mContext.getPackageManager();
        volumeItem.icon = pm.getApplicationIcon(appInfo);
        volumeItem.uid = appInfo.uid;
        volumeItem.appName = (String) pm.getApplicationLabel(appInfo);
        volumeItem.adapter = this;
        return volumeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VolumeItem volumeItem = (VolumeItem) holder;
        View itemView = volumeItem.itemView;
        TextView title = itemView.findViewById(R.id.title);
        ImageView icon = itemView.findViewById(R.id.icon);
        RangeSeekBar seekBar = itemView.findViewById(R.id.seekBar);
        View wrapper = itemView.findViewById(R.id.speaker_wrapper);
        ImageView speaker = itemView.findViewById(R.id.speaker);

        if (position == 0) {
            title.setText(R.string.master_title);
            icon.setImageResource(R.drawable.master_icon);
            seekBar.setRange(0, mHelper.getMasterMaxVolume());
            // A muted master shows 0 on the bar instead of the stored volume.
            if (mHelper.isMasterMute()) {
                speaker.setImageResource(R.drawable.speaker_close);
                seekBar.setValue(0);
            } else {
                speaker.setImageResource(R.drawable.speaker_open);
                seekBar.setValue(mHelper.getMasterVolume());
            }
            // With one entry only the master row exists, so its divider line is hidden.
            if (mVolumeData.size() == 1) {
                itemView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
            } else {
                itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }
        } else {
            title.setText(volumeItem.appName);
            icon.setImageDrawable(volumeItem.icon);
            seekBar.setRange(0, mHelper.getAppMaxVolume());
            // Master mute overrides app state: an unmuted app under a muted master still shows a
            // closed speaker and 0.
            if (mHelper.isMasterMute() || mHelper.isAppMute(volumeItem.uid)) {
                speaker.setImageResource(R.drawable.speaker_close);
                seekBar.setValue(0);
            } else {
                speaker.setImageResource(R.drawable.speaker_open);
                seekBar.setValue(mHelper.getAppVolume(volumeItem.uid));
            }
        }

        seekBar.setIndicatorTextDecimalFormat("0");
        // The tag lets each new listener find this row's holder and its uid.
        seekBar.setTag(volumeItem);
        seekBar.setOnRangeChangedListener(new VolControlListener());
        wrapper.setTag(volumeItem);
        wrapper.setOnClickListener(new VolControlListener());

        mVolumeItems.put(position, volumeItem);
    }

    @Override
    public int getItemCount() {
        return mVolumeData.size();
    }

    static class VolumeItem extends RecyclerView.ViewHolder {
        int position;
        Drawable icon;
        String appName;
        String pkgName;
        int uid;
        boolean fromSelf = true;
        VolControlAdapter adapter;

        VolumeItem(View itemView) {
            super(itemView);
        }
    }
}
