/*
 * Binds one media cell: a thumbnail, a duration or size label, and stitched, checkbox and play
 * icons. bind fills these from a MediaItem and wires click and long-click handlers that flip the
 * item's selected flag and pass the item to the CellActionListener given at construction.
 */
package com.talrenor.medialibrary;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrenor.camarama.R;
import com.talrenor.model.AsyncImageView;
import com.talrenor.model.MediaItem;
import com.talrenor.model.MediaType;

import app.media.cache.MediaUtils;
import app.media.cache.ThumbnailLoader;

public class CellViewHolder extends RecyclerView.ViewHolder {
    /**
     * Host callbacks, which bind also reads once for select mode.
     */
    private CellActionListener listener;
    public View view;
    public AsyncImageView thumbView;
    public TextView sizeText;
    public ImageView checkBox;
    public ImageView stitchedIcon;
    public ImageView playIcon;

    public CellViewHolder(View view, CellActionListener listener) {
        super(view);
        this.view = view;
        this.thumbView = view.findViewById(R.id.cell_thumb);
        this.sizeText = view.findViewById(R.id.cell_size);
        this.checkBox = view.findViewById(R.id.cell_checkbox);
        this.stitchedIcon = view.findViewById(R.id.cell_stitched);
        this.playIcon = view.findViewById(R.id.cell_play);
        this.listener = listener;
    }

    public void bind(final MediaItem item, final boolean scrolling) {
        thumbView.setImageResource(R.drawable.noimage); //  先设置占位图
        // Clearing the label here stops a recycled holder from keeping the previous item's
        // duration or size.
        sizeText.setText("");
        if (item.isLocal()) {
            ThumbnailLoader.getInstance().displayThumbnail(thumbView, item,scrolling);
            if (item.type != MediaType.LOCAL_VIDEO) {
                sizeText.setVisibility(View.INVISIBLE);
            } else {
                sizeText.setVisibility(View.VISIBLE);
                // The duration comes back in milliseconds, and the int cast truncates, so 65400 ms
                // becomes 65 seconds before formatting.
                float durationSec = MediaUtils.getVideoDuration(item.getPath()) / 1000.0F;
                sizeText.setText(MediaUtils.formatDuration((int) durationSec));
            }
        } else {
            // Any item whose isLocal is false is cast to RemoteMediaItem here.
            ThumbnailLoader.getInstance().displayRemoteThumbnail(thumbView, (RemoteMediaItem) item,scrolling);
            if (item.type != MediaType.REMOTE_VIDEO) {
                sizeText.setVisibility(View.INVISIBLE);
            } else {
                sizeText.setVisibility(View.VISIBLE);
                // The label is the sizeMb value with an M suffix, so 12 shows as 12M.
                sizeText.setText(item.sizeMb + "M");
            }
        }

        // The checkbox follows the listener's select mode, not the scrolling argument. That
        // argument only goes to the thumbnail loader.
        final boolean checkable = listener.isSelectMode();
        stitchedIcon.setVisibility(item.stitched ? View.VISIBLE : View.GONE);
        checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        // Level 1 draws the checked state and level 0 the unchecked one.
        checkBox.setImageLevel(item.selected ? 1 : 0);
        playIcon.setVisibility((item.type == MediaType.LOCAL_VIDEO || item.type == MediaType.REMOTE_VIDEO) ? View.VISIBLE : View.GONE);

        // checkable was captured at bind time, so a click uses the select mode as it was when the
        // cell was last bound.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkable) {
                    // 修改对应条目的选中状态
                    item.selected = !item.selected;
                    checkBox.setImageLevel(item.selected ? 1 : 0);
                }
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long click flips selection whether or not select mode is on, before the
                // listener hears of it.
                item.selected = !item.selected;
                checkBox.setImageLevel(item.selected ? 1 : 0);

                if (listener != null) {
                    listener.onLongClick(item);
                }

                return true; // 表示事件已经被消费，之后不再执行OnClick事件
            }
        });
    }
}
