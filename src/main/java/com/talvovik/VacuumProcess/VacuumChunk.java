/*
 * Compacts one chunk file at a time by copying only the records that the block databases still
 * list into a temporary chunk, noting each record's old and new seek position, and then putting
 * the temporary file in place of the original. GlobalInitialize runs once to open the database
 * wrappers and allocate three large buffers; Initialize then prepares names and connections for
 * each chunk before DoVacuum is called. DoVacuum resumes from the chunk's stored status and falls
 * through three stages: re-serializing kept records window by window, checking the new size and
 * applying the recorded seek position changes, and replacing the files. Every record passes
 * through the shared metaDataInfo object and the blockLength and currentOffset counters, so each
 * record is deserialized and then serialized before the next one is read. GlobalFinalize reports
 * the size of chunks deleted whole and closes the wrappers.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.SGLogger.SGLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.javatuples.Pair;

/**
 * All per-chunk state lives in fields, so one instance handles one chunk at a time, and Initialize
 * must run before each DoVacuum to reset offsets, counters, flags and file names.
 */
public class VacuumChunk implements VacuumInterface
{
	/**
	 * Offsets are byte positions in the chunk file held as int: startOffset and endOffset bound
	 * the region to vacuum, sOff and eOff bound the window held in readBuffer, blkOff is the read
	 * cursor inside readBuffer, and currentOffset is where the next kept record lands in the
	 * temporary chunk. isDup and isDel are the flags of the current query pass, and status is the
	 * stage DoVacuum resumes from and leaves behind.
	 */
	int cFID,isDel, startOffset, endOffset, isDup, sOff, eOff, blockLength,blockMetaDataLength, currentOffset, currentBlockInfoOffset, writePos, blkOff, status, chunkRepoID, sessionID, chunkSizeBefore, chunkSizeAfter, 
	fullyDeletedChunkSize,dbType,DBShardingOnChunkFileAndData,uniqueBlockCount,processedUniqueBlockCount,bufferSizeMask,blockMetaDBType,m_ReplicationStatus;
	int m_iDataSrcMcId;
	/**
	 * MaxExpirationTimeForImmutable is compared with the current time divided by 1000, so it is in
	 * epoch seconds; while the current time is below it, DeleteCopyAndFlatFile sets the immutable
	 * attribute back on Linux. The vac and delVac times are also seconds and go to VacuumReport.
	 */
	long vacStartUT, vacEndUT, delVacStartUT, delVacEndUT,MaxExpirationTimeForImmutable=0;
	/**
	 * Expected size of the temporary chunk: it starts at CHUNK_HEADER_SIZE and grows by the length
	 * of each record deserialized, and the STATUS_VAC_FLATFILE_DONE stage stops unless the file on
	 * disk has exactly this length.
	 */
	long chunkFileValidblocksSize;
	public boolean canUpdateDiskSpace=false;
	public boolean isShrdDskDtlAvail=false;
	public String backupRepoPath = "";
	Timestamp vacStart, vacEnd, delVacStart, delVacEnd;
	/**
	 * changeFlag becomes true once any kept record gets a different seek position; if it stays
	 * false and the temporary chunk is as long as the original, DoVacuum discards the temporary
	 * files instead of swapping them. m_isNewDb is set true by the constructor and gates the table
	 * swap in DeleteCopyAndFlatFile.
	 */
	boolean changeFlag, isDedupe,m_isObjectRepo,m_isImmutableEnabled,m_isNewDb;
	/**
	 * readBuffer holds the current window of the source chunk, writeBuffer collects the rewritten
	 * chunk and blockInfoWriteBuffer the matching block info records; all three are direct buffers
	 * of one capacity, allocated once in AllocateBufferMemory and reused for every chunk.
	 */
	ByteBuffer readBuffer, writeBuffer, blockInfoWriteBuffer,blockData,wrapBuf;

	String dbName, collectionName, chunkName, blockInfoName, tempChunkName,tempBlockInfoName,copyChunkName,  flatFileName, chunkType,mainDBName, seekPosCol, blockInfoCol, blockCksmCol,fullBackupCol,OS,BackupDirCol;
	byte[] writeData, intByte, shortByte, doubleByte, fileGUID,resBytes,cksm,blkData;
	MongoDBWrapper mongoDB;
	MySQLWrapper mySQL,mySQLTransObj;
	
	DBCursor seekPosSet;
	/**
	 * mongoDBNameSet holds the database names whose seek positions are queried; Initialize clears
	 * it and adds the one id string it is given. flatFileUpdateStrings collects comma separated
	 * update records, written to the flat file only when the read stage ends.
	 */
	ArrayList <String> mongoDBNameSet, flatFileUpdateStrings, dedupeDBList, blockInfoList;
	
	RandomAccessFile chunkFileWriteHandle,chunkFileReadHandle,blockInfoWriteHandle;
	FileChannel inChannel, outChannel,blockInfoOutChannel;

	BufferedWriter flatFileWriter;
	BufferedReader flatFileReader;
	ResultSet resultSet;
	MetaDataInfo metaDataInfo;
	
    VacuumInterface.VacuumResult vacuumResult;
	
    /**
     * Decoded fields of the one record currently being copied. A single instance is reused for
     * every record of every chunk, so the processing loops reset cksm, cryptoType and actBlockLen
     * before each read, and each deserialize replaces the byte buffers it holds.
     */
    class MetaDataInfo
	{
    	public int isDup, fullBackupID, incrBackupID, clientGroupID, backupGroupID, versionID,fileGUIDLen, backupPluginType, filAckStatus, StartBlockIndex, indexID, chunkFID, sChunkFID,
		  cksmLen, cryptoType, actBlockLen, blockID, metaDataLen, blockLen, dirNameLen, dirID, delVer, statLen, delFlag, clientDeviceID, bkupStat,totFilesGathered,totFilesProtected,blockCheckSumLen,insrtType,diskNameLen;
		/**
		 * seekPos is the position stored inside the record, srcSeekPos the position the record is
		 * copied from and newSeekPos the position given to it in the temporary chunk; they are
		 * doubles because the record stores positions as 8-byte doubles.
		 */
		public double seekPos, newSeekPos, srcSeekPos,strtTime,endTime;
		public short isValid, newValid;
		ByteBuffer cksm = null, fileGUID = null, reservedBytes = null,dirName,isDelDir,blockCheckSum,statistics,diskName;
		String fGUID=null, chkSm=null,dskName,blkChkSm;
		
		/**
		 * Starts with no block checksum, the same state DeserializeAndUpdateMetaData sets at the
		 * start of each read.
		 */
		public MetaDataInfo()
		{
			blockCheckSumLen=0;
			blockCheckSum=null;
		}
	}
	
	/**
	 * Sizes are in bytes: MAX_BUFFER_SIZE is 524288 × 1000 = 524288000 and MAX_BLOCK_SIZE is
	 * 262144 + 200 = 262344, and the buffer size less MAX_BLOCK_SIZE is the window step, so a
	 * record of up to MAX_BLOCK_SIZE bytes starting just before a window's end still lies inside
	 * the buffer. The four filAckStatus values FILE_START_BLOCK to
	 * WHERE_IT_LEFT_OFF_FILE_START_BLOCK mark records without a checksum section, and the STATUS
	 * values are the stages DoVacuum passes through.
	 */
	final int BLOCK_SIZE = 512*1024,
	MAX_BUFFER_SIZE = BLOCK_SIZE*1000,MAX_BLOCK_SIZE = 256*1024+200,
	 	BUFFER_SIZE_MASK = MAX_BUFFER_SIZE-MAX_BLOCK_SIZE, SIZE_OF_INT = 4,
		SIZE_OF_SHORT = 2, SIZE_OF_DOUBLE = 8, FILE_START_BLOCK = 2,INCOMPLETE_FILE_START_BLOCK = 3,EOF_ACK = 4,WHERE_IT_LEFT_OFF_FILE_START_BLOCK=27,
		VM_MACHINE_DATA_START = -3,VM_MACHINE_DATA_END = -4,
			CHUNK_HEADER_SIZE = 100,STATUS_VACUUM_READY=0,STATUS_VAC_FLATFILE_DONE=3,STATUS_FLATFILE_UPDATE_DONE=4,STATUS_MONGODELETE_DONE=5,STATUS_VACUUM_COMPLETE=6,SIZE_10MB = 10 * 1024 * 1024,BUFFER_SIZE_IMG_BKUP = 110 * 1024 * 1024,BUFFER_SIZE_FILE_BKUP = 15 * 1024 * 1024; 
		
	
	SGLogger log4j;
	
	/**
	 * Records the OS name, which decides whether chattr runs around deletes, and sets m_isNewDb so
	 * the chunk database tables are swapped after a successful file swap.
	 */
	VacuumChunk ()
	{
		OS=System.getProperty("os.name");
		DBShardingOnChunkFileAndData = 0;
		m_isNewDb=true;
	}
	
	/**
	 * Prepares what all chunks of a run share: the two SQL wrappers, the Mongo wrapper, the lists
	 * of dedupe and block info databases, the buffers and the result object. It must run before
	 * Initialize, which uses mySQL, mySQLTransObj, the buffers and backupRepoPath.
	 */
	@Override
	public void GlobalInitialize( String MYSQLDBName, int minDelPer, int repoID, boolean dedupeStatus, int sesID,int tempDBType,SGLogger log4j,String a_strBackupLevelSubLevelName,int a_iDataSrcMcId)
	{
		chunkFileReadHandle = null;
		flatFileWriter = null;
		blkOff=0;
		
		currentOffset=0;
		currentBlockInfoOffset = 0;
		writePos = 0;
		chunkRepoID = repoID;
		isDedupe = dedupeStatus;
		sessionID = sesID;
		dbType=tempDBType;
		fullyDeletedChunkSize = 0;
		intByte = new byte[SIZE_OF_INT];
		shortByte = new byte[SIZE_OF_SHORT];
		doubleByte = new byte[SIZE_OF_DOUBLE];
		resBytes=new byte[SIZE_OF_DOUBLE];
		
		this.log4j=log4j;
		
		mongoDB = new MongoDBWrapper();
		mongoDB.Initialize();
		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(chunkRepoID);
		mySQL.SetSubLevelName(a_strBackupLevelSubLevelName);
		mySQL.SetHostName(a_strBackupLevelSubLevelName);
		mySQL.SetLoggerObject(log4j);
		mySQL.Initialize(MYSQLDBName, minDelPer);
		// Stays 1 when the lookup below fails; the same value is given to mySQLTransObj and kept
		// as blockMetaDBType, which selects the SQLite shard paths in DoVacuum and
		// ProcessFlatFile.
		int Backupdb_type = 1;
		// Any failure in this block is logged. The block metadata type stays 1, and
		// backupRepoPath keeps whatever was assigned before the exception.
		try{
		this.backupRepoPath=mySQL.GetRepoBackupPath(chunkRepoID);
		TreeMap<String,String> bckupClientmap=mySQL.GetBackupAndClientNameUsingRepoID(chunkRepoID);
		// bckupClientmap is a TreeMap, so firstKey is the smallest backup name in sort order and
		// only that backup and its client are used; an empty map throws here and lands in the
		// catch below.
		String bckupName=bckupClientmap.firstKey();
		String clientName=bckupClientmap.get(bckupName);
		Backupdb_type=mySQL.GetCloudConnection(bckupName,clientName);
		mySQL.SetBlockMetaDBType(Backupdb_type);
		// The path is built as base/1/client/backup: base "/data/repo" with client "c1" and backup
		// "b1" becomes "/data/repo/1/c1/b1", and a base already ending in a slash gets no second
		// one.
		if(!backupRepoPath.endsWith("/")){
			backupRepoPath+="/";
		}
		backupRepoPath+="1";
		backupRepoPath+="/";
		backupRepoPath+=clientName;
		backupRepoPath+="/";
		backupRepoPath+=bckupName;
		}catch(Exception e){
			log4j.error("Exception occurred at GlobalInitialize while building the backup repo path", e);
		}
		// A second wrapper with the same repository, block metadata type and names; DoVacuum and
		// DeleteEntireChunkFile run their cleanup transactions on it, while status updates go
		// through mySQL.
		mySQLTransObj = new MySQLWrapper();
		mySQLTransObj.SetRepoID(chunkRepoID);
		mySQLTransObj.SetLoggerObject(log4j);
		mySQLTransObj.SetBlockMetaDBType(Backupdb_type);
		mySQLTransObj.SetHostName(a_strBackupLevelSubLevelName);
		mySQLTransObj.SetSubLevelName(a_strBackupLevelSubLevelName);
		mySQLTransObj.Initialize(MYSQLDBName, minDelPer);

		metaDataInfo = new MetaDataInfo();
		mongoDBNameSet = new ArrayList<>();
		flatFileUpdateStrings = new ArrayList<>();
		dedupeDBList = new ArrayList<>();
		blockInfoList = new ArrayList<>();
		mainDBName = mongoDB.GetMongoDBName();
		seekPosCol = "block_seek_pos";
		blockInfoCol = "block_info";
		blockCksmCol = "block_check_sum";
		fullBackupCol = "full_backup_chunk_details";
		BackupDirCol = "backup_directories_chunk_details";
		
		// contains the mongoDB names & collection names for dedupe reference and block info
		mySQL.GetDedupeDBSAndBlockInfoDBs( repoID, mainDBName, dedupeDBList, blockInfoList ) ;
		
		// The buffer size depends on VacuumThread.pluginType, so that value must be set before
		// GlobalInitialize runs.
		AllocateBufferMemory();
		m_isImmutableEnabled=false;
		this.blockMetaDBType = Backupdb_type;
		m_iDataSrcMcId=a_iDataSrcMcId;
		
		vacuumResult = new VacuumResult();
	}
	
	/**
	 * Resets the per-chunk counters and flags and derives the temporary, block info and flat file
	 * names from cFName; it must follow GlobalInitialize and precede DoVacuum for each chunk. The
	 * offsets are kept as given, and DoVacuum reads the range from startOffset to endOffset.
	 */
	@Override
	public void Initialize( int sOffset, int eOffset, int chunkFID, String cFName, int stat, String mongoIDs,String diskName,int l_DBShardingOnChunkFileAndData,int l_isHostLevelDB)
	{	
		OS=System.getProperty("os.name");
		DBShardingOnChunkFileAndData = l_DBShardingOnChunkFileAndData;
		startOffset = sOffset;
		chunkName = cFName;
		mySQL.CreateChunkDBConnection(cFName);
		status = stat;
		endOffset = eOffset;
		cFID = chunkFID;
		
		writePos = 0;
		changeFlag = false;
		processedUniqueBlockCount=0;
		uniqueBlockCount=0;
		
		// Getting the size before processing the chunk
		File chunk = new File(chunkName);
		chunkSizeBefore = (int) chunk.length();
		chunkSizeAfter = 0;
		
		if(cFName.contains(".sgcf")){
			// Everything from the first ".sgcf" on is replaced: "/r/c7.sgcf" gives
			// "/r/c7.blkinfo". Other chunk types get empty names, which DeleteEntireChunkBlockInfo
			// checks before touching any file.
			blockInfoName=cFName.substring(0, cFName.indexOf(".sgcf") ).concat( ".blkinfo");	
		}
		else{
			blockInfoName="";
			tempBlockInfoName="";
		}
		mySQL.SetSubLevelName(diskName);
		// Both wrappers first get a shared shard connection under backupRepoPath; when sharding on
		// chunk file and data or a host-level database is in use, each is switched to a non-shared
		// connection for diskName.
		mySQL.CreateShardDBConnection(true,backupRepoPath);
		mySQLTransObj.SetSubLevelName(diskName);
		mySQLTransObj.CreateShardDBConnection(true,backupRepoPath);
		if ( (DBShardingOnChunkFileAndData == 1) || (l_isHostLevelDB == 1) )
		{
			boolean SharedDBCon = false;
			mySQL.CreateShardDBConnection(SharedDBCon,backupRepoPath);
			mySQLTransObj.CreateShardDBConnection(SharedDBCon,backupRepoPath);
			log4j.info("Switching DB connection for this sublevel name __vacuumchunk:: "+diskName);
		}
		mongoDB.Reset();

		mongoDBNameSet.clear();
		
		// With status -1 DoVacuum deletes the whole chunk without reading it, so the buffers are
		// not needed and are left as they are.
		if(status!=-1){
			readBuffer.clear();
			writeBuffer.clear();
			blockInfoWriteBuffer.clear();
		}
		else{
			log4j.info("Skipping buffer clear for the entirely deleted chunk :"+cFID);
		}
		
		flatFileUpdateStrings.clear();
				
		// Only the given id string is added, so the loop below leaves dbName equal to mongoIDs,
		// used as is without the prefix GetMongoDBNamesForChunk would add.
		mongoDBNameSet.add( mongoIDs );  
		
		for (String dbn : mongoDBNameSet){
			dbName = dbn;
		}

		boolean chunkFile=false;
		if(chunkName.contains(".sgcf"))
		{
			// Names derived from "/r/c7.sgcf" are "/r/c7_temp.sgcf", "/r/c7_temp.blkinfo" and
			// "/r/c7_flatfile.txt". For the main database the seek position collection is selected
			// and indexed here, before any query of the read stage.
			String tempString = chunkName.substring(0, chunkName.indexOf(".sgcf"));
			tempChunkName = tempString + "_temp.sgcf";
			tempBlockInfoName=tempString + "_temp.blkinfo";
			flatFileName = tempString + "_flatfile.txt";
			chunkType = ".sgcf";
			if(dbType==MySQLWrapper.MYSQL_MAIN_DATABASE){
				mongoDB.SetDBandCollectionName(dbName, seekPosCol);
				mongoDB.AddIndexesToMongoDB();
			}
		}else if(chunkName.contains(".bdm")){
			// .bdm and .fbm chunks have no temporary block info name; each selects its own
			// collection for the main database.
			String tempString = chunkName.substring(0, chunkName.indexOf(".bdm"));
			tempChunkName = tempString + "_temp.bdm";
			flatFileName = tempString + "_flatfile.txt";
			chunkType = ".bdm";
			if(dbType==MySQLWrapper.MYSQL_MAIN_DATABASE){
				mongoDB.SetDBandCollectionName(dbName, BackupDirCol);
				mongoDB.AddIndexesToMongoDB();
			}
	 		}
		else if(chunkName.contains(".fbm")){
					String tempString = chunkName.substring(0, chunkName.indexOf(".fbm"));
					tempChunkName = tempString + "_temp.fbm";
					flatFileName = tempString + "_flatfile.txt";
					chunkType = ".fbm";
					if(dbType==MySQLWrapper.MYSQL_MAIN_DATABASE){
				 			mongoDB.SetDBandCollectionName(dbName, fullBackupCol);
						 	mongoDB.AddIndexesToMongoDB();
					 	}
			 		}
	}
	
	@Override
	public void SetIsObjectRepo(boolean isObjectStorageRepo )
	{
		m_isObjectRepo=isObjectStorageRepo;
	}

	
	/**
	 * Picks one of three sizes from VacuumThread.pluginType and allocates three direct buffers one
	 * byte larger than that size. bufferSizeMask, the window step used by DoVacuum, is the size
	 * less MAX_BLOCK_SIZE: for the 15 MiB size it is 15728640 − 262344 = 15466296. Each read fills
	 * up to size + 1 bytes, so consecutive windows overlap by MAX_BLOCK_SIZE + 1 = 262345 bytes.
	 */
	public void AllocateBufferMemory(){
		int sizeToAllocate=0;
		
		if( VacuumThread.pluginType == 12 || VacuumThread.pluginType == 16 || VacuumThread.pluginType == 14 || VacuumThread.pluginType == 26 || VacuumThread.pluginType == 27 || VacuumThread.pluginType == 28 || VacuumThread.pluginType == 47  || VacuumThread.pluginType == 67)
		{
			sizeToAllocate=BUFFER_SIZE_IMG_BKUP;
		}
		else if( VacuumThread.pluginType == 0  || VacuumThread.pluginType == 15 || VacuumThread.pluginType == 30  || VacuumThread.pluginType == 3 || VacuumThread.pluginType == 6 || VacuumThread.pluginType == 17)
		{
			sizeToAllocate=BUFFER_SIZE_FILE_BKUP;
		}
		else
		{
			sizeToAllocate=MAX_BUFFER_SIZE;
		}
		log4j.info("Going to allocate Buffers :"+sizeToAllocate+ "PluginType :"+VacuumThread.pluginType);
		readBuffer = ByteBuffer.allocateDirect(sizeToAllocate+1);
		writeBuffer = ByteBuffer.allocateDirect(sizeToAllocate+1);
		blockInfoWriteBuffer=ByteBuffer.allocateDirect(sizeToAllocate+1);
		bufferSizeMask=sizeToAllocate-MAX_BLOCK_SIZE;
		log4j.info("Allocated all the buffers with Buffer Mask Size :"+bufferSizeMask);
	}
	
	/**
	 * Starts an empty flat file for the chunk, deleting one left by an earlier run; records are
	 * only written to it by WriteUpdatesToFlatFile at the end of the read stage. An IOException is
	 * logged and leaves flatFileWriter as it was.
	 */
	public void OpenFlatFileForWrite()
	{
		try
		{
			File fFile = new File(flatFileName);
			if(fFile.exists())
			{
				int flatFileSize = (int) fFile.length();
				boolean status = fFile.delete();
				log4j.info("Flatfile going to delete:"+flatFileName+":delete status:"+status+":size:"+flatFileSize);
			}
			FileWriter flatFile = new FileWriter(fFile);
			flatFileWriter = new BufferedWriter(flatFile);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			log4j.error("Exception while opening the flat file for read :"+flatFileName);
		}
	}
	
	/**
	 * Opens the source chunk read-only; ReadChunkData seeks and takes the channel again before
	 * each window is read.
	 */
	public void OpenChunkFileForRead( File chunkFile)
	{
		
		try
		{
			chunkFileReadHandle = new RandomAccessFile(chunkFile, "r");
			inChannel = chunkFileReadHandle.getChannel();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			log4j.error("Exception while opening the chunk file for read :"+chunkFile.getName());
		}
	}
	
	/**
	 * Creates the temporary chunk, and for .sgcf chunks the temporary block info file, deleting
	 * any left by an earlier run so that writes start at offset 0 of an empty file.
	 */
	public void OpenChunkFileToWrite()
	{
		try
		{ 
			
			File tempChunkFile = new File(tempChunkName);
			if(tempChunkFile.exists())
			{
				int tempChunkSize = (int) tempChunkFile.length();
				boolean status = tempChunkFile.delete();
				log4j.info("Temp chunk file going to delete:"+tempChunkName+":delete status:"+status+":size:"+tempChunkSize);
			}
			
			chunkFileWriteHandle = new RandomAccessFile(tempChunkFile, "rw");
			outChannel = chunkFileWriteHandle.getChannel();	
			if(chunkType.equals(".sgcf"))
			{
				File tempBlockInfoFile = new File(tempBlockInfoName);
				if(tempBlockInfoFile.exists())
				{
					int tempBlockInfoSize = (int) tempBlockInfoFile.length();
					boolean status = tempBlockInfoFile.delete();
					log4j.info("Temp chunk file going to delete:"+tempBlockInfoName+":delete status:"+status+":size:"+tempBlockInfoSize);
				}
				blockInfoWriteHandle=new RandomAccessFile(tempBlockInfoFile,"rw");
				blockInfoOutChannel=blockInfoWriteHandle.getChannel();	
				
			}
		} catch (IOException e) {
			e.printStackTrace();
			log4j.error("Exception while opening the chunk file for write :"+tempChunkName);
			}
	}
	
	
	
	/**
	 * Closes and clears each handle that is open and skips those already cleared, so DoVacuum can
	 * call it after the read stage and again before the file swap. Closing a RandomAccessFile also
	 * closes the channel taken from it.
	 */
	@Override
	public void Finalize()
	{
		try 
		{

			System.out.println("Before closing all the handles");
			if ( chunkFileReadHandle != null ) {
				chunkFileReadHandle.close();
				chunkFileReadHandle = null;				
			}
			if ( chunkFileWriteHandle != null ) {
				chunkFileWriteHandle.close();
				chunkFileWriteHandle = null;
			}
			if(blockInfoWriteHandle !=null ){
				blockInfoWriteHandle.close();
				blockInfoWriteHandle=null;
			}
			if ( inChannel != null ) {
				inChannel.close();
				inChannel = null;
			}
			if(flatFileWriter!=null){
				flatFileWriter.close();
				flatFileWriter=null;
			}
			System.out.println("Closed all the handles");
			} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the live non-duplicate records of the current window: for each seek position returned
	 * by the query it decodes the record from readBuffer, writes it at currentOffset through
	 * SerializeAndCreateNewBlock and queues a type 1 flat file record. The query goes to Mongo for
	 * the main database and to mySQL otherwise, and counts and timings accumulate into
	 * vacuumResult.
	 */
	public void ProcessUniqueBlocks()
	{
		log4j.info("entering process unique blocks");
		ArrayList<Double> SeekPosList = new ArrayList<> ();
		SeekPosList.clear();
		isDup = 0;
		isDel = 0;
		Iterator<Double> itr=null;
		for(String dbName:mongoDBNameSet){

    		long st = System.currentTimeMillis();
    		if (dbType == mySQL.MYSQL_MAIN_DATABASE) {
    			mongoDB.SetDBandCollectionName(dbName, seekPosCol);
    			SeekPosList = mongoDB.getSeekPosSet(cFID, sOff, eOff, isDel,isDup);
    		} else {
    			SeekPosList = mySQL.GetSeekPosSet(cFID, sOff, eOff, isDel,
    					isDup);
    			log4j.info("before entering seek pos set");
    		}
    		
    		itr = SeekPosList.iterator();

    		long et = System.currentTimeMillis();
    		vacuumResult.queryTime += (et-st);

    		// The counts are reset for each database name and each window, so the check in
    		// DoVacuum sees only the counts left by the last pass.
    		uniqueBlockCount=SeekPosList.size();
    		processedUniqueBlockCount=0;

    		while (itr.hasNext())
    		{
    			metaDataInfo.cksm=null;
    			metaDataInfo.cryptoType=0;
    			metaDataInfo.actBlockLen=0;
    			
    			double seekPos = itr.next();
    			

    			blockLength = 0;
    			blockMetaDataLength=0;
    			isShrdDskDtlAvail=false;

    			long t1 = System.currentTimeMillis();
    			boolean status = DeserializeAndUpdateMetaData(seekPos);
    			long t2 = System.currentTimeMillis();
    			vacuumResult.serializeAndDeserializeTime += (t2-t1);

    			if (status == true)
    			{

    				 // Every copied record is marked valid in the new file, whatever isValid it
    				 // had.
    				 metaDataInfo.newValid = 1;

    				long t3 = System.currentTimeMillis();
    				status = SerializeAndCreateNewBlock();
    				long t4 = System.currentTimeMillis();
    				vacuumResult.serializeAndDeserializeTime += (t4-t3);
    				UpdateBlockSeekPosToFlatFile();

    				processedUniqueBlockCount++;
    			}
    			else
    			{
    				log4j.error("Error while deserializing data from cFID:"+cFID+" :in offset :"+seekPos);
    			}
    		}
    		vacuumResult.diskBlockCountProcessed += mySQL.GetTotalBlockCount(chunkName, cFID);
    		vacuumResult.diskBlockCountRetained +=  processedUniqueBlockCount ;
		}
		// With dedupe, deleted records of the window are decoded only so that their length is
		// taken back out of chunkFileValidblocksSize; nothing is written for them. isDel stays 1
		// until ProcessDuplicateBlocks sets it back to 0.
		isDel = 1;
		SeekPosList.clear();
		if(isDedupe)
		{
			for(String dbName:mongoDBNameSet){
				mongoDB.SetDBandCollectionName(dbName, seekPosCol);
			 	SeekPosList = mongoDB.getSeekPosSet(cFID, sOff, eOff, isDel,isDup);

		        itr = SeekPosList.iterator();
				double seekPos = 0;
				while(itr.hasNext())
				{
					metaDataInfo.cksm = null;
					seekPos = itr.next();
					blockLength = 0;
					if(DeserializeAndUpdateMetaData(seekPos))
						chunkFileValidblocksSize -= blockLength;
				}	
			}
		}
	}
	
	/**
	 * Copies the records queried with isDup 1, always from Mongo whatever dbType is, and queues a
	 * type 1 flat file record for each. Because the pass flag isDup is 1,
	 * DeserializeAndUpdateMetaData reads no validity flag, block checksum, disk details or block
	 * data for these records.
	 */
	public void ProcessDuplicateBlocks()
	{
		double seekPos = 0;
		boolean status = false;
		ArrayList<Double> SeekPosList = new ArrayList<> ();
		SeekPosList.clear();
		isDup = 1;
		isDel = 0;
		Iterator<Double> itr=null;
		for(String dbName:mongoDBNameSet){
			mongoDB.SetDBandCollectionName(dbName, seekPosCol);
			isDup = 1;
			SeekPosList = mongoDB.getSeekPosSet(cFID, sOff, eOff, isDel,isDup);
			itr = SeekPosList.iterator();
			seekPos=0;
			while(itr.hasNext())
			{
				metaDataInfo.cksm = null; 
				seekPos = itr.next();
				blockLength = 0;

				status = DeserializeAndUpdateMetaData(seekPos);

				if(status == true)
				{
					status = SerializeAndCreateNewBlock();
					UpdateBlockSeekPosToFlatFile();
				}
			}
		}
	}
	
	/**
	 * Decodes the record at seekPos from readBuffer into metaDataInfo and adds its size to
	 * blockLength and chunkFileValidblocksSize. Every field is little-endian and read at an
	 * absolute position, blkOff, which starts at seekPos − sOff and moves past each field. It
	 * returns false when the metadata or block data would run past the buffer, and throws
	 * IllegalArgumentException when a GUID, checksum or block length is negative or above 10 MiB
	 * (10485760).
	 */
	public boolean DeserializeAndUpdateMetaData(double seekPos) {
		
			int metaDataPosition = 0;
			// seekPos is a chunk file offset and sOff is where readBuffer starts in the file, so a
			// record at 15466396 in a window starting at 15466296 begins at buffer index 100.
			blkOff = (int) seekPos - sOff;
			metaDataInfo.chkSm = "";
			metaDataInfo.blkChkSm = "";
			metaDataInfo.blockCheckSumLen = 0;
			// ReadChunkData leaves the position at the count of bytes read; when that reached the
			// limit the buffer is flipped, and either way every read below sets the position
			// itself.
			if(readBuffer.position() == readBuffer.limit())
				readBuffer.flip();
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.metaDataLen = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			// metaDataPosition counts bytes consumed from the record start, including this 4-byte
			// length prefix, and decides below whether a block checksum follows.
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			// blockLength ends as 4 + metaDataLen + 4 + blockLen, the bytes
			// SerializeAndCreateNewBlock writes and currentOffset advances by; blockMetaDataLength
			// keeps just the first two terms.
			blockLength = blockLength + SIZE_OF_INT;
			blockLength = blockLength + metaDataInfo.metaDataLen;
			blockMetaDataLength = blockMetaDataLength + SIZE_OF_INT;
			blockMetaDataLength = blockMetaDataLength + metaDataInfo.metaDataLen;
			
			// Stops before reading further fields when the declared metadata would run past the
			// buffer; blockLength already includes it but chunkFileValidblocksSize does not, and
			// the caller logs the failure.
			if (blkOff + metaDataInfo.metaDataLen > readBuffer.limit()  )
				return false;
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.isDup = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.fullBackupID = wrapBuf.getInt(); 
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
				
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.incrBackupID = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.clientGroupID = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.backupGroupID = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.versionID = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.fileGUIDLen = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			if(metaDataInfo.fileGUID != null)
				metaDataInfo.fileGUID.clear();
			
			if(metaDataInfo.fileGUIDLen<0 || metaDataInfo.fileGUIDLen > SIZE_10MB)
			{
				System.out.println("Deserialize failing "+" fileGUIDLen = "+metaDataInfo.fileGUIDLen + ":"+seekPos + ":");
				throw new IllegalArgumentException ("fileGUIDLen must be greater than zero or less than 10 MB, fileGUIDLen is:: "+metaDataInfo.fileGUIDLen + ":"+seekPos + ":");
			}
			
			// fGUID keeps the GUID as one char per byte. The get below moves the wrapped buffer's
			// position to its end, which is why SerializeAndCreateNewBlock flips it before
			// writing.
			metaDataInfo.fileGUID = ByteBuffer.allocate(metaDataInfo.fileGUIDLen);
			byte[] fileGUID = new byte[metaDataInfo.fileGUIDLen];
			readBuffer.position(blkOff);
			readBuffer.get(fileGUID);
			metaDataInfo.fGUID = "";
			for(int i = 0; i < metaDataInfo.fileGUIDLen ; i++){
				metaDataInfo.fGUID += (char) fileGUID[i];				
			}
			metaDataInfo.fileGUID = ByteBuffer.wrap(fileGUID);
			metaDataInfo.fileGUID.get(fileGUID);
			
			blkOff = blkOff + metaDataInfo.fileGUIDLen;
			metaDataPosition = metaDataPosition+metaDataInfo.fileGUIDLen;
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.backupPluginType = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.filAckStatus = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.StartBlockIndex = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();

			readBuffer.position(blkOff);
			readBuffer.get(intByte);
			wrapBuf = ByteBuffer.wrap(intByte);
			wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
			metaDataInfo.indexID = wrapBuf.getInt();
			blkOff = blkOff + SIZE_OF_INT;
			metaDataPosition = metaDataPosition + SIZE_OF_INT;
			wrapBuf.clear();
			
			if(metaDataInfo.reservedBytes != null)
				metaDataInfo.reservedBytes.clear();
			// Eight bytes copied unchanged, so the rewritten record keeps the same layout.
			metaDataInfo.reservedBytes = ByteBuffer.allocate(SIZE_OF_DOUBLE); //Reserved for Future use
			byte[] resBytes = new byte[SIZE_OF_DOUBLE];
			readBuffer.position(blkOff);
			readBuffer.get(resBytes);
			metaDataInfo.reservedBytes = ByteBuffer.wrap(resBytes);
			blkOff = blkOff + SIZE_OF_DOUBLE;
			metaDataPosition = metaDataPosition + SIZE_OF_DOUBLE;
			
			 // For record isDup 0 the 4-byte id and 8-byte position go to chunkFID and seekPos,
			 // and srcSeekPos copies seekPos; otherwise they go to sChunkFID and srcSeekPos.
			 // Either way UpdateBlockSeekPosToFlatFile later pairs srcSeekPos with the new
			 // position.
			 if (metaDataInfo.isDup == 0)
			{
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.chunkFID = wrapBuf.getInt();
				blkOff = blkOff + SIZE_OF_INT;
				metaDataPosition = metaDataPosition + SIZE_OF_INT;
				wrapBuf.clear();

				readBuffer.position(blkOff);
				readBuffer.get(doubleByte);
				wrapBuf = ByteBuffer.wrap(doubleByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.seekPos = wrapBuf.getDouble();
				metaDataInfo.srcSeekPos = metaDataInfo.seekPos;
				blkOff = blkOff + SIZE_OF_DOUBLE;
				metaDataPosition = metaDataPosition + SIZE_OF_DOUBLE;
				wrapBuf.clear();
			}
			 else
			 {
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.sChunkFID = wrapBuf.getInt();
				blkOff = blkOff + SIZE_OF_INT;
				metaDataPosition = metaDataPosition + SIZE_OF_INT;
				wrapBuf.clear();
				
				readBuffer.position(blkOff);
				readBuffer.get(doubleByte);
				wrapBuf = ByteBuffer.wrap(doubleByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.srcSeekPos = wrapBuf.getDouble();
				blkOff = blkOff + SIZE_OF_DOUBLE;
				metaDataPosition = metaDataPosition + SIZE_OF_DOUBLE;
				wrapBuf.clear();
			 }
			
			// Records with one of these four filAckStatus values have no checksum section and take
			// their blockID from StartBlockIndex; SerializeAndCreateNewBlock skips the same
			// section for them.
			if ((metaDataInfo.filAckStatus == FILE_START_BLOCK) || (metaDataInfo.filAckStatus == INCOMPLETE_FILE_START_BLOCK) || (metaDataInfo.filAckStatus == EOF_ACK) ||  (metaDataInfo.filAckStatus == WHERE_IT_LEFT_OFF_FILE_START_BLOCK))
			{
				metaDataInfo.blockID = metaDataInfo.StartBlockIndex;
			}
			else
			{
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.cksmLen = wrapBuf.getInt();
				blkOff = blkOff + SIZE_OF_INT;
				metaDataPosition = metaDataPosition + SIZE_OF_INT;
				wrapBuf.clear();
				
				if(metaDataInfo.cksm != null)
					metaDataInfo.cksm.clear();
				
				if(metaDataInfo.cksmLen<0 || metaDataInfo.cksmLen > SIZE_10MB)
				{
					System.out.println("Deserialize failing "+" cksmLen = "+metaDataInfo.cksmLen + ":"+seekPos + ":");
					throw new IllegalArgumentException ("cksmLen must be greater than zero or less than 10 MB, cksmLen is:: "+metaDataInfo.cksmLen + ":"+seekPos + ":");
				}
				
				metaDataInfo.cksm = ByteBuffer.allocate(metaDataInfo.cksmLen);
				
				byte[] cksm = new byte[metaDataInfo.cksmLen];
				readBuffer.position(blkOff);
				readBuffer.get(cksm);
				
				for(int i = 0 ; i < metaDataInfo.cksmLen; i++ )
				{
					metaDataInfo.chkSm += (char) cksm[i];
				}
				
				metaDataInfo.cksm = ByteBuffer.wrap(cksm);
				
				blkOff = blkOff + metaDataInfo.cksmLen;
				metaDataPosition = metaDataPosition + metaDataInfo.cksmLen;
				
				// Only records with isDup 0 carry cryptoType and actBlockLen; for the others the
				// zero values set by the calling loop remain.
				if (metaDataInfo.isDup == 0)
				{	
					readBuffer.position(blkOff);
					readBuffer.get(intByte);
					wrapBuf = ByteBuffer.wrap(intByte);
					wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
					metaDataInfo.cryptoType = wrapBuf.getInt();
					blkOff = blkOff + SIZE_OF_INT;
					metaDataPosition = metaDataPosition + SIZE_OF_INT;
					wrapBuf.clear();
					
					readBuffer.position(blkOff);
					readBuffer.get(intByte);
					wrapBuf = ByteBuffer.wrap(intByte);
					wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
					metaDataInfo.actBlockLen = wrapBuf.getInt();
					blkOff = blkOff + SIZE_OF_INT;
					metaDataPosition = metaDataPosition + SIZE_OF_INT;
					wrapBuf.clear();
				}
				
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.blockID = wrapBuf.getInt();
				blkOff = blkOff + SIZE_OF_INT;
				metaDataPosition = metaDataPosition + SIZE_OF_INT;
				wrapBuf.clear();
			}
			
			// This test uses the pass flag isDup set by the calling loop, not the record's own
			// metaDataInfo.isDup; on the duplicate pass the decoded record ends after blockID.
			if (isDup == 0)
			{
				readBuffer.position(blkOff);
				readBuffer.get(shortByte);
				wrapBuf = ByteBuffer.wrap(shortByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.isValid = wrapBuf.getShort();
				blkOff = blkOff + SIZE_OF_SHORT;
				metaDataPosition = metaDataPosition + SIZE_OF_SHORT;
				wrapBuf.clear();

				// block checksum is present only when the metadata has room for it
				if(metaDataInfo.metaDataLen > (metaDataPosition + 4)){
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				metaDataInfo.blockCheckSumLen = wrapBuf.getInt();	
				blkOff = blkOff + SIZE_OF_INT;
				wrapBuf.clear();
				
				if(metaDataInfo.blockCheckSum != null)
					metaDataInfo.blockCheckSum.clear();
				
				metaDataInfo.blockCheckSum = ByteBuffer.allocate(metaDataInfo.blockCheckSumLen);
				byte[] cksm = new byte[metaDataInfo.blockCheckSumLen];
				readBuffer.position(blkOff);
				readBuffer.get(cksm);
				metaDataInfo.blockCheckSum = ByteBuffer.wrap(cksm);
				
				for(int i = 0 ; i < metaDataInfo.blockCheckSumLen; i++ ){
					metaDataInfo.blkChkSm += (char) cksm[i];
				}
				
				blkOff = blkOff + metaDataInfo.blockCheckSumLen;
				}
				
				// shared disk details follow when metadata is still not fully consumed
				if(metaDataInfo.metaDataLen > (blkOff-4 - ((int) seekPos - sOff))){
					isShrdDskDtlAvail = true;
					
					readBuffer.position(blkOff);
					readBuffer.get(intByte);
					wrapBuf = ByteBuffer.wrap(intByte);
					wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
					metaDataInfo.diskNameLen = wrapBuf.getInt();	
					blkOff = blkOff + SIZE_OF_INT;
					wrapBuf.clear();
					
					if(metaDataInfo.diskName != null)
						metaDataInfo.diskName.clear();
					
					if(metaDataInfo.diskNameLen>0 ){
						metaDataInfo.diskName = ByteBuffer.allocate(metaDataInfo.diskNameLen);
					byte[] dskNme = new byte[metaDataInfo.diskNameLen];
					readBuffer.position(blkOff);
					readBuffer.get(dskNme);
					
					metaDataInfo.dskName = "";
					for(int i = 0 ; i < metaDataInfo.diskNameLen; i++ ){
						metaDataInfo.dskName += (char) dskNme[i];
					}
					metaDataInfo.diskName = ByteBuffer.wrap(dskNme);
					
					blkOff = blkOff + metaDataInfo.diskNameLen;
					}
					}
				
				readBuffer.position(blkOff);
				readBuffer.get(intByte);
				wrapBuf = ByteBuffer.wrap(intByte);
				wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
				// The block data length follows the metadata; blockLength adds this 4-byte field
				// here and the data length further down.
				metaDataInfo.blockLen = wrapBuf.getInt();
				blkOff = blkOff + SIZE_OF_INT;
				wrapBuf.clear();
				blockLength = blockLength + SIZE_OF_INT;
				
				// The position is just past the length field here, so this refuses block data that
				// would end beyond the buffer's capacity.
				if(readBuffer.position() + metaDataInfo.blockLen > readBuffer.capacity()){
					return false;
				}
				
				if(blockData != null)
					blockData.clear();
				
				if(metaDataInfo.blockLen<0 || metaDataInfo.blockLen > SIZE_10MB){
					System.out.println("Deserialize failing "+" blockLen = "+metaDataInfo.blockLen + ":"+seekPos + ":");
					throw new IllegalArgumentException ("blockLen must be greater than zero or less than 10 MB, blockLen is::"+metaDataInfo.blockLen + ":"+seekPos + ":" );
				}
				
				// blockData is replaced for each record and holds the payload
				// SerializeAndCreateNewBlock copies into the temporary chunk.
				blockData = ByteBuffer.allocate(metaDataInfo.blockLen);
					byte[] blkData = new byte[metaDataInfo.blockLen];
					readBuffer.position(blkOff);
					readBuffer.get(blkData);
					blockData = ByteBuffer.wrap(blkData);
					blkOff = blkOff + metaDataInfo.blockLen;
							
				blockLength = blockLength + metaDataInfo.blockLen;
			}
			
			// This counts every block deserialized; deleted blocks read for dedupe take theirs off
			// again, since they are not serialized.
			chunkFileValidblocksSize=chunkFileValidblocksSize+blockLength;
			
			return true;
	}

	/**
	 * The same copy loop as ProcessUniqueBlocks for SQLite databases, but instead of queuing flat
	 * file records it inserts each kept record, with its new seek position and file version id,
	 * into the chunk database created by CreateNewChunkDBConnAndTable in DoVacuum.
	 */
	public void ProcessUniqueBlocksAndInsertInChunkMetaData()
	{
		log4j.info("entering process unique blocks");
		ArrayList <Pair <Double,Integer>> SeekPosList = new ArrayList<> ();
		SeekPosList.clear();
		isDup = 0;
		isDel = 0;
		Iterator<Pair<Double,Integer>> itr=null;
		for(String dbName:mongoDBNameSet){
			 long st=System.currentTimeMillis();
			// The query runs only for a SQLite main or shard database, the same condition under
			// which DoVacuum calls this method.
			if(dbType==mySQL.SQLITE_MAIN_DATABASE || blockMetaDBType==MySQLWrapper.SQLITE_SHARD_DATABASE){
				SeekPosList = mySQL.GetSeekPosSetWithFileVersionID(cFID, sOff, eOff, isDel,
						isDup);
				log4j.info("before entering seek pos set");
			}
			
			itr = SeekPosList.iterator();
			 long et=System.currentTimeMillis();

			 vacuumResult.queryTime =vacuumResult.queryTime + (et-st);

			 uniqueBlockCount=0;
			 uniqueBlockCount=SeekPosList.size();
			 processedUniqueBlockCount=0;

			double seekPos = 0;
			boolean status = false;
			int l_iFileVersionID=0;

			while (itr.hasNext())
			{
				metaDataInfo.cksm=null;
				metaDataInfo.cryptoType=0;
				metaDataInfo.actBlockLen=0;

				Pair<Double,Integer> pair = itr.next ();
				seekPos = pair.getValue0();
				l_iFileVersionID=pair.getValue1();
				
				blockLength = 0;
				blockMetaDataLength=0;
				isShrdDskDtlAvail=false;

				long t1 = System.currentTimeMillis();
				status = DeserializeAndUpdateMetaData(seekPos);
				long t2 = System.currentTimeMillis();
				vacuumResult.serializeAndDeserializeTime =vacuumResult.serializeAndDeserializeTime + (t2-t1);

				if (status == true)
				{

					 metaDataInfo.newValid = 1;

					long t3 = System.currentTimeMillis();
					status = SerializeAndCreateNewBlock();
					long t4 = System.currentTimeMillis();
					vacuumResult.serializeAndDeserializeTime =vacuumResult.serializeAndDeserializeTime + (t4-t3);
					Integer l_iBlockID = metaDataInfo.blockID;
					String chkSm = metaDataInfo.blkChkSm;
					// For backupPluginType 0 the stored block id is StartBlockIndex and no block
					// checksum is passed.
					if( metaDataInfo.backupPluginType == 0 )
					{
						l_iBlockID = metaDataInfo.StartBlockIndex;
						chkSm = "";
					}
					mySQL.InsertValidBlocksToNewDB(cFID, l_iBlockID,
							metaDataInfo.newSeekPos, metaDataInfo.blockLen,metaDataInfo.metaDataLen,
							metaDataInfo.cryptoType, metaDataInfo.actBlockLen,
							l_iFileVersionID,chkSm);

					

					processedUniqueBlockCount++;
				}
				else
				{
					log4j.error("Error while deserializing data from cFID:"+cFID+" :in offset :"+seekPos);
				}
			}
			vacuumResult.diskBlockCountProcessed += mySQL.GetTotalBlockCount(chunkName, cFID);
			vacuumResult.diskBlockCountRetained +=  processedUniqueBlockCount  ;
		}
	}
	
	/**
	 * Writes the record held in metaDataInfo into writeBuffer in the order
	 * DeserializeAndUpdateMetaData read it, with newSeekPos in place of the stored seek position,
	 * and writes the same metadata to blockInfoWriteBuffer. Block data goes into the block info
	 * buffer only for marker and VM records. Both buffers are set little-endian to match the
	 * reader.
	 */
	public boolean SerializeAndCreateNewBlock()
	{

		writeBuffer.order( ByteOrder.LITTLE_ENDIAN);
		blockInfoWriteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// currentOffset counts the header and every earlier record, so it is the file offset this
		// record will have once the buffer is written: after the 100-byte header and one 900-byte
		// record, the next record gets 1000.
		metaDataInfo.newSeekPos = currentOffset;

		// flush the write buffer to the temp chunk file when this block would not fit
		if(writeBuffer.position()+blockLength > writeBuffer.capacity())
		{
			System.out.println("Inside write capacity filled");
			WriteTheBufferToFile();
		}	
		// blockLength was set by the preceding deserialize, so after a flush the whole record fits
		// in the empty buffer; blockInfoWriteBuffer receives no more bytes than writeBuffer for
		// the same records and is flushed at the same moment.
		writeBuffer.putInt(metaDataInfo.metaDataLen);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.metaDataLen);
		
		writeBuffer.putInt(metaDataInfo.isDup);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.isDup);
		
		writeBuffer.putInt(metaDataInfo.fullBackupID);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.fullBackupID);
		
		writeBuffer.putInt(metaDataInfo.incrBackupID);

		blockInfoWriteBuffer.putInt(metaDataInfo.incrBackupID);
		
		writeBuffer.putInt(metaDataInfo.clientGroupID);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.clientGroupID);
			
		writeBuffer.putInt(metaDataInfo.backupGroupID);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.backupGroupID);
		
		writeBuffer.putInt(metaDataInfo.versionID);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.versionID);
		 
		writeBuffer.putInt(metaDataInfo.fileGUIDLen);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.fileGUIDLen); 
		
		// The reader left fileGUID's position at its end, so flip exposes all GUID bytes; the
		// first put consumes them and the second flip exposes them again for the block info
		// buffer. cksm, blockCheckSum and diskName below follow the same put, flip, put order.
		metaDataInfo.fileGUID.flip();
		
		writeBuffer.put(metaDataInfo.fileGUID);
		
		metaDataInfo.fileGUID.flip();
		
		blockInfoWriteBuffer.put(metaDataInfo.fileGUID);
		
		writeBuffer.putInt(metaDataInfo.backupPluginType);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.backupPluginType);
		
		writeBuffer.putInt(metaDataInfo.filAckStatus);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.filAckStatus);
		
		writeBuffer.putInt(metaDataInfo.StartBlockIndex);
		
		blockInfoWriteBuffer.putInt(metaDataInfo.StartBlockIndex); 
		
		writeBuffer.putInt(metaDataInfo.indexID);

		blockInfoWriteBuffer.putInt(metaDataInfo.indexID);
		
		// reservedBytes was wrapped with position 0, so it is written before it is flipped for the
		// block info buffer.
		writeBuffer.put(metaDataInfo.reservedBytes);
		metaDataInfo.reservedBytes.flip();
		
		blockInfoWriteBuffer.put(metaDataInfo.reservedBytes);
		
		if(metaDataInfo.isDup == 0)
		{
			writeBuffer.putInt(metaDataInfo.chunkFID); //4 bytes
			
			blockInfoWriteBuffer.putInt(metaDataInfo.chunkFID);
			
			// Both branches write newSeekPos, so a record with isDup non-zero holds its new
			// position in the slot where the source held srcSeekPos.
			writeBuffer.putDouble(metaDataInfo.newSeekPos); // 8 bytes
			
			blockInfoWriteBuffer.putDouble(metaDataInfo.newSeekPos);
		}
		else
		{
			writeBuffer.putInt(metaDataInfo.sChunkFID); //4 bytes
			
			blockInfoWriteBuffer.putInt(metaDataInfo.sChunkFID);
			
			writeBuffer.putDouble(metaDataInfo.newSeekPos); // 8 bytes
			
			blockInfoWriteBuffer.putDouble(metaDataInfo.newSeekPos);
		}
		
		if ((metaDataInfo.filAckStatus == FILE_START_BLOCK) || (metaDataInfo.filAckStatus == INCOMPLETE_FILE_START_BLOCK) || (metaDataInfo.filAckStatus == EOF_ACK)||  (metaDataInfo.filAckStatus == WHERE_IT_LEFT_OFF_FILE_START_BLOCK))
		{
			// do nothing
		}
		else
		{
			writeBuffer.putInt(metaDataInfo.cksmLen); // 4 bytes
			
			blockInfoWriteBuffer.putInt(metaDataInfo.cksmLen); //4 bytes
			
			writeBuffer.put(metaDataInfo.cksm);
			
			metaDataInfo.cksm.flip();
			
			blockInfoWriteBuffer.put(metaDataInfo.cksm);
			
			if (metaDataInfo.isDup == 0)
			{
				writeBuffer.putInt(metaDataInfo.cryptoType);
				
				blockInfoWriteBuffer.putInt(metaDataInfo.cryptoType);
				
				writeBuffer.putInt(metaDataInfo.actBlockLen);
				
				blockInfoWriteBuffer.putInt(metaDataInfo.actBlockLen);
			}

			writeBuffer.putInt(metaDataInfo.blockID); // 4 bytes
			
			blockInfoWriteBuffer.putInt(metaDataInfo.blockID);
		}

		// Validity, the optional block checksum, the optional disk details and the block data are
		// written only for records with isDup 0, mirroring the optional sections the reader found.
		if(metaDataInfo.isDup == 0)
		{
			writeBuffer.putShort(metaDataInfo.newValid);
			
			blockInfoWriteBuffer.putShort(metaDataInfo.newValid);
			
			// blockCheckSumLen is 0 when the reader found no checksum, and then nothing is
			// written, so such records keep their shorter metadata.
			if(metaDataInfo.blockCheckSumLen > 0){
				
				writeBuffer.putInt(metaDataInfo.blockCheckSumLen);
				
				blockInfoWriteBuffer.putInt(metaDataInfo.blockCheckSumLen);
			
			writeBuffer.put(metaDataInfo.blockCheckSum);
			
			metaDataInfo.blockCheckSum.flip();
			
			blockInfoWriteBuffer.put(metaDataInfo.blockCheckSum);
			}
			if(isShrdDskDtlAvail){
				writeBuffer.putInt(metaDataInfo.diskNameLen);
				
				blockInfoWriteBuffer.putInt(metaDataInfo.diskNameLen);
				if(metaDataInfo.diskNameLen > 0 ){
				writeBuffer.put(metaDataInfo.diskName);
				
				metaDataInfo.diskName.flip();
				
				blockInfoWriteBuffer.put(metaDataInfo.diskName);
				}
			}
			
			{
				// block data is kept in the block info file only for file marker and VM data blocks
				if(metaDataInfo.filAckStatus == FILE_START_BLOCK || metaDataInfo.filAckStatus == INCOMPLETE_FILE_START_BLOCK || metaDataInfo.filAckStatus == EOF_ACK || metaDataInfo.filAckStatus == WHERE_IT_LEFT_OFF_FILE_START_BLOCK || metaDataInfo.filAckStatus == VM_MACHINE_DATA_START || metaDataInfo.filAckStatus == VM_MACHINE_DATA_END)
				{
					// blockData goes to the block info buffer first and is flipped afterwards,
					// because the put moves its position to the end; writeBuffer then receives the
					// same bytes.
					blockInfoWriteBuffer.putInt(metaDataInfo.blockLen);
					blockInfoWriteBuffer.put(blockData);
					blockData.flip();
				}
				
				writeBuffer.putInt(metaDataInfo.blockLen);
				
				writeBuffer.put(blockData);
			}
		}
		// currentBlockInfoOffset adds 4 + metaDataLen per record and is only printed; the block
		// info file also holds any block data copied above.
		currentOffset = currentOffset + blockLength;
		currentBlockInfoOffset+=4;
		currentBlockInfoOffset+=metaDataInfo.metaDataLen;
		return true;
	}

	
	/**
	 * Appends what writeBuffer holds to the temporary chunk and, for .sgcf, what
	 * blockInfoWriteBuffer holds to the temporary block info file, then clears both so filling
	 * starts again at position 0. An IOException becomes a RuntimeException, which DoVacuum's read
	 * stage does not catch.
	 */
	public void WriteTheBufferToFile()
	{
		long st = System.currentTimeMillis();
		try
		{
			writeBuffer.flip();
			int bytes = outChannel.write(writeBuffer);
			vacuumResult.totalWrittenBytes += bytes ;
			vacuumResult.totalWriteCount++;
			writeBuffer.clear();
			if(chunkType.equals(".sgcf"))
			{
				System.out.println("Writing Block Info :"+blockInfoWriteBuffer.position());
				System.out.println("CurrentBlockInfoOffset :"+currentBlockInfoOffset);
				blockInfoWriteBuffer.flip();
				int blkinfoBytesWritten=blockInfoOutChannel.write(blockInfoWriteBuffer);
				vacuumResult.totalBlkInfoWrittenBytes += blkinfoBytesWritten ;
				blockInfoWriteBuffer.clear();	
			}
		} 
		catch (IOException ex) 
		{
			String error = "Error while writing data into cFID:"+cFID+":error:"+ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
		long et = System.currentTimeMillis();
		vacuumResult.writeTime += (et-st);
	}
	
	/**
	 * Only the main database uses Mongo bulk operations; for other types this does nothing, since
	 * their updates run through mySQLTransObj.
	 */
	public void DoFlatFileUpdates()
	{
		if( dbType == MySQLWrapper.MYSQL_MAIN_DATABASE )
		{
			mongoDB.ExecuteBulkOperations();
		}
	}
	
	
	
	// collects the mongoDB names for this chunk from a comma separated id list
	public void GetMongoDBNamesForChunk(String mongoIDStr)
	{
		// Example: "0,3,7" adds mainDBName + "_3" and mainDBName + "_7"; ids of 0 or less are
		// skipped, and a token that is not an integer throws NumberFormatException.
		StringTokenizer mongoIDStrings = new StringTokenizer(mongoIDStr, ",");
		while(mongoIDStrings.hasMoreElements())
		{
			String tempStr = mongoIDStrings.nextToken();
			if(Integer.parseInt(tempStr)>0){
				String tempMongoDBNameStr = mainDBName + "_" + tempStr;
				mongoDBNameSet.add(tempMongoDBNameStr);
			}
		}
	}
	
	/**
	 * Copy loop for .bdm and .fbm chunks: the Mongo cursor yields documents whose "sPos" field is
	 * the seek position, and each record is decoded, re-serialized at currentOffset and queued as
	 * a type 4 flat file record.
	 */
	public void ProcessBlocks()
	{
		isDel=0;
		if(chunkType.equals(".bdm")){
			for(String dbName:mongoDBNameSet){
				mongoDB.SetDBandCollectionName(dbName, BackupDirCol);
				seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID, sOff, eOff, isDel);
				while(seekPosSet.hasNext())
				{
					metaDataInfo.cksm = null;
					DBObject doc = seekPosSet.next();
					double seekPos = (double) doc.get("sPos");
					blockLength = 0;
					boolean status = DeserializeBDMAndUpdateMetaData(seekPos);
					if(status == true)
					{
						SerializeBDMAndCopyToTempChunk();
						UpdateBDMSeekPos();
					}
				}
			}
		}else if(chunkType.equals(".fbm")){
				for(String dbName:mongoDBNameSet){
					mongoDB.SetDBandCollectionName(dbName, fullBackupCol);
					seekPosSet = mongoDB.getSeekPosSetFBMBDM(cFID, sOff, eOff, isDel);
					while(seekPosSet.hasNext())
					{
						
						metaDataInfo.cksm = null;
						DBObject doc = seekPosSet.next();
						double seekPos = (double) doc.get("sPos");
						blockLength = 0;
						boolean status = DeserializeFBMAndUpdateMetaData(seekPos);
						if(status == true)
						{
							SerializeFBMAndCopyToTempChunk();
							UpdateFBMSeekPos();
						}
					}
				}
		}
	}

	// reads one ".fbm" record at the given seek position
	public boolean DeserializeFBMAndUpdateMetaData(double seekPos) {

		// Record layout: metaDataLen, clientGroupID, backupGroupID, fullBackupID, incrBackupID,
		// dirNameLen and name, start and end time as doubles, five ints, the seek position as a
		// double, chunkFID and backupPluginType. Unlike the .sgcf reader, blockLength comes from
		// the bytes consumed rather than from metaDataLen.
		blkOff = (int) seekPos - sOff;
		if(readBuffer.position() == readBuffer.limit())
			readBuffer.flip();
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
		if (blkOff + metaDataInfo.metaDataLen > readBuffer.limit()  )
			return false;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
	
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.fullBackupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.incrBackupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.dirNameLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
		
		if(metaDataInfo.dirName != null)
			metaDataInfo.dirName.clear();
		
		if(metaDataInfo.dirNameLen<0 || metaDataInfo.dirNameLen > SIZE_10MB)
		{
			System.out.println("Deserialize failing "+" dirNameLen = "+metaDataInfo.dirNameLen + ":"+seekPos + ":");
			throw new IllegalArgumentException ("dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: "+metaDataInfo.dirNameLen + ":"+seekPos + ":");
		}
		
		metaDataInfo.dirName = ByteBuffer.allocate(metaDataInfo.dirNameLen);
		byte[] dirName = new byte[metaDataInfo.dirNameLen];
		readBuffer.position(blkOff);
		readBuffer.get(dirName);
		metaDataInfo.dirName = ByteBuffer.wrap(dirName);
		
		blkOff = blkOff + metaDataInfo.dirNameLen;
		
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.strtTime = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.endTime = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.bkupStat = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.totFilesProtected = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.totFilesGathered = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff += SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.insrtType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.delFlag = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.seekPos = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.chunkFID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		// blockLength is the bytes consumed from the record start: with a 10-byte directory name,
		// 24 + 10 + 16 + 20 + 8 + 4 + 4 = 86, exactly what SerializeFBMAndCopyToTempChunk writes.
		blockLength = blkOff + sOff - (int) seekPos;
		chunkFileValidblocksSize += blockLength;
		
		return true;
	}
	
	// reads one ".bdm" record at the given seek position
	public boolean DeserializeBDMAndUpdateMetaData(double seekPos)
	{
		// Record layout: metaDataLen, clientGroupID, backupGroupID, fullBackupID, dirNameLen and
		// name, dirID, a one-byte delete flag, delVer, statLen and statistics, delFlag, the seek
		// position as a double, chunkFID, clientDeviceID and backupPluginType.
		blkOff = (int) seekPos - sOff;
		if(readBuffer.position()==readBuffer.limit()){
			readBuffer.flip();
		}
		// The directory delete flag is a single byte, copied through unchanged.
		final int delFlagLen=1;
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.metaDataLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
		if (blkOff + metaDataInfo.metaDataLen > readBuffer.limit()  )
			return false;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.clientGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
	
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupGroupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.fullBackupID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
				
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.dirNameLen = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT;
				
		if(metaDataInfo.dirName != null)
			metaDataInfo.dirName.clear();
		
		if(metaDataInfo.dirNameLen<0 || metaDataInfo.dirNameLen > SIZE_10MB)
		{
			System.out.println("Deserialize failing "+" 11dirNameLen = "+metaDataInfo.dirNameLen);
			throw new IllegalArgumentException ("DeserializeBDMAndUpdateMetaData dirNameLen must be greater than zero or less than 10 MB, dirNameLen is:: "+metaDataInfo.dirNameLen + ":"+seekPos + ":");			
		}
		
		metaDataInfo.dirName = ByteBuffer.allocate(metaDataInfo.dirNameLen);
		byte[] dirName = new byte[metaDataInfo.dirNameLen];
		readBuffer.position(blkOff);
		readBuffer.get(dirName);
		metaDataInfo.dirName = ByteBuffer.wrap(dirName);
		blkOff = blkOff + metaDataInfo.dirNameLen;
				
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.dirID = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT; //dirID length
				
		readBuffer.position(blkOff);
		final byte[] isDelDir = new byte[delFlagLen];
		readBuffer.get(isDelDir);
		
		metaDataInfo.isDelDir = ByteBuffer.wrap(isDelDir);
		blkOff += delFlagLen; //flag length
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.delVer = wrapBuf.getInt();
		wrapBuf.clear();
		blkOff = blkOff + SIZE_OF_INT; //delver length
				
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.statLen = wrapBuf.getInt();
		blkOff = blkOff + SIZE_OF_INT;
		wrapBuf.clear();
		
		if(metaDataInfo.statistics != null)
			metaDataInfo.statistics.clear();
		
		if(metaDataInfo.statLen<0 || metaDataInfo.statLen > SIZE_10MB)
		{
			System.out.println("Deserialize failing "+" statLen = "+metaDataInfo.statLen);
			throw new IllegalArgumentException ("DeserializeBDMAndUpdateMetaData statLen must be greater than zero or less than 10 MB, statLen is:: "+metaDataInfo.statLen + ":"+seekPos + ":");
		}
		
		metaDataInfo.statistics = ByteBuffer.allocate(metaDataInfo.statLen);
		byte[] stats = new byte[metaDataInfo.statLen];
		readBuffer.position(blkOff);
		readBuffer.get(stats);
		metaDataInfo.statistics = ByteBuffer.wrap(stats);
		
		blkOff = blkOff + metaDataInfo.statLen;
		

		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.delFlag = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		readBuffer.position(blkOff);
		readBuffer.get(doubleByte);
		wrapBuf = ByteBuffer.wrap(doubleByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.seekPos = wrapBuf.getDouble();
		blkOff += SIZE_OF_DOUBLE;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.chunkFID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.clientDeviceID = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		
		
		readBuffer.position(blkOff);
		readBuffer.get(intByte);
		wrapBuf = ByteBuffer.wrap(intByte);
		wrapBuf.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.backupPluginType = wrapBuf.getInt();
		blkOff += SIZE_OF_INT;
		wrapBuf.clear();
		
		
		
		// With a 10-byte directory name and 20 bytes of statistics: 20 + 10 + 4 + 1 + 8 + 20 + 4 +
		// 8 + 4 + 4 + 4 = 87 bytes, matching what SerializeBDMAndCopyToTempChunk writes.
		blockLength = blkOff + sOff - (int) seekPos;
		chunkFileValidblocksSize += blockLength;
		
		return true;
	}

	/**
	 * Writes the decoded .bdm record back in the same field order, with newSeekPos in place of the
	 * stored seek position. dirName, isDelDir and statistics were wrapped with position 0 and are
	 * each written once, so no flip is needed; nothing goes to blockInfoWriteBuffer.
	 */
	public void SerializeBDMAndCopyToTempChunk()
	{		
		writeBuffer.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.newSeekPos = currentOffset;

		if(writeBuffer.position()+blockLength > writeBuffer.capacity()) 
		{
			long sTime = System.currentTimeMillis();
			WriteTheBufferToFile();
			long eTime = System.currentTimeMillis();
			long tTaken = eTime-sTime;
			System.out.println("Time taken to write in file = "+tTaken);
		}	
		writeBuffer.putInt(metaDataInfo.metaDataLen);
		writeBuffer.putInt(metaDataInfo.clientGroupID);
		writeBuffer.putInt(metaDataInfo.backupGroupID);
		writeBuffer.putInt(metaDataInfo.fullBackupID);
		writeBuffer.putInt(metaDataInfo.dirNameLen);
		writeBuffer.put(metaDataInfo.dirName);
		writeBuffer.putInt(metaDataInfo.dirID);
		
		writeBuffer.put(metaDataInfo.isDelDir);
						
		writeBuffer.putInt(metaDataInfo.delVer);
		writeBuffer.putInt(metaDataInfo.statLen);
		writeBuffer.put(metaDataInfo.statistics);

		writeBuffer.putInt(metaDataInfo.delFlag);
		writeBuffer.putDouble(metaDataInfo.newSeekPos); // 8 bytes
		writeBuffer.putInt(metaDataInfo.chunkFID); //4 bytes
		writeBuffer.putInt(metaDataInfo.clientDeviceID);
		writeBuffer.putInt(metaDataInfo.backupPluginType);
		
		currentOffset = currentOffset + blockLength;
	}
	
	/**
	 * Writes the decoded .fbm record back in the order DeserializeFBMAndUpdateMetaData read it,
	 * with newSeekPos in place of the stored seek position; dirName is written once, so no flip is
	 * needed.
	 */
	public void SerializeFBMAndCopyToTempChunk()
	{		
		writeBuffer.order( ByteOrder.LITTLE_ENDIAN);
		metaDataInfo.newSeekPos = currentOffset;

		if(writeBuffer.position()+blockLength > writeBuffer.capacity()) 
		{
			long sTime = System.currentTimeMillis();
			WriteTheBufferToFile();
			long eTime = System.currentTimeMillis();
			long tTaken = eTime-sTime;
			System.out.println("Time taken to write in file = "+tTaken);
		}	
		
		writeBuffer.putInt(metaDataInfo.metaDataLen);
		
		writeBuffer.putInt(metaDataInfo.clientGroupID);
		writeBuffer.putInt(metaDataInfo.backupGroupID);
		writeBuffer.putInt(metaDataInfo.fullBackupID);
		
		writeBuffer.putInt(metaDataInfo.incrBackupID);
		writeBuffer.putInt(metaDataInfo.dirNameLen);
		writeBuffer.put(metaDataInfo.dirName);
		writeBuffer.putDouble(metaDataInfo.strtTime);
		 
		writeBuffer.putDouble(metaDataInfo.endTime);
		writeBuffer.putInt(metaDataInfo.bkupStat);
		writeBuffer.putInt(metaDataInfo.totFilesProtected);
		writeBuffer.putInt(metaDataInfo.totFilesGathered);
		
		writeBuffer.putInt(metaDataInfo.insrtType);
		writeBuffer.putInt(metaDataInfo.delFlag);
		writeBuffer.putDouble(metaDataInfo.newSeekPos); // 8 bytes
		writeBuffer.putInt(metaDataInfo.chunkFID); //4 bytes
				writeBuffer.putInt(metaDataInfo.backupPluginType);
		
		currentOffset = currentOffset + blockLength;
	}
	
	
	/**
	 * Removes the chunk's block info file when it has a name and exists; for an object storage
	 * repository a successful delete is also passed to mySQL.DeleteFromCloudFileMaster.
	 */
	public void DeleteEntireChunkBlockInfo()
	{
		File blkInfo=null;
		if( !blockInfoName.isEmpty())
		{
			blkInfo = new File(blockInfoName);
			if(blkInfo.exists()){
				boolean blkInfoDeleteStatus = blkInfo.delete();
				log4j.info("Entire Chunk Block Info Deleted status:"+blkInfoDeleteStatus+":cFID:"+cFID);
				if(!blkInfoDeleteStatus){
					log4j.error("Unable to delete the chunk blkInfo :"+cFID);
				}
				else{
					if(m_isObjectRepo)
					{
						int delStatus =  mySQL.DeleteFromCloudFileMaster(blockInfoName);
						log4j.info("Del status of blockInfoFile:"+blockInfoName+"::"+delStatus);
					}
				}
			}
		}
	}
	
	/**
	 * Runs the stages for one chunk from the stored status: -1 deletes the whole chunk, otherwise
	 * the switch enters at the stored stage and falls through the later ones, since no case ends
	 * with break. A failed check leaves through break vacuum with status at the last stage
	 * recorded. Afterwards it finishes a pending temp file, measures the chunk and reports the
	 * sizes.
	 */
	@Override
	public void DoVacuum( File chunkFile ) throws IOException
	{
	
		long startTime = System.currentTimeMillis();
		boolean deleteFilesStatus = false;
		
		vacStart = new Timestamp(startTime);

		vacStartUT = (startTime / 1000);

		// delVacStart is taken at the first chunk since sizes of chunks deleted whole were last
		// reported, because GlobalFinalize sets fullyDeletedChunkSize back to 0.
		if(fullyDeletedChunkSize==0)
		{
			// delVacStart is same as vacStart
			delVacStart = new Timestamp(startTime);
			delVacStartUT = (startTime/1000);
		}
		// The expected size starts with the 100-byte header that FetchChunkHeader copies.
		chunkFileValidblocksSize=CHUNK_HEADER_SIZE;
		vacuum:
		{
		// Chunks with status -1 skip every stage; Initialize left their buffers uncleared because
		// none are read.
		if(status==-1){
			log4j.info("Deleting entire chunk because of status received as -1:"+chunkName);
			DeleteEntireChunkFile();
		}else
		switch( status )
		{
			case STATUS_VACUUM_READY:
				{
					log4j.info("STATUS_VACUUM_READY for CFID:"+cFID);
					long st1 = System.currentTimeMillis();
					OpenChunkFileForRead( chunkFile );
					OpenChunkFileToWrite();
					OpenFlatFileForWrite();
					// The new chunk database and its transaction stay open across all windows and
					// are closed only after the last write.
					mySQL.CreateNewChunkDBConnAndTable(chunkName);
					mySQL.BeginTransaction();

					// Windows advance by bufferSizeMask: with startOffset 0, endOffset 40000000
					// and a step of 15466296 they start at 0, 15466296 and 30932592, the last
					// clamped to end at 40000000. eOff < 0 catches int overflow of the sum.
					sOff = startOffset;
					eOff = sOff + bufferSizeMask;
					if( (eOff > endOffset) ||  (eOff <0) )
						eOff = endOffset;

					// The header goes into writeBuffer before any record, so currentOffset is 100
					// when the first record is placed.
					FetchChunkHeader();
					
					while( sOff < endOffset )
					{
						long t1 = System.currentTimeMillis();

						ReadChunkData();

						long t2 = System.currentTimeMillis();
						vacuumResult.readTime += (t2-t1);

						if( chunkType.equals(".sgcf") )
						{
							long t3 = System.currentTimeMillis();

							if(dbType==mySQL.SQLITE_MAIN_DATABASE || blockMetaDBType==MySQLWrapper.SQLITE_SHARD_DATABASE){
								// generates the chunk metadata directly, without dedupe insertion
								ProcessUniqueBlocksAndInsertInChunkMetaData();
							}
							else
								ProcessUniqueBlocks();

							long t4 = System.currentTimeMillis();
							vacuumResult.processUniqueBlocksTime += (t4-t3);

							// Duplicate records of a window are copied after its unique ones, so
							// they get higher new offsets.
							if(isDedupe)
								ProcessDuplicateBlocks();
						}
						else 	
							ProcessBlocks();

						sOff = eOff;
						eOff = sOff + bufferSizeMask;
						if( (eOff > endOffset) ||  (eOff <0) )
							eOff = endOffset; 
					}
					
					long t5 = System.currentTimeMillis();
					// Flushes what the last window left in the buffers, writes the queued records
					// to the flat file and commits the chunk database before the handles are
					// closed.
					WriteTheBufferToFile();
					WriteUpdatesToFlatFile();
					mySQL.EndTransaction();
					CloseFlatFile();
					mySQL.CloseNewChunkDbConnection();					
					
					Finalize();
					long t6 = System.currentTimeMillis();
					vacuumResult.writeAndFinalizeTime += (t6-t5);
					
					// no block moved: drop the temp files and mark the chunk as complete
					System.out.println("changeFlag::"+changeFlag);
					if(changeFlag == false)
					{
						File tempChunk=new File(tempChunkName);//temp of current processed file
						File tempBlkInfo=new File(tempBlockInfoName);
						// The shortcut needs both no moved record and equal lengths; otherwise the
						// normal path continues even when changeFlag is false.
						if( tempChunk.length() == chunkFile.length()  )
						{
							File flatFile = new File(flatFileName);
							if(flatFile.exists())
							{
								flatFile.delete();
							}
							if(tempBlkInfo.exists()){
								tempBlkInfo.delete();
							}
							
							//delete temp
							if(tempChunk.exists()){
								tempChunk.delete();
							}
							
							
							log4j.info("Temp sgcf,blockinfo,flatfile deleted when no change - no blocks to vacuum: CFID:"+cFID);
							long sql1 = System.currentTimeMillis();
							status = STATUS_VACUUM_COMPLETE; // update status here
							mySQL.UpdateStatus(cFID, STATUS_VACUUM_COMPLETE);							
							
							
							log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:"+cFID);
							
							long sql2 = System.currentTimeMillis();
							vacuumResult.mysqlUpdateTime += (sql2-sql1);
							break vacuum;
						}
					}
					// The flat file is complete on disk before the status moves to
					// STATUS_VAC_FLATFILE_DONE, so the next stage can read it back.
					long sql1 = System.currentTimeMillis();
					status = STATUS_VAC_FLATFILE_DONE; // update status here
					mySQL.UpdateStatus(cFID, STATUS_VAC_FLATFILE_DONE);
					log4j.info("Updating the chunkstat info status as STATUS_VAC_FLATFILE_DONE CFID:"+cFID);
					long sql2 = System.currentTimeMillis();
					vacuumResult.mysqlUpdateTime += (sql2-sql1);
					long st2 = System.currentTimeMillis();
					vacuumResult.vacumreadytime += (st2-st1);
				}
				
				case STATUS_VAC_FLATFILE_DONE:
				{
					log4j.info("STATUS_VAC_FLATFILE_DONE for CFID:"+cFID);
					long st = System.currentTimeMillis();
					File tempChunk=new File(tempChunkName);
					long tempChunkSize = tempChunk.length();
					
					// These are the counts left by the last processing pass; a mismatch means a
					// listed record could not be decoded, and the stage stops with no file
					// replaced.
					if(processedUniqueBlockCount!=uniqueBlockCount)
					{
						log4j.error("Total block count and processed block count are not equal :blockCount:"+uniqueBlockCount+":processedBlockCount:"+processedUniqueBlockCount);
						break vacuum;
					}
					
					// Example: the 100-byte header plus kept records of 300 and 500 bytes expects
					// 900; a temp file of 880 bytes is renamed to the temp name plus "_" and the
					// current milliseconds, a line is appended to Vacuum_Err.log in the working
					// directory, and the chunk stays at STATUS_VAC_FLATFILE_DONE.
					if( chunkFileValidblocksSize != tempChunkSize)
					{
						FileWriter logFile = new FileWriter("Vacuum_Err.log",true);
						String errchunkFileName = tempChunkName +"_"+System.currentTimeMillis();
						File errChunk = new File(errchunkFileName);
						tempChunk.renameTo(errChunk);
						String logInfo = "Vacuum failed for chunkFileValidblocksSize:"+chunkFileValidblocksSize+":tempChunkSize:"+tempChunkSize+":tempChunkName:"+tempChunkName+":errchunkFileName"+errchunkFileName;
						System.out.println(logInfo);
						PrintWriter logFileWriter = new PrintWriter(logFile);
						logFileWriter.println(logInfo);
						logFileWriter.flush();
						logFileWriter.close();
						logFile.close();
						log4j.error(logInfo);
						break vacuum;
					}
					
					// For the main database the recorded seek position updates, the cleanup of
					// deleted records and the bulk execution run in this order without any
					// transaction.
					if(dbType == mySQL.MYSQL_MAIN_DATABASE){
						ProcessFlatFile();
						CleanMongoDB();
						DoFlatFileUpdates();
						status = STATUS_FLATFILE_UPDATE_DONE; // update status here
						mySQL.UpdateStatus(cFID, STATUS_FLATFILE_UPDATE_DONE);
					}else{
						// The cleanup and the status change sit between BeginTransaction and
						// EndTransaction on mySQLTransObj, and any exception rolls that
						// transaction back and leaves the chunk at its stored status. The status
						// update itself goes through mySQL.
						try{
							log4j.info("Starting Transaction:"+cFID);
							mySQLTransObj.BeginTransaction();

							ProcessFlatFile();
							mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);
							mySQLTransObj.DeleteMergedChunkEntry(cFID);
							status = STATUS_FLATFILE_UPDATE_DONE; // update status here
							mySQL.UpdateStatus(cFID, STATUS_FLATFILE_UPDATE_DONE);
							mySQLTransObj.EndTransaction();
							log4j.info("End Transaction:"+cFID);
						}catch(Exception e){
							log4j.info("RollBack Transaction:"+cFID);
							mySQLTransObj.RollBackTransaction();
							break vacuum;
						}
					}

					long sql1 = System.currentTimeMillis();
					log4j.info("Done updating the chunkstat info status as STATUS_FLATFILE_UPDATE_DONE CFID:"+cFID);
					long sql2 = System.currentTimeMillis();
					vacuumResult.mysqlUpdateTime += (sql2-sql1);
					long et = System.currentTimeMillis();
					vacuumResult.updateTime += (et-st);
				}
					
				case STATUS_FLATFILE_UPDATE_DONE:
				{
					log4j.info("STATUS_FLATFILE_UPDATE_DONE for CFID:"+cFID);
					long st1 = System.currentTimeMillis();
					// Handles are closed before the files are replaced; Finalize skips any the
					// first stage already cleared.
					Finalize();
					// Delete copy, flat file, temp and rename operation
					deleteFilesStatus = DeleteCopyAndFlatFile();

					long sql1 = System.currentTimeMillis();
					// When the swap fails, status stays STATUS_FLATFILE_UPDATE_DONE and the block
					// below leaves the temporary files alone.
					if(deleteFilesStatus){
						status=STATUS_VACUUM_COMPLETE;
						 mySQL.UpdateStatus(cFID, STATUS_VACUUM_COMPLETE);
					
						 log4j.info("Updating the chunkstat info status as STATUS_VACUUM_COMPLETE CFID:"+cFID);
					}
					
					long sql2 = System.currentTimeMillis();
					vacuumResult.mysqlUpdateTime += (sql2-sql1);
					long et1 = System.currentTimeMillis();
					vacuumResult.mongodeltime += (et1-st1);
				}
			}
		}
		
		// After a successful swap, a temp chunk still present is deleted when the original exists,
		// or renamed to the original name when it does not.
		if(chunkName.endsWith(".sgcf") || chunkName.endsWith(".bdm") || chunkName.endsWith(".fbm") )
		{
			File oriChunk = new File(chunkName);
			if(deleteFilesStatus==true ){
				File flatFile = new File(flatFileName);
				if(flatFile.exists()){
					int flatFileSize = (int)flatFile.length();
					boolean delStatus = flatFile.delete();
					log4j.info("Flat file to delete:"+flatFileName+":delete status:"+delStatus+":size:"+flatFileSize);
				}
					
				File tempChunk = new File(tempChunkName);
				if(tempChunk.exists()){
					if(oriChunk.exists())
					{
						int tempChunkSize = (int)tempChunk.length();
						boolean tempChunkDelStatus = tempChunk.delete();
						log4j.info("Temp Chunk file to delete:"+tempChunkName+":delete status:"+tempChunkDelStatus+":size:"+tempChunkSize);
					}
					else
					{
						int tempChunkSize = (int)tempChunk.length();
						boolean renameStatus = tempChunk.renameTo(oriChunk);	
						log4j.info("Temp Chunk file to rename:"+tempChunkName+":rename status:"+renameStatus+":size:"+tempChunkSize);
					}
				}
			}
		}	
		
		long endTime = System.currentTimeMillis();
		long timeTaken = endTime-startTime;
		log4j.info("Time taken in millisec to Vacuum chunk = "+cFID+" is ="+timeTaken+"ms");
		
		// A length of 0 also results when the chunk file no longer exists, so a chunk removed
		// entirely is counted with the size measured in Initialize.
		File chunk = new File(chunkName);
		chunkSizeAfter = (int) chunk.length();
		
		// chunk file is gone entirely: account for it in the fully deleted summary
		if(chunkSizeAfter==0)
		{
			fullyDeletedChunkSize+=chunkSizeBefore;
			delVacEnd=new Timestamp(endTime);
			delVacEndUT= (endTime/1000);
			log4j.info(" DELETED CHUNK INFO: CHUNK FILE ID = "+cFID+", Full Chunk File Path ="+chunkName+ ", Size="+chunkSizeBefore+"bytes");
		}
		vacEnd = new Timestamp(endTime);
		vacEndUT = (endTime/1000);
		mySQL.VacuumReport(cFID, chunkRepoID, chunkSizeBefore, chunkSizeAfter, sessionID,vacStartUT,vacEndUT,m_iDataSrcMcId);
		String logString = ("VacuumReport:cFID:"+cFID+":chunkRepoID:"+chunkRepoID+":sessionID:"+sessionID+":chunkSizeBefore:"+chunkSizeBefore+":chunkSizeAfter:"+chunkSizeAfter);
		System.out.println(logString);
		log4j.info(logString+"::chunkType::"+chunkType);
		// A chunk deleted whole (status -1) was already counted by DeleteEntireChunkFile.
		if(chunkType.equals(".sgcf") && status != -1)
		{
			vacuumResult.reducedSizeOnDisk += (chunkSizeBefore-chunkSizeAfter);
			vacuumResult.diskCompressedSize += (chunkSizeBefore-chunkSizeAfter);
			log4j.info("TotalReducedSize addition::"+vacuumResult.reducedSizeOnDisk+"::chunkSizeBefore::"+chunkSizeBefore+"::chunkSizeAfter::"+chunkSizeAfter);
		}
		
	}
	/**
	 * Sends one VacuumReport with cFID -1 for all chunks deleted whole since the last report,
	 * spanning delVacStartUT to delVacEndUT, then finalizes the three database wrappers and closes
	 * any open file handles. The logged cFID and sizes are those of the last chunk processed.
	 */
	@Override
	public void GlobalFinalize(){
		
		if(fullyDeletedChunkSize > 0)
		{
			mySQL.VacuumReport(-1, chunkRepoID, fullyDeletedChunkSize, 0, sessionID,delVacStartUT,delVacEndUT,m_iDataSrcMcId);
			fullyDeletedChunkSize = 0; // reset it to zero for next bucket
			String logString = ("VacuumReport:cFID:"+cFID+":chunkRepoID:"+chunkRepoID+":sessionID:"+sessionID+":chunkSizeBefore:"+chunkSizeBefore+":chunkSizeAfter:"+chunkSizeAfter);
			System.out.println(logString);
			log4j.info(logString);
		}
		
		log4j.info("TotalReducedSize::"+vacuumResult.reducedSizeOnDisk+"::dbName::"+dbName+"::dbType::"+dbType+"::VacuumThread.backupGroupID::"+VacuumThread.backupGroupID+"::chunkRepoID::"+chunkRepoID);
		mySQL.Finalize();
		mySQLTransObj.Finalize();
		mongoDB.Finalize();
		Finalize();
	}
	
	/**
	 * Writes one line per queued record in the order queued and closes the writer; CloseFlatFile
	 * runs afterwards, and closing a closed BufferedWriter has no effect. An error becomes a
	 * RuntimeException, so the read stage never records STATUS_VAC_FLATFILE_DONE after a failed
	 * write.
	 */
	public void WriteUpdatesToFlatFile()
	{
		try
		{
			for(String record : flatFileUpdateStrings)
			{
				flatFileWriter.write(record);
				flatFileWriter.newLine();
			}
			 flatFileWriter.close();
		} 
		catch (IOException ex) 
		{
			String error = "Error while writing records to flat file :error:"+ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}	
	}
	
	// replaces the original chunk and block info with the temp files, then removes the flat file
	public boolean DeleteCopyAndFlatFile() 
	{
		// Returns false when the original chunk cannot be deleted or the temp chunk cannot be
		// moved, which keeps DoVacuum from marking the chunk complete; otherwise the result is
		// whether the flat file was deleted, or true when there is none. The table swap runs only
		// after the new chunk file is in place and m_isNewDb is true.
		File chunk = new File(chunkName);
		File tempChunk = new File(tempChunkName);
		File blockInfo=new File(blockInfoName);
		File tempBlockInfo=new File(tempBlockInfoName);
		File flatFile = new File(flatFileName);

		if( (chunk.exists() && tempChunk.exists()) && (tempChunk.length() >0) )
		{
			
			int oriChunkSize = (int)chunk.length();
			// On Linux with local storage the immutable attribute is cleared first, because a file
			// with that attribute cannot be deleted.
			if(OS.startsWith("Linux") && ( !m_isObjectRepo ) )
			{
				log4j.info("call unlockFileBeforeDeleteTemp() chunkFileName :: "+chunkName);
				UnLockFileBeforeDeleteTemp(chunkName);
			}
			
			// Epoch seconds, compared with MaxExpirationTimeForImmutable below.
			long CurrentTime=System.currentTimeMillis()/1000;
			
			boolean chunkDelStatus = chunk.delete();
			
			log4j.info("Original Chunk file to delete:"+chunkName+":delete status:"+chunkDelStatus+":size:"+oriChunkSize);
			if(!chunkDelStatus)
			{
				log4j.info("Original Chunk file delete failed:"+chunkName+":delete status:"+chunkDelStatus+":size:"+oriChunkSize);
				return chunkDelStatus;
			}
			int tempChunkSize = (int)tempChunk.length();
			// Files.move without options fails when the target exists, which is why the original
			// is deleted first; MoveFile retries up to five times.
			boolean renameStatus = MoveFile(tempChunk,chunk);
			log4j.info("Temp Chunk file to rename:"+tempChunkName+":rename status:"+renameStatus+":size:"+tempChunkSize);
			
			// With m_isNewDb false the method returns true here, leaving the block info file and
			// the flat file as they are.
			if( (!renameStatus) || (!m_isNewDb) )
			{
				log4j.info("Temp Chunk file rename failed:"+tempChunkName+":rename status:"+renameStatus+":size:"+tempChunkSize);
				return renameStatus;
			}
	
			// remove old table and rename new table
			mySQL.DeleteOriginalDB();
			mySQL.RenameNewDBasOriDB();
			
			//Immutable Changes
			if(blockInfo.exists() && OS.startsWith("Linux") && (CurrentTime < MaxExpirationTimeForImmutable) ) 
			{
				// Inside the immutable period the new chunk file gets the attribute back; nothing
				// is set when the chunk has no block info file.
				log4j.info("call lockFileAfterDeleteTemp() chunkFileName :: "+chunkName);
				LockFileAfterDeleteTemp(chunkName);
			}

			int oriBlockInfoSize = (int)blockInfo.length();
			if(OS.startsWith("Linux") && ( !m_isObjectRepo ) )
			{
				log4j.info("call unlockFileBeforeDeleteTemp() for BlockFile :: chunkFileName :: "+blockInfoName);
				UnLockFileBeforeDeleteTemp(blockInfoName);
			}
			// A failed block info delete leaves the old file in place and sets its attribute again
			// inside the immutable period; a failed rename of the temp block info is only logged
			// and does not change the result.
			boolean blkinfoDelStatus=blockInfo.delete();
			log4j.info("Original blkinfo file to delete:"+blockInfoName+":delete status:"+blkinfoDelStatus+":size:"+oriBlockInfoSize);
			if(blkinfoDelStatus)
			{
				int tempBlkinfoSize = (int)tempBlockInfo.length();
				boolean blkinfoRenameStatus = MoveFile(tempBlockInfo,blockInfo);
				log4j.info("Temp blkinfo file to rename:"+tempBlockInfoName+":rename status:"+blkinfoRenameStatus+":size:"+tempBlkinfoSize);
				if(!blkinfoRenameStatus){
					log4j.error("Temp blkinfo file rename failed:"+tempBlockInfoName+":rename status:"+blkinfoRenameStatus+":size:"+tempBlkinfoSize);
				}
			}
			else if( OS.startsWith("Linux") && (CurrentTime < MaxExpirationTimeForImmutable) )
			{
				log4j.info("call lockFileAfterDeleteTemp() for BlockFile :: chunkFileName :: "+blockInfoName);
				LockFileAfterDeleteTemp(blockInfoName);
			}
		}
		else
		{
			System.out.println("Failed to delete :"+chunk.exists()+":"+tempChunk.exists()+":"+tempChunk.length()+": $$$");
		}
		
		
		if(flatFile.exists())
		{
			int flatFileSize = (int)flatFile.length();
			boolean status = flatFile.delete();
			log4j.info("Flat file to delete:"+flatFileName+":delete status:"+status+":size:"+flatFileSize);
			return status;
			
		}
		return true;

	}
	

	/**
	 * The database name gets a _bdm or _fbm suffix for those chunk types, the same names
	 * UpdateBDMSeekPos and UpdateFBMSeekPos put into their records.
	 */
	public void CleanMongoDB()
	{
		if( chunkType.equals(".bdm"))
			mongoDB.CleanAllDeletedBlocks(cFID, dbName+"_bdm");
		else if( chunkType.equals(".fbm"))
			mongoDB.CleanAllDeletedBlocks(cFID, dbName+"_fbm");
		else
			mongoDB.CleanAllDeletedBlocks(cFID, dbName);
	}
	/**
	 * Runs the non-Mongo cleanup on mySQLTransObj, the wrapper on which DeleteEntireChunkFile
	 * begins its transaction.
	 */
	public void CleanPostgreSQLDB()
	{
		mySQLTransObj.CleanAllDeletedBlocks(cFID, chunkType);
	}
	
	// reads the chunk file from sOff into the read buffer
	public void ReadChunkData()
	{
		// The buffer is cleared and filled from sOff for up to its full capacity, sizeToAllocate +
		// 1 bytes, so it also holds up to MAX_BLOCK_SIZE + 1 bytes past eOff; an IOException is
		// only printed.
		try {
				chunkFileReadHandle.seek(sOff); 
				inChannel = chunkFileReadHandle.getChannel();
				
				readBuffer.clear();
				int bytes = inChannel.read(readBuffer);
				
				vacuumResult.totalReadBytes += bytes;
				vacuumResult.totalReadCount++;
				log4j.info("Read from chunk file done succsesfully");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		
	}

	/**
	 * Copies the CHUNK_HEADER_SIZE bytes at startOffset unchanged into the start of writeBuffer
	 * and sets currentOffset to 100, so kept records are laid out after the header in the
	 * temporary chunk.
	 */
	public void FetchChunkHeader()
	{
		byte[] tempData = new byte[CHUNK_HEADER_SIZE];
		
		try 
		{
			chunkFileReadHandle.seek(startOffset);
			chunkFileReadHandle.read(tempData, 0, CHUNK_HEADER_SIZE);
			
			writeBuffer.clear();
			writeBuffer.put(tempData);
			
			currentOffset = CHUNK_HEADER_SIZE;
			log4j.info("Fetch chunk header process done d=successfully");
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}
	}
		
	/**
	 * Queues one type 1 record per database name as
	 * updateType,dbName,cFID,srcSeekPos,newSeekPos,isDup,isDel, e.g. "1,<db>,42,250.0,100.0,0,0"
	 * for a record moved from 250 to 100; doubles print with a decimal point, and ProcessFlatFile
	 * parses the fields in this order.
	 */
	public void UpdateBlockSeekPosToFlatFile()
	{
		int updateType = 1;
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos)
			changeFlag = true;
		for(String dbName : mongoDBNameSet)
		{
			String temp = String.valueOf(updateType)+","+dbName+","+String.valueOf(cFID)+","+String.valueOf(metaDataInfo.srcSeekPos)+","+String.valueOf(metaDataInfo.newSeekPos)+","+String.valueOf(metaDataInfo.isDup)+","+String.valueOf(isDel);
			boolean ok = flatFileUpdateStrings.add(temp);
			if(!ok)
			{
				String error = "Error while adding new offset in memory:values:"+temp;
				log4j.error(error);
			}
		}
	}
	
	// This updates will be written to original DB for duplicate blocks
	public void UpdateItsDuplicateBlocksSeekPosToFlatFile()
	{
		if( metaDataInfo.chkSm == ""|| metaDataInfo.chkSm==null)
			return;
		int updateType = 2;
		ArrayList<String> mongoDBNames = new ArrayList<>();
		for(String dbName : mongoDBNames)
		{
			String temp = String.valueOf(updateType)+","+dbName+","+metaDataInfo.chkSm+","+String.valueOf(metaDataInfo.seekPos)+","+String.valueOf(metaDataInfo.newSeekPos);
			flatFileUpdateStrings.add(temp);
		}	
	}
	
	/**
	 * Queues a type 3 record updateType,db,cFID,chkSm,3, with the database name looked up from the
	 * record's backupGroupID; ProcessFlatFile applies it only for the main database.
	 */
	public void UpdateIsDelTo3()
	{
		int updateType = 3;
		String mDbName = mySQL.GetDBNameForBlock(metaDataInfo.backupGroupID);

		String temp = String.valueOf(updateType)+","+ mDbName +","+String.valueOf(cFID)+","+metaDataInfo.chkSm+","+String.valueOf(3);
		flatFileUpdateStrings.add(temp);	
	}
	
	// records the updated seek pos in the flat file for ".bdm" chunks
	public void UpdateBDMSeekPos()
	{
		// Type 4 records are updateType,db_bdm,cFID,seekPos,newSeekPos, using the seek position
		// read from inside the record; ProcessFlatFile parses them in this order.
		int updateType = 4;
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos)
			changeFlag = true;
		for(String dbName : mongoDBNameSet)
		{
			dbName = dbName+"_bdm";
			String temp = String.valueOf(updateType)+","+dbName+","+String.valueOf(cFID)+","+metaDataInfo.seekPos+","+metaDataInfo.newSeekPos;
			flatFileUpdateStrings.add(temp);
		}
	}
	
	// records the updated seek pos in the flat file for ".fbm" chunks
	public void UpdateFBMSeekPos()
	{
		// The .fbm form of the type 4 record uses the _fbm suffix, so the update reaches the
		// collection CleanMongoDB also uses for these chunks.
		int updateType = 4;
		if(metaDataInfo.srcSeekPos != metaDataInfo.newSeekPos)
			changeFlag = true;
		for(String dbName : mongoDBNameSet)
		{
			dbName = dbName+"_fbm";
			String temp = String.valueOf(updateType)+","+dbName+","+String.valueOf(cFID)+","+metaDataInfo.seekPos+","+metaDataInfo.newSeekPos;
			flatFileUpdateStrings.add(temp);
		}
	}
	
	/**
	 * Closes the writer when open and clears it, so a later call does nothing.
	 */
	@Override
	public void CloseFlatFile() 
	{
		try 
		{
			if(flatFileWriter != null)
			{
				flatFileWriter.close();
				flatFileWriter = null;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the flat file back and applies each record: type 1 updates a block's seek position
	 * through Mongo for the main database or mySQLTransObj otherwise, types 2 and 3 act only for
	 * the main database, and type 4 updates .bdm and .fbm seek positions. For a SQLite shard block
	 * database it returns at once, since the read stage already inserted the new positions into
	 * the chunk database.
	 */
	public void ProcessFlatFile()
	{
		if ( blockMetaDBType == MySQLWrapper.SQLITE_SHARD_DATABASE )
			return ;
		try
		{ 
			FileReader flatFile = new FileReader(flatFileName);
			flatFileReader = new BufferedReader(flatFile);
			// rowCount counts only type 1 records.
			int rowCount=0;
			String record;
			
			// applies each flat file record to the database
			while ((record = flatFileReader.readLine()) != null ) 
			{
				StringTokenizer fields = new StringTokenizer(record, ",");
				int uType = Integer.parseInt(fields.nextToken());

				switch(uType)
				{
					case 1:	String dbName = fields.nextToken();
							int sCFID = Integer.parseInt(fields.nextToken());
							double skPos = Double.parseDouble(fields.nextToken());
							double newSkPos = Double.parseDouble(fields.nextToken());
							int isDupl = Integer.parseInt(fields.nextToken());
							int isDel = Integer.parseInt(fields.nextToken());
							
							if(dbType==mySQL.MYSQL_MAIN_DATABASE)
								mongoDB.UpdateBulkForTheBlock(dbName,  isDel, skPos, newSkPos, isDupl,  sCFID);
							else
								mySQLTransObj.UpdateBulkForTheBlock(dbName,  isDel, skPos, newSkPos, isDupl,  sCFID);
							rowCount++;
							break;

					case 2: dbName = fields.nextToken();
							String chksm = fields.nextToken();
							skPos = Double.parseDouble(fields.nextToken());
							newSkPos = Double.parseDouble(fields.nextToken());
							
							if(dbType==mySQL.MYSQL_MAIN_DATABASE)
								mongoDB.UpdateBulkForUniquesDup(dbName, chksm, skPos, newSkPos );
							else {
								System.out.println(" Case 2: Have to call the equivalent PostGresql Query ");
							}
							break;

					case 3: dbName = fields.nextToken();
							int cFID = Integer.parseInt(fields.nextToken());
							chksm = fields.nextToken();
							int isDelf = Integer.parseInt(fields.nextToken());
							if(dbType==mySQL.MYSQL_MAIN_DATABASE)
								mongoDB.UpdateBulkUniqueIsDel3(dbName, cFID, chksm, isDelf);
							else {
								System.out.println(" Case 2: Have to call the equivalent PostGresql Query ");
							}
							break;
							
					case 4: dbName = fields.nextToken();
							int cFID1 = Integer.parseInt(fields.nextToken());
							skPos = Double.parseDouble(fields.nextToken());
							newSkPos = Double.parseDouble(fields.nextToken());
							
							if(dbType==mySQL.MYSQL_MAIN_DATABASE)
								mongoDB.UpdateBDMFBMSeekPos(dbName, cFID1, skPos, newSkPos);
							else
								mySQLTransObj.UpdateBDMFBMSeekPos(dbName, cFID1, skPos, newSkPos);
						break;
				}
					
				
			}
			
			
			// An IOException becomes a RuntimeException; in the non-main path DoVacuum's catch
			// rolls the transaction back and stops the chunk at its stored stage.
			log4j.info("Updated row count for cFID:"+cFID+":rowCount:"+rowCount);
			if(flatFileReader != null){
				flatFileReader.close();
				flatFile.close();
			}
		}
		catch (IOException ex) 
		{
			String error ="Error while reading flat file for db update process :cFID:"+cFID+":error:"+ex.getMessage();
			log4j.error(error);
			ex.printStackTrace();
			throw new RuntimeException(error);
		}
	}

	/**
	 * Used for status -1: removes the chunk file, its block info file and, with m_isNewDb, its
	 * chunk database, then the chunk entry, and inside a transaction on mySQLTransObj the
	 * deleted-record cleanup and the merged chunk entry. The block count is read before the file
	 * goes, and the file size is added to the totals whether or not the transaction committed; a
	 * missing file or failed delete returns early without touching the databases.
	 */
	public void DeleteEntireChunkFile()
	{
		long sql1 = System.currentTimeMillis();
		File chunk = new File(chunkName);
		long reducedSizeOnDisk=0;
		long deletedBlockCount=0;
		// chunk file may not exists as it would have got deleted because of the file entities
		if( !chunk.exists() )
		{
			log4j.error("Chunk File not exists:"+cFID);

			long sql2 = System.currentTimeMillis();
			vacuumResult.mysqlUpdateTime += (sql2-sql1);

			return;
		}

		// On Linux the immutable attribute is cleared whether or not the repository is object
		// storage, unlike in DeleteCopyAndFlatFile.
		if(OS.startsWith("Linux"))
		{
			log4j.info("DeleteEntireChunkFile :: "+chunkName);
			UnLockFileBeforeDeleteTemp(chunkName);
		}
		
		long chunkFileSize = chunk.length();
		deletedBlockCount = mySQL.GetTotalBlockCount(chunkName, cFID);
		reducedSizeOnDisk += chunkFileSize;
		boolean chunkDeleteStatus = chunk.delete();
		log4j.info("Entire Chunk Deleted status:"+chunkDeleteStatus+":cFID:"+cFID);
		if(!chunkDeleteStatus)
		{
			log4j.error("Unable to delete the chunk :"+cFID);

			long sql2 = System.currentTimeMillis();
			vacuumResult.mysqlUpdateTime += (sql2-sql1);

			return;
		}
		else
		{
			if(m_isObjectRepo)
			{
				int delStatus =  mySQL.DeleteFromCloudFileMaster(chunkName);
				log4j.info("Del status of chunkFile:"+chunkName+"::"+delStatus);
			}
		}
		DeleteEntireChunkBlockInfo();
		
		//Remove old table
		if(m_isNewDb)
		{
			mySQL.DeleteOriginalDB();
		}
		
		mySQL.DeleteChunk(cFID, chunkRepoID,m_ReplicationStatus);
		try
		{
			log4j.info("Starting Transaction for :"+cFID);

			mySQLTransObj.BeginTransaction();
			if(dbType==mySQL.MYSQL_MAIN_DATABASE){
				CleanMongoDB();
			}else{
				CleanPostgreSQLDB();
			}
			DoFlatFileUpdates();
			mySQLTransObj.DeleteMergedChunkEntry(cFID);
			
			mySQLTransObj.EndTransaction();
			
			fullyDeletedChunkSize += (int)chunk.length();
			
			log4j.info("Completed Transaction for :"+cFID);
			log4j.info("Done deleting entire CFID:"+cFID+":size:"+chunk.length());
		}
		catch(Exception e)
		{
			log4j.info("RollBack Transaction:"+cFID);
			mySQLTransObj.RollBackTransaction();
			log4j.info("Error in deleting chunk file:"+cFID+":error:"+e.getMessage());
		}
		
		vacuumResult.diskBlockCountProcessed += deletedBlockCount ;
		vacuumResult.reducedSizeOnDisk += reducedSizeOnDisk ;
		vacuumResult.diskCompressedSize += reducedSizeOnDisk;

		long sql2 = System.currentTimeMillis();
		vacuumResult.mysqlUpdateTime += (sql2-sql1);
	}
	
	// moves the file, retrying a few times with a delay between attempts
	public boolean MoveFile( File sourceFile , File targetFile )
	{
		// Up to five attempts with a 20 second sleep after each failure, including the last, so a
		// move that never succeeds returns false after about 100 seconds; an interrupt only cuts
		// the current sleep short.
		boolean renameStatus = false;
		
		int sReAttemptCount = 0;
		int sMaxAttemptCount = 5;
		
		while(sReAttemptCount < sMaxAttemptCount)
		{
			try 
			{
				Files.move(sourceFile.toPath(),targetFile.toPath());
				renameStatus = true;
			} catch (IOException e) {
				e.printStackTrace() ;
				log4j.info("Error while renaming the file: cFID:"+cFID+": Error:"+e.toString());
			}
			
			sReAttemptCount++;
			
			log4j.info("Attempt of File rename from:"+ sourceFile.getAbsolutePath() + " to:" + targetFile.getAbsolutePath() + " :status:" + renameStatus + " :: AttemptCount : " +sReAttemptCount);
			
			if(renameStatus==true)
			{
				break;
			}
			else
			{
				try {
						Thread.sleep(1000 * 20 ) ;
					} 
					catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
		
		return renameStatus;
	}
	
	
	/**
	 * Zeroes only the disk-level counters; reducedSizeOnDisk and the timing totals keep
	 * accumulating for the instance.
	 */
	@Override
	public void ResetDiskLevelResult()
	{
		vacuumResult.diskBlockCountProcessed = 0;
		vacuumResult.diskBlockCountRetained = 0;
		vacuumResult.diskCompressedSize = 0;
	}
	
	/**
	 * diskCompressedSize and reducedSizeOnDisk grow by the same amounts in DoVacuum and
	 * DeleteEntireChunkFile; only the former is reset by ResetDiskLevelResult.
	 */
	@Override
	public long GetDiskCompressedSize()
	{
		return vacuumResult.diskCompressedSize;
	}
	@Override
	public long GetDiskTotalReducedSize()
	{
		return vacuumResult.reducedSizeOnDisk;
	}
	@Override
	public long GetDiskBlockCountRetained()
	{
		return vacuumResult.diskBlockCountRetained;
	}
	@Override
	public long GetDiskBlockCountProcessed( )
	{
		return vacuumResult.diskBlockCountProcessed;
	}
	
	// clears the immutable attribute with chattr so the file can be deleted
	public void UnLockFileBeforeDeleteTemp(String TempFile)
	{
		// Runs chattr directly with the path as a single argument and waits for it to exit before
		// the delete that follows; exceptions are only printed.
		Process p = null;
		try 
		{
			p = Runtime.getRuntime().exec(new String[] { "chattr", "-i", TempFile });
			p.waitFor();
			p.destroy();
						
		} catch (IOException e) {
			e.printStackTrace();
	
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// sets the immutable attribute back on the file with chattr
	public void LockFileAfterDeleteTemp(String TempFile)
	{
		// Waits for chattr to finish so the attribute is in place when the method returns.
		Process p = null;
		try 
		{
			p = Runtime.getRuntime().exec(new String[] { "chattr", "+i", TempFile });
			p.waitFor();
			p.destroy();
						
		} catch (IOException e) {
			e.printStackTrace();
	
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the limit DeleteCopyAndFlatFile compares with the current epoch seconds.
	 */
	@Override
	public void SetMaxExpirationTime(long maxExpirationTime)
	{
		log4j.info("maxExpirationTime :::  "+maxExpirationTime);
		MaxExpirationTimeForImmutable =  maxExpirationTime;
	}
	/**
	 * Returns the live result object that every chunk of the run adds to.
	 */
	@Override
	public VacuumResult FetchVaccumResult() {
		return vacuumResult;
	}

	@Override
	public void SetBuildInfo(String a_storeGridID, String a_serverName, int a_clusterEnabled, String a_clusterName) {
		
	}

	@Override
	public void SetIsImmutableRepo(boolean isImmutable) {
		m_isImmutableEnabled=isImmutable;
		
	}

	@Override
	public void EndBlockDeletionThread() {
		
	}

	/**
	 * Kept for the mySQL.DeleteChunk call when a whole chunk is deleted.
	 */
	@Override
	public void SetReplicationStatus(int replicationStaus) {
		m_ReplicationStatus = replicationStaus;
	}

	/**
	 * Returns the stage reached by the last DoVacuum: STATUS_VACUUM_COMPLETE (6) after a swap or
	 * an unchanged chunk, STATUS_VAC_FLATFILE_DONE (3) after a failed check or rollback, and -1
	 * after a whole-chunk delete.
	 */
	@Override
	public int GetVacuumStatus() {
		return status;
	}


}
