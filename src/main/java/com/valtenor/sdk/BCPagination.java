package com.valtenor.sdk;

/**
 * The paging of a list reply (the API's "pagination"): the page returned, how many pages there
 * are, and how many items a page holds. A perPage of 0 leaves the page size to the server.
 */
public class BCPagination {
    private int page;
    private int pageCount;
    private int perPage;

    public int getPage() {
        return page;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPerPage() {
        return perPage;
    }

    /**
     * Not Parcelable, unlike the models. A fresh instance reports page, pageCount and perPage all
     * as 0.
     */
    public BCPagination() {
    }
}
