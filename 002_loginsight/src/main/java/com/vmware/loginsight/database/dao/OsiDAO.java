/*
 * Records per-host ingest counts and daily unique-count histograms in Cassandra. batchUpdateOsiV1
 * adds counts to the osi_count counter table, spread over 20 partitions by a checksum of the host
 * name, and getOsis reads one month back across all of them. Daily unique counts only grow:
 * updateHistogramBin writes only a larger value, and getHistogramByMonth averages each month's
 * daily values, walking backwards in time. The older monthly osi_histogram table is read by the V1
 * methods and copied into the daily table by migrateHistogramV2.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.SimpleDateTime;
import com.vmware.loginsight.commons.db.data.Osi;
import com.vmware.loginsight.commons.db.data.OsiHistogram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

public class OsiDAO extends CassandraClient {

    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket");
    private static final CassandraDSL.Column YEAR = new CassandraDSL.Column("year");
    private static final CassandraDSL.Column MONTH = new CassandraDSL.Column("month");
    private static final CassandraDSL.Column DAY = new CassandraDSL.Column("day");
    private static final CassandraDSL.Column HOSTNAME = new CassandraDSL.Column("hostname");
    private static final CassandraDSL.Column COUNTER = new CassandraDSL.Column("count");
    private static final CassandraDSL.Column UNIQUE_COUNT = new CassandraDSL.Column("unique_count");

    private static final CassandraDSL.Table OSI_COUNT_MONTHLY_TBL = new CassandraDSL.Table("osi_count",BUCKET,YEAR,MONTH,HOSTNAME,COUNTER);
    private static final CassandraDSL.Table OSI_HISTOGRAM_MONTHLY_TBL = new CassandraDSL.Table("osi_histogram",YEAR, MONTH, UNIQUE_COUNT);
    private static final CassandraDSL.Table OSI_HISTOGRAM_DAILY_TBL = new CassandraDSL.Table("osi_histogram_daily",YEAR, MONTH, DAY, UNIQUE_COUNT);
    
    /**
     * Number of osi_count partitions; getBucket maps each host into 0 to 19, and ALL_BUCKETS lists
     * those values for reads.
     */
    private static final int BUCKET_COUNT = 20;
    /** All buckets. This list is used in SELECTS to consider all buckets. */
    private static final List<Integer> ALL_BUCKETS = new ArrayList<>(BUCKET_COUNT);

	public static final int AVERAGE_CALCULATION_PERION_IN_MONTHS = 3;

    static {
        for (int i = 0; i < BUCKET_COUNT; ++i) {
            ALL_BUCKETS.add(i);
        }
    }
    
    /**
     * Every consistency level is QUORUM; only the middle retry policy is a
     * TimedDowngradingConsistencyRetryPolicy.
     */
    public OsiDAO(){
    	super( "logdb",
				ConsistencyLevel.QUORUM,
				ConsistencyLevel.QUORUM,
				ConsistencyLevel.QUORUM,
				Policies.defaultRetryPolicy(),
				new TimedDowngradingConsistencyRetryPolicy(),
				Policies.defaultRetryPolicy());
    	
    }
    
    
    
    /**
     * Builds bins newest first, starting at the month of timeTo and stepping back one month per
     * pass, up to months bins. It stops at the first month with no daily rows, so a gap hides
     * every older month. When months is zero or negative the histogram is empty.
     */
    public OsiHistogram getHistogramByMonth(long timeTo,int months) throws CassandraException{
    	
    	OsiHistogram response = new OsiHistogram();
    	SimpleDateTime parsedDate = new SimpleDateTime(timeTo);
    	for(int i=0;i<months;i++){
    		long dailyAverage = computeDailyAverageCount(parsedDate.getYear(),parsedDate.getMonth());
    		if(dailyAverage<0){
    			break;
    		}
    		OsiHistogram.OsiHistogramBin bin = new OsiHistogram.OsiHistogramBin(parsedDate.getYear(), parsedDate.getMonth(), dailyAverage);
    		response.add(bin);
    		parsedDate.decreaseByMonths(1);
    	}
    	
    	return response;
    }
    
	/**
	 * Averages one month's daily maximums with integer division, e.g. days holding 10, 20 and 31
	 * give 61 / 3 = 20. Returns -1 when the month has no rows, which getHistogramByMonth treats as
	 * its stop signal.
	 */
	protected long computeDailyAverageCount(int year, int month) throws CassandraException {

		// Daily table stores the max uniques seen in that day, not the count.
		ResultSet resultSet = this.select(UNIQUE_COUNT).from(OSI_HISTOGRAM_DAILY_TBL).where(YEAR.eq(year)).and(MONTH.eq(month)).exec();
		long totalCount = 0;
		int totalRecords = 0;
		
		for (Row row : resultSet) {
			totalCount+=row.getLong(0);
			totalRecords++;
		}
		
		if (totalRecords == 0) {
			return -1;
		} else {
			return totalCount / totalRecords;
		}
	}
    
    /**
     * Keeps the daily maximum: getHistogramBin returns -1 for a missing day, so any count of zero
     * or more is written the first time, and afterwards only larger counts replace it.
     */
    public void updateHistogramBin(SimpleDateTime histogramBinTime, long greaterCount) throws CassandraException{
    	
    	if(greaterCount > this.getHistogramBin(histogramBinTime)){
    		this.saveHistogramBin(histogramBinTime, greaterCount);
    	}
    }
    
    public long getHistogramBin(SimpleDateTime histogramBinTime) throws CassandraException{
    	Row row = this.select(UNIQUE_COUNT).from(OSI_HISTOGRAM_DAILY_TBL).where(YEAR.eq(histogramBinTime.getYear())).and(MONTH.eq(histogramBinTime.getMonth())).and(DAY.eq(histogramBinTime.getDay())).one();
    
    	if(row!=null){
    		return row.getLong(0);
    	}
    	else {
    		return -1;
    	}
    }
    
    /**
     * Reads every day of the year from the daily table and keys each count by SimpleDateTime's
     * string form of that date.
     */
    public Map<String,Long> getHistogramBinsByYear(int year) throws CassandraException {
    	Map<String, Long> counts = new HashMap<>();
    	ResultSet resultSet = this.select(YEAR,MONTH,DAY,UNIQUE_COUNT).from(OSI_HISTOGRAM_DAILY_TBL).where(YEAR.eq(year)).exec();
    	
    	for(Row row : resultSet){
    		int month = row.getInt(1);
    		int day = row.getInt(2);
    		long count = row.getLong(3);
    		
    		SimpleDateTime dateTime = new SimpleDateTime(year,month,day);
    		counts.put(dateTime.toString(), count);
    	}
    	
    	return counts;
    }

    /**
     * Serves both to create a day's value and to raise it, because updateHistogramBin calls it
     * even when no row exists yet.
     */
    protected void saveHistogramBin(SimpleDateTime histogramBinTime, long greaterCount) throws CassandraException{
    	
    	this.update(OSI_HISTOGRAM_DAILY_TBL).set(UNIQUE_COUNT.eq(greaterCount)).where(YEAR.eq(histogramBinTime.getYear())).and(MONTH.eq(histogramBinTime.getMonth())).and(DAY.eq(histogramBinTime.getDay())).exec();
    }
    
    /**
     * Copies each monthly row into the daily table at the date that SimpleDateTime(year, month)
     * gives, and returns how many rows were copied. It writes directly, skipping the greater-than
     * check in updateHistogramBin.
     */
    public int migrateHistogramV2() throws CassandraException{
    	ResultSet resultSet = this.select(YEAR,MONTH,UNIQUE_COUNT).from(OSI_HISTOGRAM_MONTHLY_TBL).exec();
    	int migrateCount =0;
    	for(Row histogramRow : resultSet){
    		int year = histogramRow.getInt(0);
    		int month = histogramRow.getInt(1);
    		long count = histogramRow.getLong(2);
    		
    		this.saveHistogramBin(new SimpleDateTime(year,month), count);
    		migrateCount++;
    	}
    	
    	return migrateCount;
    }

    /**
     * Takes the Adler32 checksum of the host name bytes, casts it to int, passes it through
     * Math.abs and reduces it modulo 20, so a host always lands in the same partition; a checksum
     * of 45 would give bucket 5.
     */
    protected int getBucket(String hostName) {
        Adler32 adler = new Adler32();
        adler.update(hostName.getBytes());
        return Math.abs((int)adler.getValue()) % BUCKET_COUNT;
    }

    /**
     * Each Osi adds its ingest count to its host's counter row for the month of its last time; the
     * statements are bound first and then sent together.
     */
    public void batchUpdateOsiV1(Iterable<Osi> osis) throws CassandraException {
        List<Statement> batch = new ArrayList<>();
        for(Osi osi : osis) {
            final SimpleDateTime creationTime = new SimpleDateTime(osi.getLastTime().longValue());
            final Statement statement =
                this.update(OSI_COUNT_MONTHLY_TBL)
                    .set(COUNTER.increment(osi.getIngestCount()))
                    .where(BUCKET.eq(getBucket(osi.getHostName())))
                    .and(YEAR.eq(creationTime.getYear()))
                    .and(MONTH.eq(creationTime.getMonth()))
                    .and(HOSTNAME.eq(osi.getHostName()))
                    .bind();
            batch.add(statement);
        }
        // Important that we use a counter based batch
        this.execute(BatchStatement.Type.COUNTER, batch);
    }

    /**
     * Queries all 20 buckets with IN, because a host's bucket cannot be known without its name.
     * Each Osi gets the time from SimpleDateTime(year, month) rather than a stored time.
     */
    public List<Osi> getOsis(int year, int month) throws CassandraException {
        List<Osi> osis = new ArrayList<>();
        ResultSet resultSet = this.select(HOSTNAME, COUNTER).from(OSI_COUNT_MONTHLY_TBL)
            .where(BUCKET.in(ALL_BUCKETS))
            .and(YEAR.eq(year))
            .and(MONTH.eq(month))
            .exec();
        for(Row row : resultSet) {
        	
            String hostName = row.getString(0);
            long count = row.getLong(1);
            osis.add(new Osi(hostName, Long.valueOf(new SimpleDateTime(year, month).getTime()), Long.valueOf(count)));
        }
        return osis;
    }

    /**
     * Throws CassandraException when the count query returns no row, instead of returning zero.
     */
    public long getAllOsiCountsV1() throws CassandraException {
        Row row = this.select(count).from(OSI_COUNT_MONTHLY_TBL).one();
        if(row != null) {
            return row.getLong(0);
        }
        else {
            throw new CassandraException("Cannot select count(*) from table: " + OSI_COUNT_MONTHLY_TBL);
        }
    }

    public long getHistogramBinCountsV1() throws CassandraException {
        Row row = this.select(count).from(OSI_HISTOGRAM_MONTHLY_TBL).one();
        if(row != null) {
            return row.getLong(0);
        }
        else {
            throw new CassandraException("Cannot select count(*) from table: " + OSI_HISTOGRAM_MONTHLY_TBL);
        }
    }

    /**
     * Reads the older monthly table, not the daily one, and returns -1 when the month is absent.
     */
    public long getHistogramBin(int year, int month) throws CassandraException {
        Row row =
            this.select(UNIQUE_COUNT).from(OSI_HISTOGRAM_MONTHLY_TBL).where(YEAR.eq(year)).and(MONTH.eq(month)).one();
        if(row != null) {
            return row.getLong(0);
        }
        else {
            return -1;
        }
    }

    /**
     * Writes the older monthly table unconditionally.
     */
    public void saveHistogramBin(int year, int month, long uniqueCount) throws CassandraException {
        this.update(OSI_HISTOGRAM_MONTHLY_TBL).set(UNIQUE_COUNT.eq(uniqueCount)).where(YEAR.eq(year)).and(MONTH
            .eq(month)).exec();
    }

}
