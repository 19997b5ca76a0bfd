/*
 * Binds a list of DayMonth items into day cards showing the week name, day of month and month
 * name, and turns a tap into a date request on the SetAppointment fragment. Two fields hold the
 * highlight state. selectedPosition survives view recycling and decides the pink background each
 * time a row is bound. lastSelectedView points at the view that is pink now, so a tap can clear it
 * directly without rebinding the list. The fragment passed in must be a SetAppointment, because
 * the constructor casts it.
 */
package com.welvovo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvovo.R;
import com.welvovo.bean.DayMonth;
import com.welvovo.common.Common;
import com.welvovo.customer.SetAppointment;

import java.util.List;

/**
 * RecyclerView adapter for a strip of day cards. Exactly one card is highlighted pink, and the
 * highlight follows the index in selectedPosition.
 */
public class DayMonthAdapter extends RecyclerView.Adapter<DayMonthAdapter.ItemViewHolder> {

    Context mContext;
    /**
     * Starts at 0, so the first card is pink until the user taps another one.
     */
    int selectedPosition = 0;
    /**
     * Set only when the selected position is bound or a card is tapped; a tap clears this view's
     * color before painting the new one.
     */
    View lastSelectedView;
    CardView networthCardView;
    SetAppointment fragment;
    private List<DayMonth> itemList;


    public DayMonthAdapter(Context context, List<DayMonth> itemList,Fragment fragment) {
        this.itemList = itemList;
        this.mContext = context;
        // Any other Fragment type throws ClassCastException here, at construction time.
        this.fragment =(SetAppointment) fragment;

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    @Override
    @SuppressLint("NewApi")
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_date, viewGroup, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DayMonthAdapter.ItemViewHolder holder, final int itemPosition) {
        try {
            final DayMonth item = itemList.get(itemPosition);
            holder.tvWeek.setText(item.getWeekName());
            holder.tvDate.setText(item.getDayOfMonth());
            holder.tvMonth.setText(item.getMonthName());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the old highlight by hand instead of rebinding the list, so only the
                    // two affected views change. The itemPosition captured at bind time then
                    // becomes selectedPosition, so a later rebind keeps this card pink.
                    lastSelectedView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
                    holder.view.setBackgroundColor(mContext.getResources().getColor(R.color.pink));
                    lastSelectedView = holder.view;
                    selectedPosition = itemPosition;
                    fragment.getProfessionalAvailableTime(item.getDate());

                }

            });

            // The color is reset in both branches because a recycled view may still carry the pink
            // from the card it showed before.
            if (itemPosition == selectedPosition) {
                holder.view.setBackgroundColor(mContext.getResources().getColor(R.color.pink));
                lastSelectedView = holder.view;
            } else {
                holder.view.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }
        }
        catch (Exception e){
            //Report Exception and request parameters
            String requestMethod = "DayMonthAdapter > " + "onBindViewHodler";
            String requestUrl = "";
            String requestData = "";
            String responseData = "";
            // A failure while binding is reported with the adapter and method name and empty
            // request fields, instead of crashing the list.
            Common.sendException(mContext , e, requestUrl, requestMethod,requestData,responseData);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvWeek, tvDate,tvMonth;
        View view;

        public ItemViewHolder(View v) {
            super(v);
            this.tvWeek = (TextView) v.findViewById(R.id.tvWeek);
            this.tvDate = (TextView) v.findViewById(R.id.tvDate);
            this.tvMonth = (TextView) v.findViewById(R.id.tvMonth);
            // The child with id R.id.view takes the highlight color, not the whole card.
            this.view =  v.findViewById(R.id.view);
        }

    }
}
