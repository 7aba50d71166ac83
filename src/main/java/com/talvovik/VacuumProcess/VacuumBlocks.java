/*
 * Vacuums one chunk at a time. It rewrites the chunk's block-info metadata file so that only the
 * blocks the database still lists are kept, records kept and dropped blocks in a flat file, and
 * for SQLite types copies the kept blocks into a new chunk database. It then swaps the rewritten
 * file and database in and queues delete-block flat files on a background ObjectDeletionModule.
 * GlobalInitialize must run once first, then Initialize before each DoVacuum, which resumes from
 * the chunk's stored status and stores each stage's result. Per-chunk sizes and counts add into
 * one shared VacuumResult, read by the disk-level getters, until GlobalFinalize reports and closes
 * everything.
 */
package com.talvovik.VacuumProcess;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.Constants.Constants;
import com.talvovik.DataHandler.DataFileProcessor;
import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class VacuumBlocks implements VacuumInterface {

    /**
     * isDel and isDup are set to 0 before the seek-position query. sOff and eOff are the offsets
     * given to that query, and ProcessBlockInfoFile sets them to 0 and the file size.
     */
    int cFID,isDel,startOffset,endOffset,isDup,sOff,eOff;
    /**
     * chunkSizeBefore and chunkSizeAfter are per-chunk sums of block sizes and are reset in
     * Initialize. fullyDeletedChunkSize keeps adding across chunks until GlobalFinalize reports it
     * and sets it back to 0.
     */
    int blockLength,blockMetaDataLength,blkOff,status,backupRepoID,sessionID,chunkSizeBefore,chunkSizeAfter,fullyDeletedChunkSize,dbType,DBShardingOnChunkFileAndData;
    /**
     * blockMetaDBType starts at 1 in GlobalInitialize and is replaced by the value that
     * BuildBackupRepoPath reads. It decides whether flat-file rows go to the database and whether
     * kept blocks are inserted into a new chunk DB.
     */
    int uniqueBlockCount,processedUniqueBlockCount,bufferSizeMask,blockMetaDBType;
    int m_iDataSrcMcId;
    int m_ReplicationStatus,isClusterEnabled;
    public boolean isShrdDskDtlAvail , canUpdateDiskSpace;
    public String backupRepoPath;
    /**
     * Fields ending in UT hold seconds, taken as milliseconds divided by 1000.
     */
    long fileSize,vacStartUT,vacEndUT,delVacStartUT,delVacEndUT;
    /**
     * Seconds, compared against the current time in DeleteCopyAndFlatFile. While it stays 0, the
     * relock branch there cannot run.
     */
    long MaxExpirationTimeForImmutable = 0l;
    long blockInfoFileValidBlockSize;
    Timestamp vacStart,vacEnd,delVacStart,delVacEnd;
    /**
     * changeFlag turns true as soon as any kept block gets a new seek position. ProcessVacuum
     * reads it to decide whether the rewrite changed anything.
     */
    boolean changeFlag,isDedupe, m_isObjectRepo, m_isImmutableEnabled, m_isNewDb;
    String dbName, chunkName, blockInfoName, tempBlockInfoName, flatFileName, chunkType, mainDBName, OS;
	String storeGridID, clusterName, serverName;

    /**
     * mySQL handles reads, status updates, the new chunk DB and reports.
     */
    MySQLWrapper mySQL;
    /**
     * mySQLTransObj carries the flat-file and chunk-deletion transactions. mySqlObj is handed to
     * the deletion module.
     */
    MySQLWrapper mySQLTransObj, mySqlObj;
    /**
     * Initialize clears dbNameSet and adds a single entry, so the loops over it run once per
     * chunk.
     */
    ArrayList<String> dbNameSet, dedupeDBList, blockInfoList, deleteBLockList;

    DataFileProcessor dataProcessor;
    ObjectDeletionModule m_oDeleteBlkThread;

    SGLogger log4j;
    VacuumInterface.VacuumResult vacuumResult;

    /**
     * m_isNewDb is set true here and is not changed anywhere in this class, so the database swaps
     * in DeleteCopyAndFlatFile and DeleteEntireChunkFile always run.
     */
    public VacuumBlocks(){
        canUpdateDiskSpace = false ; isShrdDskDtlAvail = false ; backupRepoPath = "";
        OS = System.getProperty("os.name");
        DBShardingOnChunkFileAndData = 0;
        m_isNewDb = true;
    }

    /**
     * Runs once per vacuum run. It opens three separate wrappers on the same database, reads the
     * repo's dedupe and block-info DB lists, builds the repo path and starts the deletion module's
     * threads.
     */
    @Override
    public void GlobalInitialize(String MYSQLDBName, int minDelPer, int repoID, boolean dedupeStatus, int sesID, int tempDBType, SGLogger log4j,String a_strBackupLevelSubLevelName, int a_iDataSrcMcId) {
        blkOff = 0;
        backupRepoID = repoID;
        isDedupe = dedupeStatus;
        sessionID = sesID;
        dbType = tempDBType;
        fullyDeletedChunkSize = 0;
        blockMetaDBType = 1;
        this.log4j = log4j;

        mySQL = InitializeMySQLWrapper(repoID, a_strBackupLevelSubLevelName, log4j, MYSQLDBName, minDelPer);
        dedupeDBList = new ArrayList<>();
        blockInfoList = new ArrayList<>();
        mySQL.GetDedupeDBSAndBlockInfoDBs(repoID, mainDBName, dedupeDBList, blockInfoList);

        // Initialize secondary connections
        mySQLTransObj = InitializeMySQLWrapper(repoID, a_strBackupLevelSubLevelName, log4j, MYSQLDBName, minDelPer);
        mySqlObj = InitializeMySQLWrapper(repoID, a_strBackupLevelSubLevelName, log4j, MYSQLDBName, minDelPer);

        try{
            // BuildBackupRepoPath also sets blockMetaDBType. If it throws, the path stays "" and
            // the type stays 1; the error is only logged.
            backupRepoPath = BuildBackupRepoPath(mySQL, repoID);
        }catch(Exception e){
            log4j.error("Exception occurred at GlobalInitialize", e);
        }

        dbNameSet = new ArrayList<>();
        deleteBLockList = new ArrayList<>();
        
        // These defaults overwrite earlier settings, so SetIsObjectRepo and SetIsImmutableRepo
        // take effect only when called after this method.
        m_isImmutableEnabled = false;
        m_isObjectRepo = true;
        m_oDeleteBlkThread = new ObjectDeletionModule();
        vacuumResult = new VacuumInterface.VacuumResult();
        m_iDataSrcMcId = a_iDataSrcMcId;
        
        // The deletion module receives the build info here. Values from SetBuildInfo reach it only
        // if SetBuildInfo ran before GlobalInitialize.
        StartBlockDeletionThread();
    }

    /**
     * Prepares the per-chunk state. It resets the counters and sizes from the previous chunk,
     * points all three connections at the disk's database, and opens the chunk DB connection.
     */
    @Override
    public void Initialize(int sOffset, int eOffset, int chunkFID, String cFName, int stat, String dbIDs, String diskName, int l_DBShardingOnChunkFileAndData,int isHostLevelDB) {
        OS = System.getProperty("os.name");
        DBShardingOnChunkFileAndData = l_DBShardingOnChunkFileAndData;
        startOffset = sOffset;
        blockInfoName = cFName;
        chunkType = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
        status = stat;
        endOffset = eOffset;
        cFID = chunkFID;
        changeFlag = false;
        processedUniqueBlockCount = 0;
        uniqueBlockCount = 0;
        chunkSizeBefore = 0;
        chunkSizeAfter = 0;

        // Must come before CreateChunkDBConnection so that the chunk connection is made on the
        // disk's database.
        InitializeDatabaseConnections(diskName, DBShardingOnChunkFileAndData,isHostLevelDB);

        // The chunk name is derived from the block-info name given here. DoVacuum later derives
        // blockInfoName back from this chunk name.
        chunkName = GetChunkFileNameFromBlockInfoFileName(cFName);
        mySQL.CreateChunkDBConnection(chunkName);

        dbNameSet.clear();
        dbNameSet.add(dbIDs);

        // dbNameSet holds only dbIDs, so dbName ends up as dbIDs.
        for(String dbn:dbNameSet) {
            dbName = dbn;
        }
        // Passed after InitializeDatabaseConnections, so the module uses the connection already
        // switched to this disk.
        m_oDeleteBlkThread.SetSqlObject(mySqlObj);
    }

    /**
     * Each call builds an independent wrapper. With SQLite the wrapper is marked read-only before
     * Initialize opens it.
     */
    private MySQLWrapper InitializeMySQLWrapper(int repoID, String backupLevelSubLevelName, SGLogger log, String dbName, int minDelPer) {
        MySQLWrapper mySQL = new MySQLWrapper();
        mySQL.SetRepoID(repoID);
        mySQL.SetSubLevelName(backupLevelSubLevelName);
        mySQL.SetHostName(backupLevelSubLevelName);
        mySQL.SetLoggerObject(log);
        if(MySQLWrapper.IsSqliteConnection())
            mySQL.SetIsReadOnlyConnection(true);
        mySQL.Initialize(dbName, minDelPer);
        return mySQL;
    }

    /**
     * Each wrapper is first pointed at diskName with the shared flag set to true. For sharded or
     * host-level databases, all three are then reconnected with the flag set to false.
     */
    private void InitializeDatabaseConnections(String diskName, int isDBSharded,int isHostLevelDB) {
        // Set up primary MySQL connection
        SetMySQLConnectionProperties(mySQL, diskName);

        // Set up transaction MySQL connection
        SetMySQLConnectionProperties(mySQLTransObj, diskName);

        // Set up SQL object connection
        SetMySQLConnectionProperties(mySqlObj, diskName);

        if (isDBSharded == 1||isHostLevelDB ==1) {
            boolean sharedDBConnection = false;
            CreateShardConnections(sharedDBConnection);
            log4j.info("Switching DB connection for sublevel name __vacuumchunk:: " + diskName);
        }
    }

    private void SetMySQLConnectionProperties(MySQLWrapper mySQLWrapper, String diskName) {
        mySQLWrapper.SetSubLevelName(diskName);
        mySQLWrapper.CreateShardDBConnection(true, backupRepoPath);
    }

    private void CreateShardConnections(boolean sharedDBConnection) {
        mySQL.CreateShardDBConnection(sharedDBConnection, backupRepoPath);
        mySQLTransObj.CreateShardDBConnection(sharedDBConnection, backupRepoPath);
        mySqlObj.CreateShardDBConnection(sharedDBConnection, backupRepoPath);
    }

    private String GetChunkFileNameFromBlockInfoFileName(String fileName) {
        return new VacuumThread().GetChunkFileNameFromBlockInfoFileName(fileName);
    }

    /**
     * Uses the first backup name in key order from the repo's backup-to-client map. For example,
     * repo path "/data/repo" with client "c1" and backup "b1" gives "/data/repo/1/c1/b1"; a path
     * ending in "/" gets no extra slash. An empty map makes TreeMap.firstKey throw
     * NoSuchElementException, which GlobalInitialize catches.
     */
    private String BuildBackupRepoPath(MySQLWrapper mySQL, int repoID) throws Exception {
        String backupRepoPath = mySQL.GetRepoBackupPath(repoID);
        TreeMap<String, String> bckupClientMap = mySQL.GetBackupAndClientNameUsingRepoID(repoID);
        String backupName = bckupClientMap.firstKey();
        String clientName = bckupClientMap.get(backupName);
        blockMetaDBType = mySQL.GetCloudConnection(backupName, clientName);
        mySQL.SetBlockMetaDBType(blockMetaDBType);
        return new StringBuilder(backupRepoPath)
                .append(backupRepoPath.endsWith("/") ? "" : "/")
                .append("1/")
                .append(clientName)
                .append("/")
                .append(backupName)
                .toString();
    }


    /**
     * These values are only forwarded to the deletion module in StartBlockDeletionThread.
     */
    @Override
    public void SetBuildInfo(String a_storeGridID,String a_serverName,int a_clusterEnabled,String a_clusterName)
    {
        storeGridID = a_storeGridID;
        clusterName = a_clusterName;
        serverName = a_serverName;
        isClusterEnabled = a_clusterEnabled;
    }
    
    @Override
    public void SetIsObjectRepo(boolean isObjectStorageRepo) {
    	m_isObjectRepo = isObjectStorageRepo;
    }
    
    @Override
    public void SetIsImmutableRepo(boolean isImmutable) {
    	m_isImmutableEnabled = isImmutable;
    }
    
    /**
     * The type and build info are set before Initialize, and both worker threads are started
     * afterwards.
     */
    public void StartBlockDeletionThread() {
    	m_oDeleteBlkThread.SetBlockMetaDBType(blockMetaDBType);
    	m_oDeleteBlkThread.SetBuildInfo(storeGridID, serverName, isClusterEnabled, clusterName);
    	m_oDeleteBlkThread.Initialize(log4j,backupRepoID);
    	m_oDeleteBlkThread.StartProcessFlatFileThread();
    	m_oDeleteBlkThread.StartDeleteBlockThread();
    }
    
    /**
     * If the chunk file already exists locally at chunkName, vacuum is skipped. Otherwise the
     * chain of stages runs from the stored status. FinalizeVacuumProcess runs for both branches,
     * but not for status -1, which returns early.
     */
    @Override
    public void DoVacuum(File chunkFile) throws IOException {
    	long startTime;

        log4j.info("Gonna Start vacuum for CFID: " + chunkName);
        
        startTime = System.currentTimeMillis();
        
        File aChunkFile = new File(chunkName); 
        boolean isChunkExist = aChunkFile.exists();
        
        log4j.info("Chunk file existance status: " + isChunkExist);
        
        if(!isChunkExist){
            log4j.info("Gonna process chunk for vacuum : CFID: " + cFID);
            dataProcessor = new DataFileProcessor();
            // Replaces the name given to Initialize with the one derived from chunkName. The
            // flat-file name is derived the same way.
            blockInfoName = dataProcessor.GetMetaFileNameFromFileName(chunkName, Constants.META_FILE_TYPE.BLOCK_INFO_FILE.getValue());
            flatFileName = dataProcessor.GetMetaFileNameFromFileName(chunkName, Constants.META_FILE_TYPE.DB_FLAT_FILE.getValue());
            vacStart = new Timestamp(startTime);
            vacStartUT = startTime/1000;
            // delVacStart marks the first chunk since the last fully-deleted report, because
            // GlobalFinalize zeroes fullyDeletedChunkSize.
            if (fullyDeletedChunkSize == 0) {
                delVacStart = new Timestamp(startTime);
                delVacStartUT = startTime/1000;
            }
            dataProcessor.Initialize(VacuumThread.pluginType);
            blockInfoFileValidBlockSize = 100l;
            if (status == -1) {
                log4j.info("Deleting entire chunk due to status -1: " + chunkName);
                DeleteEntireChunkFile();
                return; // No need to continue processing if the chunk is deleted
            }
            try {
                // Each completed stage falls through to the next one
                switch (status) {
                    // A stage returning false breaks out of the chain. A status matching no case
                    // goes straight to default, and default is also reached by fall-through after
                    // ProcessBlockCleanUp returns true.
                    case STATUS_VACUUM_READY:
                        if (!ProcessVacuum()) break;
                    case STATUS_VAC_FLATFILE_DONE:
                        if (!ProcessFlatFile()) break;
                    case STATUS_FLATFILE_UPDATE_DONE:
                        if (!ProcessFlatFileUpdate()) break;
                    case STATUS_BLOCK_CLEANUP_STARTS:
                        if (!ProcessBlockCleanUp()) break;
                    default:
                        log4j.warn("Unhandled status: " + status);
                }
            } catch (Exception e) {
                log4j.error("Error in Vacuum operation for CFID: " + cFID, e);
            }
        } else {
            log4j.error("chunk File exist in local cache hence skipping vaccum operation for CFID: " + cFID);
        }
        
        FinalizeVacuumProcess(startTime);
    }

    /**
     * Stage 1. The local variable status is the return value, while this.status is the chunk's
     * stage. It returns true only when the rewrite changed something, so the chain continues.
     */
    private boolean ProcessVacuum() {
        log4j.info("STATUS_VACUUM_READY for CFID: " + cFID);
        boolean status = false;
        long start = System.currentTimeMillis();
                

        // The new chunk DB is created before the transaction, so the rows from
        // InsertValidBlocksToNewDB commit or roll back together.
        mySQL.CreateNewChunkDBConnAndTable(chunkName);
        mySQL.BeginTransaction();  

        // A failure rolls the transaction back and closes the new chunk DB before it reaches
        // DoVacuum, so later updates on mySQL do not run inside it.
        try {
            ProcessBlockInfoFile();

            mySQL.EndTransaction();
        } catch (RuntimeException e) {
            mySQL.RollBackTransaction();
            throw e;
        } finally {
            mySQL.CloseNewChunkDbConnection();
        }

        File tempBlkInfo = new File(tempBlockInfoName);
        File blkInfoFile = new File(blockInfoName);
        // Unchanged means no block moved and the temp file is as long as the original. For
        // example, if the first two of three blocks are kept and the third is dropped, no offset
        // changes but the temp file is shorter, so the chunk goes on to the flat-file stage.
        if (!changeFlag && (tempBlkInfo.length() == blkInfoFile.length())) {
        	this.status = STATUS_VACUUM_COMPLETE;
            UpdateStatus(cFID,STATUS_VACUUM_COMPLETE,"STATUS_VACUUM_COMPLETE");
        } else {
        	this.status = STATUS_VAC_FLATFILE_DONE;
            UpdateStatus(cFID,STATUS_VAC_FLATFILE_DONE,"STATUS_VAC_FLATFILE_DONE");
            status = true;
        }

        vacuumResult.vacumreadytime += (System.currentTimeMillis() - start);
        return status;
    }

    /**
     * Flat file rows go into the database only for the Postgres shard type. The delete-block flat
     * file is always queued. Status 4 is written in the same transaction, so a rollback leaves the
     * stored status at 3 and returns false, which stops the stage chain.
     */
    private boolean ProcessFlatFile() {
        log4j.info("STATUS_VAC_FLATFILE_DONE for CFID: " + cFID);

        boolean status = true;
        long start = System.currentTimeMillis();
        
        try {
            mySQLTransObj.BeginTransaction();
            if (blockMetaDBType == MySQLWrapper.POSTGRES_SHARD_DATABASE) {
                log4j.info("Processing flat file: " + cFID);
                dataProcessor.ProcessFlatFile(mySQLTransObj);
            }
            String delBlkFlatFile = dataProcessor.GetMetaFileNameFromFileName(chunkName,Constants.META_FILE_TYPE.DELETE_BLK_FLAT_FILE.getValue());
            // The queue push is not part of the transaction, and a rollback does not withdraw it.
            m_oDeleteBlkThread.PushDelFlatFileInQueue(delBlkFlatFile,cFID);
            
            this.status = STATUS_FLATFILE_UPDATE_DONE;
            mySQLTransObj.UpdateStatus(cFID, STATUS_FLATFILE_UPDATE_DONE);
            
            mySQLTransObj.EndTransaction();
            log4j.info("Transaction completed for CFID: " + cFID);
        }catch (Exception e) {
        log4j.error("Transaction rollback for CFID: " + cFID, e);
        mySQLTransObj.RollBackTransaction();
        status = false;
    }
    
    vacuumResult.updateTime +=(System.currentTimeMillis() - start);
    return status;
}

/**
 * Stage 3. Finalize closes the data processor's file handles before the files are deleted and
 * renamed. It returns true even when the swap fails; the status then stays at the flat-file-update
 * value, so a later run repeats this stage.
 */
private boolean ProcessFlatFileUpdate() {
    log4j.info("STATUS_FLATFILE_UPDATE_DONE for CFID: " + cFID);

    long start = System.currentTimeMillis();
       
    Finalize();
    boolean deleteFilesStatus = DeleteCopyAndFlatFile();
    if (deleteFilesStatus) {
    	this.status = STATUS_VACUUM_COMPLETE;
        UpdateStatus(cFID,STATUS_VACUUM_COMPLETE,"STATUS_VACUUM_COMPLETE");
    }
    
    vacuumResult.mongodeltime +=(System.currentTimeMillis() - start);
    return true;
}

/**
 * Queues the chunk's delete-block flat file for the deletion module. It is the first stage run
 * when the stored status is the cleanup value.
 */
private boolean ProcessBlockCleanUp() {
    String delBlkFlatFile = dataProcessor.GetMetaFileNameFromFileName(chunkName,Constants.META_FILE_TYPE.DELETE_BLK_FLAT_FILE.getValue());
    m_oDeleteBlkThread.PushDelFlatFileInQueue(delBlkFlatFile,cFID);

    return true;
}

/**
 * Runs on mySQL outside any open transaction and adds its time to mysqlUpdateTime.
 */
private void UpdateStatus(int cFID, int status, String statusName) {
    long sqlStart = System.currentTimeMillis();
    mySQL.UpdateStatus(cFID, status);
    log4j.info("Updated chunk status to " + statusName + " for CFID: " + cFID);
    vacuumResult.mysqlUpdateTime +=(System.currentTimeMillis() - sqlStart);
}

/**
 * A chunk that kept no block counts as fully deleted. For example, with chunkSizeBefore 4096 and
 * chunkSizeAfter 0, fullyDeletedChunkSize grows by 4096 and is reported under cFID -1 by
 * GlobalFinalize, in addition to this chunk's own VacuumReport.
 */
private void FinalizeVacuumProcess(long startTime) {
    long endTime = System.currentTimeMillis();

    log4j.info("Vacuum time for chunk CFID " + cFID + ": " + (endTime - startTime) + "ms");

    if (chunkSizeAfter == 0) {
        fullyDeletedChunkSize += chunkSizeBefore;
        delVacEnd = new Timestamp(endTime);
        delVacEndUT = endTime/1000;
        log4j.info("Deleted chunk info: CFID=" + cFID + ", Path=" + chunkName + ", Size=" + chunkSizeBefore + " bytes");
    }

    vacEnd = new Timestamp(endTime);
    vacEndUT = endTime/1000;
    mySQL.VacuumReport(cFID, backupRepoID, chunkSizeBefore, chunkSizeAfter, sessionID, vacStartUT, vacEndUT, m_iDataSrcMcId);

    String logString = String.format("VacuumReport: CFID: %d, backupRepoID: %d, sessionID: %d, chunkSizeBefore: %d, chunkSizeAfter: %d",cFID, backupRepoID, sessionID, chunkSizeBefore, chunkSizeAfter);
    log4j.info(logString + "::chunkType::" + Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue());
}

    /**
     * Reads the original block-info file, writes kept records to the temp file and all records to
     * the flat file, then closes every handle. ProcessVacuum can compare file lengths only after
     * these handles are closed.
     */
    public void ProcessBlockInfoFile() {

        File blockInfoFile = new File(blockInfoName);
        fileSize = blockInfoFile.length();
        tempBlockInfoName = dataProcessor.GetMetaFileNameFromFileName(chunkName, Constants.META_FILE_TYPE.TEMP_BLK_INFO_FILE.getValue());
        File tempBlkInfoFile = new File(tempBlockInfoName);

		measureTime(() -> dataProcessor.OpenFileForRead(blockInfoFile), time -> vacuumResult.readTime += time);

        dataProcessor.OpenFileForWrite(tempBlkInfoFile);
        dataProcessor.OpenFlatFileForWrite();

        sOff = 0;
        // endOffset from Initialize is replaced by the file size, so the query covers offsets 0 up
        // to the file size.
        endOffset = (int)fileSize;
        eOff = endOffset;
        // The read time is added to processUniqueBlocksTime.
        measureTime(dataProcessor::ReadDataFromFile, time -> vacuumResult.processUniqueBlocksTime += time);

        ProcessUniqueBlocks();
		measureTime(() -> {
		    dataProcessor.WriteBufferToFile();
		    dataProcessor.WriteUpdatesToFlatFile();
		    dataProcessor.CloseFlatFile();
		}, time -> vacuumResult.writeAndFinalizeTime += time);

        Finalize();
    }
    
	/**
	 * Uses wall-clock milliseconds. If the task throws, the consumer is not called and no time is
	 * added.
	 */
	private void measureTime(Runnable task, Consumer<Long> timeConsumer) {
	    long start = System.currentTimeMillis();
	    task.run();
	    long end = System.currentTimeMillis();
	    timeConsumer.accept(end - start);
	}
    
/**
 * Walks the metadata records one by one. A record is kept when its seek position is a key in the
 * map returned by the query, and the mapped value is its file version ID. Kept records are
 * serialized with new positions, written to the temp file and marked true in the flat file; the
 * rest are marked false.
 */
public void ProcessUniqueBlocks() {
    isDup = 0;
    isDel = 0;

    for (String dbName : dbNameSet) {
        long queryStartTime = System.currentTimeMillis();
        Map<Double, Integer> SeekPosList = mySQL.GetBlockSeekPosSet(cFID, sOff, eOff, isDel, isDup);
        vacuumResult.queryTime += System.currentTimeMillis() - queryStartTime;

        uniqueBlockCount = SeekPosList.size();
        long totalBlocksOnChunk = 0;
        processedUniqueBlockCount = 0;
        double ePos = fileSize;
        DataFileProcessor.backupMetaData metadata = new DataFileProcessor().new backupMetaData();
        boolean status, updateToFlatFile = false;

        long writeStartTime = System.currentTimeMillis();

		// The next record starts after this record's metadata, 4 more bytes and the skipped block
		// bytes. For example, with metaDataLen 60 and blockstoskip 4096, a record at 0 is followed
		// by one at 4160.
		for (double sPos = 0; sPos < ePos; sPos += (metadata.metaDataLen + 4 + metadata.blockstoskip)) {
			status = dataProcessor.DeserializeMetaData(sPos);
			if (status) {
				metadata = dataProcessor.FetchBackupMetaData();
				totalBlocksOnChunk++;
				// Every record read adds to the size before, and only kept records add to the size
				// after.
				chunkSizeBefore += metadata.blockSize;
				metadata.newValid = 1;
			} else {
				// The walk stops at a record that fails, as the previous record's metadata is
				// all that is left to look up.
				break;
			}
			Integer fileVersionID = SeekPosList.get(metadata.seekPos);
			updateToFlatFile = fileVersionID != null;

			if (updateToFlatFile) {
				processedUniqueBlockCount++;
				chunkSizeAfter += metadata.blockSize;
				status = dataProcessor.SerializeAndCreateNewMetaData();
				dataProcessor.WriteBufferToFile();
				dataProcessor.UpdateMetaDataToFlatFile(true);
				// The new chunk DB is filled only for the SQLite main or SQLite shard types.
				// DeleteCopyAndFlatFile later renames that DB to replace the original.
				if (dbType == MySQLWrapper.SQLITE_MAIN_DATABASE || blockMetaDBType == MySQLWrapper.SQLITE_SHARD_DATABASE) {
					int blockIndex = metadata.blockID;
					String chkSm = metadata.blkChkSm;
					// Without a plugin, the start block index and an empty checksum are stored
					// instead of the block ID and checksum.
					if (VacuumThread.pluginType == Constants.PLUGIN_TYPE.NO_PLUGIN.getValue()) {
						blockIndex = metadata.StartBlockIndex;
						chkSm = "";
					}
					mySQL.InsertValidBlocksToNewDB(cFID, blockIndex, metadata.newSeekPos, metadata.blockLen,
							metadata.metaDataLen, metadata.cryptoType, metadata.actBlockLen, fileVersionID, chkSm);
				}
			} else {
				dataProcessor.UpdateMetaDataToFlatFile(false);
				log4j.info("update delete blocks in Flat file cFID:" + cFID + " :in offset :" + sPos);
			}
			if (metadata.seekPos != metadata.newSeekPos) {
				changeFlag = true;
			}
		}

        vacuumResult.diskBlockCountProcessed += totalBlocksOnChunk;
        vacuumResult.diskBlockCountRetained += processedUniqueBlockCount;
        // Both totals get the same difference. For example, 10000 bytes before and 6000 after adds
        // 4000 to each.
        vacuumResult.diskCompressedSize += (chunkSizeBefore - chunkSizeAfter);
        vacuumResult.reducedSizeOnDisk += (chunkSizeBefore - chunkSizeAfter);

        long writeEndTime = System.currentTimeMillis();
        long writeDuration = writeEndTime - writeStartTime;
        vacuumResult.writeTime += writeDuration;
        // Assigned rather than added, so it holds only the last chunk's duration.
        vacuumResult.flatupdatetime = writeDuration;
    }
}

/**
 * Used before a whole chunk is deleted. It counts every record as processed and adds its size to
 * chunkSizeBefore, while chunkSizeAfter stays 0, so the whole size is counted as reduced. It needs
 * dataProcessor to have been created in DoVacuum and does nothing when blockInfoName is empty.
 */
public void ProcessChunkSizeUpdateForChunkDeletion() {
    log4j.info("Full Chunk Delete Space Update started. blockInfoName : " + blockInfoName);

    if (blockInfoName.isEmpty()) {
        return;
    }

    File blockInfoFile = new File(blockInfoName);
    fileSize = blockInfoFile.length();

    measureTime(() -> dataProcessor.OpenFileForRead(blockInfoFile), time -> vacuumResult.readTime += time);
    measureTime(dataProcessor::ReadDataFromFile, time -> vacuumResult.processUniqueBlocksTime += time);
    log4j.info(" File Read Success, Going to Get Block Len and Update SIze.");

    for (String dbName : dbNameSet) {
        long totalBlocksOnChunk = 0;
        processedUniqueBlockCount = 0;
        double ePos = fileSize;
        boolean status;
        DataFileProcessor.backupMetaData metadata = new DataFileProcessor().new backupMetaData();

        for (double sPos = 0; sPos < ePos; sPos += (metadata.metaDataLen + 4 + metadata.blockstoskip)) {
            status = dataProcessor.DeserializeMetaData(sPos);

            if (!status) {
                log4j.info("Failed to deserialize chunk : Going to break Stop Update.");
                break;
            }
            metadata = dataProcessor.FetchBackupMetaData();
            totalBlocksOnChunk++;
            processedUniqueBlockCount++;
            chunkSizeBefore += metadata.blockSize;
            metadata.newValid = 1;
        }
        chunkSizeAfter = 0;
        vacuumResult.diskBlockCountProcessed += totalBlocksOnChunk;
        // Nothing of a chunk deleted whole is retained, so the disk-level count only keeps what
        // earlier chunks retained.
        vacuumResult.diskBlockCountRetained += 0;
        vacuumResult.diskCompressedSize += (chunkSizeBefore - chunkSizeAfter);
        vacuumResult.reducedSizeOnDisk += (chunkSizeBefore - chunkSizeAfter);
        log4j.info("Chunk Delete Size Update Result  :: Total Block Count : " + totalBlocksOnChunk + " :: Processed Unique Block Count : " + processedUniqueBlockCount + " :: Chunk Size : " + chunkSizeBefore);

    }
    // Closes the read handle before DeleteEntireChunkFile removes the file.
    Finalize();
}

/**
 * The order matters: unlock, delete the original, move the temp file into its name, swap the
 * databases, then delete the flat file. A false result stops ProcessFlatFileUpdate from marking
 * the chunk complete.
 */
public boolean DeleteCopyAndFlatFile() {
    File blockInfo = new File(blockInfoName);
    File tempBlockInfo = new File(tempBlockInfoName);
    File flatFile = new File(flatFileName);

    long currentTime = System.currentTimeMillis() / 1000;
    int oriBlockInfoSize = (int) blockInfo.length();

    // chattr -i clears the immutable flag on Linux for non-object repos so that the delete can
    // succeed.
    if (OS.startsWith("Linux") && !m_isObjectRepo) {
        log4j.info("Unlocking file before deletion for BlockFile: " + blockInfoName);
        UnLockFileBeforeDeleteTemp(blockInfoName);
    }

    boolean blkinfoDelStatus = blockInfo.delete();
    log4j.info("Deleted original block info file: " + blockInfoName + " | Status: " + blkinfoDelStatus + " | Size: " + oriBlockInfoSize);

    if (!blkinfoDelStatus) {
        // Relocks only while the immutable period, in seconds, has not yet ended.
        if (OS.startsWith("Linux") && currentTime < MaxExpirationTimeForImmutable) {
            log4j.info("Relocking file after failed deletion for BlockFile: " + blockInfoName);
            LockFileAfterDeleteTemp(blockInfoName);
        }
        return false;
    }

    // Files.move without options fails if the target exists, which is why the original is deleted
    // first.
    boolean blkInfoRenameStatus =MoveFile(tempBlockInfo, blockInfo);
    if (blkInfoRenameStatus==false) {
        log4j.error("Failed to rename temp block info file: " + tempBlockInfoName);
        return false;
    }
    log4j.info("Renamed temporary block info file: " + tempBlockInfoName + " | Status: " + blkInfoRenameStatus + " | Size: " + tempBlockInfo.length());

    if(m_isNewDb) {
        mySQL.DeleteOriginalDB();
        mySQL.RenameNewDBasOriDB();
    }

    if (flatFile.exists()) {
        boolean deleteFlatFileStatus = flatFile.delete();
        log4j.info("Deleted flat file: " + flatFileName + " | Status: " + deleteFlatFileStatus + " | Size: " + flatFile.length());
        return deleteFlatFileStatus;
    }

    return true;
}

/**
 * Makes up to 5 attempts and sleeps 20 seconds after every failure, including the fifth. In the
 * worst case it sleeps 100 seconds and returns false. An interrupt during the sleep is only
 * printed and the loop goes on.
 */
public boolean MoveFile(File sourceFile, File targetFile){
    boolean renameStatus = false;
    int sReAttemptCount =0;
    int sMaxAttemptCount = 5;

    while (sReAttemptCount < sMaxAttemptCount) {
        try {
            Files.move(sourceFile.toPath(), targetFile.toPath());
            renameStatus = true;
        } catch (IOException e) {
            e.printStackTrace();
            log4j.info("Error while renaming the file: cFID:" + cFID + ": Error:" + e.toString());
        }
        sReAttemptCount++;
        log4j.info("Attempt of File rename from:" + sourceFile.getAbsolutePath() + " to:" + targetFile.getAbsolutePath() + " :status:" + renameStatus + " :: AttemptCount : " + sReAttemptCount);
        if (renameStatus) {
            break;
        } else {
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    return renameStatus;
}

/**
 * Deletes a chunk marked -1. It first measures the chunk's size while the block-info file still
 * exists. For object repos it hands the file to the deletion module and removes the chunk's cloud
 * entry. It then deletes the local block-info file, removing its cloud entry only if the local
 * delete succeeded, and finally removes the chunk's database rows in one transaction.
 */
public void DeleteEntireChunkFile() {

    boolean rStatus;

    log4j.info("Going to Peform Entire Chunk Deletion. for BlockInfo Name : " + blockInfoName);

    ProcessChunkSizeUpdateForChunkDeletion();    
    if(m_isObjectRepo) {
    	m_oDeleteBlkThread.PerformEntireChunkFileDeletion(blockInfoName);
    	int delStatus = mySQL.DeleteFromCloudFileMaster(chunkName);
    	log4j.info("File added to delete queue with status: " + delStatus);
    }

    if (!blockInfoName.isEmpty()) {
        File blkInfo = new File(blockInfoName);
        if (blkInfo.exists()) {
            rStatus = blkInfo.delete();
            log4j.info("Entire Chunk Block Info Deleted status:" + rStatus + ":cFID:" + cFID);

            if (!rStatus) {
                log4j.error("Unable to delete the chunk blkInfo :" + cFID);
            } else {
            	if(m_isObjectRepo) {
            		int delStatus = mySQL.DeleteFromCloudFileMaster(blockInfoName);
                    log4j.info("Del status of blockInfoFile:" + blockInfoName + "::" + delStatus);
            	}
            }
            
            // The original DB is deleted only when the block-info file existed, whether or not its
            // delete succeeded.
            if(m_isNewDb)
                mySQL.DeleteOriginalDB();
        }
    }

    mySQLTransObj.BeginTransaction();
    try {
        mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);
        mySQLTransObj.DeleteChunk(cFID, backupRepoID,m_ReplicationStatus);
        mySQLTransObj.DeleteMergedChunkEntry(cFID);
        mySQLTransObj.EndTransaction();
        // Added only on commit. FinalizeVacuumProcess is not reached for status -1, so the
        // chunk's size and the end of the report window are taken here.
        fullyDeletedChunkSize += chunkSizeBefore;
        delVacEnd = new Timestamp(System.currentTimeMillis());
        delVacEndUT = delVacEnd.getTime()/1000;
    } catch (Exception e) {
        log4j.error("Transaction failed during chunk deletion for cFID: " + cFID, e);
        mySQLTransObj.RollBackTransaction();
    }
}

    /**
     * Clears only the four disk-level totals. Timing fields keep adding up.
     */
    @Override
    public void ResetDiskLevelResult() {
        vacuumResult.reducedSizeOnDisk = 0;
        vacuumResult.diskCompressedSize = 0;
        vacuumResult.diskBlockCountProcessed = 0;
        vacuumResult.diskBlockCountRetained = 0;
    }

    @Override
    public long GetDiskCompressedSize() {
        return vacuumResult.diskCompressedSize;
    }

    @Override
    public long GetDiskTotalReducedSize() {
        return vacuumResult.reducedSizeOnDisk;
    }

    @Override
    public long GetDiskBlockCountRetained() {
        return vacuumResult.diskBlockCountRetained;
    }

    @Override
    public long GetDiskBlockCountProcessed() {
        return vacuumResult.diskBlockCountProcessed;
    }

    /**
     * GlobalFinalize also finalizes the deletion module.
     */
    @Override
    public void EndBlockDeletionThread() {
        m_oDeleteBlkThread.Finalize();
    }

    /**
     * Runs chattr as an external process and waits for it. The exit code is not checked, and
     * exceptions are only printed. LockFileAfterDeleteTemp does the same with +i.
     */
    public void UnLockFileBeforeDeleteTemp(String TempFile){
        Runtime rt = Runtime.getRuntime();
        final Process p;
        try {
            p = rt.exec(new String[] {"chattr", "-i", TempFile});
            p.waitFor();
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void LockFileAfterDeleteTemp(String TempFile){
        Runtime rt = Runtime.getRuntime();
        final Process p;
        try {
            p = rt.exec(new String[] {"chattr", "+i", TempFile});
            p.waitFor();
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is compared with the current time in seconds in DeleteCopyAndFlatFile.
     */
    @Override
    public void SetMaxExpirationTime(long maxExpirationTime) {
        log4j.info("maxExpirationTime :::  " + maxExpirationTime);
        MaxExpirationTimeForImmutable = maxExpirationTime;
    }
    
    /**
     * Returns the shared result object itself, so the caller sees every later update.
     */
    @Override
    
        public VacuumInterface.VacuumResult FetchVaccumResult() {
			return vacuumResult;
		}

    /**
     * Needs dataProcessor to have been created by DoVacuum.
     */
    @Override
    public void CloseFlatFile() {
        dataProcessor.Finalize();
    }

    private void HandleDiskLevelDB() {
    }

    /**
     * Uses the first backup in key order, the same choice as in BuildBackupRepoPath, to look up
     * that backup's sub-level names.
     */
    private ArrayList<String> GetBackupSubLevelNames() {
        TreeMap<String, String> bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(backupRepoID);
        String bckupName = bckupClientmap.firstKey();
        String clientName = bckupClientmap.get(bckupName);
        ArrayList<String> bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup(clientName, bckupName);
        log4j.info("bkpSubLevelNames size::" + bkpSubLevelNames.size() + "::backupName::" + bckupName + "::clientName::" + clientName);
        return bkpSubLevelNames;
	}

    /**
     * Returns entry i only for the two VM folder structure types and a non-empty list; otherwise
     * it returns "". Index i must be within the list.
     */
    private String GetSubLevelName(int isDiskLevelDB, ArrayList<String> bkpSubLevelNames, int i) {
        String subLevelName = "";
        if ((isDiskLevelDB == MySQLWrapper.FOLDER_STRUCTURE_TYPE.VM_LEVEL_FULL_BACKUP_FOLDER.ordinal() || isDiskLevelDB == MySQLWrapper.FOLDER_STRUCTURE_TYPE.FULL_BACKUP_LEVEL_VM_FOLDER.ordinal()) && bkpSubLevelNames.size() > 0) {
            subLevelName = bkpSubLevelNames.get(i);
        }
        return subLevelName;
	}

	/**
	 * The null check lets this run before any chunk has created a data processor. Exceptions are
	 * printed, not thrown.
	 */
	@Override
    public void Finalize() {
        try {
            System.out.println("Before closing all the handles");
            if (dataProcessor != null)		
                dataProcessor.Finalize();
            System.out.println("Closed all the handles");
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Reports the total size of fully deleted chunks once, under cFID -1 with the delete window,
     * then zeroes it. The finally block closes the deletion module, all three connections and the
     * data processor even if reporting throws.
     */
    @Override
    public void GlobalFinalize() {
        try{
            if(fullyDeletedChunkSize >0) {
                mySQL.VacuumReport(-1,backupRepoID,fullyDeletedChunkSize,0,sessionID,delVacStartUT,delVacEndUT,m_iDataSrcMcId);
                fullyDeletedChunkSize = 0;
                String logString = "VacuumReport:cFID:" + cFID + ":chunkRepoID:" + backupRepoID + ":sessionID:" + sessionID + ":chunkSizeBefore:" + chunkSizeBefore + ":chunkSizeAfter:" + chunkSizeAfter;
                System.out.println(logString);
                log4j.info(logString);
            }
            log4j.info("TotalReducedSize::" + vacuumResult.reducedSizeOnDisk + "::dbName::" + dbName + "::dbType::" + dbType + "::VacuumThread.backupGroupID::" + VacuumThread.backupGroupID + "::chunkRepoID::" + backupRepoID);
        } catch(Exception e){
            System.out.println("Exception occured during finalize vacuum blocks");
        }finally {
            if(m_oDeleteBlkThread != null)
            	m_oDeleteBlkThread.Finalize();
            if(mySQL != null)
                mySQL.Finalize();
            if(mySQLTransObj != null)
                mySQLTransObj.Finalize();
            if(mySqlObj != null)
                mySqlObj.Finalize();
            Finalize();
        }
    }

    /**
     * Passed to DeleteChunk when a whole chunk is removed.
     */
    @Override
    public void SetReplicationStatus(int replicationStaus) {
        m_ReplicationStatus = replicationStaus;
    }

	/**
	 * Returns the stage stored by the last stage to run, or the status given to Initialize if no
	 * stage changed it, such as -1 or a skipped chunk.
	 */
	@Override
	public int GetVacuumStatus() {
		return status;
	}
}
