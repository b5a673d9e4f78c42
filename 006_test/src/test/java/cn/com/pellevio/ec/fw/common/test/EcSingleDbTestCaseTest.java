/*
 * Checks EcSingleDbTestCase as an application test would use it. Config supplies an H2 data
 * source, and each test loads dataset/person.xml through @PrepareDataSet before comparing the
 * person table with expected tables. The cases are a sorted comparison, one that leaves a column
 * out, a whole-database comparison, and one that must fail.
 */
package cn.com.pellevio.ec.fw.common.test;

import java.sql.Connection;

import javax.sql.DataSource;

import org.dbunit.dataset.FilteredDataSet;
import org.dbunit.dataset.ITable;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.ContextConfiguration;

/**
 * A test class as an application writes one, on an in-memory H2 database that starts with a row
 * the data set does not hold.
 */
@ContextConfiguration(classes = EcSingleDbTestCaseTest.Config.class)
public class EcSingleDbTestCaseTest extends EcSingleDbTestCase {

    @Configuration
    static class Config {
        @Bean
        public DataSource dataSource() throws Exception {
            JdbcDataSource dataSource = new JdbcDataSource();
            // A named in-memory database that stays open after the setup connection closes, so the
            // tests see the table.
            dataSource.setURL("jdbc:h2:mem:dbtest;DB_CLOSE_DELAY=-1");
            try (Connection conn = dataSource.getConnection()) {
                conn.createStatement().execute("create table person(id int primary key, name varchar(20), age int)");
                // This row is absent from person.xml, so dataSetFromDbMatchesExpected passes only
                // once preparation has cleared it.
                conn.createStatement().execute("insert into person values(9, 'stale', 1)");
            }
            return dataSource;
        }
    }

    private ITable expected(String table) {
        // Reads one table from the expected data set on the classpath.
        return getTableFromDataSet(getDataSetFromClassPath("classpath:dataset/expected.xml"), table);
    }

    @Test
    @PrepareDataSet("classpath:dataset/person.xml")
    public void preparedTableMatchesExpectedSorted() {
        // The id column is given so that both tables are sorted by it before comparing.
        assertEquals(expected("person"), getTableFromDb("PERSON"), new String[] {"id"});
    }

    @Test
    @PrepareDataSet("classpath:dataset/person.xml")
    public void ignoredColumnsAreLeftOut() {
        // age is left out, so an expected table that differs only in age still matches.
        assertEquals(expected("person_other_age"), getTableFromDb("PERSON"), new String[] {"id"},
                new String[] {"age"});
    }

    @Test
    @PrepareDataSet("classpath:dataset/person.xml")
    public void dataSetFromDbMatchesExpected() throws Exception {
        // H2 lists its own system tables too.
        assertEquals(getDataSetFromClassPath("classpath:dataset/person.xml"),
                new FilteredDataSet(new String[] {"PERSON"}, getDataSetFromDb()));
    }

    /**
     * The same comparison without ignoring age, so the differing age must raise AssertionError.
     */
    @Test(expected = AssertionError.class)
    @PrepareDataSet("classpath:dataset/person.xml")
    public void mismatchFails() {
        assertEquals(expected("person_other_age"), getTableFromDb("PERSON"), new String[] {"id"});
    }
}
