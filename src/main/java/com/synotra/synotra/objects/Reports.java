package com.synotra.synotra.objects;

import java.util.List;

/**
 * The cleared codes that APICache keeps.
 */
public class Reports {

    private List<Report> reports;

    public Reports(List<Report> reports) {
        this.reports = reports;
    }

    public List<Report> getReports() {
        return reports;
    }
}
