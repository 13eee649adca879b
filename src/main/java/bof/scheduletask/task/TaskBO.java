/*
 * Base for scheduled tasks: it wraps a persisted Task bean whose definition XML holds the script
 * and parameters, and runs that script in the Rhino JavaScript engine. Subclasses supply parseXml
 * and toXml for the XML round trip, makeTemplateScript for the script body, and handleInputParams
 * and handleOutputParams to move fields into and out of the shared context map. A caller must set
 * context before execute or call. execute wraps the current script in a connector try/finally,
 * evaluates it with context exposed as a script variable, then reads context back.
 */
package bof.scheduletask.task;

import bof.repository.IResource;
import bof.scheduletask.ITask;
import bof.scheduletask.ScheduleTaskModule;
import bof.scheduletask.repository.ScheduleTaskDAOFactory;
import bof.scheduletask.repository.Task;
import bof.scheduletask.repository.TaskLog;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.XmlUtility;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.Document;

/**
 * 任务BO类，此类是所有任务的父类
 */
public abstract class TaskBO implements ITask, IResource, Callable<Object> {

	protected static Log _log = LogFactory.getLog(TaskBO.class);

	/**
	 * task数据bean
	 */
	protected Task task;

	/**
	 * 上下文
	 */
	protected Map context;

	/**
	 * 此任务额外的运行时信息
	 */
	protected Map runTimeInfo;

	/**
	 * 脚本模板字符串
	 */
	protected String templateString = "";

	/**
	 * 根元素名字
	 */
	protected final static String ROOT_ELEMENT_NAME = "task";

	/**
	 * 脚本元素名字
	 */
	protected final static String SCRIPT_ELEMENT_NAME = "script";

	/**
	 * 参数元素名字
	 */
	protected final static String PARAMS_ELEMENT_NAME = "parameters";

	/**
	 * 输入参数元素名字
	 */
	protected final static String INPUT_PARAMS_NAME = "inputs";

	/**
	 * 输出参数元素名字
	 */
	protected final static String OUTPUT_PARAMS_NAME = "outputs";

	/**
	 * 根据已有task及其定义xml构造
	 */
	public TaskBO(Task task) {
		// parseXml runs here, before subclass constructor bodies and subclass field initializers.
		// A subclass field that parseXml sets must therefore have no initializer, or the
		// initializer would overwrite the parsed value.
		this.task = task;
		String xml = task.getDefineXml();
		Document doc = XmlUtility.parse(xml);
		parseXml(doc);
	}

	public TaskBO(String name, String alias, String desc) {
		// 需要自己设置id，name，type，defineXml，context
		task = new Task();
		// A fresh random id is assigned. getType is a subclass override called before the subclass
		// constructor body, so it must return a constant.
		setId(UUIDGenerator.generate());
		setName(name);
		setAlias(alias);
		setDesc(desc);
		task.setType(getType()); // must set type!!
		// This override also runs early; its result must not depend on subclass fields, which are
		// still unset here.
		this.templateString = makeTemplateScript();
	}

	protected abstract void parseXml(Document xmldoc);

	protected abstract Document toXml();

	protected abstract String makeTemplateScript();

	protected abstract void handleInputParams();

	protected abstract void handleOutputParams();

	/**
	 * 保存并刷新到数据库
	 */
	public String saveDBAndFlush() {
		ScheduleTaskModule.getInstance().getDaoModule()
				.save(getRelativeTask());
		ScheduleTaskModule.getInstance().getDaoModule().flush();
		return getId();
	}

	/**
	 * 获取对应的task实例
	 */
	public Task getRelativeTask() {
		// The definition XML is regenerated from the current fields on every call, so
		// saveDBAndFlush always persists the latest settings.
		task.setDefineXml(XmlUtility.save(toXml()));
		return task;
	}

	/**
	 * 取到现在的脚本
	 */
	public String getCurrentScript() {
		return templateString;
	}

	public void setDesc(String desc) {
		task.setDesc(desc);
	}

	public void setAlias(String alias) {
		task.setAlias(alias);
	}

	public void setName(String name) {
		task.setName(name);
	}

	public void setId(String id) {
		task.setId(id);
	}

	public String getDesc() {
		return task.getDesc();
	}

	public String getAlias() {
		return task.getAlias();
	}

	public String getName() {
		return task.getName();
	}

	public String getId() {
		return task.getId();
	}

	/**
	 * Example: an alias that is null or empty returns the name, and an alias "Daily" returns
	 * "Daily".
	 */
	public String getTaskName() {
		return StringUtil.isNullOrEmpty(task.getAlias()) ? task.getName()
				: task.getAlias();
	}

	public Map getContext() {
		return context;
	}

	/**
	 * 设置上下文环境
	 */
	public void setContext(Map context) {
		this.context = context;
	}

	public Map getRunTimeInfo() {
		return this.runTimeInfo;
	}

	public void setRunTimeInfo(Map info) {
		this.runTimeInfo = info;
	}

	/**
	 * 载入上一次运行的情况
	 */
	public void loadLastRunInfo(String scheduleId) {
		// 设置运行时信息
		if (runTimeInfo == null)
			runTimeInfo = new HashMap();

		// With no previous log nothing is added, so runTimeInfo keeps any lastInfo value already
		// present.
		TaskLog tlog = ScheduleTaskDAOFactory.getTaskLogDAO().getLastRunInfo(
				getId(), scheduleId);
		if (tlog != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// The duration is end minus begin in milliseconds divided by 1000, so 2500 ms becomes
			// 2.5 seconds; the log detail is appended when it is not null.
			String lastRunInfo = "开始时间：" + formatter.format(tlog.getBeginTime()) + ", 耗时："
					+ ((double)(tlog.getEndTime().getTime() - tlog.getBeginTime().getTime()) / 1000.0)
					+ "秒。" + (tlog.getDetail() == null ? "" : tlog.getDetail());
			runTimeInfo.put("lastInfo", lastRunInfo);
		}
	}

	public Object call(){
		return execute();
	}

	public Object execute() {

		// 根据脚本模板生成执行用脚本
		StringBuffer buffer = new StringBuffer();
		buffer.append("importClass(java.lang.System);\n");
		buffer.append("\n");
		buffer.append("importPackage(Packages.bof.sdk);\n");
		buffer.append("importPackage(Packages.bof.scheduletask.component);\n");
		buffer.append("importPackage(Packages.bof.scheduletask.helper);\n");
		buffer.append("\n");
		buffer.append("// \"context\" is the default built-in object, \"connector\" is also.\n");
		buffer.append("var connector = ConnectorHelper.getOpenedConnectorByContext(context);\n");
		buffer.append("try {\n");
		buffer.append("\n");
		buffer.append(getCurrentScript());
		buffer.append("\n");
		buffer.append("\n");
		// The finally block closes the connector even when the task script throws.
		buffer.append("} finally {\n");
		buffer.append("  if (connector)\n");
		buffer.append("    connector.close();\n");
		buffer.append("}");
		String execScript = buffer.toString();
		String taskAlias = getAlias();
		_log.debug("准备执行任务“" + taskAlias + "”。任务脚本:\n" + "// ---脚本开始---\n"
				+ execScript + "\n" + "// ---脚本结束---");

		// context must already be set through setContext, or this put fails.
		context.put("taskName", getName());
		// 转换输入参数，准备上下文环境
		handleInputParams();

		// 脚本执行并返回对象
		Object result = null;
		// 取到context，进行Javascript存取context设置
		Context cx = ContextFactory.getGlobal().enterContext();

		// Context.exit in the finally pairs with enterContext above and runs on every path,
		// including the Error thrown for script failures.
		try {
			// 初始化脚本准备环境,本文使用的是标准空间
			Scriptable scope = cx.initStandardObjects(new ImporterTopLevel(cx));

			// 包装成Javaclass在脚本中使用,第二个参数为存取范围
			Object jsContext = Context.javaToJS(context, scope);
			// Exposes the Java map as the script variable context, which the prefix uses to obtain
			// the connector.
			ScriptableObject.putProperty(scope, "context", jsContext);
			// 执行JavaScript
			try {
				result = cx.evaluateString(scope, execScript, "<cmd>", 1, null);
			} catch (RhinoException re) {
				int line = re.lineNumber();
				int col = re.columnNumber();
				String txt = re.getCause() == null ? re.getMessage() : re
						.getCause().getMessage();
				String errMsg = "运行脚本发生错误：" + txt + "\n 出错位置，第" + line + "行，第"
						+ col + "列\n";
				// Script errors are rethrown as Error with the message and line and column, so
				// callers catching Exception will not catch them.
				throw new Error(errMsg);
			}

			// 存取context内的返回结果
			jsContext = ScriptableObject.getProperty(scope, "context");
			// The map is read back after evaluation so that handleOutputParams sees the values the
			// script stored.
			context = (Map) Context.jsToJava(jsContext, Map.class);

			// 处理输出参数
			handleOutputParams();

			String msg = "任务“" + taskAlias + "”执行完毕。";
			// A script whose last statement has no value yields Undefined, which is not logged as
			// a result.
			if (result != null && !(result instanceof Undefined))
				msg += "返回结果：" + Context.toString(result);
			_log.debug(msg);

		} finally {
			// 退出上下文
			Context.exit();
		}
		return result;
	}

}
