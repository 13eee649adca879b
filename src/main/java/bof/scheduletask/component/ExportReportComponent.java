/*
 * Exports a catalog report on a schedule, either as files in a local timestamped folder or, for
 * the STATIC type, as cloned reports in a new catalog folder. init looks up the report's catalog
 * type and opens it through the matching service, and it keeps the open handle in fields that
 * later calls reuse. setReportParam must run before exportReport. exportReport builds the target
 * folder, then either runs doExecute once with the stored settings or, when parameter traversal is
 * on, lets doCombination call doExecute once for each value combination. getFile returns the last
 * written file, or the folder after a non-static traversal.
 */
package bof.scheduletask.component;

import bof.catalogtree.ICatalogElement;
import bof.managereport.IParam;
import bof.net.sf.json.JSONArray;
import bof.net.sf.json.JSONObject;
import bof.sdk.ClientConnector;
import bof.sdk.service.analysisreport.AnalysisReportService;
import bof.sdk.service.catalog.CatalogService;
import bof.sdk.service.managereport.AbstractManageReport;
import bof.sdk.service.managereport.ComplexReport;
import bof.sdk.service.managereport.ManageReportService;
import bof.sdk.service.managereport.MetricReport;
import bof.sdk.service.simplereport.NameValuePair;
import bof.sdk.service.simplereport.Parameter;
import bof.sdk.service.simplereport.Report;
import bof.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/*
 * 提供报表导出功能组件
 */
public class ExportReportComponent extends BaseComponent{

	private ICatalogElement reportElem;//报表
	private Report sdkReport;//灵活分析报表
	private ManageReportService manageReportService;//专题报表
	/**
	 * Handle passed to the service calls in doExecute; for SIMPLE_REPORT it is the catalog id
	 * itself, and for the other types it is the id returned when the report is opened.
	 */
	private String reportClientID = "";//专题报表注册后的ID
	private AbstractManageReport manageReport;//专题报表
	private CatalogService catalogService;
	private AnalysisReportService analysisReportService;//在线分析报表



	private boolean exportByEveryParam = false;//参数遍历发布
	/**
	 * Rows of {parameter id, value, display value}; the value "$默认值$" keeps the report's current
	 * value, and "$枚举值$" tells doCombination to enumerate the standby values.
	 */
	private List<String[]> currentReportParamSetting = null ;//导出报表的当前参数配置
	/**
	 * Passed as rowNumber to the simple report's execute call in doExecute.
	 */
	private int rowsPerPage = 100;
	private String taskName = "";//当前任务名称
	/**
	 * Set by doExecute to each file it writes, and by exportReport to the whole folder after a
	 * traversal; it stays null for STATIC exports.
	 */
	private File targetFile = null;
	private String reportType = "";
	static final String BASEDIR = "./freequery_report";

	public ExportReportComponent(ClientConnector clientConnector,String reportId, String taskName) throws ScheduleTaskComponentException {
		super(clientConnector);
		init(clientConnector, reportId,  taskName);
	}

	/**
	 * Skips init so that a subclass can set its own state first and then call init itself.
	 */
	protected ExportReportComponent(ClientConnector clientConnector) {
		super(clientConnector);
	}

	protected void init(ClientConnector clientConnector,String reportId, String taskName) throws ScheduleTaskComponentException{
		this.taskName = taskName;
		catalogService = new CatalogService(clientConnector);
		reportElem = catalogService.getCatalogElementById(reportId);
		// A null element ends construction with an exception, so the later methods can rely on
		// reportElem being set.
		if(reportElem == null)
			throw new ScheduleTaskComponentException("报表不存在或没有引用权限："+reportId);
		// Types other than the four below open nothing and leave every service field null.
		reportType = reportElem.getType();
		if("SIMPLE_REPORT".equals(reportType)){
		    sdkReport = new Report(clientConnector);
		    reportClientID = reportId;
			sdkReport.open(reportId);
		}else if("METRIC_REPORT".equals(reportType)|| "FREE_REPORT".equals(reportType)){
			manageReportService = new ManageReportService(clientConnector);
			manageReport = manageReportService.openReportByName(reportElem.getName());
			reportClientID = manageReport.getClientId();
		}else if("OLAP_REPORT".equals(reportType)){
		   this.analysisReportService = new AnalysisReportService(clientConnector);
		   reportClientID = analysisReportService.openAnalysisReport(reportId);
		}

	}


	/**
	 * 设置报表任务中的参数设置
	 * @param everyParam 是否对参数遍历导出
	 * @param reportParamSetting 当前报表的参数设置：<br>
	 * 				参数设置的发布部分,格式为： <br>  {"参数id","参数值","参数显示值"}
	 */
	public void setReportParam(boolean everyParam,List<String[]> reportParamSetting) {
		this.exportByEveryParam = everyParam;
		this.currentReportParamSetting = reportParamSetting;
	}

	/**
	 * 执行导出报表
	 * @param exportType
	 * @param exportSetting
	 * @throws ScheduleTaskComponentException
	 */
	public void exportReport(String exportType,String exportSetting) throws ScheduleTaskComponentException {
		String pathId = "";
		String delimiter = ",";
		// exportSetting is either JSON with pathId and delimiter or a plain string; if parsing
		// fails or either key is missing, the whole string serves as both values.
		try {
			JSONObject settingObj = JSONObject.fromString(exportSetting);
			pathId =  settingObj.getString("pathId");
			delimiter =  settingObj.getString("delimiter");
		} catch (Exception e){
			pathId =  exportSetting;
			delimiter = exportSetting;
		}
		// For STATIC this is a catalog folder id, otherwise a local directory path; doExecute uses
		// it the same way.
		String folderId = makeTempDir(exportType, pathId);

		if(exportByEveryParam){//参数遍历导出

			if(!reportType.equals("SIMPLE_REPORT")){
				throw new ScheduleTaskComponentException("参数枚举导出只支持灵活分析报表");
			}

			List<Parameter> paramList = sdkReport.getParameters();
			int paramNum = 0;
			if (paramList != null)
				paramNum = paramList.size();
			// A report with no parameters still exports once, with the stored settings.
			if(paramNum == 0){
				doExecute(currentReportParamSetting, exportType, delimiter, rowsPerPage, folderId);
			}else{
				doCombination(paramList,
						0, null, exportType, delimiter, folderId);
				// A traversal writes several files, so the folder itself becomes the result for
				// non-static exports.
				if(!exportType.equals("STATIC"))
					targetFile= new File(folderId);
			}
		}else{//不遍历
			doExecute(currentReportParamSetting, exportType, delimiter, rowsPerPage, folderId);
		}
	}

	/**
	 * Walks the parameters depth first, one recursion level per parameter, and calls doExecute at
	 * the last level, so the number of exports is the product of the value counts: two parameters
	 * with 2 and 3 values give 6 exports. tempReportParamSetting works as a stack shared across
	 * levels, and level 0 creates it.
	 */
	private void doCombination(List<Parameter> paramList,int paramPointer,List<String[]> tempReportParamSetting,
			String exportType,String delimiter,String folderId) throws ScheduleTaskComponentException{

		if(paramPointer== 0){
			tempReportParamSetting = new ArrayList<String[]>();
		}
		Parameter param = paramList.get(paramPointer);
		List<NameValuePair> values = sdkReport.getParamStandbyValue(param.getId());
		//将参数配置中的设置考虑进去
		String[] oneSetting = this.getCurrentReportParamSetting(param.getId());
		// A configured value other than "$枚举值$" pins the parameter to that single value instead of
		// the standby list.
		if(oneSetting!=null && !oneSetting[1].equals("$枚举值$")){
			values = new ArrayList();
			NameValuePair defaultNameValuePair = new NameValuePair();
			defaultNameValuePair.setName(oneSetting[2]);
			defaultNameValuePair.setValue(oneSetting[1]);
			values.add(defaultNameValuePair);
		}

		// Without standby values, the default is read as a JSON array of arrays and its first cell
		// is used: [["A","B"]] gives "A".
		if(values == null){
			values = new ArrayList();
			NameValuePair defaultNameValuePair = new NameValuePair();
			defaultNameValuePair.setName(param.getName());
			defaultNameValuePair.setValue(new JSONArray(param.getDefaultValue()).getJSONArray(0).getString(0));
			values.add(defaultNameValuePair);
		}

		for (NameValuePair tempValue : values) {
			String[] thisParamValue = new String[3];
			thisParamValue[0] = param.getId();
			thisParamValue[1] = tempValue.getValue();
			thisParamValue[2] = tempValue.getName();
			// "$默认值$" keeps the report's current value, as in doExecute.
			if(!"$默认值$".equals(tempValue.getValue()))
				sdkReport.setParamValue(param.getId(), tempValue.getValue());
			tempReportParamSetting.add(thisParamValue);
			// Last parameter reached: the stack now holds one value for each parameter.
			if(paramPointer+1 == paramList.size()){
				doExecute(tempReportParamSetting, exportType,
						delimiter,rowsPerPage , folderId);
			}else{
				doCombination(paramList,
						paramPointer+1, tempReportParamSetting, exportType, delimiter, folderId);
			}
			// Pops this value so that the next loop pass replaces it; remove matches by array
			// identity, because arrays use Object.equals.
			tempReportParamSetting.remove(thisParamValue);
		}
	}

	/**
	 * Linear lookup by parameter id in the stored settings; it expects setReportParam to have
	 * supplied a non-null list.
	 */
	private String [] getCurrentReportParamSetting(String id){
		for (String[] oneSetting : currentReportParamSetting) {
			if(oneSetting[0].equals(id))
				return oneSetting;
		}
		return null;
	}

	private String makeTempDir(String exportType,String pathId) throws ScheduleTaskComponentException{
		// The folder name is the task name plus a _yyyyMMdd_HHmmss stamp, so runs in different
		// seconds get separate folders.
		String folderName = "任务_"+taskName+new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());
		if(exportType.equals("STATIC")){
			CatalogService catalogService = new CatalogService(getClientConnector());
			// WRITE access to the chosen catalog folder is checked before the subfolder is
			// created, and the new folder's id is returned.
			if(!catalogService.isCatalogElementAccessible(pathId, "WRITE"))
				throw new ScheduleTaskComponentException("您对静态报表的导出目录没有“编辑”权限！");
			return catalogService.createFolder(pathId, folderName, folderName, "系统自动创建目录，用于报表导出", "", false).getId();
		}
		// Other types get a relative path under BASEDIR, created together with any missing
		// parents.
		String folderPath = BASEDIR+"/"+folderName;
		File dir = new File(folderPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return folderPath;
	}

	/**
	 * 根据参数设置执行，并导出
	 * @param reportParamSetting
	 * @param exportType
	 * @param delimiter
	 * @param rowNumber
	 * @param folderId
	 * @throws ScheduleTaskComponentException
	 */
	private void doExecute(List<String[]> reportParamSetting, String exportType,String delimiter,int rowNumber,String folderId) throws ScheduleTaskComponentException{
		// The name comes from the settings themselves, before they are applied to the report.
		String newReportName = makeReportName(reportParamSetting);
		//灵活分析报表
		if(reportType.equals("SIMPLE_REPORT")){
			// "$默认值$" leaves the report's current value in place.
			for (String[] oneSetting : reportParamSetting) {
				if(!oneSetting[1].equals("$默认值$"))
					sdkReport.setParamValue(oneSetting[0], oneSetting[1],oneSetting[2]);
			}
			// execute returns the total row count, which is reused as the row limit for non-Excel
			// exports.
			int totalRow = sdkReport.execute(rowNumber);
			if(exportType.equals("STATIC")){
				sdkReport.updateQuery();
				// STATIC clones the executed query into the catalog folder under the generated
				// name and dumps its data there, writing no local file.
				String newReportId = sdkReport.cloneQuery("", folderId, newReportName, newReportName, "由系统导出的静态报表");
				sdkReport.dump(newReportId);
			}else{
				// Types other than EXCEL, TXT and CSV get no suffix.
				String suffix = "";
				if(exportType.equals("EXCEL")){
					suffix = ".xls";
				}
				if(exportType.equals("TXT")){
					suffix = ".txt";
				}
				if(exportType.equals("CSV")){
					suffix = ".csv";
				}
				File tempFile = new File(folderId+"/"+newReportName+suffix);
				try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
					if(exportType.equals("EXCEL")){
						// Excel export uses a fixed row limit of 65535 and ignores the delimiter.
						sdkReport.doExport("EXCEL", ",", "65535", outputstream);
					}else{
						sdkReport.doExport(exportType, delimiter, totalRow+"", outputstream);
					}
					// Overwritten on every call, so after several executions it holds the last
					// file.
					targetFile = tempFile;
				} catch (FileNotFoundException e) {
					throw new ScheduleTaskComponentException(e);
				} catch (IOException e) {
					throw new ScheduleTaskComponentException(e);
				}
			}
		}else{
			//专题报表
			if(reportType.equals("METRIC_REPORT")){
				for (String[] oneSetting : reportParamSetting) {
					if(!oneSetting[1].equals("$默认值$"))
						((MetricReport)manageReport).setParamValue(oneSetting[0], oneSetting[1],oneSetting[2]);
				}
				manageReportService.getData(reportClientID);
				// Metric and free reports always write .xls, whatever exportType says.
				File tempFile = new File(folderId+"/"+newReportName+".xls");
				try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
					manageReportService.exportExcel(reportClientID,outputstream);
					targetFile = tempFile;
				} catch (FileNotFoundException e) {
					throw new ScheduleTaskComponentException(e);
				} catch (IOException e) {
					throw new ScheduleTaskComponentException(e);
				}
			}else if(reportType.equals("FREE_REPORT")){
				for (String[] oneSetting : reportParamSetting) {
					if(!oneSetting[1].equals("$默认值$"))
						((ComplexReport)manageReport).setParamValue(oneSetting[0], oneSetting[1],oneSetting[2]);
				}
				manageReportService.refreshComplexReport(reportClientID);
				File tempFile = new File(folderId+"/"+newReportName+".xls");
				try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
					manageReportService.exportExcel(reportClientID,outputstream);
					targetFile = tempFile;
				} catch (FileNotFoundException e) {
					throw new ScheduleTaskComponentException(e);
				} catch (IOException e) {
					throw new ScheduleTaskComponentException(e);
				}
			}else if(StringUtil.equals("OLAP_REPORT",reportType)){
				for (String[] oneSetting : reportParamSetting) {
					// Unlike the other types, the OLAP report explicitly resets "$默认值$" parameters
					// to their defaults.
					if(!oneSetting[1].equals("$默认值$")){
				       this.analysisReportService.setParamValue(this.reportClientID , oneSetting[0], oneSetting[1],oneSetting[2]);
					}else{
						this.analysisReportService.setParameterValueAsDefault(this.reportClientID, oneSetting[0]);
					}
				}
				String suffix = "";
				if(exportType.equals("EXCEL")){
				   suffix = ".xls";
				}
				if(exportType.equals("TXT")){
				   suffix = ".txt";
				}
				if(exportType.equals("CSV")){
				   suffix = ".csv";
				}
				File tempFile = new File(folderId+"/"+newReportName+suffix);
			    try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
					analysisReportService.doExport(reportClientID, exportType, delimiter, outputstream);
					targetFile = tempFile;
				} catch (FileNotFoundException e) {
					throw new ScheduleTaskComponentException(e);
				} catch (IOException e) {
					throw new ScheduleTaskComponentException(e);
				}
			}
		}
	}

	/**
	 * 按照“_”+参数值的方式拼接报表名称
	 * @param reportParamSetting
	 * @return
	 */
	private String makeReportName(List<String[]> reportParamSetting){
		String oldName = reportElem.getAlias();
		StringBuilder newNameBuilder = new StringBuilder(oldName);
		HashSet<String> paramNames = new HashSet<String>();
		HashMap<String, String> pidAndNames = new HashMap<String, String>();
		// Free reports map parameter ids to names, so that several ids sharing one name add only
		// one name segment.
		if(reportType.equals("FREE_REPORT")){
			List<IParam> params = ((ComplexReport) manageReport).getParams();
			for (IParam param : params) {
				pidAndNames.put(param.getId(), param.getName());
			}
		}
		for (String[] oneSetting : reportParamSetting) {
			if(reportType.equals("FREE_REPORT")){
				String pName = pidAndNames.get(oneSetting[0]);
				if(paramNames.contains(pName))
					continue;
				else
					paramNames.add(pName);
			}
			newNameBuilder.append("_");
			//参数默认值使用参数自己的默认显示值
			if("$默认值$".equals(oneSetting[2])){
				String paramDefaultValue= this.getParamDefaultValueByPID(oneSetting[0]);
				newNameBuilder.append(paramDefaultValue);
			}else{
				//显示值为空时，用参数值
				if(StringUtil.isNullOrEmpty(oneSetting[2])){
					newNameBuilder.append(oneSetting[1].replace("\\", "").replace("/", ""));
				}else{
					newNameBuilder.append(oneSetting[2].replace("\\", "").replace("/", ""));
				}
			}
	    }
	    // Replaces \ / : * ? " < > | with underscores, so that the name can be used as a file or
	    // catalog name.
	    String replaceRegex ="\\\\|\\/|:|\\*|\\?|\"|<|>|\\|";
		return newNameBuilder.toString().replaceAll(replaceRegex,  "_");
	}

	/*
	 * 为了导出报表命名 显示参数值
	 */
	private String getParamDefaultValueByPID(String pid) {
		// Returns the display value of the matching parameter, or the literal "$默认值$" when no id
		// matches or the report is OLAP or another type.
		if(reportType.equals("SIMPLE_REPORT")){
			for (Parameter p : sdkReport.getParameters()) {
				if(p.getId().equals(pid))
					return p.getDisplayValue();
			}
			return "$默认值$";
		}else if(reportType.equals("METRIC_REPORT")){
				List<IParam>	params=((MetricReport)manageReport).getParams();
				for(IParam param:params){
					if(param.getId().equals(pid)){
						return param.getDisplayValue();
					}
				}
				return "$默认值$";
		}else if(reportType.equals("FREE_REPORT")){
			List<IParam>	params=((ComplexReport)manageReport).getParams();
			for(IParam param:params){
				if(param.getId().equals(pid)){
					return param.getDisplayValue();
				}
			}
			return "$默认值$";
		}
		if(StringUtil.equals("OLAP_REPORT",reportType)){
			return "$默认值$";
		}
		return "$默认值$";
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}


	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * Null until a non-static export writes a file.
	 */
	public File getFile(){
		return this.targetFile;
	}

}
