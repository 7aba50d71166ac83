package com.talvovik.VacuumProcess;

import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.io.IOException;

/**
 * Per-chunk-file vacuum contract. The calls go GlobalInitialize, then Initialize and DoVacuum for
 * each flat file, then Finalize, EndBlockDeletionThread once all flat files are done, and finally
 * GlobalFinalize.
 */
public interface VacuumInterface {
	
	/**
	 * Stage codes returned by GetVacuumStatus, listed in stage order. Values 1 and 2 have no
	 * constant here.
	 */
	public static final int STATUS_VACUUM_READY = 0;
	public static final int STATUS_VAC_FLATFILE_DONE = 3;
	public static final int STATUS_FLATFILE_UPDATE_DONE = 4;
	public static final int STATUS_MONGODELETE_DONE = 5;
	public static final int STATUS_VACUUM_COMPLETE = 6;
	public static final int STATUS_BLOCK_CLEANUP_STARTS = 7;
	public static final int STATUS_BLOCK_CLEANUP_DONE = 8;

	//this class is used to hold the time report of the vacuum process
	public class VacuumResult
	{
		/**
		 * Every counter starts at 0, so a stage that never ran reads as zero.
		 */
		public long processtime1 = 0;
		public long processtime2 = 0;
		public long processtime3 = 0;
		public long processtime4 = 0;
		public long processtime5 = 0;
		public long processtime6 = 0;

		public long vacumreadytime = 0;
		
		public long flatupdatetime = 0;
		
		public long mongodeltime = 0;

		public long reducedSizeOnDisk = 0;
		public long diskCompressedSize = 0;
		public long diskBlockCountProcessed = 0;
		public long diskBlockCountRetained = 0;
		public long originalSize = 0;
		public long totalReadBytes = 0;
		public long totalReadCount = 0;
		public long totalWrittenBytes = 0;
		public long totalBlkInfoWrittenBytes = 0;
		public long totalWriteCount = 0;
		//Time details for deletion
		public long queryTime = 0;
		public long delTime = 0;
		public long writeTime = 0;
		public long updateTime = 0;


	}

	/**
	 * Shared setup for all chunk files, paired with GlobalFinalize.
	 */
	void GlobalInitialize(String mongoHost, int mongoPort, int mongoDBThreadCount, boolean isNewDBVersionFlag, int DBPort, int replPort, SGLogger log4j, String dbName, int blkSize);

	/**
	 * Per-chunk-file setup: identifies the repo, backup group, chunk file and request.
	 */
	void Initialize(int repoId, int backupGroupId, int chunkFileId, String chunkName, int flatFileHdLevelCnt, String clientName, String backupName, int dbversion, int reqId);
	
	void SetIsObjectRepo(boolean flag);
	
	void SetIsImmutableRepo(boolean Immutableflag);
	
	public void SetBuildInfo(String buildversion,String builddate,int buildnumber,String buildtype);
	
	public long GetDiskCompressedSize();
	
	public long GetDiskTotalReducedSize();
	
	public long GetDiskBlockCountRetained();
	
	public long GetDiskBlockCountProcessed();
	
	public void ResetDiskLevelResult();
	
	public void SetMaxExpirationTime(long expirationTime);
	
	//Vacuum operation
	void DoVacuum(File flatFile) throws IOException;

	//return the Results obtained by vacuum process after the vacuum operation
	VacuumResult FetchVaccumResult();

	//Ending the block deletion to be called on completion of all the flatfile deletion
	void EndBlockDeletionThread();
	
	void CloseFlatFile();
	
	//Finalize operation to be called after finished calling DoVacuum()
	void Finalize();

	//will be called at the end of all vacuum operation.
	void GlobalFinalize();

	void SetReplicationStatus(int replicationStatus);
	
	//get vacuum status
	int GetVacuumStatus();
}
