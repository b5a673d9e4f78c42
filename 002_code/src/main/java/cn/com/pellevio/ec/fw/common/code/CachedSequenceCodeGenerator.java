/*
 * Hands out numeric codes from a database-backed counter, reserving a block of cacheSize values
 * per database round trip so that most calls are served from memory. generateCode counts down the
 * reserved block under the instance lock and calls createCode only when the block is used up.
 * createCode locks the counter row, adds the block size, and writes it back in one transaction.
 */
package cn.com.pellevio.ec.fw.common.code;

import cn.com.pellevio.ec.fw.common.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class CachedSequenceCodeGenerator extends AbstractCachedCodeGenerator
{
    private volatile int cachedRemainSize;

    private volatile long currentValue;
    
    public long generateCode() 
    { 
        synchronized (this) 
        { 
            if((cachedRemainSize == 0))
            {
                long newCode = createCode(this.cacheSize);
                this.cachedRemainSize = this.cacheSize;
                // With cacheSize 100 and a stored value of 400, createCode returns 500, so
                // currentValue becomes 400 and the next 100 calls return 401 through 500.
                this.currentValue = newCode - this.cacheSize;
            }
            
            this.cachedRemainSize--;
            this.currentValue++;
            return this.currentValue; 
        } 
    }
    
   
    protected long createCode(int increment)
    {

        Connection conn=null;
        PreparedStatement pst=null;
        ResultSet rs=null;
        
        try
        {
            conn=dataSource.getConnection();
            conn.setAutoCommit(false);
            
            pst=conn.prepareStatement(selectForUpdateSql);
            pst.setInt(1, primaryKey);

            rs=pst.executeQuery();
            rs.next();
            // The first column holds the current counter value. The third holds a timestamp that
            // is written back together with the new value.
            long newCode=rs.getLong(1)+increment;
            Timestamp systemTime = rs.getTimestamp(3);
            
            rs.close();
            pst.close();

            pst=conn.prepareStatement(updateSql);
            pst.setLong(1, newCode);
            pst.setTimestamp(2, systemTime);
            pst.setInt(3, primaryKey);
            pst.executeUpdate();
            conn.commit();
            
            return newCode;
        }
        catch (Exception ex)
        {
            rollbackConnection(conn);
            throw new SystemException(ex.getMessage(),ex);
        }
        finally
        {
            closeResultSet(rs);
            closePreparedStatement(pst);
            closeConnection(conn);
        }
    }
}
