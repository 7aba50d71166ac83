/*
 * Deletes from object storage the blocks listed in local flat files, one file per chunk.
 * PushDelFlatFileInQueue registers a chunk and queues its file. One flat-file thread reads each
 * file, counts its blocks per chunk in ChunkBlockInfoMap and queues them on VacuumBlockQueue.
 * deletionThreadCount worker threads delete each object and count the successes. When a chunk's
 * deleted count equals its total, the worker deletes the flat file, marks the chunk done through
 * mySQLChunkDB and drops it from the map. The call order is SetBlockMetaDBType, Initialize,
 * SetBuildInfo and SetSqlObject before work is queued; Finalize waits for both queues to drain and
 * then stops the loops.
 */
package com.talvovik.VacuumProcess;

import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.Constants.Constants;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageDataHandler;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.QueueProcessor.QueueWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectDeletionModule {
	ArrayList<String> repoPathList;
	String storeGridID;
	String clusterName;
	String serverName;
	Thread objectDeletionThread;
	/**
	 * Holds every deletion thread started, so StopThread can interrupt all of them.
	 */
	ArrayList<Thread> objectDeletionThreads = new ArrayList<Thread>();
	Thread flatFileProcessThread;

	int repoID;
	int deletionThreadCount;
	int blockMetaDBType;
	int isClusterEnabled;

	MySQLWrapper mySQLChunkDB;
	MySQLWrapper.CloudCredentials cloudCred;
	ObjectStorageWrapper objStorageWrapperObj;

	SGLogger logger;

	Map<Integer, ObjectStorageWrapper> objectMap;
	public QueueWrapper<String> VacuumFlatFileQueue;
	public QueueWrapper<BlockInfo> VacuumBlockQueue;

	/**
	 * Keyed by chunk file ID. An entry marks the chunk as in progress from its push until all of
	 * its blocks are deleted.
	 */
	Map<Integer, ChunkBlockInfo> ChunkBlockInfoMap = new ConcurrentHashMap<Integer, ChunkBlockInfo>();
	/**
	 * Maps a chunk ID to its local flat-file path, which is read when the chunk completes.
	 */
	Map<Integer, String> FlatFileCollection = new ConcurrentHashMap<Integer, String>();

	private volatile boolean isActive = true;
	private volatile int activeThreadCount = 0;

	/**
	 * Volatile so the worker loops see the writes Finalize makes from another thread.
	 */
	private volatile boolean stopFlatFileProcessThread = false;
	private volatile boolean stopBlockDeletionThread = false;

	public class ChunkBlockInfo {
		public int totalBlockToDelete = 0;
		public int deletedBlockCount = 0;
	}

	public class BlockInfo {
		public int chunkFileID;
		public String ObjectKey;

		public BlockInfo(int chunkFileID, String objectKey) {
			this.chunkFileID = chunkFileID;
			this.ObjectKey = objectKey;
		}
	}

	public void Initialize(SGLogger log, int a_repoID) {
		VacuumFlatFileQueue = new QueueWrapper<String>(new ArrayDeque<String>(), 500, 5000);
		VacuumBlockQueue = new QueueWrapper<BlockInfo>(new ArrayDeque<BlockInfo>(), 100, 5000);
		repoID = a_repoID;
		logger = log;
		// InitializeObjectStorage reads repoID and logger, so they are assigned first;
		// blockMetaDBType must already be set through SetBlockMetaDBType.
		InitializeObjectStorage();
		FetchBlockDeletionThreadCountFromConf();
	}

	public void InitializeObjectStorage() {
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetLoggerObject(logger);
		mySQL.SetIsReadOnlyConnection(true);
		mySQL.Initialize("", -1);
		mySQL.SetBlockMetaDBType(blockMetaDBType);
		// Credentials and repository type are looked up by the global repository ID, not the local
		// one.
		int l_globalRepoID = mySQL.GetGlobalRepoIDFromRepoID(repoID);
		int repoType = mySQL.GetBackupRepositoryType(l_globalRepoID);
		MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentials(l_globalRepoID);
		MySQLWrapper.PartnerProxyDetails proxyDetails = mySQL.GetPartnerProxyDetails();
		// GetS3ChunkFileName uses this list; when it is empty, every key it builds is "".
		repoPathList = mySQL.GetConfiguredStorageRepoPaths();
		objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID, cloudCred.accessKey, cloudCred.secretKey, cloudCred.bucketName,
				cloudCred.endPoint, cloudCred.region, cloudCred.useSSL, false);
		objStorageWrapperObj.SetWebProxyDetails(proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, proxyDetails.m_proxyName, proxyDetails.m_proxyPort,
				proxyDetails.m_proxyType, proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
		objStorageWrapperObj.SetStorageAccessTierType(cloudCred.storageAccessTierType);
		objStorageWrapperObj.SetEndPointAccessMethod(cloudCred.m_iEndPointAccessMethod);
		objStorageWrapperObj.SetImmutabilityStatus(cloudCred.m_isImmutabilityEnabled);
		objStorageWrapperObj.SetRepositoryType(repoType, false);
		mySQL.Finalize();

	}

	public void SetBuildInfo(String a_storeGridID, String a_serverName, int a_clusterEnabled, String a_clusterName) {
		storeGridID = a_storeGridID;
		clusterName = a_clusterName;
		serverName = a_serverName;
		isClusterEnabled = a_clusterEnabled;
	}

	public void SetSqlObject(MySQLWrapper sqlObj) {
		mySQLChunkDB = sqlObj;
	}

	public void SetBlockMetaDBType(int a_iBlockMetaDBType) {
		blockMetaDBType = a_iBlockMetaDBType;
	}

	private void PushChunkFileDetailsInMap(int chunkFileID, ChunkBlockInfo chunkBlockinfo) {
		ChunkBlockInfoMap.put(chunkFileID, chunkBlockinfo);
	}

	private ChunkBlockInfo GetChunkBlockDetailsFromMap(int chunkFileID) {
		return ChunkBlockInfoMap.get(chunkFileID);
	}

	/**
	 * Returns null when the chunk ID is not tracked. Synchronized, as several deletion threads
	 * count blocks of the same chunk.
	 */
	private synchronized ChunkBlockInfo UpdateDeletedBlockCountForChunkFile(int chunkFileID) {
		if (ChunkBlockInfoMap.containsKey(chunkFileID)) {
			ChunkBlockInfo chunkBlockInfo = ChunkBlockInfoMap.get(chunkFileID);
			chunkBlockInfo.deletedBlockCount = chunkBlockInfo.deletedBlockCount + 1;
			ChunkBlockInfoMap.put(chunkFileID, chunkBlockInfo);
		}
		return GetChunkBlockDetailsFromMap(chunkFileID);
	}

	/**
	 * Counts one more pending block. A chunk ID that is not in the map is not counted.
	 */
	private void UpdateTotalBlockCountForChunkFile(int chunkFileID) {
		if (ChunkBlockInfoMap.containsKey(chunkFileID)) {
			ChunkBlockInfo chunkBlockInfo = ChunkBlockInfoMap.get(chunkFileID);
			chunkBlockInfo.totalBlockToDelete = chunkBlockInfo.totalBlockToDelete + 1;
			ChunkBlockInfoMap.put(chunkFileID, chunkBlockInfo);
		}
	}

	private void RemoveChunkFileDetailsInMap(int chunkFileID) {
		ChunkBlockInfoMap.remove(chunkFileID);
	}

	/**
	 * True from the push of a chunk's flat file until its cleanup removes the entry.
	 */
	public boolean GetChunkAvailableStatus(int chunkFileID) {
		if (ChunkBlockInfoMap.containsKey(chunkFileID)) {
			return true;
		}
		return false;
	}

	/**
	 * The count comes from the SG configuration; zero means StartDeleteBlockThread starts no
	 * workers.
	 */
	public void FetchBlockDeletionThreadCountFromConf() {
		ObjectStorageDataHandler objHandler = new ObjectStorageDataHandler(0, 0);
		objHandler.ParseSGConfiguration();
		deletionThreadCount = objHandler.GetBlockDeletionThreadCount();
	}

	public int GetActiveThreadCount() {
		return this.activeThreadCount;
	}

	public void StartProcessFlatFileThread() {
		try {
			// The only consumer of VacuumFlatFileQueue.
			flatFileProcessThread = new Thread(() -> ProcessFlatFiles());
			flatFileProcessThread.start();
		} catch (Exception e) {
			System.out.println("Exception occured while stating flatfile process thread");
		}
	}

	public void StartDeleteBlockThread() {
		try {
			for (int i = 0; i < deletionThreadCount; i++) {
				logger.info("Stating delete block Thread");
				// The field holds the last thread started; StopThread interrupts every one in the list.
				objectDeletionThread = new Thread(() -> PerformObjectsDeletetion());
				objectDeletionThreads.add(objectDeletionThread);
				objectDeletionThread.start();
				logger.info("Started delete block Thread:::" + objectDeletionThread.getId());
			}
		} catch (Exception e) {
			logger.error("Exception occured while stating Delete block thread");
		}
	}

	/**
	 * A chunk that is already tracked is ignored, so a duplicate push is dropped until that chunk
	 * finishes. The path is normalised before it is stored, so FlatFileCollection and the queue
	 * hold the same string.
	 */
	public void PushDelFlatFileInQueue(String fileName, int chunkFileID) {
		try {
			if (GetChunkAvailableStatus(chunkFileID)) {
				return;
			}
			logger.info("Gonna push del flat file in queue:" + fileName);
			fileName = fileName.replace("\\", "/");
			PushChunkFileDetailsInMap(chunkFileID, new ChunkBlockInfo());
			FlatFileCollection.put(chunkFileID, fileName);
			this.VacuumFlatFileQueue.enqueue(fileName);

		} catch (Exception e) {
			logger.error("Exception occured while pusing flat file to Queue " + fileName);
			e.printStackTrace();
		}
	}

	/**
	 * Turns the local name into an object key, then replaces the block-info extension with "/" to
	 * form a prefix, so "<base><ext>" becomes "<base>/"; every object under that prefix is
	 * deleted.
	 */
	public void PerformEntireChunkFileDeletion(String objectKey) {
		try {
			objectKey = GetS3ChunkFileName(objectKey);
			String filePrefix = objectKey.replace(Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue(), "/");
			objStorageWrapperObj.DeleteFilesUsingPrefix(filePrefix, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops on its flag or when dequeue returns null. Any Throwable ends the loop, and no later
	 * flat files are processed.
	 */
	public void ProcessFlatFiles() {
		try {
			while (!stopFlatFileProcessThread) {
				String fileName = this.VacuumFlatFileQueue.dequeue();
				if (fileName == null) {
					logger.info("Stopping Flat File Process Thread");
					break;
				}
				logger.info("Going to process flat file:: " + fileName + " to delete blocks in object");
				ProcessFlatFile(fileName);
			}
		} catch (Throwable th) {
			logger.error("Exception occured while ProcessFlatFiles :: " + th);
		}
	}

	/**
	 * Each line is "chunkFileID,path". The block key is the flat file's object key with its
	 * flat-file extension replaced by that path. A malformed line throws and ends processing of
	 * the file before any of its blocks is queued.
	 */
	public void ProcessFlatFile(String fileName) {
		FileReader deletedBlockFlatFileReader = null;
		BufferedReader deletedBlkBufferedReader = null;
		try {
			int cFID = -1;
			File deletedBlockFlatFile = new File(fileName);
			// Block keys are derived from this flat file's own object key.
			String objectKey = GetS3ChunkFileName(fileName);
			deletedBlockFlatFileReader = new FileReader(deletedBlockFlatFile);
			deletedBlkBufferedReader = new BufferedReader(deletedBlockFlatFileReader);
			ArrayList<BlockInfo> blockInfoList = new ArrayList<BlockInfo>();
			String record;
			while ((record = deletedBlkBufferedReader.readLine()) != null) {
				StringTokenizer fields = new StringTokenizer(record, ",");
				cFID = Integer.parseInt(fields.nextToken());
				String filePath = fields.nextToken();
				String blockKey = objectKey.replace(Constants.FILE_EXTENTIONS.DEL_BLK_FLAT_FILE_EXTENTION.getValue(), filePath);
				// Every block of the file is counted before the first is queued, so a chunk
				// completes only after its last block is deleted.
				UpdateTotalBlockCountForChunkFile(cFID);
				blockInfoList.add(new BlockInfo(cFID, blockKey));
			}
			for (BlockInfo blockInfo : blockInfoList) {
				logger.info("Block pushed to delete object Queue:: " + blockInfo.ObjectKey);
				this.VacuumBlockQueue.enqueue(blockInfo);
			}
		} catch (Throwable th) {
			logger.error("Exception occured while ProcessFlatFile :: " + th);
		} finally {
			try {
				if (deletedBlockFlatFileReader != null) {
					deletedBlockFlatFileReader.close();
					deletedBlockFlatFileReader = null;
				}
				if (deletedBlkBufferedReader != null) {
					deletedBlkBufferedReader.close();
					deletedBlkBufferedReader = null;
				}
			} catch (IOException e) {
				logger.error("Exception occured while closing flat file :: " + fileName);
			}
		}
	}

	/**
	 * Each worker runs this loop. Only successful deletions are counted, so a chunk with a failed
	 * block never reaches its total and keeps its flat file and map entry. Example: with a total
	 * of 3, the third successful deletion makes 3 == 3 and triggers the cleanup.
	 */
	public void PerformObjectsDeletetion() {
		try {
			while (!stopBlockDeletionThread) {
				BlockInfo blockInfo = this.VacuumBlockQueue.dequeue();
				if (blockInfo == null) {
					logger.info("Gonna Stop Block Deletion Thread ::");
					// A null from the queue returns at once, without the log line for a stopped
					// thread below.
					return;
				}
				logger.info("Block fetched from queue to delete ::" + blockInfo.ObjectKey);
				if (PerformObjectDeletion(blockInfo.ObjectKey)) {
					// Synchronized increment, so workers deleting blocks of the same chunk do not
					// lose counts.
					ChunkBlockInfo chunkBlockInfo = UpdateDeletedBlockCountForChunkFile(blockInfo.chunkFileID);
					logger.info("At Perform Object Deletion - Total Block Count::" + chunkBlockInfo.totalBlockToDelete + "::Deleted Block COunt::"
							+ chunkBlockInfo.deletedBlockCount);
					if (chunkBlockInfo.totalBlockToDelete == chunkBlockInfo.deletedBlockCount) {
						String fileName = FlatFileCollection.get(blockInfo.chunkFileID);
						File deletedBlockFlatFile = new File(fileName);
						// The status update, the merged-entry delete and the map removal run only
						// while the flat file still exists on disk.
						if (deletedBlockFlatFile.exists()) {
							logger.info("Gonna delete deleted block flat file details::" + fileName + "::Total Block Count::" + chunkBlockInfo.totalBlockToDelete
									+ "::Deleted Block COunt::" + chunkBlockInfo.deletedBlockCount);
							deletedBlockFlatFile.delete();
							mySQLChunkDB.UpdateStatus(blockInfo.chunkFileID, VacuumInterface.STATUS_BLOCK_CLEANUP_DONE);
							mySQLChunkDB.DeleteMergedChunkEntry(blockInfo.chunkFileID);
							RemoveChunkFileDetailsInMap(blockInfo.chunkFileID);
						}
					}
				}
			}
			logger.info("Block Deletion Thread stopped ::" + Thread.currentThread().getId());
		} catch (Throwable th) {
			logger.error("Exception occured while deleting the blocks " + th);
		}
	}

	/**
	 * Returns true when DeleteFile returns without throwing; the response is only logged.
	 */
	public boolean PerformObjectDeletion(String objectKey) {
		boolean status = false;
		try {
			String response = objStorageWrapperObj.DeleteFile(objectKey);
			logger.info("Response from delete object:::" + response);
			logger.info("Object ::::" + objectKey + " Deleted Successfully");
			status = true;
		} catch (Throwable th) {
			logger.info("Error occured at deletion of object :::::" + objectKey);
		}
		return status;
	}

	/**
	 * The key root is serverName if it is non-empty, else clusterName when clustering is 1, else
	 * storeGridID; VacuumThread.GetS3FileKey then builds the key. SetBuildInfo must run first,
	 * because serverName is dereferenced here.
	 */
	public String GetS3ChunkFileName(String chunkName) {
		String s3LocalCache = "";
		String s3FileKey = "";
		if (repoPathList.size() > 0) {
			Iterator<String> iter = repoPathList.iterator();
			if (iter.hasNext()) {
				s3LocalCache = iter.next();
				if (serverName.length() > 0) {
					s3FileKey = serverName;
				} else if (isClusterEnabled == 1) {
					s3FileKey = clusterName;
				} else {
					s3FileKey = storeGridID;
				}
				s3FileKey = VacuumThread.GetS3FileKey(chunkName, s3FileKey, logger);
			}
		}
		return s3FileKey;
	}

	/**
	 * Interrupts only the deletion workers; the flat-file thread is not in this list.
	 */
	public void StopThread() {
		for (Thread thread : objectDeletionThreads) {
			thread.interrupt();
		}
	}

	/**
	 * Checks every 60 seconds until both queues are empty, then sets both stop flags and calls
	 * stopProcessing on each queue so the loops can end on the flag or on a null dequeue.
	 */
	public void Finalize() {
		while (true) {
			if (this.VacuumFlatFileQueue.isEmpty() && this.VacuumBlockQueue.isEmpty()) {
				break;
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		stopFlatFileProcessThread = true;
		stopBlockDeletionThread = true;
		this.VacuumFlatFileQueue.stopProcessing();
		this.VacuumBlockQueue.stopProcessing();
	}
}
