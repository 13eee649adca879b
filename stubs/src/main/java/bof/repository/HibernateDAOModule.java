/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

import bof.connectionpool.ConnectionInfo;
import bof.connectionpool.IConnectionInfo;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The DAO module on Hibernate: the session factory is built on first use from the POJO classes
 * added by then; tables come from the upgrade tasks, not from Hibernate.
 */
public class HibernateDAOModule implements IDAOModule, IRepository {

	private final ConnectionInfo connectionInfo;
	private final List<Class<?>> pojoClasses = new ArrayList<Class<?>>();
	private SessionFactory sessionFactory;
	private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();

	public HibernateDAOModule(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public synchronized void addPOJOClass(Class<?> pojoClass) {
		if (!pojoClasses.contains(pojoClass))
			pojoClasses.add(pojoClass);
	}

	private synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration();
			cfg.setProperty("hibernate.connection.driver_class", connectionInfo.getDriver());
			cfg.setProperty("hibernate.connection.url", connectionInfo.getUrl());
			cfg.setProperty("hibernate.connection.username", connectionInfo.getUser());
			cfg.setProperty("hibernate.connection.password", connectionInfo.getPassword());
			cfg.setProperty("hibernate.connection.pool_size", "20");
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
			for (Class<?> c : pojoClasses)
				cfg.addAnnotatedClass(c);
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	public Session getSession() {
		Session session = sessions.get();
		if (session == null) {
			session = getSessionFactory().openSession();
			session.beginTransaction();
			sessions.set(session);
		}
		return session;
	}

	public void save(Object pojo) {
		getSession().saveOrUpdate(pojo);
	}

	public void flush() {
		getSession().flush();
	}

	public void doCommit() {
		end(true);
	}

	public void rollback() {
		end(false);
	}

	private void end(boolean commit) {
		Session session = sessions.get();
		if (session == null)
			return;
		sessions.remove();
		try {
			if (commit)
				session.getTransaction().commit();
			else
				session.getTransaction().rollback();
		} finally {
			session.close();
		}
	}

	public IRepository getRepository() {
		return this;
	}

	public IConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}
}
