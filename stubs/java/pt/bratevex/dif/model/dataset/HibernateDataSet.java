/* Stand-in for the web framework (not served by any registry): a dataset of one Hibernate entity with a Long ID. Every operation
 * opens and closes its own session, so no session is shared between threads. */
package pt.bratevex.dif.model.dataset;

import java.util.List;
import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.hibernate.Transaction;

import pt.bratevex.dif.dem.managers.impl.model.DIFRepositoryFactory;

public class HibernateDataSet<T> implements IDataSet<T> {

    private interface Work<R> {

        R run(Session session);
    }

    private final Class<T> entityClass;

    public HibernateDataSet(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    private <R> R inSession(Work<R> work) throws DataSetException {
        Session session = DIFRepositoryFactory.getSession();
        Transaction transaction = session.beginTransaction();
        try {
            R result = work.run(session);
            transaction.commit();
            return result;
        } catch (RuntimeException e) {
            transaction.rollback();
            throw new DataSetException("Error accessing " + entityClass.getSimpleName(), e);
        } finally {
            session.close();
        }
    }

    public void delete(final String id) throws DataSetException {
        inSession(session -> {
            Object record = session.get(entityClass, Long.valueOf(id));
            if (record != null) {
                session.delete(record);
            }
            return null;
        });
    }

    public T get(final String id) throws DataSetException {
        if (id == null) {
            return null;
        }
        return inSession(session -> entityClass.cast(session.get(entityClass, Long.valueOf(id))));
    }

    public Class<T> getRecordClass() {
        return entityClass;
    }

    public T insert(final T record) throws DataSetException {
        return inSession(session -> {
            session.save(record);
            return record;
        });
    }

    @SuppressWarnings("unchecked")
    public Query<T> query() {
        return new Query<T>(new Callable<List<T>>() {

            public List<T> call() throws DataSetException {
                return inSession(session -> (List<T>) session.createCriteria(entityClass).list());
            }
        });
    }

    public T update(final T record) throws DataSetException {
        return inSession(session -> entityClass.cast(session.merge(record)));
    }
}
