/*
 * Feeds a RecyclerView with slides, one per string in a list. Each string is an image path or URL
 * that Glide loads into the slide's ImageView when the slide is bound. Views come from the
 * slide_item layout and are recycled through SlideViewHolder, which looks up the ImageView once.
 */
package br.com.brabedor.a25b.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.brabedor.a25b.R;

import com.bumptech.glide.Glide;

import java.util.List;

public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {

    public static final String TAG = SlideAdapter.class.getSimpleName();
    /**
     * The caller's list is kept, not copied. Any change to it must be followed by a notify call on
     * this adapter before the RecyclerView shows it.
     */
    private final List<String> mData;
    private final LayoutInflater mInflater;
    private ItemClickListener itemClickListener;
    private final Context context;

    // data is passed into the constructor
    public SlideAdapter(Context context, List<String> data) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the slide layout from xml when needed
    @Override
    public SlideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.slide_item, parent, false);
        return new SlideViewHolder(view);
    }

    // loads the image at this position into the slide's ImageView
    @Override
    public void onBindViewHolder(SlideViewHolder holder, int position) {
        String imagePath = mData.get(position);
        // Glide is tied to the adapter's context, so loading follows that context's lifecycle.
        // When a holder is recycled, this request replaces the one it held before.
        Glide.with(context).load(imagePath).into(holder.slideImageView);
    }

    // total number of slides
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class SlideViewHolder extends RecyclerView.ViewHolder {

        ImageView slideImageView;

        SlideViewHolder(View itemView) {
            super(itemView);
            slideImageView = itemView.findViewById(R.id.slideImageView);

        }
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onClick(AppCompatImageView imgView, String path);
    }

}
