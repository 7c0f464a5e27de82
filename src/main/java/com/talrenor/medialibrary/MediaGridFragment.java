/*
 * Shows a MediaSource as a two-column grid, where each group header fills a row and each media
 * cell fills one column. setMediaList registers the fragment as the source's listener, onHide asks
 * the source to load, and refresh redraws the adapter and updates the empty tip and the progress
 * bar. A scroll listener sets a scrolling flag on the adapter, which forwards it to each cell's
 * bind for thumbnail loading.
 */
package com.talrenor.medialibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrenor.camarama.R;
import com.talrenor.model.MediaItem;
import com.talrenor.wificamera.BaseFragment;

public class MediaGridFragment extends BaseFragment implements MediaListCallback {
    private MediaSource mediaList;
    private ProgressBar progressBar;
    protected  TextView noFileTip;
    private RecyclerView recyclerView;
    private MediaGridAdapter adapter;


     // 定义滑动监听器
     private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // RecyclerView 处于空闲状态，此时图片会在这里进行加载
                    // RecyclerView 停止触摸滑动
                    adapter.setScrolling(false);
                    // Rebinding every row once scrolling stops passes scrolling false to each
                    // visible cell's bind, and so to the thumbnail loader.
                    adapter.notifyDataSetChanged();
                    break;
                // Dragging and settling only set the flag without rebinding, so only cells bound
                // after this see it.
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    // RecyclerView 正在被拖拽滚动
                    adapter.setScrolling(true);
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    // RecyclerView 正在以 Fling 方式惯性滚动
                    adapter.setScrolling(true);
                    break;
            }
        }
    };

    public MediaGridFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public boolean canReplaceItems() {
        // With no activity attached the answer is false, so a finished load never replaces the
        // list at that point.
        CellActionListener host = (CellActionListener) getActivity();
        return (host != null) ? !host.isSelectMode() : false;
    }

    @Override
    public void refresh() {
        int fileCount = mediaList.getCount();
        // The tip shows when the item count equals the group total. Two groups holding three cells
        // give 5 minus 2, so the tip stays hidden.
        boolean isEmptyList = (fileCount - mediaList.getTotal()) == 0;
        // 根据列表是否为空显示提示。
        noFileTip.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        // 最后隐藏等待框
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadProgress(int amt) {
        // Only an amount of zero has any effect; the repository sends it when the video folder is
        // missing.
        if (amt == 0)
            this.progressBar.setVisibility(View.INVISIBLE); // 隐藏等待框
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.media_grid_layout, null);
        this.noFileTip = v.findViewById(R.id.no_file_tip);
        this.progressBar = v.findViewById(R.id.progress_bar);
        this.recyclerView = v.findViewById(R.id.media_recyclerview);
        this.recyclerView.addOnScrollListener(scrollListener);

        adapter = new MediaGridAdapter(getActivity());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);

        // 日期标题占满一整行，媒体条目占一格
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions past the end of the list also count as unselectable and get the full
                // span. mediaList is read here and in getItemViewType with no null check, so
                // setMediaList must run before the grid lays out.
                boolean selectable = mediaList.isSelectable(position);
                return selectable ? 1:layoutManager.getSpanCount();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cells bound after resuming pass scrolling false.
        adapter.setScrolling(false);
    }

    @Override
    public void onHide(){
        super.onHide();
        // The list reloads only while nothing is selected. The spinner shows when the list is
        // still empty, and the tip stays hidden until refresh decides again.
        if (mediaList != null && mediaList.getSelected().isEmpty()) {
            if (mediaList.getCount() > 0)
                progressBar.setVisibility(View.GONE);
            else
                progressBar.setVisibility(View.VISIBLE);
            noFileTip.setVisibility(View.GONE);
            mediaList.load();
        }
    }

    public void clearItems() {
        // Clears the source's own list through getItems, which for the repository is its live
        // list.
        this.mediaList.getItems().clear();
        this.adapter.notifyDataSetChanged();
    }

    public MediaSource getMediaList() {
        return this.mediaList;
    }

    public void setMediaList(MediaSource mediaList) {
        // After this call the fragment receives the source's refresh, onLoadProgress and
        // canReplaceItems calls.
        this.mediaList = mediaList;
        this.mediaList.setListener(this);
    }

    class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private boolean scrolling;

        public MediaGridAdapter(Context activity) {
            this.inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getItemCount() {
            return mediaList != null ? mediaList.getCount() : 0;
        }


        @Override
        public int getItemViewType(int position) {
            // -2 marks a media cell and -1 a header; onCreateViewHolder and onBindViewHolder
            // choose the holder class by these values.
            return mediaList.isSelectable(position) ? -2 : -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final MediaItem item = mediaList.getItem(position);
            // A null item, as for an out-of-range position, leaves the holder unchanged.
            if (this.getItemViewType(position) == -1) {
                DateTitleViewHolder titleHolder = (DateTitleViewHolder) holder;
                if (item != null) {
                    titleHolder.setTitle(item.getName());
                }
            } else if (item != null) {
                ((CellViewHolder) holder).bind(item,scrolling);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -2) {
                View view = inflater.inflate(R.layout.cell_item_layout, null);
                // The host activity must implement CellActionListener, or this cast fails.
                return new CellViewHolder(view, (CellActionListener) getActivity());
            } else {
                View view = inflater.inflate(R.layout.date_category_view, null);
                return new DateTitleViewHolder(view);
            }
        }

        public void setScrolling(boolean scrolling) {
            this.scrolling = scrolling;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
