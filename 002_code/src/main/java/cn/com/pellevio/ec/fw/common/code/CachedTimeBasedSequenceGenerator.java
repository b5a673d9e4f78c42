/*
 * Hands out codes that restart each period defined by the date pattern (daily by default), pairing
 * each code with the date of the block it came from. generateCode serves values from an in-memory
 * block of cacheSize codes. It fetches a new block through createTimeSequence when the block is
 * empty or the formatted current clock time has moved past the cached date. createTimeSequence
 * locks the counter row and either advances it by the block size or restarts it at the block size.
 * It restarts when the stored last-update date formats earlier than the row's time column, then
 * stores the new value with that time.
 */
package cn.com.pellevio.ec.fw.common.code;

import cn.com.pellevio.ec.fw.common.exception.SystemException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CachedTimeBasedSequenceGenerator extends AbstractCachedCodeGenerator
{
    private volatile int cachedRemainSize;

    private volatile long currentValue;
    
    
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd");
    
    public void setDateTimePattern(String pattern)
    {
       formatter=DateTimeFormat.forPattern(pattern); 
    }
    
    private Date cachedDate = null;

    
    public TimeSequenceItem generateCode() 
    { 
        // The refill check below runs under the instance lock. cachedDate is null until the first
        // block is fetched, which works only because cachedRemainSize starts at 0 and || skips the
        // date comparison.
        synchronized (this) 
        { 
            //0点时更新
            if((cachedRemainSize == 0) || (formatter.print(cachedDate.getTime()).compareTo(formatter.print(System.currentTimeMillis()))<0))
            {
                TimeSequenceItem newTimeSeqence = createTimeSequence(this.cacheSize);
                long newCode = newTimeSeqence.getCode();
                this.cachedDate=newTimeSeqence.getSysDateBasedPattern();
                this.cachedRemainSize = this.cacheSize;
                this.currentValue = newCode - this.cacheSize;
            }
            
            this.cachedRemainSize--;
            this.currentValue++;
            
            // Every code from one block carries the same date, the time read from the row when
            // that block was reserved.
            return new TimeSequenceItem(this.cachedDate, this.currentValue);
        } 
    }
    
   
    protected TimeSequenceItem createTimeSequence(int increment)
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
            
            long currentCode=rs.getLong(1);
            long lastUpdate = rs.getTimestamp(2).getTime();
            Timestamp systemTime = rs.getTimestamp(3);
             
            long newCode=currentCode+increment;
            
            // the sequence restarts when the formatted date has moved on since the last update
            if(formatter.print(lastUpdate).compareTo(formatter.print(systemTime.getTime()))<0)
            {
                // Restarting at increment reserves 1 through increment, so with cacheSize 50 the
                // first codes of a new period are 1 to 50.
                newCode=increment;
            }
            

            rs.close();
            pst.close();

            pst=conn.prepareStatement(updateSql);
            pst.setLong(1, newCode);
            pst.setTimestamp(2, systemTime);
            pst.setInt(3, primaryKey);
            pst.executeUpdate();
            conn.commit();
            
            return new TimeSequenceItem(systemTime, newCode);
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
    
    public static class TimeSequenceItem
    {
        private Date sysDateBasedPattern;
        private long code;
        
        public Date getSysDateBasedPattern()
        {
            return sysDateBasedPattern;
        }
        public long getCode()
        {
            return code;
        }
        public TimeSequenceItem(Date sysDateBasedPattern, long code)
        {
            this.sysDateBasedPattern = sysDateBasedPattern;
            this.code = code;
        }        
    }
    
}
