package com.talvovik.VacuumProcess;

import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.io.IOException;

/**
 * Per-chunk-file vacuum contract. The calls go GlobalInitialize, then Initialize and DoVacuum for
 * each chunk file, then Finalize, EndBlockDeletionThread once all flat files are done, and finally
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
		public long readTime = 0;
		public long processUniqueBlocksTime = 0;
		public long mysqlUpdateTime = 0;
		public long writeAndFinalizeTime = 0;
		public long serializeAndDeserializeTime = 0;
		public long mysqlQueryTime = 0;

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
	void GlobalInitialize(String dbName, int minDelPer, int repoID, boolean dedupeStatus, int sessionID, int dbType, SGLogger log4j, String subLevelName, int dataSrcMcId);

	/**
	 * Per-chunk-file setup: the chunk's offsets, ID, name and stored status, its database and sublevel.
	 */
	void Initialize(int startOffset, int endOffset, int chunkFileID, String chunkName, int status, String mongoIDs, String subLevelName, int isDBSharded, int isHostLevelDB);
	
	void SetIsObjectRepo(boolean isObjectStorageRepo);
	
	void SetIsImmutableRepo(boolean isImmutable);
	
	public void SetBuildInfo(String storeGridID,String serverName,int clusterEnabled,String clusterName);
	
	public long GetDiskCompressedSize();
	
	public long GetDiskTotalReducedSize();
	
	public long GetDiskBlockCountRetained();
	
	public long GetDiskBlockCountProcessed();
	
	public void ResetDiskLevelResult();
	
	public void SetMaxExpirationTime(long expirationTime);
	
	//Vacuum operation
	void DoVacuum(File chunkFile) throws IOException;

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
