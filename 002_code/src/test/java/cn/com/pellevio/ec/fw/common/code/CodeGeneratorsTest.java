/*
 * Runs both cached code generators against an H2 in-memory table whose single row holds the
 * current code and the time it last changed. createTable rebuilds that table before every test.
 * configure points a generator at row 1, using SQL in the column order the generators read and
 * write. Each test seeds the row and checks both the codes handed out and the value left stored.
 */
package cn.com.pellevio.ec.fw.common.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.pellevio.ec.fw.common.code.CachedTimeBasedSequenceGenerator.TimeSequenceItem;
import cn.com.pellevio.ec.fw.common.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.h2.jdbcx.JdbcDataSource;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;

/**
 * The generators on an in-memory H2 database.
 */
public class CodeGeneratorsTest {

    private JdbcDataSource dataSource;

    @Before
    public void createTable() throws Exception {
        dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after each connection closes, so
        // the table outlives setup.
        dataSource.setURL("jdbc:h2:mem:code;DB_CLOSE_DELAY=-1");
        // The database survives between tests, so the table is dropped first to start each test
        // empty.
        execute("drop table if exists code_sequence");
        execute("create table code_sequence(id int primary key, code bigint, last_update timestamp)");
    }

    /**
     * For a query, returns the first column of its first row; for any other statement, returns 0.
     * A query must yield at least one row.
     */
    private long execute(String sql, Object... params) throws Exception {
        try (Connection conn = dataSource.getConnection(); PreparedStatement pst = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                pst.setObject(i + 1, params[i]);
            }
            if (pst.execute()) {
                ResultSet rs = pst.getResultSet();
                rs.next();
                return rs.getLong(1);
            }
            return 0;
        }
    }

    private <T extends AbstractCachedCodeGenerator> T configure(T generator, int cacheSize) {
        generator.setDataSource(dataSource);
        generator.setSelectForUpdateSql("select code, last_update, current_timestamp from code_sequence where id = ? for update");
        generator.setUpdateSql("update code_sequence set code = ?, last_update = ? where id = ?");
        generator.setPrimaryKey(1);
        generator.setCacheSize(cacheSize);
        return generator;
    }

    @Test
    public void sequenceHandsOutReservedBlocks() throws Exception {
        execute("insert into code_sequence values(1, 100, current_timestamp)");
        CachedSequenceCodeGenerator generator = configure(new CachedSequenceCodeGenerator(), 3);
        // The row starts at 100 with blocks of 3. Reservations move it to 103, 106 and 109, and
        // the third reservation covers 107.
        for (long expected = 101; expected <= 107; expected++) {
            assertEquals(expected, generator.generateCode());
        }
        assertEquals(109, execute("select code from code_sequence where id = ?", 1));
    }

    @Test
    public void twoGeneratorsOnOneRowNeverShareAValue() throws Exception {
        // Both generators reserve from one row, so interleaved calls must still give twenty
        // distinct codes.
        execute("insert into code_sequence values(1, 0, current_timestamp)");
        CachedSequenceCodeGenerator first = configure(new CachedSequenceCodeGenerator(), 2);
        CachedSequenceCodeGenerator second = configure(new CachedSequenceCodeGenerator(), 3);
        Set<Long> codes = new HashSet<Long>();
        for (int i = 0; i < 10; i++) {
            assertTrue(codes.add(first.generateCode()));
            assertTrue(codes.add(second.generateCode()));
        }
    }

    @Test
    public void timeBasedSequenceRestartsOnANewDay() throws Exception {
        Timestamp yesterday = new Timestamp(LocalDate.now().minusDays(1).toDate().getTime());
        execute("insert into code_sequence values(1, 50, ?)", yesterday);
        // The last update was yesterday, so the count restarts: 1 to 5 are reserved with today's
        // date, and 5 is stored.
        TimeSequenceItem item = configure(new CachedTimeBasedSequenceGenerator(), 5).generateCode();
        assertEquals(1, item.getCode());
        assertEquals(LocalDate.now(), LocalDate.fromDateFields(item.getSysDateBasedPattern()));
        assertEquals(5, execute("select code from code_sequence where id = ?", 1));
    }

    @Test
    public void timeBasedSequenceContinuesOnTheSameDay() throws Exception {
        execute("insert into code_sequence values(1, 50, current_timestamp)");
        CachedTimeBasedSequenceGenerator generator = configure(new CachedTimeBasedSequenceGenerator(), 2);
        // Same day with blocks of 2: 51 and 52 come from the first reservation, and 53 comes from
        // a second.
        assertEquals(51, generator.generateCode().getCode());
        assertEquals(52, generator.generateCode().getCode());
        assertEquals(53, generator.generateCode().getCode());
    }

    @Test(expected = SystemException.class)
    public void missingRowFailsAsSystemException() {
        // No row was inserted, so the locked select finds nothing.
        configure(new CachedSequenceCodeGenerator(), 3).generateCode();
    }
}
