/*
 * Holds the string keys that name each graph presentation. The values differ from one another, so
 * each key identifies a single presentation.
 */
package dk.beltavel.meterreadings.model;

/**
 * All the different types of graph presentations.
 */
public class GraphType {
    public static final String MONTHLY_TOTAL = "monthly_total";

    public static final String PERIODS_TOTAL = "period_total";
    public static final String MONTHLY_PR_DAY = "monthly_pr_day";


    public static final String PERIODS_PR_DAY = "periods_pr_day";

    public static final String DATA_PR_GROUP = "data.pr.group";
    public static final String DATA_PR_DAY = "data.pr.day";
}
