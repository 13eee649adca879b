/*
 * Runs a complete export-and-deliver step driven by one context map. The constructor reads
 * reportId and taskName, and doExportReport reads the parameter settings, export type and setting,
 * exports the report, then can mail the file or send it to a path. Results go back into the same
 * map as message and outputFilePath.
 */
package bof.scheduletask.component;

import bof.sdk.ClientConnector;

import java.util.List;
import java.util.Map;

public class ExportReportComponentEx extends ExportReportComponent {

	private Map context;
	
	public ExportReportComponentEx(ClientConnector clientConnector,Map context) throws ScheduleTaskComponentException{
		super(clientConnector);
		this.context = context;
		init(clientConnector, (String)context.get("reportId"), (String)context.get("taskName"));
	}
	
	
	@SuppressWarnings("unchecked")
	public void doExportReport() throws ScheduleTaskComponentException{
		// everyParam must be present as a Boolean, since unboxing a missing value throws.
		boolean everyParam = (Boolean) context.get("everyParam");
		List<String[]> reportParamSetting = (List<String[]>) context.get("reportParamSetting");
		setReportParam(everyParam, reportParamSetting);
		String exportType = (String) context.get("exportType");
		String exportSetting = (String) context.get("exportSetting");
		exportReport(exportType, exportSetting);
		context.put("message", "报表导出成功");
		// STATIC exports leave no local file, so nothing is delivered and outputFilePath is not
		// set.
		if("STATIC".equals(exportType)){
			return;
		}
		
		context.put("outputFilePath", getFile().getPath());
		
		String sendType = (String) context.get("sendType");
		String sendSetting = (String) context.get("sendSetting");
		if("EMAIL".equals(sendType)){
			String taskName = (String) context.get("taskName");
			SendToMailComponent sendMailCtrl =  new SendToMailComponent(getClientConnector(),sendSetting, taskName);
			sendMailCtrl.attachFile(getFile());
			if(sendMailCtrl.send()){
				context.put("message", "报表发送成功,已发送邮件");
			}
		}else if("FILE".equals(sendType)){
			SendToFileComponent sendFileCtrl =  new SendToFileComponent(getClientConnector(),sendSetting);
			if(sendFileCtrl.sendFile(getFile())){
				context.put("message", "报表发送成功,已发送至路径"+sendSetting);
				// After a file delivery, outputFilePath points to the file reported by the sender
				// instead of the export.
				context.put("outputFilePath", sendFileCtrl.getFile().getPath());
			}
		}
	}
}
