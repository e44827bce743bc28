/*
 * Shows the cached reports whose timestamps fall between two moments the user picks, along with a
 * count and a price sum for each report value. The window lives in two mutable Date fields. The
 * start is set by a date picker followed by a time picker. The end is set the same way, or by a
 * quick button that puts it a fixed number of hours before the start. Every change to either bound
 * rewrites that bound's label and reruns updateUI, which filters the cache, refills the list
 * adapter and rebuilds both summary texts. On first display the start is the current moment and
 * the end is eighteen hours earlier.
 */
package com.synotra.synotra.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.synotra.synotra.R;
import com.synotra.synotra.Utils.APICache;
import com.synotra.synotra.Utils.TimeUtil;
import com.synotra.synotra.objects.Report;
import com.synotra.synotra.objects.Reports;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ReportFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private TextView from_tv, to_tv, total, count;
    private RecyclerView reports;
    /**
     * Created along with the fragment, so it is never null. It receives its backing list in
     * onViewCreated, before any updateData call.
     */
    private ReportsAdapter reportsAdapter = new ReportsAdapter();
    private TextView   backToScan;
    /**
     * Both maps are keyed by a report's getValue(): countMap counts the matching reports and
     * totalMap sums their prices. Both are cleared and rebuilt on every updateUI run.
     */
    private HashMap<String, Integer>  countMap = new HashMap<>();
    private HashMap<String, Double> totalMap = new HashMap<>();
    /**
     * The start and end of the window. After creation they are changed in place with setTime. The
     * field to stays null until the first updateFrom call creates it through updateToText.
     */
    private Date from, to, now;
    private Button twelve, six, eight, twenty;

    /**
     * These flags tell the shared onDateSet and onTimeSet callbacks which bound the open pickers
     * edit. Each label click handler sets exactly one of them to true.
     */
    boolean isFrom = false;
    boolean isTo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reports = view.findViewById(R.id.reports_list);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        reports.setLayoutManager(llm);
        // The adapter keeps this list and refills it in updateData, so it must be set before
        // updateUI runs. Otherwise updateData would call clear() on a null list.
        reportsAdapter.setData(getActivity(), new ArrayList<Report>());
        reports.setAdapter(reportsAdapter);

        twelve = view.findViewById(R.id.twelw_btn);
        // The four quick buttons share one listener, which tells them apart by view id.
        twelve.setOnClickListener(fastDatesListener);

        six = view.findViewById(R.id.six_btn);
        six.setOnClickListener(fastDatesListener);

        eight = view.findViewById(R.id.eight_btn);
        eight.setOnClickListener(fastDatesListener);

        twenty = view.findViewById(R.id.twent_btn);
        twenty.setOnClickListener(fastDatesListener);

        backToScan = view.findViewById(R.id.back_btn);
        backToScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        total = view.findViewById(R.id.total_txt);
        count = view.findViewById(R.id.count_txt);

        from_tv = view.findViewById(R.id.from_edit);
        from_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at today's date, and the chosen day is handled in onDateSet.
                Calendar mcurrentTime = Calendar.getInstance();
                int year = mcurrentTime.get(Calendar.YEAR);
                int month = mcurrentTime.get(Calendar.MONTH);
                int day = mcurrentTime.get(Calendar.DAY_OF_MONTH);

                new DatePickerDialog(getActivity(), ReportFragment.this, year, month, day).show();

                // The flags are set right after show(), but the dialog's callback only runs later,
                // when the user picks a date, so it already sees them.
                isFrom = true;
                isTo = false;
            }
        });

        to_tv = view.findViewById(R.id.to_edit);
        to_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int year = mcurrentTime.get(Calendar.YEAR);
                int month = mcurrentTime.get(Calendar.MONTH);
                int day = mcurrentTime.get(Calendar.DAY_OF_MONTH);

                new DatePickerDialog(getActivity(), ReportFragment.this, year, month, day).show();

                isFrom = false;
                isTo = true;
            }
        });

        // from gets its own copy of now, so later in-place edits to from leave now unchanged.
        // updateFrom has to run after from is assigned, because it derives the end bound from
        // from.
        now = Calendar.getInstance().getTime();
        from = new Date(now.getTime());
        updateFrom(now);
    }

    /**
     * Compares each report id, as epoch milliseconds, with both bounds inclusively, whichever
     * bound is later. Example: from at 10:00 and to at 04:00 take the first branch and keep ids
     * from 04:00 to 10:00. This needs to to be non-null. When the cache returns no reports, the
     * list and both texts keep their previous contents.
     */
    private void updateUI(){
        List<Report> reportList = new ArrayList<>();
        Reports reports = APICache.getReports(getActivity());
        if (reports != null){
            for (Report report: reports.getReports()){
                    if (from.getTime() > to.getTime()) {
                        if (report.getId() <= from.getTime() && report.getId() >= to.getTime())
                            reportList.add(report);
                    } else {
                        if (report.getId() <= to.getTime() && report.getId() >= from.getTime())
                            reportList.add(report);
                    }
            }

            reportsAdapter.updateData(reportList);

            countMap.clear();
            totalMap.clear();

            // Groups the filtered reports by value. Example: A at 2.5, A at 3.0 and B at 1.0 give
            // counts A=2 and B=1, and sums A=5.5 and B=1.0.
            for (Report r: reportList){
                String code = r.getValue();
                    if (!countMap.containsKey(code)) {
                        countMap.put(code, 1);
                        totalMap.put(code, r.getPrice());
                    } else {
                        countMap.put(code, countMap.get(code) + 1);
                        totalMap.put(code, totalMap.get(code) + r.getPrice());
                    }
            }

            String totalText = "";
            String countText = "";

            // Both strings are built in the same pass over countMap, so line n of each belongs to
            // the same value, although HashMap fixes no order between values. The total view
            // receives the count lines, and the count view receives the value-and-sum lines.
            for(Map.Entry<String, Integer> pair: countMap.entrySet()){
                String key = pair.getKey();
                Integer value = pair.getValue();

                totalText = totalText + getString(R.string.total_report) + value + "\n";
                // The sum shows with two decimals, so 12.5 shows as "12.50".
                countText = countText + key + ": " + String.format(Locale.US, "%.2f", totalMap.get(key)) + "\n";
            }

            total.setText(totalText);
            count.setText(countText);
        }
    }

    /**
     * Each quick button moves the end bound a number of hours before the start and leaves the
     * start untouched: eight_btn uses 18, six_btn 6, twelw_btn 12 and twent_btn 24. Example: with
     * from at 10:00, six_btn sets to to 04:00 on the same day.
     */
    private View.OnClickListener fastDatesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.eight_btn:
                    updateToText(from, 18);
                    break;
                case R.id.six_btn:
                    updateToText(from, 6);
                    break;
                case R.id.twelw_btn:
                    updateToText(from, 12);
                    break;
                case R.id.twent_btn:
                    updateToText(from, 24);
                    break;
            }
        }
    };

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Calendar.getInstance() starts at the present moment, so only the date changes here. The
        // current time of day is kept until onTimeSet replaces the hour and minute.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, dayOfMonth);

        if (isTo) {
            // to already exists at this point, because onViewCreated created it through
            // updateFrom. The label and list update now, and again after the time is chosen.
            to.setTime(cal.getTime().getTime());
            updateToText(to);

            Calendar mcurrentTime = Calendar.getInstance();
            cal.setTime(to);

            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minute = mcurrentTime.get(Calendar.MINUTE);
            // The time picker opens at the current hour and minute in 12-hour mode. Its result
            // arrives in onTimeSet, which reads the same isFrom and isTo flags.
            new TimePickerDialog(getActivity(), ReportFragment.this, hour, minute, false).show();
        } else if(isFrom){
            from.setTime(cal.getTime().getTime());
            updateFrom(from);

            Calendar mcurrentTime = Calendar.getInstance();
            cal.setTime(from);
            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minute = mcurrentTime.get(Calendar.MINUTE);
            new TimePickerDialog(getActivity(), ReportFragment.this, hour, minute, false).show();
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hh, int mm) {
        // Replaces only the hour and minute of the chosen bound. Its date, seconds and
        // milliseconds, carried over from onDateSet, stay as they were.
        if (isTo) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(to);
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mm);
            to.setTime(cal.getTime().getTime());
            updateToText(to);
        } else if (isFrom) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(from);
            cal.set(Calendar.HOUR_OF_DAY, hh);
            cal.set(Calendar.MINUTE, mm);
            from.setTime(cal.getTime().getTime());
            updateFrom(from);
        }
    }

    /**
     * On the first call, from onViewCreated, to is still null, so the end bound is created
     * eighteen hours before from. That path already runs updateUI, and this method runs it again
     * after writing the start label.
     */
    private void updateFrom(Date date){
        if (to == null){
            updateToText(from, 18);
        }
        from_tv.setText(TimeUtil.getDateString(date));
        updateUI();
    }

    private void updateToText(Date date){
        to_tv.setText(TimeUtil.getDateString(date));
        updateUI();
    }

    /**
     * Puts the end bound the given number of hours before date, reusing the existing to object
     * when there is one. Example: date at 10:00 with hours 18 gives 16:00 on the previous day. The
     * label is written before updateUI runs.
     */
    private void updateToText(Date date, int hours){
        if (to != null) {
            to.setTime(date.getTime() - TimeUnit.HOURS.toMillis(hours));
        } else {
            to = new Date(date.getTime() - TimeUnit.HOURS.toMillis(hours));
        }
        to_tv.setText(TimeUtil.getDateString(to));
        updateUI();
    }
}
