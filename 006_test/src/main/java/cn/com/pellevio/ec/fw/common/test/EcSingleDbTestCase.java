package cn.com.pellevio.ec.fw.common.test;

import java.sql.Connection;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.dbunit.Assertion;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.Column;
import org.dbunit.dataset.Columns;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.SortedTable;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.junit.runner.RunWith;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.junit4.AbstractJUnit4SpringContextTests;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * 单DB连接的测试基类.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@TestExecutionListeners(EcTestExecutionListener.class)
public abstract class EcSingleDbTestCase extends AbstractJUnit4SpringContextTests {
    /**
     * 数据源.
     */
    @Resource
    private DataSource dataSource;

    /**
     * 从指定的类路径下的数据集文件读取数据集.
     * @param dataSetClassPath 类路径
     * @return 数据集
     */
    protected IDataSet getDataSetFromClassPath(String dataSetClassPath) {
        // Checked exceptions from resolving or parsing are rethrown unchecked with the cause kept,
        // so test methods need not declare them. The other helpers follow the same rule.
        try {
            FlatXmlDataSetBuilder builder = new FlatXmlDataSetBuilder();
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // The path is resolved by Spring, so a classpath: prefix or a URL selects where the
            // XML file is read from.
            org.springframework.core.io.Resource resource = resolver.getResource(dataSetClassPath);
            return builder.build(resource.getInputStream());
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 从数据库读取数据集,用于对比两个结果集.
     * @return 数据集
     */
    protected IDataSet getDataSetFromDb() {
        // The connection stays open: the returned data set reads its tables through it when asked.
        try {
            IDatabaseConnection dbConnection = new DatabaseConnection(dataSource.getConnection());
            return dbConnection.createDataSet();
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 从数据集中获取指定表的表对象.
     * @param dataSet 数据集
     * @param tableName 表名
     * @return 数据集中指定表集合
     */
    protected ITable getTableFromDataSet(IDataSet dataSet, String tableName) {
        try {
            return dataSet.getTable(tableName);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }


    /**
     * 从数据库获得对应表的表对象.
     * @param tableName 表名
     * @return DB结果集中指定表集合
     */
    protected ITable getTableFromDb(String tableName) {
        // Each call takes a new connection from the data source and closes it before returning.
        try (Connection conn = dataSource.getConnection()) {
            IDatabaseConnection dbConnection = new DatabaseConnection(conn);
            return dbConnection.createTable(tableName);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 从数据库获得对应SQL语句结果集的表对象.
     * @param tableName 表名
     * @param querySql 查询SQL
     * @return 指定查询条件下的结果集
     */
    protected ITable getTableFromDb(String tableName, String querySql) {
        try (Connection conn = dataSource.getConnection()) {
            IDatabaseConnection dbConnection = new DatabaseConnection(conn);
            // tableName only labels the resulting table. The rows come from querySql.
            return dbConnection.createQueryTable(tableName, querySql);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 对比指定表的内容是否一致.
     * @param expectedTable 预期的表内容
     * @param actualTable   实际的表内容
     */
    protected void assertEquals(ITable expectedTable, ITable actualTable, String[] sortColumnNames) {
        // Both tables are sorted by the same columns, so the order in which the database returns
        // rows does not affect the result. Comparable values are used, so numbers sort by value: 9
        // comes before 10, where as strings "10" would come before "9".
        try {
            // 返回表按SORT对的依次升序排序
            // The expected table is sorted with the actual table's column types, as its own
            // columns from flat XML are untyped and would sort as strings.
            Column[] sortColumns = Columns.getColumns(sortColumnNames, actualTable.getTableMetaData().getColumns());
            SortedTable expectedSortedTable = new SortedTable(expectedTable, sortColumns, true);
            // 使用SortedTable支持的类型列
            expectedSortedTable.setUseComparable(true);
            SortedTable actualSortedTable = new SortedTable(actualTable, sortColumnNames);
            // The actual table needs the same comparable setting as the expected one, or the two
            // could be sorted differently.
            actualSortedTable.setUseComparable(true);
            Assertion.assertEquals(expectedSortedTable, actualSortedTable);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 对比指定表的内容是否一致.
     * @param expectedTable 预期的表内容
     * @param actualTable   实际的表内容
     * @param sortColumnNames sort expected and actual data
     * @param ignoreColumnNames 忽略比较的列.
     */
    protected void assertEquals(ITable expectedTable, ITable actualTable, String[] sortColumnNames,
                                String[] ignoreColumnNames) {
        try {
            Column[] sortColumns = Columns.getColumns(sortColumnNames, actualTable.getTableMetaData().getColumns());
            SortedTable expectedSortedTable = new SortedTable(expectedTable, sortColumns, true);//返回表按SORT对的依次升序排序
            //SortedTable将使用列值的compareTo方法进行比较。
            expectedSortedTable.setUseComparable(true);
            SortedTable actualSortedTable = new SortedTable(actualTable, sortColumnNames);
            actualSortedTable.setUseComparable(true);
            // Columns listed in ignoreColumnNames are left out of the comparison on both sides.
            Assertion.assertEqualsIgnoreCols(expectedSortedTable, actualSortedTable, ignoreColumnNames);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * 对比两个数据集是否一致.
     * @param expectedDataSet 期待的数据集
     * @param acturlDataSet 实际的数据集
     */
    protected void assertEquals(IDataSet expectedDataSet, IDataSet acturlDataSet) {
        try {
            // Every table in both data sets is compared. No sorting is applied here, so row order
            // must already match.
            Assertion.assertEquals(expectedDataSet, acturlDataSet);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
