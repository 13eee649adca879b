/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.framework;

/**
 * Told by the framework once every module is activated and the web layer is up.
 */
public interface IFrameworkListener {
	void afterStartup();
}
