/*
 * Implements the generic data access contract on Spring's Hibernate support, using an injected
 * session factory. Entity reads, saves, updates and deletes go through the Hibernate template. Raw
 * SQL reads and updates borrow the session's JDBC connection inside a template callback and return
 * lists of column maps, first-column values or update counts. Criteria searches all funnel through
 * one helper that adds equality restrictions and optional paging. Save, update and delete catch
 * exceptions and report a boolean instead.
 */
package com.normerix.daoImpl;

import com.normerix.dao.AllDao;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.stereotype.Repository;

@SuppressWarnings("unchecked")
@Repository("allDao")
public class AllDaoImpl extends HibernateDaoSupport implements AllDao {
    /**
     * Spring injects the session factory through this setter and passes it to the superclass,
     * which builds the Hibernate template the other methods use.
     */
    @Autowired
    public void setMySessionFactory(SessionFactory sessionFactory) {
        super.setSessionFactory(sessionFactory);
    }

    /**
     * Builds HQL from the class's simple name, so for a class a.b.Foo the query is "from Foo" and
     * the entity must be known under that unqualified name.
     */
    @Override
    public List findEntity(Class cla) {
        String hql = "from " + cla.getSimpleName();
        return super.getHibernateTemplate().find(hql);
    }

    /**
     * The id is cast to Serializable, so a non-serializable id fails with a ClassCastException;
     * Hibernate's get returns null when no row has that id.
     */
    @Override
    public Object findEntityId(Object object, Class cla) {
        return super.getHibernateTemplate().get(cla, (Serializable) object);
    }

    /**
     * Runs the HQL as given with no bound parameters, so any values must already be part of the
     * query text.
     */
    @Override
    public List hqlFindEntity(final String hql) {

        return super.getHibernateTemplate().find(hql);
    }

    /**
     * Runs native SQL in its own transaction on the template's session and maps each row onto the
     * given class with addEntity, so the SQL must select the columns that class maps.
     */
    @Override
    public List sqlFindEntity(final String sql, final Class cla) {
        return (List) super.getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public List<Object> doInHibernate(Session se) throws HibernateException, SQLException {
                Transaction tx = se.beginTransaction();
                SQLQuery q = se.createSQLQuery(sql).addEntity(cla);
                List<Object> list = q.list();
                tx.commit();
                return list;
            }
        });
    }
    /**
     * Runs the SQL as a JDBC prepared statement on the session's connection and returns one map
     * per row, keyed by lower-cased column label; no rows gives an empty list.
     */
    @Override
    public List<Map<String,Object>>  sqlFindEntity(final String sql,final String []args) {
        return (List) super.getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public List<Map<String,Object>>  doInHibernate(Session se) throws HibernateException, SQLException {
                Connection CurConn = se.connection();// 获取连接
                PreparedStatement ps = CurConn.prepareStatement(sql);
                //如果有参数，给参数赋值
                if(args!=null){
                    // JDBC placeholders count from 1, so args[0] fills the first '?'; with
                    // {"a","b"} the two placeholders receive "a" and "b", always bound as strings.
                    for (int i = 0; i < args.length; i++) {
                        ps.setString(i + 1, args[i]);
                    }
                }
                ResultSet rs=ps.executeQuery();
                ResultSetMetaData rsDate= rs.getMetaData();
                List<String> columnNameList=new ArrayList<String>();
                for (int i = 1; i <= rsDate.getColumnCount(); i++) {
                    // Keys are lower-cased column labels (the alias where one is given). Columns that
                    // share a label collapse into a single key.
                    columnNameList.add(rsDate.getColumnLabel(i).toLowerCase());
                }
                List<Map<String,Object>> entityList=new ArrayList<Map<String,Object>>();
                // Each row gets its own HashMap so later rows do not overwrite earlier ones; SQL
                // NULL values are kept as null entries.
                while(rs.next()){
                    Map<String,Object> map= new HashMap<String, Object>();
                    for (String str : columnNameList) {
                        // Lookup by the lower-cased label works because JDBC matches column labels
                        // case-insensitively.
                        map.put(str, rs.getObject(str));
                    }
                    entityList.add(map);
                }
                rs.close();// 关闭连接
                ps.close();
                return entityList;
            }
        });
    }

    /**
     * Same row-to-map conversion as the parameterised form, but nothing is bound, so the SQL must
     * contain no '?' placeholders.
     */
    @Override
    public List<Map<String,Object>>  sqlFindEntity(final String sql) {

        return (List) super.getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public List<Map<String,Object>>  doInHibernate(Session se) throws HibernateException, SQLException {

                Connection CurConn = se.connection();// 获取连接
                PreparedStatement ps = CurConn.prepareStatement(sql);
                ResultSet rs=ps.executeQuery();
                ResultSetMetaData rsDate= rs.getMetaData();
                List<String> columnNameList=new ArrayList<String>();
                for (int i = 1; i <= rsDate.getColumnCount(); i++) {
                    columnNameList.add(rsDate.getColumnLabel(i).toLowerCase());
                }
                List<Map<String,Object>> entityList=new ArrayList<Map<String,Object>>();
                while(rs.next()){
                    Map<String,Object> map= new HashMap<String, Object>();
                    for (String str : columnNameList) {
                        map.put(str, rs.getObject(str));
                    }
                    entityList.add(map);
                }
                rs.close();
                ps.close();
                return entityList;
            }
        });
    }
    /**
     * Binds string arguments like the map variant but keeps only the first column of each row, so
     * a query selecting id and name returns just the ids.
     */
    @Override
    public List<Object>  sqlFindEntityOnly(final String sql,final String []args) {

        return (List) super.getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public List<Object>  doInHibernate(Session se) throws HibernateException, SQLException {

                Connection CurConn = se.connection();// 获取连接
                PreparedStatement ps = CurConn.prepareStatement(sql);
                //如果有参数，给参数赋值
                if(args!=null){
                    for (int i = 0; i < args.length; i++) {
                        ps.setString(i + 1, args[i]);
                    }
                }
                ResultSet rs=ps.executeQuery();
                List<Object> list=new ArrayList<Object>();
                while(rs.next()){
                    Object obj=rs.getObject(1);
                    list.add(obj);
                }
                rs.close();// 关闭连接
                ps.close();
                CurConn.close();
                return list;
            }
        });
    }

    /**
     * Parameterless first-column query: each row contributes rs.getObject(1), in result-set order.
     */
    @Override
    public List<Object>  sqlFindEntityOnly(final String sql) {
        return (List) super.getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public List<Object>  doInHibernate(Session se) throws HibernateException, SQLException {

                Connection CurConn = se.connection();// 获取连接
                PreparedStatement ps = CurConn.prepareStatement(sql);
                ResultSet rs=ps.executeQuery();
                List<Object> list=new ArrayList<Object>();
                while(rs.next()){
                    Object obj=rs.getObject(1);
                    list.add(obj);
                }
                rs.close();// 关闭连接
                ps.close();
                CurConn.close();
                return list;
            }
        });
    }

    /**
     * Opens a separate session instead of the template's, wraps the native query in a transaction,
     * rolls back and rethrows on a runtime failure, and closes the session in every case. Without
     * addEntity, Hibernate returns a scalar per row for one column and an Object[] per row for
     * several.
     */
    @Override
    public List<Object> sqlFindEntityBySql(String sql) {
        SessionFactory sf = super.getHibernateTemplate().getSessionFactory();
        Session session = sf.openSession();
        Transaction tx = session.beginTransaction();
        try {
            List<Object> result = session.createSQLQuery(sql).list();
            tx.commit();
            return result;
        } catch (RuntimeException e) {
            tx.rollback();
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Executes a raw INSERT, UPDATE or DELETE through JDBC and returns the affected row count from
     * executeUpdate, boxed into the Integer the callback returns.
     */
    @Override
    public Integer sqlExecUpdate(final String sql) {
        return (Integer)super.getHibernateTemplate().execute(new HibernateCallback() {
            @Override
            public Integer doInHibernate(Session se) throws HibernateException, SQLException {
                Connection CurConn = se.connection();// 获取连接
                PreparedStatement ps = CurConn.prepareStatement(sql);
                int updateCount=ps.executeUpdate();
                ps.close();
                CurConn.close();
                return updateCount;
            }
        });
    }

    /**
     * save returns the generated identifier, so a non-null id yields true; any exception is
     * printed and false is returned instead of throwing.
     */
    @Override
    public boolean addEqmEntity(Object object) {
        boolean result = false;
        try {
            result = super.getHibernateTemplate().save(object) != null ? true
                    : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean updateEqmentity(Object object) {
        boolean result = false;
        try {
            // Any exception is printed and reported as false.
            super.getHibernateTemplate().update(object);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean deleteEntity(Object object, Class cla) {
        boolean result = false;
        try {
            // Loads the entity by id before deleting it. Any exception, in the lookup or in the
            // delete, is printed and ends as false.
            super.getHibernateTemplate().delete(
                    super.getHibernateTemplate().get(cla, (Serializable) object));
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //多条件查询,带分页
    @Override
    public List findEntityCondition(final Map<String, Object> argsMap,
                                    final Class cal, final int page, final int rows) {
        // Creates a Criteria for the class and hands it to logingArgs with the caller's paging
        // values.
        return (List) super.getHibernateTemplate().execute(new HibernateCallback() {

            @Override
            public List doInHibernate(Session se) throws HibernateException,
                    SQLException {
                Criteria c = se.createCriteria(cal);
                return logingArgs(c, argsMap, page, rows);
            }
        });

    }

    //多条件查询
    @Override
    public List findEntityCondition(final Map<String, Object> argsMap,
                                    final Class cal) {
        // Passing 0 for page and rows makes logingArgs skip paging, so all matching rows come
        // back.
        return (List) super.getHibernateTemplate().execute(new HibernateCallback() {

            @Override
            public List doInHibernate(Session se) throws HibernateException,
                    SQLException {
                Criteria c = se.createCriteria(cal);
                return logingArgs(c, argsMap, 0, 0);
            }
        });

    }

    //添加等值条件，page和rows都大于0时分页
    public List logingArgs(Criteria c, Map<String, Object> argsMap, int page, int rows) {
        // Each map entry becomes an equality restriction on the property named by its key, and the
        // restrictions are combined with AND; a null or empty map leaves the query unfiltered.
        if (argsMap != null) {
            Iterator<String> iterator = argsMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                c.add(Restrictions.eq(key, argsMap.get(key)));
            }
        }
        // Pages count from 1: page 3 with rows 10 starts at offset (3-1)*10 = 20 and returns at
        // most 10 rows. If either value is 0 or negative, all matching rows are returned.
        if (page > 0 && rows > 0) {
            c.setFirstResult((page - 1) * rows);
            c.setMaxResults(rows);
        }
        return c.list();
    }
}
