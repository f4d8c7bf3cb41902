// Stand-in for the Twitter SDK's TwitterApiClient, which is not served: gives the search service.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.SearchService;

public class TwitterApiClient {

    private final SearchService searchService = new SearchService();

    TwitterApiClient() {
    }

    public SearchService getSearchService() {
        return searchService;
    }
}
