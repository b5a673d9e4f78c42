/*
 * Before each test method annotated with PrepareDataSet, reads the flat XML data set at the
 * annotation's resource path, deletes every row from each table that data set names, then inserts
 * the data set's rows. The connection comes from the DataSource bean of the test's application
 * context and is closed once both steps finish.
 */
package cn.com.pellevio.ec.fw.common.test;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.dbunit.operation.TransactionOperation;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.test.context.TestContext;
import org.springframework.test.context.support.AbstractTestExecutionListener;

/**
 * 测试方法执行前，清空表，并往表中插入初始数据.
 */
public class EcTestExecutionListener extends AbstractTestExecutionListener {

    @Override
    public void beforeTestMethod(TestContext testContext) throws Exception {
        PrepareDataSet prepareDataSet = testContext.getTestMethod().getAnnotation(PrepareDataSet.class);
        // With no annotation or an empty path, setup is skipped and the test sees whatever rows
        // the database already holds.
        if (prepareDataSet == null || prepareDataSet.value() == null || prepareDataSet.value().length() <= 0) {
            return;
        }
        try (Connection connection = getConnection(testContext)) {
            IDatabaseConnection dbConnection = new DatabaseConnection(connection);
            String classpathFile = prepareDataSet.value();
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            Resource resource = resolver.getResource(classpathFile);
            IDataSet dataSet = new FlatXmlDataSetBuilder().build(resource.getInputStream());
            // Deleting before inserting keeps rows left by earlier tests from clashing with the
            // data set's keys.
            TransactionOperation.DELETE_ALL.execute(dbConnection, dataSet);
            TransactionOperation.INSERT.execute(dbConnection, dataSet);
        }
    }

    /**
     * getBean by type fails when the context holds no DataSource or more than one.
     */
    public Connection getConnection(TestContext testContext) throws SQLException {
        DataSource dataSource = testContext.getApplicationContext().getBean(DataSource.class);
        return dataSource.getConnection();
    }
}
