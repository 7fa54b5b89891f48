// Stand-in for Google Play services' Drive query on the local Drive folder.
package com.google.android.gms.drive.query;

public class Query {

    private final Filter filter;

    private Query(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public static class Builder {

        private Filter filter;

        public Builder addFilter(Filter filter) {
            this.filter = filter;
            return this;
        }

        public Query build() {
            return new Query(filter);
        }
    }
}
