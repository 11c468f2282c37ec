/*
 * Lists saved videos as grid cells. RecyclerView calls onCreateViewHolder to inflate item_gallery
 * and cache its two views in a ViewHolder. It then calls onBindViewHolder to fill those views from
 * the model at a position and to attach a tap listener. getItemCount sizes the grid from the list
 * handed to the constructor.
 */
package com.lorsatix.xxhdvideodownloader;

import android.content.Context;
import android.content.Intent;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid cells of the saved videos: a thumbnail and a label each. A tap plays the file.
 */
public class ViratGalleryAdapter extends RecyclerView.Adapter<ViratGalleryAdapter.ViewHolder> {
    private final Context context;
    /**
     * Only the reference is stored. Items the caller adds to or removes from this list are what
     * getItemCount and onBindViewHolder see next.
     */
    private final ArrayList<ViratGalleryModel> items;

    public ViratGalleryAdapter(Context context, ArrayList<ViratGalleryModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ViratGalleryModel model = items.get(position);
        holder.name.setText(model.getName());
        // The frame is decoded from the file path on every bind, on the thread that binds. When
        // createVideoThumbnail can't read a frame it returns null, and the image is left empty.
        holder.thumbnail.setImageBitmap(ThumbnailUtils.createVideoThumbnail(model.getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(model.getUri(), "video/*");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            name = itemView.findViewById(R.id.name);
        }
    }
}
