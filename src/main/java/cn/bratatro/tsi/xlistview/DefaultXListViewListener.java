/*
 * XListView listener whose refresh and load-more callbacks do nothing.
 */
package cn.bratatro.tsi.xlistview;

public class DefaultXListViewListener implements XListView.IXListViewListener {
    private void geneItems() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }
}
