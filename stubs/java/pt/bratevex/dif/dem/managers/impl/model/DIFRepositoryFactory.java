/* Stand-in for the web framework (not served by any registry): the repository factory: Hibernate sessions from one SessionFactory,
 * built from hibernate.cfg.xml on first use. */
package pt.bratevex.dif.dem.managers.impl.model;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class DIFRepositoryFactory {

    private static SessionFactory sessionFactory;

    public static synchronized Session getSession() {
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure().buildSessionFactory();
        }
        return sessionFactory.openSession();
    }
}
