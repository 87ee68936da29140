/*
 * Shows a grid of image files held in an UnqliteArray, loading each thumbnail through Glide at a
 * fixed size and showing the file size under it. When isRecovered is true a tap opens the full
 * image viewer. Otherwise a tap toggles selection, which is kept in selectedImages by position and
 * reported to the optional listener, and a long press opens the viewer. The row count RecyclerView
 * sees is kept apart in count and only moves in notifyChanged, so new items in the array stay
 * hidden until addImages, addImage or notifyChanged runs.
 */
package com.pribevel.wechatrestore.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.ui.WxRApplication;
import com.pribevel.wechatrestore.ui.modules.GlideApp;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.pribevel.wechatrestore.utils.NavigateUtil;
import com.xsl.unqlite.UnqliteArray;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageListItemHolder> {

    public interface ImageSelectChangedListener{
        /**
         * Called after each tap in select mode, with the tapped item's new state and the size of
         * selectedImages after the change.
         */
        void onImageSelectChanged(boolean isSelected, int position, File file, int selectTotalNum);
    }

    /**
     * Number of rows RecyclerView has been told about; getItemCount returns this instead of
     * files.size().
     */
    AtomicInteger count = new AtomicInteger(0);
    /**
     * Null until addImages runs; onBindViewHolder, notifyChanged and selectAll return early while
     * it is null.
     */
    private UnqliteArray files;

    private boolean isRecovered;
    /**
     * Selected files keyed by adapter position; a row is drawn as selected when bound if its
     * position is here, so selection outlives view recycling.
     */
    Map<Integer, File> selectedImages = new HashMap<>();
    DecimalFormat filesizeFormat = new DecimalFormat("0.##");

    /**
     * Pixel width and height each thumbnail is resized to through override.
     */
    private int imgSize = 0;

    // 当前选中图片是否变化了,比如:取消选择或者选中
    private ImageSelectChangedListener imageSelectChangedListener;

    public ImageListAdapter(boolean isRecovered, int imgSize) {
        this.isRecovered = isRecovered;
        this.imgSize = imgSize;
    }

    @Override
    public ImageListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemview = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_image_list, parent, false);
        return new ImageListItemHolder(itemview);
    }

    private String formatFileSize(long size){
        double bytes = size;
        if(size > (1024*1024)){
            return (bytes/(1024*1024)) + "MB";
        }else if(size > 1024){
            return (bytes/1024) + "KB";
        }else{
            return size + "B";
        }
    }

    @Override
    public void onBindViewHolder(final ImageListItemHolder holder, final int position) {
        if(files == null) return;

        // Items are stored untyped in the array and cast to File on each read.
        final File file = (File) files.get(position);

        GlideApp.with(WxRApplication.getContext())
                .load(file)
                .fitCenter()
                .override(imgSize, imgSize)
                .into(holder.ivImage);

        holder.tvFileSize.setText(FileUtil.formatFileSize(file.length()));
        // Reset on every bind because holders are reused; without it a recycled row would keep the
        // previous item's check mark.
        holder.setSelected(selectedImages.containsKey(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRecovered){
                    // position was captured at bind time, so the click acts on the item bound to
                    // this holder then.
                    File f = (File) files.get(position);
                    NavigateUtil.goImageViewActivity(v.getContext(), f.getAbsolutePath(), isRecovered);
                } else{
                    // The holder is toggled first and its new state copied into the map, so the
                    // total passed to the listener includes this tap.
                    holder.setSelected(!holder.isSelected());
                    if(holder.isSelected()){
                        selectedImages.put(position, (File) files.get(position));
                    } else {
                        selectedImages.remove(position);
                    }
                    if(imageSelectChangedListener != null){
                        imageSelectChangedListener.onImageSelectChanged(holder.isSelected(), position,
                                (File) files.get(position), selectedImages.size());
                    }
                }
            }
        });
        // Recovered images already open the viewer on tap, so they get no long-press handler.
        if(isRecovered){
            return;
        }

        // 长按可以预览原图
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                File f = (File) files.get(position);
                NavigateUtil.goImageViewActivity(v.getContext(), f.getAbsolutePath(), isRecovered);
                // Returning true consumes the long press, so the click handler does not also fire.
                return true;
            }
        });
    }

    /**
     * Appends to the current array, so addImages must have set files first; notifyChanged then
     * reveals the one new row.
     */
    public void addImage(File img) {
        files.add(img);
        notifyChanged();
    }

    /**
     * Replaces the array by reference without resetting count, so only rows beyond the old count
     * are announced as inserted.
     */
    public void addImages(UnqliteArray imgs) {
        files = imgs;
        notifyChanged();
    }

    /**
     * Compares the announced count with the array size and tells RecyclerView about the
     * difference; equal sizes notify nothing.
     */
    public void notifyChanged(){
        if(files != null){
            int oldCount = count.get();
            int newCount = files.size();

            // Example: count 10 and files.size() 15 gives notifyItemRangeInserted(10, 5) and count
            // becomes 15.
            if(oldCount < newCount){
                count.set(newCount);
                notifyItemRangeInserted(oldCount, newCount- oldCount);
            } else if(oldCount > newCount){
                count.set(newCount);
                // On a shrink the whole list is redrawn instead of a removed range.
                notifyDataSetChanged();
            }
        }
    }

    public void selectAll(){
        if(files == null) {
            return;
        }
        // The listener is not called here; callers read getSelectedImages afterwards.
        for(int i =0; i< files.size(); i++){
            selectedImages.put(i, (File) files.get(i));
        }
        notifyDataSetChanged();
    }

    public void cancelSelectAll(){
        selectedImages.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the map's live values view, so later selection changes show through it.
     */
    public Collection<File> getSelectedImages() {
        return selectedImages.values();
    }

    @Override
    public int getItemCount() {
        return count.get();
    }

    public class ImageListItemHolder extends RecyclerView.ViewHolder{

        public final ImageView ivImage;
        public final View selectFrame;
        public final View selectCheckIcon;
        public final TextView tvFileSize;

        /**
         * Mirrors the visibility of the two overlay views; change it only through setSelected so
         * they stay in step.
         */
        private boolean selected = false;

        public ImageListItemHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
            selectFrame = itemView.findViewById(R.id.selectFrame);
            selectCheckIcon = itemView.findViewById(R.id.selectCheckIcon);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
        }

        public boolean isSelected(){
            return selected;
        }

        public void setSelected(boolean isSelect){
            this.selected = isSelect;
            if(isSelect){
                selectFrame.setVisibility(View.VISIBLE);
                selectCheckIcon.setVisibility(View.VISIBLE);
            } else {
                selectFrame.setVisibility(View.GONE);
                selectCheckIcon.setVisibility(View.GONE);
            }
        }
    }

    public ImageSelectChangedListener getImageSelectChangedListener() {
        return imageSelectChangedListener;
    }

    public ImageListAdapter setImageSelectChangedListener(ImageSelectChangedListener imageSelectChangedListener) {
        this.imageSelectChangedListener = imageSelectChangedListener;
        // Returns the adapter so the call can be chained after construction.
        return this;
    }
}
