/*
 * Binds a list of file entries to RecyclerView rows and narrows that list by a search text. Two
 * references are kept: mOriginalList, the full list given to setList, and mList, what the rows
 * show. They are the same object until a filter publishes a non-empty query, after which mList is
 * a new list of the matches. Row clicks, long clicks and play-button clicks go to the listener by
 * adapter position, and updateList is called after each filter result is shown. getDisplayName is
 * shared by the rows and the filter, so both see the same name.
 */
package com.ixvovio.openfile.recyclerview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFactory;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's rows: icon or cover, name (or the tag title), size and length (or the folder's
 * contents), a play button for audio files, and the checked and playing marks. Its filter keeps the
 * rows whose name (or tag title and artist) contains the search text.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> implements Filterable {

    /**
     * Implemented by the adapter's owner. Positions index getList(), which after filtering is a
     * different list from getOriginalList().
     */
    public interface FileAdapterListener {
        void playButtonOnClick(int position);

        void rowOnClick(int position);

        void rowOnLongClick(int position);

        void updateList();
    }

    private final Context mContext;
    private final FileAdapterListener mListener;
    /**
     * The full list as last set; the filter always searches this one, never the filtered view.
     */
    private List<FileListEntry> mOriginalList;
    /**
     * The rows shown: either mOriginalList itself or a list built by the filter.
     */
    private List<FileListEntry> mList;
    private boolean mUseMetadataInName;

    public FileAdapter(Context context, List<FileListEntry> list, FileAdapterListener listener) {
        mContext = context;
        mListener = listener;
        setList(list);
    }

    /**
     * Both fields point to the same list, so any earlier filter result is dropped. This method
     * does not call notifyDataSetChanged, so callers must notify the adapter themselves.
     */
    public void setList(List<FileListEntry> list) {
        mOriginalList = list;
        mList = list;
    }

    public List<FileListEntry> getList() {
        return mList;
    }

    public List<FileListEntry> getOriginalList() {
        return mOriginalList;
    }

    public FileListEntry getItem(int position) {
        return mList.get(position);
    }

    public void setUseMetadataInName(boolean useMetadataInName) {
        mUseMetadataInName = useMetadataInName;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the file name when tag names are off or the title is empty. With a title, the artist
     * is added only if it is non-empty: title "Song" with artist "Band" gives "Band - Song", and
     * title "Song" with an empty artist gives "Song".
     */
    private String getDisplayName(FileListEntry entry) {
        String title = entry.getTitle();
        if (!mUseMetadataInName || TextUtils.isEmpty(title)) return entry.getName();
        String artist = entry.getArtist();
        return TextUtils.isEmpty(artist) ? title : artist + " - " + title;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.file_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FileListEntry entry = mList.get(position);
        // Directories get a folder icon and the folder counts; anything else gets its cover or an
        // audio icon, plus its size.
        boolean isDir = entry.getFile().isDirectory();
        holder.name.setText(getDisplayName(entry));
        if (isDir) {
            holder.icon.setImageDrawable(new IconicsDrawable(mContext, FontAwesome.Icon.faw_folder)
                    .color(ContextCompat.getColor(mContext, R.color.file_icon)).sizeDp(32));
            holder.details.setText(mContext.getString(R.string.folder_details,
                    entry.getDirsNumber(), entry.getFilesNumber()));
        } else {
            if (entry.getCover() != null) {
                holder.icon.setImageBitmap(entry.getCover());
            } else {
                holder.icon.setImageDrawable(new IconicsDrawable(mContext, FontAwesome.Icon.faw_file_audio_o)
                        .color(ContextCompat.getColor(mContext, R.color.file_icon)).sizeDp(32));
            }
            String details = Helper.bytes2String(mContext, entry.getSize());
            // The length is shown only once the entry is loaded or cached. getDuration is divided
            // by 1000 before formatting, so 185000 becomes 185.
            if (entry.isLoaded() || entry.isCached()) {
                details += "  " + Helper.formatPlayerTime(entry.getDuration() / 1000);
            }
            holder.details.setText(details);
        }
        // The play button shows only for files whose name SoundFactory accepts. It shows pause
        // while playing and play otherwise, and is tinted as playing while playing or paused.
        boolean playable = !isDir && SoundFactory.isFilenameSupported(entry.getName());
        holder.play.setVisibility(playable ? View.VISIBLE : View.GONE);
        if (playable) {
            holder.play.setImageDrawable(new IconicsDrawable(mContext,
                    entry.isPlaying() ? FontAwesome.Icon.faw_pause : FontAwesome.Icon.faw_play)
                    .color(ContextCompat.getColor(mContext,
                            entry.isPlaying() || entry.isPaused() ? R.color.file_playing : R.color.file_icon))
                    .sizeDp(20));
        }
        // Both colours are set on every bind, including back to their defaults (0 gives a
        // transparent background), because a recycled holder keeps whatever the previous row set.
        holder.name.setTextColor(ContextCompat.getColor(mContext,
                entry.isPlaying() || entry.isPaused() ? R.color.file_playing : R.color.file_name));
        holder.itemView.setBackgroundColor(entry.isChecked()
                ? ContextCompat.getColor(mContext, R.color.file_checked) : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView details;
        final ImageButton play;

        /**
         * Listeners are attached once per holder and read getAdapterPosition when clicked, so
         * after rebinding they follow whichever row the holder shows.
         */
        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.file_icon);
            name = view.findViewById(R.id.file_name);
            details = view.findViewById(R.id.file_details);
            play = view.findViewById(R.id.file_play);
            view.setOnClickListener(v -> mListener.rowOnClick(getAdapterPosition()));
            view.setOnLongClickListener(v -> {
                mListener.rowOnLongClick(getAdapterPosition());
                // Returning true consumes the long click, so no plain click follows it.
                return true;
            });
            play.setOnClickListener(v -> mListener.playButtonOnClick(getAdapterPosition()));
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Runs on the Filter's worker thread and iterates over a copy of the original list
                // taken at the start, not over the live list.
                List<FileListEntry> result = new ArrayList<>();
                // The query is lower-cased, and a null or empty query matches every entry. Each
                // entry is matched on its display name or its file name, so with tag names on,
                // "band" finds "Band - Song" and also a file named "band.mp3".
                String query = text == null ? "" : text.toString().toLowerCase();
                for (FileListEntry entry : new ArrayList<>(mOriginalList)) {
                    if (query.isEmpty() || getDisplayName(entry).toLowerCase().contains(query)
                            || entry.getName().toLowerCase().contains(query)) {
                        result.add(entry);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // For an empty query, the original list object itself is shown rather than the
                // filter's copy, so later changes to that list appear without filtering again.
                mList = TextUtils.isEmpty(text) ? mOriginalList : (List<FileListEntry>) results.values;
                notifyDataSetChanged();
                mListener.updateList();
            }
        };
    }
}
