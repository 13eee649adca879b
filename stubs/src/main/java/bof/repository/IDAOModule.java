/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

import org.hibernate.Session;

public interface IDAOModule {
	void addPOJOClass(Class<?> pojoClass);

	/**
	 * The calling thread's session, with its transaction begun.
	 */
	Session getSession();

	void save(Object pojo);

	void flush();

	/**
	 * Commits the calling thread's work and ends its session.
	 */
	void doCommit();

	/**
	 * Rolls back the calling thread's work and ends its session.
	 */
	void rollback();

	IRepository getRepository();
}
