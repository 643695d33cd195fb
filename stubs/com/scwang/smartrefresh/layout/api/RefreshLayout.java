// Stand-in for SmartRefreshLayout 1.x's layout interface (com.scwang.smartrefresh.layout.api.RefreshLayout),
// which is not served by any registry. The app finds its SmartRefreshLayout by id and drives it
// through this interface only.
package com.scwang.smartrefresh.layout.api;

import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    /** With this on, scrolling the list to its end starts a load-more, not only a pull up. */
    RefreshLayout setEnableAutoLoadMore(boolean enabled);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener);

    /** Ends a running refresh; the layout takes the next pull again. */
    RefreshLayout finishRefresh();

    /** Ends a running load-more. */
    RefreshLayout finishLoadMore();

    /** Starts a refresh as a pull would, soon after this returns; false if one is already running. */
    boolean autoRefresh();

    ViewGroup getLayout();
}
