/* Stand-in for handmark's Android-PullToRefresh (com.handmark.pulltorefresh.library), written from
 * this app's calls: ILoadingLayout is what getLoadingLayoutProxy() hands back; the app only sets
 * the last-updated label on it. */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

    /** Shows the label under the pull/refresh text of the header and footer. */
    void setLastUpdatedLabel(CharSequence label);
}
