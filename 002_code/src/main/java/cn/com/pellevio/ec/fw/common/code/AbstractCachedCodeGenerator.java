package cn.com.pellevio.ec.fw.common.code;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Settings shared by the cached generators: the row with id primaryKey is read with
 * selectForUpdateSql (code, last update, database time) and written back with updateSql
 * (code, last update, id), reserving cacheSize values a time.
 */
public abstract class AbstractCachedCodeGenerator
{
    protected DataSource dataSource;

    protected String selectForUpdateSql;

    protected String updateSql;

    protected int primaryKey;

    protected int cacheSize;

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setSelectForUpdateSql(String selectForUpdateSql)
    {
        this.selectForUpdateSql = selectForUpdateSql;
    }

    public void setUpdateSql(String updateSql)
    {
        this.updateSql = updateSql;
    }

    public void setPrimaryKey(int primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    public void setCacheSize(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }

    // The helpers below run on error or cleanup paths, so they accept null and swallow failures.
    protected void rollbackConnection(Connection conn)
    {
        try
        {
            if (conn != null) conn.rollback();
        }
        catch (SQLException ex)
        {
            // ignore
        }
    }

    protected void closeResultSet(ResultSet rs)
    {
        closeQuietly(rs);
    }

    protected void closePreparedStatement(PreparedStatement pst)
    {
        closeQuietly(pst);
    }

    protected void closeConnection(Connection conn)
    {
        closeQuietly(conn);
    }

    private void closeQuietly(AutoCloseable closeable)
    {
        try
        {
            if (closeable != null) closeable.close();
        }
        catch (Exception ex)
        {
            // ignore
        }
    }
}
