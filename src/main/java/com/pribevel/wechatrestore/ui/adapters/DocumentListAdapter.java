/*
 * Backs a RecyclerView of files taken from a finder's growing array. addFiles and filterFiles fill
 * shownFiles with the items whose names contain the keyword, and binding draws each shown file
 * with its size and, unless isRecovered, a checkbox. Matching is incremental: matchedCount
 * remembers how far the source array has been scanned, so new items are appended without
 * rescanning. Selection lives in selectedFiles, apart from the filter, and each toggle is reported
 * to the select listener with the new total.
 */
package com.pribevel.wechatrestore.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevel.wechatrestore.core.services.commonfinder.ExtFile;
import com.pribevel.wechatrestore.ui.R;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.xsl.unqlite.UnqliteArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists files by name and size. Only names containing the keyword are shown. Unless isRecovered,
 * the mark selects a file, and so does a tap on the row when no click listener is set.
 */
public class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.DocumentItemHolder> {

    public interface DocumentSelectChangedListener {
        void onDocumentSelectChanged(boolean isSelected, int position, ExtFile file, int selectTotalNum);
    }

    public interface DocumentClickListener {
        void onDocumentClick(ExtFile file);
    }

    private final boolean isRecovered;
    /**
     * The source array is held by reference; addFiles compares it by identity to tell a new list
     * from a grown one.
     */
    private UnqliteArray files;
    // How many items of files have been matched against the keyword so far.
    private int matchedCount = 0;
    private String keyword = "";
    /**
     * The items of files that matched the keyword, in source order; adapter positions index into
     * this list.
     */
    private final List<ExtFile> shownFiles = new ArrayList<>();
    /**
     * Files in the order they were chosen. A filter change leaves this set untouched, so it can
     * hold files that are no longer shown, and getSelectedFiles returns those too.
     */
    private final Set<File> selectedFiles = new LinkedHashSet<>();

    private DocumentSelectChangedListener documentSelectChangedListener;
    private DocumentClickListener documentClickListener;

    public DocumentListAdapter(boolean isRecovered) {
        this.isRecovered = isRecovered;
    }

    @Override
    public DocumentItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rv_document_list, parent, false);
        return new DocumentItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DocumentItemHolder holder, int position) {
        final ExtFile file = shownFiles.get(position);
        holder.tvFileName.setText(file.getName());
        holder.tvFileSize.setText(FileUtil.formatFileSize(file.length()));
        if (isRecovered) {
            holder.ivSelect.setVisibility(View.GONE);
        } else {
            holder.ivSelect.setVisibility(View.VISIBLE);
            holder.ivSelect.setImageResource(selectedFiles.contains(file)
                    ? R.drawable.ic_checked : R.drawable.ic_checkbox_unchecked);
            // The position is read from the holder at click time, because the bound position can
            // be stale after inserts.
            holder.ivSelect.setOnClickListener(v -> toggleSelect(holder.getAdapterPosition()));
        }
        holder.itemView.setOnClickListener(v -> {
            if (documentClickListener != null) {
                documentClickListener.onDocumentClick(file);
            } else if (!isRecovered) {
                toggleSelect(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Flips one shown file's selection. remove returns true when the file was selected, so a false
     * result means the file is now added. Only that row is redrawn, then the listener gets the new
     * state and the set's size.
     */
    private void toggleSelect(int position) {
        // A holder whose item was removed, or not yet laid out, reports NO_POSITION, and indexing
        // shownFiles with it would throw.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        ExtFile file = shownFiles.get(position);
        boolean isSelected = !selectedFiles.remove(file);
        if (isSelected) {
            selectedFiles.add(file);
        }
        notifyItemChanged(position);
        if (documentSelectChangedListener != null) {
            documentSelectChangedListener.onDocumentSelectChanged(isSelected, position, file, selectedFiles.size());
        }
    }

    /**
     * Takes the finder's whole list; called again with the same list, it adds only the new items.
     */
    public void addFiles(UnqliteArray list) {
        // A different array object restarts matching from its first item; the same object only has
        // its new tail matched. Example: 10 items are already scanned and the finder grows to 15,
        // so items 10 to 14 are checked and any matches are inserted after the old last row.
        if (files != list) {
            files = list;
            filterFiles(keyword);
            return;
        }
        int oldCount = shownFiles.size();
        matchNewFiles();
        if (shownFiles.size() > oldCount) {
            notifyItemRangeInserted(oldCount, shownFiles.size() - oldCount);
        }
    }

    /**
     * Replaces the keyword and rebuilds the shown list from the start of files. An empty keyword
     * matches every name, since contains("") is true. The selection is kept.
     */
    public void filterFiles(String keyword) {
        this.keyword = keyword;
        shownFiles.clear();
        matchedCount = 0;
        matchNewFiles();
        notifyDataSetChanged();
    }

    private void matchNewFiles() {
        if (files == null) {
            return;
        }
        int size = files.size();
        // Resumes from matchedCount, so no item is checked twice; the counter ends at size, ready
        // for the next call.
        for (; matchedCount < size; matchedCount++) {
            ExtFile file = (ExtFile) files.get(matchedCount);
            if (file.getName().contains(keyword)) {
                shownFiles.add(file);
            }
        }
    }

    public void selectAll() {
        // Adds only the files shown now; selections made under an earlier filter stay.
        selectedFiles.addAll(shownFiles);
        notifyDataSetChanged();
    }

    public void cancelSelectAll() {
        selectedFiles.clear();
        notifyDataSetChanged();
    }

    public Collection<File> getSelectedFiles() {
        // A copy, so callers can keep it while the selection changes.
        return new ArrayList<>(selectedFiles);
    }

    @Override
    public int getItemCount() {
        return shownFiles.size();
    }

    public DocumentListAdapter setDocumentSelectChangedListener(DocumentSelectChangedListener listener) {
        this.documentSelectChangedListener = listener;
        return this;
    }

    public DocumentListAdapter setDocumentClickListener(DocumentClickListener listener) {
        this.documentClickListener = listener;
        return this;
    }

    public class DocumentItemHolder extends RecyclerView.ViewHolder {

        public final ImageView ivSelect;
        public final TextView tvFileName;
        public final TextView tvFileSize;

        public DocumentItemHolder(View itemView) {
            super(itemView);
            ivSelect = itemView.findViewById(R.id.ivSelect);
            tvFileName = itemView.findViewById(R.id.tvFileName);
            tvFileSize = itemView.findViewById(R.id.tvFileSize);
        }
    }
}
