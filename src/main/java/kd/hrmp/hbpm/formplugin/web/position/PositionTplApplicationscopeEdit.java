/*
 * Drives a dialog that edits the application-scope and exception-scope entries of the
 * hbpm_positiontpl records whose ids arrive in the custom parameter positiontplId. With one id,
 * the dialog is preloaded from that template. With several ids, a radiogroupfield mode must be
 * chosen, and the entries are applied to every template. Before an org F7 opens, beforeF7Select
 * narrows the choices using orgs already covered, the stored scopes and the user's org permission,
 * which getPermOrgResult keeps in the page cache. Pressing btnok runs the checks in beforeClick
 * first, which cancel the click on failure; only then does click write the entries to each
 * template and close the dialog.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.utils.PermHelper;

/**
 * Serves as the tab listener for tabap and as the F7 listener for both org fields. The save path
 * depends on beforeClick cancelling the event, so that click never writes entries that failed a
 * check.
 */
public class PositionTplApplicationscopeEdit extends HRDataBaseEdit implements TabSelectListener , BeforeF7SelectListener{

    private static final Log LOGGER = LogFactory.getLog(PositionTplApplicationscopeEdit.class);   
    private static final String ADD = "add";
	private static final String DELETE = "delete";
	private static final String EXADD = "exadd";
	private static final String EXDELETE = "exdelete";
	private static final String ADVCONBARITEMAP21 = "advconbaritemap21";
	/**
	 * Lazily filled by getPermOrgResult and reused for the rest of this instance's life.
	 */
	private HasPermOrgResult hasPermOrgResult;
	/**
	 * Page-cache key under which the serialized permission result is kept between requests of the
	 * same page.
	 */
	public static final String ORG_PERM_CACHE_KEY = "org_perm_result"; // 组织权限缓存
    
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Switching tabs only changes which toolbar buttons are visible; see tabSelected.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        BasedataEdit exceptionadminorg = this.getView().getControl("exceptionadminorg");
        BasedataEdit adminorg = this.getView().getControl("adminorg");
        // Both org fields share beforeF7Select, which branches on the property name.
        adminorg.addBeforeF7SelectListener(this);
        exceptionadminorg.addBeforeF7SelectListener(this);
        Button btnok = this.getView().getControl("btnok");
        // Registering btnok routes its clicks through beforeClick and then click.
        btnok.addClickListener(this);
    }

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Adding a row is blocked while several templates are selected and no mode is set, because
        // both the F7 filters and the save step branch on radiogroupfield.
        if (source instanceof NewEntry) {
        	JSONArray positiontplIds = this.getView().getFormShowParameter().getCustomParam("positiontplId");
            if (positiontplIds.size() > 1) {
                Object radiogroupfield = this.getModel().getValue("radiogroupfield");
                if (radiogroupfield == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("检测到您选中多条数据，请选择设置模式。", "PositionTplApplicationscopeEdit_2", "hrmp-hbpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        JSONArray positiontplIds = this.getView().getFormShowParameter().getCustomParam("positiontplId");
        // Exactly one id hides flexpanelap, shows flexpanelap1 and copies that template's stored
        // rows into the dialog; zero or several ids take the else branch and start empty.
        if(positiontplIds.size()==1) {
        	this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap1"});
            setSingleApplicationScopeInfo(positiontplIds);
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // Starts the toolbar in the same state that tabSelected sets for tabpageap.
        view.setVisible(Boolean.TRUE, new String[] {ADD,DELETE});
        view.setVisible(Boolean.FALSE, new String[] {EXADD,EXDELETE,ADVCONBARITEMAP21});
    }
    
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // tabpageap shows add/delete and hides the ex buttons, tabpageap1 does the reverse, and
        // any other key leaves visibility unchanged.
        if (tabKey.equals("tabpageap")) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"add","delete"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"exadd","exdelete","advconbaritemap21"});
        }else if(tabKey.equals("tabpageap1")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"add","delete"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"exadd","exdelete","advconbaritemap21"});
        }
    }
    
    /**
     * Reads only the scope entries and issetscope of the given templates; Arrays.asList returns a
     * fixed-size list, so callers only iterate it or convert it to an array.
     */
    private List<DynamicObject> getPositionTplInfo(JSONArray positiontplIds){
    	HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positiontpl");
    	QFilter qFilter=new QFilter("id", "in", positiontplIds);
        DynamicObject[] query = hrBaseServiceHelper.query("id,applicationscope.adminorg,applicationscope.containssubordinate,exceptionscope.exceptionadminorg,exceptionscope.excontainssubordinate,issetscope",qFilter.toArray());
    	return Arrays.asList(query);
    }
    
    private void setSingleApplicationScopeInfo(JSONArray positiontplIds) {	
    	List<DynamicObject> positionTplInfo=getPositionTplInfo(positiontplIds);
    	if(positiontplIds==null || positiontplIds.isEmpty()) {
    		return;
    	}
    	// Only the first loaded template is used, since beforeBindData calls this only when
    	// exactly one id was passed.
    	DynamicObject  positionTpl = positionTplInfo.get(0);
    	DynamicObjectCollection applicationscope = positionTpl.getDynamicObjectCollection("applicationscope");
    	DynamicObjectCollection exceptionscope = positionTpl.getDynamicObjectCollection("exceptionscope");
    	applicationscope.forEach(temp->{
    		// createNewEntryRow returns the new row's index, which the following setValue calls
    		// need in order to write into that row rather than the focused one.
    		int row = this.getModel().createNewEntryRow("applicationscope");
    		Object adminorg = temp.get("adminorg");
    		Object containssubordinate = temp.get("containssubordinate");
    		this.getModel().setValue("adminorg", adminorg, row);
    		this.getModel().setValue("containssubordinate", containssubordinate, row);
    	});  
    	exceptionscope.forEach(temp->{
    		int row = this.getModel().createNewEntryRow("exceptionscope");
    		Object exceptionadminorg = temp.get("exceptionadminorg");
    		Object excontainssubordinate = temp.get("excontainssubordinate");
    		this.getModel().setValue("exceptionadminorg", exceptionadminorg, row);
    		this.getModel().setValue("excontainssubordinate", excontainssubordinate, row);
    	});
    	   	
    }
    
    /**
     * Builds extra F7 filters for adminorg and exceptionadminorg and leaves other fields
     * untouched. The result depends on the rows already entered, the stored template scopes and
     * the mode.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {    	
        String fieldKey=beforeF7SelectEvent.getProperty().getName();  
        DynamicObjectCollection dailogApplicationscope = this.getModel().getEntryEntity("applicationscope");
        JSONArray positiontplIds = this.getView().getFormShowParameter().getCustomParam("positiontplId");
        // Orgs covered by the dialog's application rows, with rows flagged containssubordinate
        // expanded to their subordinates.
        List<Long> dailogIdsAndSubOrgIds = getSubOrgIds(dailogApplicationscope,"adminorg.id","containssubordinate");
        Object radiogroupfield = this.getModel().getValue("radiogroupfield");
        if("adminorg".equals(fieldKey)) {
        	// These custom parameters tell the F7 which entity, permission item and parent
        	// property to use; cacheFormShowParameter stores the changed parameter so it is kept
        	// for later requests.
        	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        	formShowParameter.setCustomParam("customHREntityNumber", "hbpm_applicationscope");
        	formShowParameter.setCustomParam("customHRPermItemId", "3R3JCAUEPPO9");
        	formShowParameter.setCustomParam("custom_parent_f7_prop", "adminorg");
        	this.getView().cacheFormShowParameter();	
            // With mode 2 or no mode, orgs already covered are hidden so the same org is not
            // entered twice; in mode 1 they stay selectable.
            if(radiogroupfield==null||"2".equals(radiogroupfield)) {            
                QFilter qFilter=new QFilter("id", "not in", dailogIdsAndSubOrgIds);
                LOGGER.info("PositionTplApplicationscopeEdit exceptionadminorg filter orgIds :{}",dailogIdsAndSubOrgIds.toString());
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }   
            HasPermOrgResult permOrgResult = getPermOrgResult();
			// Users without permission on every org see only the orgs listed in their permission
			// result.
			if(!permOrgResult.hasAllOrgPerm()){
				QFilter baseDataFilter = PermHelper.getBaseDataFilter("haos_adminorghr", permOrgResult.getHasPermOrgs());
				beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
			}
        }else if("exceptionadminorg".equals(fieldKey)) {

        	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        	formShowParameter.setCustomParam("customHREntityNumber", "hbpm_applicationscope");
        	formShowParameter.setCustomParam("customHRPermItemId", "3R3JCAUEPPO9");
        	formShowParameter.setCustomParam("custom_parent_f7_prop", "exceptionadminorg");
        	this.getView().cacheFormShowParameter();
        	DynamicObjectCollection exceptionscope = this.getModel().getEntryEntity("exceptionscope");
           	// Exception orgs already entered, expanded the same way, so mode 2 or no mode can hide
           	// them.
           	List<Long> exDailogIdsAndSubOrgIds = getSubOrgIds(exceptionscope,"exceptionadminorg.id","excontainssubordinate");
            QFilter excludeQFilter=new QFilter("id", "not in", exDailogIdsAndSubOrgIds);
            LOGGER.info("PositionTplApplicationscopeEdit exceptionadminorg filter orgIds :{}",exDailogIdsAndSubOrgIds.toString());
            List<DynamicObject> positionTplInfo=getPositionTplInfo(positiontplIds);          
            if(radiogroupfield==null||"2".equals(radiogroupfield)) {                
            	beforeF7SelectEvent.getCustomQFilters().add(excludeQFilter);
            }else {
                // In mode 1 the stored entries are kept on save, so an exception may also lie
                // inside any selected template's stored application scope; those covered orgs are
                // appended to the dialog's.
                List<Long> applicationscopeOrgIds = new ArrayList<Long>(16);
                positionTplInfo.forEach(temp->{
                  	DynamicObjectCollection applicationscope = temp.getDynamicObjectCollection("applicationscope");
                	List<Long> subOrgIds = getSubOrgIds(applicationscope,"adminorg.id","containssubordinate");
                	applicationscopeOrgIds.addAll(subOrgIds);
                });
                dailogIdsAndSubOrgIds.addAll(applicationscopeOrgIds);
            }
            // Limits exception choices to covered orgs. For example, in mode 2 with application
            // rows org 5 (no subordinates) and org 7 (with subordinates) and an exception row for
            // org 5, only the subordinates returned for 7 remain, minus 5.
            QFilter inQFilter = new QFilter("id", "in", dailogIdsAndSubOrgIds);
            beforeF7SelectEvent.getCustomQFilters().add(inQFilter);
            HasPermOrgResult permOrgResult = getPermOrgResult();
			if(!permOrgResult.hasAllOrgPerm()){
				QFilter baseDataFilter = PermHelper.getBaseDataFilter("haos_adminorghr", permOrgResult.getHasPermOrgs());
				beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
			}
        }
        
    }   
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control button = (Control)evt.getSource();
        String key = button.getKey();
        if (key.equals("btnok")) {
        	// The function-permission check runs before any data check, so a user without it never
        	// reaches the validations.
        	boolean checkAuth=authOperationPermission();
        	if(!checkAuth) {
               this.getView().showErrorNotification(ResManager.loadKDString("您没有“新增“操作的功能权限。", "PositionTplApplicationscopeEdit_6", "hrmp-hbpm-formplugin", new Object[0]));
               evt.setCancel(true);
               return;        		
        	}  

        	String radiogroupfield = (String)this.getModel().getValue("radiogroupfield");
        	JSONArray positiontplIds = this.getView().getFormShowParameter().getCustomParam("positiontplId");
        	DynamicObjectCollection applicationscope = this.getModel().getEntryEntity("applicationscope");
        	DynamicObjectCollection exceptionscope = this.getModel().getEntryEntity("exceptionscope");  
        	String confirm = ResManager.loadKDString("确认", "PositionTplApplicationscopeEdit_5", "hrmp-hbpm-formplugin", new Object[0]);
        	// A single template or mode 2 replaces the stored scope, so every exception org must
        	// lie in the dialog's covered set. For example, an application row for org 10 without
        	// subordinates and an exception row for org 11 is rejected. Mode 1 skips this check,
        	// as its F7 also allows orgs from stored scopes.
        	if(positiontplIds.size()==1||"2".equals(radiogroupfield)) {
        		List<Long> dailogIdsAndSubOrgIds = getSubOrgIds(applicationscope,"adminorg.id","containssubordinate");
        		// Exceptions are compared by their own id only; their excontainssubordinate flag
        		// is not expanded here.
        		Set<Long> exceptionIds = exceptionscope.stream().map(temp->temp.getLong("exceptionadminorg.id")).collect(Collectors.toSet());
        		if(!dailogIdsAndSubOrgIds.containsAll(exceptionIds)) {
        			String errorMsg = ResManager.loadKDString("“例外组织”需在适用组织范围内。", "PositionTplApplicationscopeEdit_0", "hrmp-hbpm-formplugin", new Object[0]);
                    this.getView().showTipNotification(errorMsg);
                    // Each rejected confirm is also written to the operation log, with the error
                    // text as its description.
                    addOperateLog(confirm,errorMsg);
                    evt.setCancel(true);
                    return;
        		}
        	}
        	String errorMsg="";
        	// Mode 1 accepts exception rows alone, while mode 2 or no mode needs at least one
        	// application row.
        	if("1".equals(radiogroupfield)) {
        		if(applicationscope.size()==0&&exceptionscope.size()==0) {
                    errorMsg = ResManager.loadKDString("请至少添加一行数据。", "PositionTplApplicationscopeEdit_1", "hrmp-hbpm-formplugin", new Object[0]);
                    addOperateLog(confirm,errorMsg);
                    this.getView().showTipNotification(errorMsg);
                    evt.setCancel(true);
                    return;           			
        		}	        		
        	}else {
        		if(applicationscope.size()==0) {
                    errorMsg = ResManager.loadKDString("请至少添加一行数据。", "PositionTplApplicationscopeEdit_1", "hrmp-hbpm-formplugin", new Object[0]);
                    addOperateLog(confirm,errorMsg);
                    this.getView().showTipNotification(errorMsg);
                    evt.setCancel(true);
                    return;           			
        		}
        	}
        	
        	// Catches several templates with no mode before anything is saved; errorMsg is still
        	// empty here, because every earlier failure has already returned.
        	if(positiontplIds.size()>1&&this.getModel().getValue("radiogroupfield")==null) {
        		if(errorMsg.equals("")) {
                    errorMsg = ResManager.loadKDString("检测到您选中多条数据，请选择设置模式。", "PositionTplApplicationscopeEdit_2", "hrmp-hbpm-formplugin", new Object[0]);
                    addOperateLog(confirm,errorMsg);
                    this.getView().showTipNotification(errorMsg);
                    evt.setCancel(true);
                    return;       
        		}
        	}  
                           
            // Rows whose org was left blank are rejected in both entries.
            boolean adminorg=applicationscope.stream().filter(temp->temp.get("adminorg")==null).findFirst().isPresent();
          	boolean exceptionAdminorg=exceptionscope.stream().filter(temp -> temp.get("exceptionadminorg")==null).findFirst().isPresent();  
          	if(adminorg||exceptionAdminorg) {
        		errorMsg = ResManager.loadKDString("分录数据不能为空。", "PositionTplApplicationscopeEdit_3", "hrmp-hbpm-formplugin", new Object[0]);
                addOperateLog(confirm,errorMsg);
        		this.getView().showTipNotification(errorMsg);
                evt.setCancel(true);
                return;  
          	}          
        	// Passes the application-row count back to the parent; the save itself is left to
        	// click.
        	this.getView().returnDataToParent(applicationscope.size());
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String button = source.getKey();
        if (button.equals("btnok")) {
            IDataModel model = this.getModel();
        	JSONArray positiontplIds = this.getView().getFormShowParameter().getCustomParam("positiontplId");
        	// Templates are reloaded from the database here rather than reused from
        	// beforeF7Select.
        	List<DynamicObject> positionTplInfo = getPositionTplInfo(positiontplIds);
        	DynamicObjectCollection applicationscope = model.getEntryEntity("applicationscope");
        	DynamicObjectCollection exceptionscope = model.getEntryEntity("exceptionscope");
        	String radiogroupfield = (String)model.getValue("radiogroupfield");
        	positionTplInfo.forEach(tpl->{
        		DynamicObjectCollection tplApplicationscope = tpl.getDynamicObjectCollection("applicationscope");
        		DynamicObjectCollection tplExceptionscope = tpl.getDynamicObjectCollection("exceptionscope");
        		// Unless the mode is 1, the stored entries are emptied first so the dialog rows
        		// replace them. With a single template and no mode this also replaces them, but
        		// the dialog was preloaded with those rows.
        		if(!"1".equals(radiogroupfield)) {
        			tplApplicationscope.removeAll(tplApplicationscope);
        			tplExceptionscope.removeAll(tplExceptionscope);
        		}
        		DynamicObjectType applicationscopeDyType = tplApplicationscope.getDynamicObjectType();
        		applicationscope.forEach(temp->{
        			// Each dialog row becomes a new entry object of the template's entry type
        			// carrying only the org and its subordinate flag.
        			DynamicObject dynamicObject = new DynamicObject(applicationscopeDyType);
        			Object adminorg = temp.get("adminorg");
        			dynamicObject.set("adminorg", adminorg);
        			Object containssubordinate = temp.get("containssubordinate");
        			dynamicObject.set("containssubordinate", containssubordinate);        			
        			tplApplicationscope.add(dynamicObject);
        		});
        		DynamicObjectType exceptionscopeDyType = tplExceptionscope.getDynamicObjectType();
        		exceptionscope.forEach(temp->{
        			DynamicObject dynamicObject = new DynamicObject(exceptionscopeDyType);
        			Object exceptionadminorg = temp.get("exceptionadminorg");
        			dynamicObject.set("exceptionadminorg", exceptionadminorg);
        			Object excontainssubordinate = temp.get("excontainssubordinate");
        			dynamicObject.set("excontainssubordinate", excontainssubordinate);
        			tplExceptionscope.add(dynamicObject);
        		});       		
        	});
        	positionTplInfo.forEach(temp->{
        		// Marks every processed template as having its scope set, even when the dialog
        		// rows only appended to existing ones.
        		temp.set("issetscope", "1");
        	});
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positiontpl");
            DynamicObject[] dynamicObjects = positionTplInfo.toArray(new DynamicObject[positionTplInfo.size()]);
            // All templates are written in one update call.
            hrBaseServiceHelper.update(dynamicObjects);
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "PositionTplApplicationscopeEdit_4", "hrmp-hbpm-formplugin", new Object[0]));
            // sendFormAction pushes the success notification queued on the parent view before this
            // dialog closes.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }
    
    /**
     * Turns scope rows into a flat list of org ids. Rows without the subordinate flag add their
     * own org id directly, in row order. Flagged orgs are expanded in one query, and each returned
     * orgId is appended after the direct ids. Duplicates are kept; for example, rows 20 (no flag)
     * and 10 (flagged) give 20 followed by every id returned for 10.
     */
    private List<Long> getSubOrgIds(DynamicObjectCollection dailogApplicationscope,String adminorgFieldName,String containSubFieldName){
        List<Long> containsSubOrgIds = new ArrayList<Long>(dailogApplicationscope.size());        
        List<Long> result = new ArrayList<Long>(dailogApplicationscope.size());  
        dailogApplicationscope.forEach(temp->{
        	if(temp.getBoolean(containSubFieldName)) {
                containsSubOrgIds.add(temp.getLong(adminorgFieldName));
        	}else {
        		result.add(temp.getLong(adminorgFieldName));
        	}
        });
        
        // Subordinates are resolved as of the current time.
        List<Map<String, Long>> maps = MserviceQueryRepository.getInstance().queryAllSubOrg(containsSubOrgIds, new Date());
        // Returned maps without an orgId contribute 0 instead of being skipped.
        List<Long> contailsOrg = maps.stream().map(temp ->temp.getOrDefault("orgId", 0L)).collect(Collectors.toList());
        result.addAll(contailsOrg);
        return result;
    }
    
    /**
     * Checks the user's specific permission for item QXX0002 on hbpm_positiontpl in app homs; if
     * no permission item with that number exists, the check passes.
     */
    private boolean authOperationPermission() {
        HRBaseServiceHelper servicehelper = new HRBaseServiceHelper("perm_permitem");
        DynamicObject query = servicehelper.queryOne(new QFilter[] { new QFilter("number", "=", "QXX0002") });
        return query == null ? true 
        		: PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                "homs", "hbpm_positiontpl", query.getString("id"));
    }
    
    /**
     * Collects the covered ids of the dialog's entityName rows. It also reads each stored
     * template's entityName collection through the application-scope field names, and appends
     * those stored ids when several templates are selected or the mode is 2.
     */
    private List<Long> getFilterOrgId(String entityName,String adminorgFieldName,String containSubFieldName) {
    	JSONArray positiontplIds = this.getView().getFormShowParameter().getCustomParam("positiontplId");
        DynamicObjectCollection dailogApplicationscope = this.getModel().getEntryEntity(entityName);
        List<Long> dailogIdsAndSubOrgIds = getSubOrgIds(dailogApplicationscope,adminorgFieldName,containSubFieldName);
        List<DynamicObject> positionTplInfo=getPositionTplInfo(positiontplIds);
        List<Long> applicationscopeOrgIds = new ArrayList<Long>(16);
        positionTplInfo.forEach(temp->
        {
         	DynamicObjectCollection applicationscope = temp.getDynamicObjectCollection(entityName);
        	List<Long> subOrgIds = getSubOrgIds(applicationscope,"adminorg.id","containssubordinate");
        	applicationscopeOrgIds.addAll(subOrgIds);
        });
        Object radiogroupfield = this.getModel().getValue("radiogroupfield");
        if (positiontplIds.size()!=1||(radiogroupfield!=null&&radiogroupfield.equals("2"))) {
            dailogIdsAndSubOrgIds.addAll(applicationscopeOrgIds);
        }
        return dailogIdsAndSubOrgIds;
    }
    
    /**
     * 获取有权限的组织
     */
    public HasPermOrgResult getPermOrgResult() {
        // Resolved at most once per instance: first from this field, then from the page cache, and
        // only then from the permission service.
        if (hasPermOrgResult == null) {
            String orgPermString = this.getPageCache().get(ORG_PERM_CACHE_KEY);
            if (orgPermString == null) {
                // Queries the current user's permitted orgs for this form's app and entity and
                // permission item 3R3JCAUEPPO9, the same item passed to the F7 in beforeF7Select.
                hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                        "21", getAppId(), getEntityName(), "3R3JCAUEPPO9", false);                             
                // Serialized so that later requests of the same page can rebuild the result
                // without calling the permission service again.
                getPageCache().put(ORG_PERM_CACHE_KEY, ((HasPermOrgResultImpl)hasPermOrgResult).toSerializeStr());
            } else {
                hasPermOrgResult = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                // A result granting every org needs no list conversion.
                if(!hasPermOrgResult.hasAllOrgPerm()){
                	List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    // Re-parses each id through its string form so every element is a Long,
                    // whatever numeric type the deserialized list holds, because getBaseDataFilter
                    // receives this list.
                    for(int i=0;i<hasPermOrgs.size();i++) {
                    	hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i)+""));
                    }
                }
            }
        }
        return hasPermOrgResult;
    }
    
    public String getEntityName() {
		// The form id of this dialog, used as the entity in the permission lookup.
		return this.getView().getFormShowParameter().getFormId();
	}
    
    public String getAppId() {
		// The app id of this dialog, used in the permission lookup.
		return this.getView().getFormShowParameter().getAppId();
	}
	/**
	 * Records a rejected confirm for the current user under app homs and object
	 * hbpm_applicationscope, with the button label as operation name and the message as
	 * description.
	 */
	private void addOperateLog(String opName,String opDesc) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setBizAppID("homs");
        appLogInfo.setBizObjID("hbpm_applicationscope");
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setStatus("1");
        service.addLog(appLogInfo);
	}
}
