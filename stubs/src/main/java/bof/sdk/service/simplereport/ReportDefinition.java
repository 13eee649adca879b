/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.sdk.service.simplereport;

import bof.BOFException;
import bof.catalogtree.CatalogElement;
import bof.framework.HostServer;
import bof.sdk.ClientConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An opened report: the catalog element's content is JSON {"sql": query with ? parameters,
 * "params": [{"id", "name", "defaultValue", "standby": [["value","display"], ...]}]}; a dumped
 * static copy adds "rows". The query runs with the parameters' current values in their order.
 */
public class ReportDefinition {

	private static final Map<String, ReportDefinition> opened = new ConcurrentHashMap<String, ReportDefinition>();

	final CatalogElement element;
	final JSONObject content;
	final List<Parameter> parameters = new ArrayList<Parameter>();
	private List<String> columns = new ArrayList<String>();
	private List<List<Object>> rows = new ArrayList<List<Object>>();

	private ReportDefinition(CatalogElement element) {
		this.element = element;
		this.content = new JSONObject(element.getContent());
		JSONArray params = content.optJSONArray("params");
		for (int i = 0; params != null && i < params.length(); i++) {
			JSONObject p = params.getJSONObject(i);
			Parameter param = new Parameter();
			param.id = p.getString("id");
			param.name = p.optString("name", param.id);
			param.defaultValue = p.getString("defaultValue");
			JSONArray first = new JSONArray(param.defaultValue).getJSONArray(0);
			param.value = first.getString(0);
			param.displayValue = first.optString(1, param.value);
			JSONArray standby = p.optJSONArray("standby");
			if (standby != null) {
				param.standbyValues = new ArrayList<NameValuePair>();
				for (int j = 0; j < standby.length(); j++) {
					NameValuePair pair = new NameValuePair();
					pair.setValue(standby.getJSONArray(j).getString(0));
					pair.setName(standby.getJSONArray(j).optString(1, pair.getValue()));
					param.standbyValues.add(pair);
				}
			}
			parameters.add(param);
		}
	}

	/**
	 * Opens the report of one of the given types under a new client id.
	 */
	public static ReportDefinition open(ClientConnector connector, CatalogElement element, String... types) {
		connector.getUser();
		if (element == null || element.getContent() == null || !java.util.Arrays.asList(types).contains(element.getType()))
			throw new BOFException("报表不存在：" + (element == null ? null : element.getId()));
		return new ReportDefinition(element);
	}

	public String register() {
		String clientId = bof.util.UUIDGenerator.generate();
		opened.put(clientId, this);
		return clientId;
	}

	public static ReportDefinition get(String clientId) {
		ReportDefinition report = opened.get(clientId);
		if (report == null)
			throw new BOFException("报表未打开：" + clientId);
		return report;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public Parameter getParameter(String id) {
		for (Parameter p : parameters) {
			if (p.id.equals(id))
				return p;
		}
		throw new BOFException("参数不存在：" + id);
	}

	public void setParamValue(String id, String value, String displayValue) {
		Parameter p = getParameter(id);
		p.value = value;
		p.displayValue = displayValue;
	}

	public void setParamValueAsDefault(String id) {
		Parameter p = getParameter(id);
		JSONArray first = new JSONArray(p.defaultValue).getJSONArray(0);
		setParamValue(id, first.getString(0), first.optString(1, first.getString(0)));
	}

	/**
	 * Runs the query, or reads the dumped rows of a static copy; gives the row count.
	 */
	public int execute() {
		columns = new ArrayList<String>();
		rows = new ArrayList<List<Object>>();
		if (content.has("rows")) {
			JSONArray cols = content.getJSONArray("columns");
			for (int i = 0; i < cols.length(); i++)
				columns.add(cols.getString(i));
			JSONArray dumped = content.getJSONArray("rows");
			for (int i = 0; i < dumped.length(); i++)
				rows.add(dumped.getJSONArray(i).toList());
			return rows.size();
		}
		try (Connection conn = HostServer.getCurrent().getConnectionInfo().open();
				PreparedStatement ps = conn.prepareStatement(content.getString("sql"))) {
			for (int i = 0; i < parameters.size(); i++)
				ps.setString(i + 1, parameters.get(i).value);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				for (int i = 1; i <= n; i++)
					columns.add(rs.getMetaData().getColumnLabel(i));
				while (rs.next()) {
					List<Object> row = new ArrayList<Object>();
					for (int i = 1; i <= n; i++)
						row.add(rs.getObject(i));
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new BOFException("报表执行失败：" + e.getMessage());
		}
		return rows.size();
	}

	/**
	 * Writes the header and at most maxRows rows: CSV and TXT with the delimiter, EXCEL with tabs.
	 */
	public void write(String exportType, String delimiter, int maxRows, OutputStream out) throws IOException {
		String sep = "EXCEL".equals(exportType) ? "\t" : delimiter;
		StringBuilder text = new StringBuilder(String.join(sep, columns)).append('\n');
		for (int i = 0; i < rows.size() && i < maxRows; i++) {
			List<String> cells = new ArrayList<String>();
			for (Object cell : rows.get(i))
				cells.add(String.valueOf(cell));
			text.append(String.join(sep, cells)).append('\n');
		}
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The definition with the current values as defaults and, when dumping, the executed rows.
	 */
	public String toContent(boolean withRows) {
		JSONObject copy = new JSONObject(content.toString());
		JSONArray params = copy.optJSONArray("params");
		for (int i = 0; params != null && i < params.length(); i++) {
			Parameter p = parameters.get(i);
			params.getJSONObject(i).put("defaultValue", new JSONArray().put(new JSONArray().put(p.value).put(p.displayValue)).toString());
		}
		if (withRows) {
			copy.put("columns", new JSONArray(columns));
			copy.put("rows", new JSONArray(rows));
		}
		return copy.toString();
	}
}
