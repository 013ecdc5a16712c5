/*
 * Once new data is created, sets the localized title of the filtercontainerap filter panel through
 * the list cache.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListCache;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 设置F7列表过滤面板的标题
 */
public class PositionRestOrgF7BuNameListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);
        String title = ResManager.loadKDString("职位体系管理组织","PositionRestOrgF7BuNameListPlugin_1",
                "hrmp-hbpm-formplugin", new Object[0]);
        ListCache listCache = new ListCache(this.getPageCache(), "filtercontainerap");
        listCache.setFilterContainerTitle(new LocaleString(title));
        // updateView on the same key redraws the panel so that it shows the stored title.
        this.getView().updateView("filtercontainerap");
    }
}
