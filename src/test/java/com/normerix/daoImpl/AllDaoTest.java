/*
 * Exercises AllDao from the Spring context against the configured database. It covers raw SQL on
 * an arm table, the session count around a failing query, and entity create, read, update and
 * delete with Robot. Each test clears its own data first, so repeated runs start from a known
 * state.
 */
package com.normerix.daoImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normerix.WebApp;
import com.normerix.dao.AllDao;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 20: AllDao on the configured database, through the application's Spring context.
 */
public class AllDaoTest {

    private static AllDao dao;

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
        dao = WebApp.bean("allDao", AllDao.class);
    }

    @Test
    public void rawSql() {
        // Creating the table only if absent and then emptying it makes repeated runs start from an
        // empty table.
        dao.sqlExecUpdate("create table if not exists arm(id int primary key, name varchar(20), pos int)");
        dao.sqlExecUpdate("delete from arm");
        // sqlExecUpdate returns the affected row count, 1 for a single insert.
        assertEquals(Integer.valueOf(1), dao.sqlExecUpdate("insert into arm values (1, 'base', 1500)"));
        dao.sqlExecUpdate("insert into arm values (2, 'claw', 800)");
        // Parameters are passed as strings; pos > 900 keeps base (1500) and drops claw (800).
        List<Map<String, Object>> rows = dao.sqlFindEntity("select id, name from arm where pos > ? order by id", new String[]{"900"});
        assertEquals(1, rows.size());
        assertEquals("base", rows.get(0).get("name"));
        // Row map keys follow the column alias, so the value is under title, not name.
        assertEquals("claw", dao.sqlFindEntity("select name as title from arm where id = ?", new String[]{"2"}).get(0).get("title"));
        assertEquals(2, dao.sqlFindEntity("select * from arm").size());
        // sqlFindEntityOnly returns one column's values as a plain list, with ids coming back as
        // Integer 1 and 2.
        assertEquals(Arrays.<Object>asList("claw"), dao.sqlFindEntityOnly("select name from arm where id = ?", new String[]{"2"}));
        assertEquals(Arrays.<Object>asList(1, 2), dao.sqlFindEntityOnly("select id from arm order by id"));
        assertEquals(2, dao.sqlFindEntityBySql("select id, name from arm").size());
    }

    @Test
    public void failedSqlGivesBackItsSession() {
        // This counts the sessions in the database's information schema; the same count before and
        // after the failing query shows its session was given back.
        String sessions = "select count(*) from information_schema.sessions";
        Object before = dao.sqlFindEntityBySql(sessions).get(0);
        try {
            dao.sqlFindEntityBySql("select * from no_such_table");
            // fail is reached only if the bad query returns normally; the expected path is the
            // RuntimeException.
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(before, dao.sqlFindEntityBySql(sessions).get(0));
    }

    @Test
    public void entities() {
        // Every existing Robot row is deleted by id, so the counts below start from zero.
        for (Object robot : dao.findEntity(Robot.class)) {
            dao.deleteEntity(((Robot) robot).getId(), Robot.class);
        }
        assertTrue(dao.addEqmEntity(new Robot("xiaofei", 3)));
        assertTrue(dao.addEqmEntity(new Robot("xiaoming", 5)));
        // Two rows share the name xiaoming so that the condition query has more than one match.
        assertTrue(dao.addEqmEntity(new Robot("xiaoming", 7)));
        Robot first = (Robot) dao.hqlFindEntity("from Robot where name = 'xiaofei'").get(0);
        first.setSpeed(9);
        assertTrue(dao.updateEqmentity(first));
        // Reading by id after updateEqmentity shows the new speed was stored.
        assertEquals(9, ((Robot) dao.findEntityId(first.getId(), Robot.class)).getSpeed());
        assertEquals(2, dao.findEntityCondition(Collections.<String, Object>singletonMap("name", "xiaoming"), Robot.class).size());
        // The extra arguments 2 and 1 cut the two matches down to one row.
        assertEquals(1, dao.findEntityCondition(Collections.<String, Object>singletonMap("name", "xiaoming"), Robot.class, 2, 1).size());
        // Plain SQL on the Robot table, mapped to the entity class, returns all three rows.
        assertEquals(3, dao.sqlFindEntity("select * from Robot", Robot.class).size());
        assertTrue(dao.deleteEntity(first.getId(), Robot.class));
        assertNull(dao.findEntityId(first.getId(), Robot.class));
        // With the row gone, findEntityId gives null and a second delete returns false instead of
        // throwing.
        assertFalse(dao.deleteEntity(first.getId(), Robot.class));
    }
}
