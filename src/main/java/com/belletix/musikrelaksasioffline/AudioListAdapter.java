/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title, or its uri when the title
 * is empty, and a description that is hidden when empty; the row at the playlist's current index
 * is bold and in the theme accent colour. Click and context-menu handlers are attached once per
 * holder and read the holder's adapter position when the event happens, so a recycled row reports
 * the item it shows now. setPlaylist swaps the data and redraws every row, and a null playlist
 * gives zero rows.
 */
package com.belletix.musikrelaksasioffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track, the current track in bold and the
 * accent colour. A tap goes to the ItemClickListener, a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called only with a valid position; the receiver adds its own entries to the given menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private final int highlightColor;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
                            int rowLayoutRes) {
        inflater = LayoutInflater.from(context);
        clickListener = click;
        menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // Resolved once from the context's theme, so later theme changes reach only a newly built
        // adapter.
        highlightColor = ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Rebinds every visible row, which also moves the bold current-row styling.
        notifyDataSetChanged();
    }

    /** The item at the position; null when there is none. */
    public AudioItem getItem(int position) {
        // Only a missing playlist is handled here; what an out-of-range position returns is up to
        // Playlist.getItem.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so a row
                // shifted by later inserts or removals still reports its present slot.
                if (clickListener != null)
                    clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or is not yet laid out; no
                // menu entries are added then.
                if (menuListener != null && position != RecyclerView.NO_POSITION)
                    menuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = getItem(position);
        String title = null;
        String description = null;
        if (item != null) {
            // An empty or null title falls back to the uri; e.g. title "" and uri "rain.mp3" shows
            // "rain.mp3".
            title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
            description = item.description;
        }
        // Read at bind time only, so a change of current index shows only after the rows are
        // rebound.
        boolean current = (playlist != null) && (position == playlist.getCurrentIndex());

        if (holder.title != null) {
            holder.title.setText(title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            // Holders are recycled, so a non-current row must get its layout colours back or it
            // would keep the accent from an earlier bind.
            if (current)
                holder.title.setTextColor(highlightColor);
            else
                holder.title.setTextColor(holder.titleColors);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // GONE rather than INVISIBLE, so the row gives up the description's space.
            holder.description.setVisibility((description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Either view may be missing from the inflated layout, which is why binding checks both for
     * null.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final ColorStateList titleColors;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            // Captured before any setTextColor call, so it holds the layout's own colours to
            // restore.
            titleColors = (title != null) ? title.getTextColors() : null;
        }
    }
}
