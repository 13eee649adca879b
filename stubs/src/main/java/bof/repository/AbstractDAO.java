/* Stand-in of the BI server host (see README): only what the schedule-task module calls. */
package bof.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.query.Query;

/**
 * Load, save, update and positional named queries for one entity class, on the calling thread's
 * session.
 */
public abstract class AbstractDAO<T, ID extends Serializable> {

	protected final IDAOModule daoModule;
	private final Class<T> entityClass;

	@SuppressWarnings("unchecked")
	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		this.entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Null when no row has this id.
	 */
	public T load(ID id) {
		return daoModule.getSession().get(entityClass, id);
	}

	public void save(T entity) {
		daoModule.save(entity);
	}

	public void update(T entity) {
		daoModule.getSession().update(entity);
	}

	private Query<?> namedQuery(String name, Object... params) {
		Query<?> query = daoModule.getSession().getNamedQuery(name);
		for (int i = 0; i < params.length; i++)
			query.setParameter(i, params[i]);
		return query;
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQuery(String name, Object... params) {
		return (List<T>) namedQuery(name, params).list();
	}

	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQueryLimit(String name, int limit, Object... params) {
		return (List<T>) namedQuery(name, params).setMaxResults(limit).list();
	}

	/**
	 * Runs an update or delete query and gives the number of rows it touched.
	 */
	protected int executeNamedQuery(String name, Object... params) {
		return namedQuery(name, params).executeUpdate();
	}
}
