/*
 * Backs a RecyclerView of reports with a list that setData hands in and updateData refills in
 * place. Each row is a single text line with the report's value, price, timestamp and code.
 */
package com.synotra.synotra.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotra.synotra.R;
import com.synotra.synotra.Utils.TimeUtil;
import com.synotra.synotra.objects.Report;

import java.util.Date;
import java.util.List;

public class ReportsAdapter extends RecyclerView.Adapter<ReportsAdapter.ViewHolder> {
    private List<Report> items;
    private Context context;

    /**
     * Keeps the given list itself rather than a copy. updateData later clears and refills that
     * same list, so the list must be mutable and must be set before updateData is called.
     */
    public void setData(Context context, List<Report> reports){
        this.items = reports;
        this.context = context;
    }

    public void updateData(List<Report> reports) {
        items.clear();
        items.addAll(reports);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int fixedPos = holder.getAdapterPosition();
        Report report = items.get(fixedPos);

        // The price is followed by a literal "0", so a price of 2.5 shows as "2.50". The id is
        // read as epoch milliseconds for the date.
        String text = report.getValue() + " " + report.getPrice() + "0" + ", " + TimeUtil.getDateString(new Date(report.getId())) + ", "+ report.getCode();
        holder.info.setText(text);
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setData has supplied a list.
        return items == null ? 0 : items.size();
    }

    public Report getItemAtPosition(int position) {
        return items.get(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView info;

        ViewHolder(View v) {
            super(v);
            info = v.findViewById(R.id.report_text);
        }
    }

}
