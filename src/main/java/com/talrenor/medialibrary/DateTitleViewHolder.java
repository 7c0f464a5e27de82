/*
 * Holds a full-width header row of the grid and shows one group's title in the category_date_title
 * view found at construction.
 */
package com.talrenor.medialibrary;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrenor.camarama.R;

public class DateTitleViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView = null;

    public DateTitleViewHolder(View itemView) {
        super(itemView);
        this.titleView = itemView.findViewById(R.id.category_date_title);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }
}
