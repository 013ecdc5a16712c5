// Stand-in for the host platform (kd.bos): list settings kept in the page cache under a control's key.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IPageCache;

public class ListCache {
    private final IPageCache pageCache;
    private final String key;

    public ListCache(IPageCache pageCache, String key) {
        this.pageCache = pageCache;
        this.key = key;
    }

    public void setFilterContainerTitle(LocaleString title) {
        pageCache.put(key + ".title", title.getLocaleValue());
    }

    public String getFilterContainerTitle() {
        return pageCache.get(key + ".title");
    }
}
