/*
 * Tests the Hibernate persistence layer against the Spring context, with each test's rows rolled
 * back afterwards. Every test saves Item rows through the DAO, flushes them, and checks the
 * results by their names. The tests cover key-based insert, read, save and remove; HQL, named and
 * native queries; scrolling; the current-timestamp action; the paginated executors; and the Color
 * lookup type. The page helper returns the search type followed by the names, so one string
 * assertion checks both, and it leaves its SearchQueryInfo in info so totals and flags can be read
 * afterwards.
 */
package gov.va.med.fw.persistent.hibernate;

import static org.junit.Assert.*;

import gov.va.med.fw.model.AbstractKeyedEntity;
import gov.va.med.fw.model.BaseEntityKey;
import gov.va.med.fw.model.EntityKey;
import gov.va.med.fw.model.lookup.Lookup;
import gov.va.med.fw.model.lookup.SimpleLookupUtils;
import gov.va.med.fw.persistent.*;
import gov.va.med.fw.service.pagination.SearchQueryInfo;

import java.sql.Timestamp;
import java.util.*;

import org.hibernate.CallbackException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/** Each test runs in a transaction that is rolled back. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("/persistent/context.xml")
@Transactional
public class PersistenceTest {
    /**
     * A Lookup whose only instances are RED and BLUE, because the constructor is private;
     * lookupUserType expects the column to hold the code and a read to give back the same
     * constant.
     */
    public static class Color implements Lookup {
        public static final Color RED = new Color("R"), BLUE = new Color("B");
        private final String code;
        private Color(String code) { this.code = code; }
        public String getCode() { return code; }
    }

    /**
     * returnedClass names the Lookup class that stored codes are turned back into.
     */
    public static class ColorType extends AbstractSimpleLookupUserType {
        public Class returnedClass() { return Color.class; }
    }

    /**
     * Hibernate needs the public no-argument constructor, and getObject uses it as a template; the
     * two-argument constructor is for the tests.
     */
    public static class Item extends AbstractKeyedEntity {
        private String name;
        private Color color;
        public Item() {}
        Item(String name, Color color) { this.name = name; this.color = color; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Color getColor() { return color; }
        public void setColor(Color color) { this.color = color; }
    }

    @Autowired
    private DAOOperationsImpl dao;
    @Autowired
    private SessionFactory sf;
    /**
     * Kept in a field so a test can read totals after page returns, or after it throws
     * MaxRecordsExceededException.
     */
    private SearchQueryInfo info;

    /** Adds na, nb, ... */
    private void fill(int n) throws DAOException {
        // For n up to 26 this adds na, nb, and so on; fill(12) ends at nl. A second call starts
        // again at na. The flush writes the inserts so the count and native SQL queries that
        // follow can see them.
        for (int i = 0; i < n; i++) dao.insertObject(new Item("n" + (char) ('a' + i), Color.RED));
        dao.flush();
    }

    /**
     * Casts each element to Item, so the list must hold only entities.
     */
    private static List names(List items) {
        List r = new ArrayList();
        for (Object o : items) r.add(((Item) o).getName());
        return r;
    }

    /** Runs a paginated search, max 12 records (the Criteria form sorts unless a GUI sort is asked); returns the search type and the names. */
    private String page(boolean criteria, String action, String opt, int page, int per, int bytes, List sort)
            throws Exception {
        // Built fresh on each call so no paging state carries over from an earlier search.
        info = new SearchQueryInfo();
        info.setSearchAction(action);
        info.setSearchOptimizationType(opt);
        info.setPagingPage(page);
        info.setNumberPerPage(per);
        // Twelve is exactly fill(12), so a thirteenth row makes the search exceed the limit.
        info.setMaxAllowedRecords(12);
        info.setMaxInMemoryEstimatedResultsSizeInBytes(bytes);
        info.setSortElements(sort);
        Session s = sf.getCurrentSession();
        // The Criteria form passes sort == null as its last argument, so it sorts only when no GUI
        // sort is given; the HQL form always orders by name in the query itself.
        PaginatedQueryExecutor e = criteria ? new PaginatedQueryExecutor(
                s.createCriteria(Item.class).setProjection(Projections.rowCount()),
                s.createCriteria(Item.class).addOrder(Order.asc("name")), info, sort == null)
                : new PaginatedQueryExecutor(s.createQuery("select count(*) from Item"),
                        s.createQuery("from Item i ORDER BY i.name"), info);
        List r = e.executeQuery();
        // For example, "singlePage[nf, ng, nh, ni, nj]".
        return info.getSearchTypePerformed() + names(r);
    }

    @Test
    public void abstractDAO() throws Exception {
        Item item = new Item("a", Color.RED);
        // The returned key must match one built from the entity's identifier and class.
        EntityKey key = dao.insertObject(item);
        assertEquals(new BaseEntityKey(item.getIdentifier(), Item.class), key);
        dao.flush();
        // Clearing the session makes the next read come from the database, not the session cache.
        dao.clear();
        Item read = (Item) dao.getByKey(key);
        assertEquals("a", read.getName());
        assertEquals("a", ((Item) dao.getObject(new Item(), (String) key.getKeyValue())).getName());
        // Detaches read, so saveObject must update a detached entity; the new Item is inserted.
        dao.clear();
        read.setName("b");
        dao.saveObject(read);
        dao.saveObject(new Item("c", Color.RED));
        dao.flush();
        dao.clear();
        assertEquals("[b, c]", names(dao.find("persist.all")).toString());
        dao.removeObject(key);
        // Removing an already removed key must not throw.
        dao.removeObject(key);
        dao.flush();
        assertNull(dao.getByKey(key));
        try {
            // A key with no entity class is rejected.
            dao.getByKey(new BaseEntityKey("x", null));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void operations() throws Exception {
        fill(12);
        try {
            // An exception thrown inside an action comes back wrapped: its cause's cause is a
            // CallbackException that carries the original.
            dao.execute(new AbstractDAOAction() {
                protected Object execute(Session session) throws DAOException {
                    throw new DAOException("own", null);
                }
            });
            fail();
        } catch (DAOException e) {
            assertTrue(e.getCause().getCause() instanceof CallbackException);
            assertEquals("own", e.getCause().getCause().getCause().getMessage());
        }
        assertEquals("[nb]", names(dao.find("from Item where name = ?", new Object[] {"nb"})).toString());
        // Names above nb are nc to nl, ten rows; the trailing numbers narrow them to nd and ne.
        assertEquals("[nd, ne]", names(dao.find("from Item i where i.name > ? ORDER BY i.name",
                new Object[] {"nb"}, 1, 2, 1)).toString());
        assertEquals("[nc]", names(dao.findByNamedQuery("persist.byName", "nc")).toString());
        assertEquals(12, ((Number) dao.executeSQLQuery("select count(*) from PERSIST_ITEM").get(0)).intValue());
        // Passing the class name maps the native rows to Item entities.
        assertEquals("na", ((Item) dao.executeSQLQuery("select * from PERSIST_ITEM order by name",
                Item.class.getName()).get(0)).getName());
        // The result is the number of changed rows: only na and nb sort before nc.
        assertEquals(2, dao.bulkUpdate("update Item set name = ? where name < ?", new Object[] {"z", "nc"}));
        try {
            // An unknown entity name in HQL surfaces as DAOException.
            dao.find("from Nothing", (Object) null);
            fail();
        } catch (DAOException expected) {
        }
    }

    @Test
    public void currentTimestamp() throws Exception {
        CurrentTimestampAction a = new CurrentTimestampAction();
        a.setDialectSpecificCurrentTimestampFunction("CURRENT_TIMESTAMP");
        try {
            // Rejected because no table is set; a later call fails again once the function is
            // cleared, so both are required.
            a.afterPropertiesSet();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        a.setDialectSpecificTable("DUAL");
        a.afterPropertiesSet();
        Timestamp ts = (Timestamp) ((List) dao.execute(a)).get(0);
        // The database clock must be within a minute of the local clock.
        assertTrue(Math.abs(ts.getTime() - System.currentTimeMillis()) < 60000);
        a.setDialectSpecificCurrentTimestampFunction(null);
        try {
            a.afterPropertiesSet();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scroll() throws Exception {
        fill(12);
        final List seen = new ArrayList();
        // A one-element array lets the anonymous callback see the flag change later in the test.
        final boolean[] go = {true};
        ScrollableCallback cb = new ScrollableCallback() {
            public boolean continueScrolling(QueryIncrementTracker t) { return go[0]; }
            public void handleScrolledData(QueryIncrementTracker t) {
                seen.add(t.getIncrementalData().size() + "/" + t.getCurrentRecord());
            }
        };
        QueryInfo q = new QueryInfo();
        q.setQuery("persist.all");
        q.setNamedQuery(true);
        q.setFetchSize(1);
        assertEquals(12, dao.scroll(cb, q, null).intValue());
        // Rows arrive in increments of five even though fetchSize is 1, and the current record is
        // cumulative: 5, 10, then 2 more for 12.
        assertEquals("[5/5, 5/10, 2/12]", seen.toString());
        seen.clear();
        // With scrolling stopped after the first increment, only 5 of the 10 rows above nb are
        // counted.
        go[0] = false;
        q.setQuery("from Item where name > :n");
        q.setNamedQuery(false);
        q.setParamNames(new String[] {"n"});
        q.setParamValues(new Object[] {"nb"});
        assertEquals(5, dao.scroll(cb, q, new QueryResults()).intValue());
        assertEquals("[5/5]", seen.toString());
        // the stateless session of a file query gives its connection back when its query fails
        q.setQuery("TPA.PositiveFile.query");
        q.setNamedQuery(true);
        // Clears the parameter names left by the previous query.
        q.setParamNames(null);
        String sessions = "select count(*) from information_schema.sessions";
        Object open = sf.getCurrentSession().createSQLQuery(sessions).uniqueResult();
        try {
            dao.scroll(cb, q, null);
            fail();
        } catch (Exception expected) {
        }
        assertEquals(open, sf.getCurrentSession().createSQLQuery(sessions).uniqueResult());
    }

    @Test
    public void paginatedQuery() throws Exception {
        // With no rows, auto mode reads all and the total is 0.
        assertEquals("readAll[]", page(false, "search", "auto", 1, 5, 0, null));
        assertEquals(0, info.getTotalNumberOfEntries());
        fill(12);
        String all = "readAll[na, nb, nc, nd, ne, nf, ng, nh, ni, nj, nk, nl]";
        // actionPage returns only one page even when readAll is asked: page 2 of size 5 is rows 6
        // to 10.
        assertEquals("singlePage[nf, ng, nh, ni, nj]",
                page(false, "actionPage", "readAll", 2, 5, 0, Collections.singletonList("name")));
        assertEquals(12, info.getTotalNumberOfEntries());
        assertFalse(info.isSortColumnNotSupported());
        assertEquals("singlePage[nk, nl]", page(false, "search", "singlePage", 3, 5, 0, null));
        assertEquals(all, page(false, "search", "readAll", 2, 5, 0, null));
        // a short first page, then the size estimate, decide between one page and all rows
        assertEquals(all, page(false, "search", "auto", 1, 20, 0, null));
        // Page size 5 is smaller than 12 rows and a byte limit of 0 fails the size estimate, so
        // only page 1 is read.
        assertEquals("singlePage[na, nb, nc, nd, ne]", page(false, "search", "auto", 1, 5, 0, null));
        assertEquals("singlePage[nf, ng, nh, ni, nj]", page(false, "search", "auto", 2, 5, 0, null));
        // An unlimited byte estimate lets auto mode read all 12 rows even for page 2.
        assertEquals(all, page(false, "search", "auto", 2, 5, Integer.MAX_VALUE, null));
        // Under actionSort, readAll still gives one page: page 3 is rows 11 and 12.
        assertEquals("singlePage[nk, nl]", page(true, "actionSort", "readAll", 3, 5, 0, null));
        // A GUI sort on the Criteria form reads all rows and sets sortColumnNotSupported.
        assertEquals(all, page(true, "actionPage", "singlePage", 2, 5, 0, Collections.singletonList("name")));
        assertTrue(info.isSortColumnNotSupported());
        fill(1);
        try {
            page(true, "search", "readAll", 1, 5, 0, null);
            fail();
        } catch (MaxRecordsExceededException expected) {
            // The count of 13 is stored before the limit of 12 is enforced.
            assertEquals(13, info.getTotalNumberOfEntries());
        }
    }

    @Test
    public void paginatedQueryWithIgnore() throws Exception {
        fill(12);
        info = new SearchQueryInfo();
        info.setSearchAction("search");
        info.setSearchOptimizationType("readAll");
        info.setMaxAllowedRecords(5);
        Session s = sf.getCurrentSession();
        // no count query: none may run
        assertEquals("[na, nb, nc, nd, ne]", names(new PaginatedQueryExecutorWithIgnore(null,
                s.createQuery("from Item i ORDER BY i.name"), info).executeQuery(true)).toString());
        assertEquals(5, info.getTotalNumberOfEntries());
        try {
            // The count arrives as big_decimal, not an integer type, yet is still compared: 12
            // exceeds 5.
            new PaginatedQueryExecutorWithIgnore(s.createQuery("select cast(count(*) as big_decimal) from Item"),
                    s.createQuery("from Item"), info).executeQuery(false);
            fail();
        } catch (MaxRecordsExceededException expected) {
            assertEquals(12, info.getTotalNumberOfEntries());
        }
    }

    @Test
    public void paginatedCriteriaWithIgnore() throws Exception {
        fill(12);
        info = new SearchQueryInfo();
        info.setSearchAction("search");
        info.setSearchOptimizationType("readAll");
        info.setMaxAllowedRecords(5);
        info.setNumberPerPage(2);
        Session s = sf.getCurrentSession();
        // no count criteria: none may run
        assertEquals("[na, nb, nc, nd, ne]", names(new PaginatedQueryExecutorWithIgnore(null,
                s.createCriteria(Item.class).addOrder(Order.asc("name")), info, true).executeQuery(true)).toString());
        assertEquals(5, info.getTotalNumberOfEntries());
        info.setSearchAction("actionPage");
        info.setPagingPage(2);
        // actionPage with 2 per page returns page 2: the third and fourth names.
        assertEquals("[nc, nd]", names(new PaginatedQueryExecutorWithIgnore(null,
                s.createCriteria(Item.class).addOrder(Order.asc("name")), info, true).executeQuery(true)).toString());
        try {
            new PaginatedQueryExecutorWithIgnore(s.createCriteria(Item.class).setProjection(Projections.rowCount()),
                    s.createCriteria(Item.class), info, true).executeQuery(false);
            fail();
        } catch (MaxRecordsExceededException expected) {
            assertEquals(12, info.getTotalNumberOfEntries());
        }
    }

    @Test
    public void lookupUserType() throws Exception {
        EntityKey blue = dao.insertObject(new Item("a", Color.BLUE));
        EntityKey none = dao.insertObject(new Item("b", null));
        dao.flush();
        dao.clear();
        // The column stores the lookup code, and null for no color.
        assertEquals("[B, null]", dao.executeSQLQuery("select color from PERSIST_ITEM order by name").toString());
        // Reading back gives the very same constant.
        assertSame(Color.BLUE, ((Item) dao.getByKey(blue)).getColor());
        assertNull(((Item) dao.getByKey(none)).getColor());
        try {
            // An unknown code is rejected.
            SimpleLookupUtils.getByCode(Color.class, "X");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A class that is not a Lookup fails with ClassNotFoundException.
            SimpleLookupUtils.getByCode(String.class, "R");
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }
}
