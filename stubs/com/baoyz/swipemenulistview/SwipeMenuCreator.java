// Stand-in for SwipeMenuListView's menu builder callback (com.baoyz.swipemenulistview.SwipeMenuCreator),
// which is not served by any registry. SwipeMenuListView calls it once for each row view it makes.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
