// Stand-in for the HR platform layer (kd.hr.hbp): a list data provider; reads as its base does.
package kd.hr.hbp.formplugin.web;

import kd.bos.mvc.list.ListDataProvider;

public class HRExactMatchBasedataListDataProvider extends ListDataProvider {
}
