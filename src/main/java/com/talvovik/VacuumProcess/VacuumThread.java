/*
 * Runs the vacuum pass that compacts chunk files holding deleted blocks for one backup repository,
 * and keeps object storage copies and disk size metrics in step with the result. A caller runs
 * Initialize, then either DoVacuum, which handles every chunk with deleted blocks, or
 * DoVacuumForEachFile, which handles one given chunk. Both parse the XML configuration into
 * fields, open a MySQLWrapper, pick a VacuumChunk or VacuumBlocks object by storage format, and
 * place all per-chunk work between GlobalInitialize and GlobalFinalize. For object storage, a
 * chunk's dependent files are downloaded before the vacuum and uploaded or deleted afterwards,
 * passing the object key and local path through the s3ChunkName and s3DownloadPath fields.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.Cursor;
import com.mongodb.DBObject;
import com.talvovik.BDRMongoDB.MongoDBWrapper;
import com.talvovik.BDRMySQL.MySQLWrapper;
import com.talvovik.Constants.Constants;
import com.talvovik.EncryptionAPI.SGInfoEncryption;
import com.talvovik.ObjectStorageDataHandler.ErrorDetails;
import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;
import com.talvovik.SGLogger.SGLogger;
import com.talvovik.SecurityCheckUtil.SecurityCheckUtil;
import com.talvovik.VacuumLogger.VacuumLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Per-run state lives in instance fields that are filled in stages: Initialize sets the repository
 * and sublevel names, ParseXMLGetDBNameAndMinDelPer sets configuration values, and DoVacuum or
 * DoVacuumForEachFile set the database, storage and layout values. The static fields are shared by
 * every instance in the process.
 */
public class VacuumThread {
	String mySQLDBName;
	/**
	 * Minimum deleted-block percentage, taken from the first Vacuum element that has a non-empty
	 * MinDelPercentage attribute. It is passed to MySQLWrapper.Initialize and to GlobalInitialize.
	 */
	int minDelPer;
	int m_iDataSrcMcId;
	int repoID;
	/**
	 * Database kind, parsed from the UseODBC attribute of the Database element. It is compared
	 * with MySQLWrapper constants such as MYSQL_MAIN_DATABASE, which also switches block counting
	 * and deleted-chunk lookup over to MongoDBWrapper.
	 */
	int dbType;
	/**
	 * Disk-level storage status from GetDiskLevelDBStorageStatus, read only for the plugin types
	 * listed in DoVacuum. A value of 1 or 2 makes DoVacuum iterate the backup's sublevel databases
	 * one at a time.
	 */
	int isDiskLevelDB;
	/**
	 * Set to 1 only for plugin types 47 and 67. It makes chunk paths load per sublevel and adds a
	 * shared-database connection next to the sublevel one.
	 */
	int DBShardingOnChunkFileAndData;
	/**
	 * Set to 1 when the plugin type and backup type match the host-level combination. The sublevel
	 * name is then also used as the wrapper's host name for each pass.
	 */
	int isHostLevelDB;
	int m_safeZonePeriod;
	int m_gracePeriod;
	int m_debugPrint;
	int m_clusterID;
	int m_subDomainID;
	/**
	 * Milliseconds spent collecting deleted and interrupted chunk IDs, summed over all sublevel
	 * passes and reported in the session-end log line.
	 */
	long grpQueryTime = 0;
	/**
	 * The access key, secret key, bucket and endpoint are read by ParseS3Conf and used only when
	 * s3Enabled is 1. The upload and download cache paths come from the S3Backup element and
	 * decide how S3ChunkFileNameConstruction maps local names to keys.
	 */
	String accessKey,secretKey,encSecretKey,bucketName,clusterName,uploadCache,downloadCache;
	/**
	 * Object key and local path of the file currently being moved. S3ChunkFileNameConstruction
	 * writes them, and DownloadDependantFilesForChunk and UploadAndDeleteDependantFilesForChunk
	 * read them, so the construction must run before each transfer.
	 */
	String s3ChunkName,s3DownloadPath;
	String confLogPath;
	String endPoint;
	String storeGridID;
	/**
	 * Server name read from the client database during object-storage setup. When it is non-empty,
	 * GetS3ChunkFileName uses it ahead of the cluster name and StoreGrid ID as the object key
	 * prefix.
	 */
	String m_strBDRServerName;
	String m_strSubLevelName;
	/**
	 * Set to 1 by the Enabled attribute of S3Backup. This selects configuration-file credentials
	 * and cache-based key mapping instead of the repository's own object storage settings.
	 */
	int s3Enabled;
	int m_Backupdb_type = 0;
	boolean m_isImmutabilityEnabled;
	boolean m_isObjectStorage;
	int isClusterEnabled = 0;
	String m_strVMSubLevelName;
	/**
	 * Storage format from GetBackupStorageFormat. It is compared with CHUNK_LEVEL_STORAGE (1) and
	 * BLOCK_LEVEL_STORAGE (2) to choose the vacuum object and whether the .blkinfo file stands in
	 * for the chunk.
	 */
	int m_storageFormat;
	/**
	 * Chunk interval between interruption checks for plugin types 47 and 67. The counter is
	 * incremented before the comparison, so with the default of 0 every chunk is checked, and with
	 * 3 the check runs at the 3rd, 6th, 9th chunk and so on.
	 */
	int m_iVacuumCountLimit;
	/* Group Id for which vaccum started */
	public static int backupGroupID;
	/**
	 * Configured storage paths, loaded only when object storage or S3 is in use.
	 * GetS3ChunkFileName reads it without a null check, so it must be loaded before any key is
	 * built from it.
	 */
	public static ArrayList<String> repoPathList;
	SGLogger log4j;
	ResultSet rSet;
	Cursor cFIDAndBlockCounts;

        /**
         * Result of ParseUploadResponseXML. The single-element ErrorDetails array is filled in the
         * constructor so that callers can copy errorCode and errorMessage without checking for
         * null. isUploaded stays false unless a Status attribute of 1 is read.
         */
        public class ParseResult {
		boolean isUploaded;
		ErrorDetails[] errorDetails = new ErrorDetails[1];
		public ParseResult() {
			errorDetails[0] = new ErrorDetails();
		}
	}

	DBObject vacResult;
	MySQLWrapper mySQL = null;
	MongoDBWrapper mongoDB = null;
	/**
	 * Iteration indexes used by the dependent-file loops: 0 is the .blkinfo file, 1 is the chunk's
	 * .db file (handled only for SQLite shard block databases), and 2 is the chunk file itself.
	 */
	private static final int BLOCK_INFO_FILE = 0;
	private static final int CHUNK_DB_FILE = 1;
	private static final int CHUNK_FILE = 2;
	/**
	 * Loop bound for the dependent-file helpers. It starts at 3, and
	 * InitializeVacuumObjectBasedOnStorageType lowers it to 2 for block-level storage, so those
	 * loops stop before CHUNK_FILE and the chunk file itself is neither transferred nor replaced
	 * by a local path.
	 */
	private int NO_OF_DEPENDENT_FILE_FOR_CHUNK = 3;
	/**
	 * Static, so a value set by one run is seen by every instance. DoVacuum sets it from
	 * GetPluginID, and DoVacuumForEachFile sets it from its argument.
	 */
	public static int pluginType;
	final int CHUNK_LEVEL_STORAGE = 1;
	final int BLOCK_LEVEL_STORAGE = 2;
	/**
	 * Chosen by InitializeVacuumObjectBasedOnStorageType. It receives GlobalInitialize, then
	 * Initialize and DoVacuum for each chunk, then GlobalFinalize, and its disk-level counters
	 * feed ProcessDiskLevelSizeUpdate.
	 */
	VacuumInterface vacuumInterfaceObject;
    /**
     * Built as the repository backup path plus "/1/", the client name, "/" and the backup name.
     * For example "/data/repo" with client "c1" and backup "b1" becomes "/data/repo/1/c1/b1". It
     * is passed to CreateShardDBConnection.
     */
    String backupRepoPath;
	/**
	 * Both static values are computed once when the class loads, by reading configuration files.
	 * Any failure makes the first false and the second 0, and in that case GetS3FileKey takes its
	 * "sgstorage" branch.
	 */
	static final boolean VEMBU_PRO = ParseSGInformationAndGetIsVembuPro();
	static final int NODE_PROCESS_TYPE = ParseSGConfigurationAndGetNodeProcessType();

	static {
		System.out.println("Values for VEMBU_PRO : " + VEMBU_PRO + " and NODE_PROCESS_TYPE : " + NODE_PROCESS_TYPE);
	}

	/**
	 * Empty strings are assigned here so that the length checks in GetS3ChunkFileName and path
	 * building work even before Initialize runs.
	 */
	public VacuumThread()
	{
		System.out.println("@@@@@@@@@@@@@@@@ Vacuum Started @@@@@@@@@@@@@@@@@@@@");
		backupRepoPath = "";
        m_strBDRServerName = "";
	}

	/**
	 * Must be called before DoVacuum. It stores the repository and sublevel names and the logger,
	 * and resets the layout flags to 0. m_iDataSrcMcId stays -1 until DoVacuum looks it up, so
	 * DoVacuumForEachFile passes -1 to GlobalInitialize.
	 */
	public void Initialize(int repID,String a_strSubLevelName,SGLogger log4j,String a_strVMSubLevelName) 
	{
		repoID = repID;
		isDiskLevelDB = 0;
		DBShardingOnChunkFileAndData = 0;
		m_strSubLevelName = a_strSubLevelName;
		m_strVMSubLevelName=a_strVMSubLevelName;
		isHostLevelDB = 0;
		this.log4j = log4j;
		log4j.info("m_strSubLevelName:"+m_strSubLevelName);
                m_strBDRServerName = "";
		m_iDataSrcMcId = -1;
	}

	/**
	 * Reads conf/SGInformation.conf completely, decrypts the text with SGInfoEncryption and parses
	 * it as XML. Returns true only when the first VProModule element's Type attribute parses to 1.
	 * A failed decrypt, an unparsable document, a missing element or a non-numeric Type is caught,
	 * and the method returns false.
	 */
	private static boolean ParseSGInformationAndGetIsVembuPro() {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			try (FileReader fileReader = new FileReader("conf/SGInformation.conf")) {
				char[] buffer = new char[4096];
				int bytesRead;
				// Reads in 4096-character pieces until read returns -1, appending only the count
				// actually read on each pass.
				while ((bytesRead = fileReader.read(buffer)) != -1) {
					stringBuilder.append(buffer, 0, bytesRead);
				}
			}
			String enryptedConfXml = stringBuilder.toString();
			String decrytedConfXml = null;
			SGInfoEncryption sgInfoDecryptor = new SGInfoEncryption(SGInfoEncryption.PROCESS_TYPE.DECRYPT);
			sgInfoDecryptor.Execute(enryptedConfXml);
			if (sgInfoDecryptor.isExecutionSuccess() == false) {
				System.out.println("FATAL ERROR : Encryption failed");
				throw new RuntimeException("Could not decrypt SGInformation.conf");
			}
			decrytedConfXml = sgInfoDecryptor.GetResult();

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(decrytedConfXml.getBytes()));
			if (doc == null) {
				throw new RuntimeException("Error while parsing SGInformation.conf");
			}
			Element element = (Element) doc.getElementsByTagName("VProModule").item(0);
			if (element == null) {
				throw new RuntimeException("Error VProModule node is not found in SGInformation");
			}
			int vProModuleType = Integer.parseInt(element.getAttribute("Type"));
			return (1 == vProModuleType);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the NodeProcessType attribute of the first Cluster element in
	 * conf/SGConfiguration.conf. An absent or empty attribute gives -1, and any exception (missing
	 * file, missing element, non-numeric value) gives 0. Neither value is above 0, so both select
	 * the default branch of GetS3FileKey.
	 */
	private static int ParseSGConfigurationAndGetNodeProcessType() {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("conf/SGConfiguration.conf"));
			if (doc == null) {
				throw new RuntimeException("Error while parsing SGConfiguration.conf file.");
			}
			Element element = (Element) doc.getElementsByTagName("Cluster").item(0);
			if (element == null) {
				throw new RuntimeException("Error could not get Element 'Cluster'.");
			}
			String nodeProcessTypeStr = element.getAttribute("NodeProcessType");
			return (nodeProcessTypeStr.isEmpty() ? -1 : Integer.parseInt(nodeProcessTypeStr));
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns defaultValue for a null element, a null or empty attribute name, an absent or blank
	 * value, or a value that is not an integer, and logs only the last case. Values are trimmed
	 * first, so " 5 " gives 5. Callers pass the field's current value as the default, so a missing
	 * attribute keeps what the field already holds (0 the first time).
	 */
	private int ParseIntAttributeOrDefault(Element element, String attributeName, int defaultValue)
	{
		if (element == null || attributeName == null || attributeName.isEmpty()) {
			return defaultValue;
		}

		String attrValue = element.getAttribute(attributeName);
		// Under DOM, getAttribute returns an empty string for an absent attribute, so the
		// emptiness check below is what catches missing attributes.
		if (attrValue == null) {
			return defaultValue;
		}

		attrValue = attrValue.trim();
		if (attrValue.isEmpty()) {
			return defaultValue;
		}

		try {
			return Integer.parseInt(attrValue);
		} catch (NumberFormatException nfe) {
			
			if (log4j != null) {
				log4j.error("Invalid integer for SGConfiguration attribute: " + attributeName + ", value: " + attrValue + ". Using default: " + defaultValue);
			}
			return defaultValue;
		}
	}

	/**
	 * Reparses conf/SGConfiguration.conf on every call and reads the first matching element for
	 * each section. Fields are assigned in document order, so an exception partway through (for
	 * example a non-numeric MinDelPercentage or a failing ParseS3Conf) is only printed and leaves
	 * the later sections at their earlier values.
	 */
	public void ParseXMLGetDBNameAndMinDelPer()
	{
		try {
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			//get the StoreGrid element from the parsed doc
			Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
			if (dbEle != null) {
				this.storeGridID = dbEle.getAttribute("ID");
				System.out.println("StoreGrid ID is "+this.storeGridID);
			}
			
			//get the Database element from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				this.mySQLDBName = dbEle.getAttribute("DatabaseName");
				this.dbType = ParseIntAttributeOrDefault(dbEle, "UseODBC", this.dbType);
				System.out.println("DBValue is "+this.dbType);
			}

			// Get the Vacuum element from the parsed doc
			NodeList vacuumNodes = doc.getElementsByTagName("Vacuum");
			// The first Vacuum element with a non-empty MinDelPercentage wins and ends the loop. A
			// non-numeric value throws to the outer catch, which skips every section after this
			// one.
			for (int i = 0; i < vacuumNodes.getLength(); i++) {
				dbEle = (Element) vacuumNodes.item(i);
				if (dbEle != null) {
					String attr = dbEle.getAttribute("MinDelPercentage");
					if (!attr.isEmpty()) {
						this.minDelPer = Integer.parseInt(attr);
						System.out.println("Vacuum[" + i + "] MinDelPercentage = " + this.minDelPer);
						break;
					}
				}
			}
			//get the Log path from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("Log").item(0);
			if (dbEle != null) {
				this.confLogPath = dbEle.getAttribute("LogPath");
				System.out.println("$$$ Parsed logLoc "+this.confLogPath);
				// Passes the log path to VacuumLogger so that its loggers write under the
				// configured location.
				VacuumLogger.SetConfLogPath(this.confLogPath);
			}

			//get the S3Backup element from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
			if (dbEle != null) {
				this.s3Enabled = ParseIntAttributeOrDefault(dbEle, "Enabled", this.s3Enabled);
				// ParseS3Conf runs only when Enabled is 1. Its exceptions are not caught here, so
				// a failure skips the Cluster, Immutability, Debug and Retention sections.
				if(this.s3Enabled == 1)// If S3 Enabled
				{
					this.uploadCache = dbEle.getAttribute("UploadCache");
					this.downloadCache = dbEle.getAttribute("DownloadCache");
					ParseS3Conf();
				}
			}

			//get the Cluster element from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if (dbEle != null) {
				this.isClusterEnabled = ParseIntAttributeOrDefault(dbEle, "Enabled", this.isClusterEnabled);
				// The cluster name is read only when clustering is enabled. ParseXmlForS3DbCheck,
				// by contrast, reads it whether or not clustering is enabled.
				if(isClusterEnabled == 1) { //If Cluster Enabled
					this.clusterName = dbEle.getAttribute("ClusterName");
				}
			}

			//get the Immutability element from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("Immutability").item(0);
			if (dbEle != null) {
				this.m_safeZonePeriod = ParseIntAttributeOrDefault(dbEle, "SafeZonePeriod", this.m_safeZonePeriod);
				this.m_gracePeriod = ParseIntAttributeOrDefault(dbEle, "GracePeriod", this.m_gracePeriod);
			}

			//get the Debug element from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("Debug").item(0);
			if (dbEle != null) {
				this.m_debugPrint = ParseIntAttributeOrDefault(dbEle, "DebugPrint", this.m_debugPrint);
			}

			//get the Retention element from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("Retention").item(0);
			if (dbEle != null) {
				this.m_iVacuumCountLimit = ParseIntAttributeOrDefault(dbEle, "VacuumCountLimit", this.m_iVacuumCountLimit);
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}//Function Ends

	/**
	 * Get S3 Cloud Information from S3 Configuration
	 */
	void ParseS3Conf() throws Exception
	{
		File xmlConfFileS3 = new File("/vembubdr/SGCloudConf/S3Conf.xml");
		DocumentBuilderFactory dbFactoryS3 = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilderS3 = dbFactoryS3.newDocumentBuilder();
		Document docS3 = dBuilderS3.parse(xmlConfFileS3);
		Element dbEle = (Element) docS3.getElementsByTagName("S3Configuration").item(0);					
		// Absent attributes become empty strings. If the S3Configuration element itself is
		// missing, the four credential fields keep their previous values.
		if (dbEle != null) {
			this.accessKey = dbEle.getAttribute("AccessKey");
			this.secretKey = dbEle.getAttribute("SecretKey");
			this.bucketName = dbEle.getAttribute("BucketName");
			this.endPoint = dbEle.getAttribute("EndPoint");
		}
	}

	/**
	 * Vacuums every chunk file of the repository that has deleted blocks. It parses the
	 * configuration, opens a read-only MySQLWrapper, resolves the backup and its layout, sets up
	 * object storage if needed, then loops over sublevel databases and their chunks. Each chunk is
	 * vacuumed and then uploaded or deleted remotely, and disk sizes are updated per sublevel. All
	 * exits after GlobalInitialize call GlobalFinalize.
	 */
	public void DoVacuum()
	{
		//parse the sgconf file to get the db name and path
		ParseXMLGetDBNameAndMinDelPer();

		// Start time for the "Total Time Taken" figure in the session-end log.
		long st = System.currentTimeMillis(); 

		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(repoID);
		mySQL.SetSubLevelName(m_strSubLevelName);
		mySQL.SetHostName(m_strSubLevelName);
		mySQL.SetLoggerObject(log4j);
		mySQL.SetIsReadOnlyConnection(true);
		mySQL.Initialize(mySQLDBName,minDelPer);
		int Backupdb_type = 1;
		String bckupName = "";
		String clientName = "";
		// Exceptions here are swallowed silently. If the map from
		// GetBackupAndClientNameUsingRepoID is empty, firstKey throws, so the backup and client
		// names stay "", Backupdb_type keeps 1 and m_Backupdb_type keeps its earlier value, and
		// backupRepoPath holds whatever was built before the failure.
		try {
			/* Set the Repo path */
			this.backupRepoPath = mySQL.GetRepoBackupPath(repoID);

			TreeMap<String,String> bckupClientmap = mySQL.GetBackupAndClientNameUsingRepoID(repoID);
			// The map is a TreeMap, so only the backup with the smallest name is used for a
			// repository that maps to several.
			bckupName = bckupClientmap.firstKey();
			clientName = bckupClientmap.get(bckupName);
			Backupdb_type = mySQL.GetCloudConnection(bckupName, clientName);
			this.m_Backupdb_type = Backupdb_type;
			mySQL.SetBlockMetaDBType(this.m_Backupdb_type);
			// Append "backupRepoPath/1/ClientName/BackupName"
			if(!this.backupRepoPath.endsWith("/")) {
				this.backupRepoPath += "/";
			}
			this.backupRepoPath += "1";
			this.backupRepoPath += "/";
			this.backupRepoPath += clientName;
			this.backupRepoPath += "/";
			this.backupRepoPath += bckupName;
		}
		catch(Exception e) {
		}

		ObjectStorageWrapper objStorageWrapperObj = null;
		int repoType = mySQL.GetBackupRepositoryType(repoID);

		// This must follow mySQL.Initialize, because it queries the storage format through that
		// connection. It must also precede SetBuildInfo and GlobalInitialize, which are calls on
		// the object it creates.
		InitializeVacuumObjectBasedOnStorageType();

		this.m_isObjectStorage = ObjectStorageWrapper.IsObjectStorageRepo(repoType);
		boolean isS3BackupEnabled = false;
		log4j.info("<STAGE-1> RepoDetails RepoID::"+repoID+"::repoType::"+repoType+"::m_isObjectStorage::"+m_isObjectStorage+"::s3Enabled::"+s3Enabled);

		/** Object Storage Related  Disk Size Update Variables */
		Map<Integer,Map<String,String>> l_mDirectoryDetails = new HashMap<Integer,Map<String,String>>();

		//If Object Storage
		System.out.println("RepoID::"+repoID+"::repoType::"+repoType+"::m_isObjectStorage::"+m_isObjectStorage+"::s3Enabled::"+s3Enabled);
		// Object storage setup runs only for S3 backup or an object storage repository. Otherwise
		// objStorageWrapperObj stays null, and every later transfer is guarded by the same
		// condition.
		if(s3Enabled == 1 || (m_isObjectStorage))
		{
			int l_globalRepoID = mySQL.GetGlobalRepoIDFromRepoID(repoID);
			
			//Get Cloud credentials from backup tables
			MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentials(l_globalRepoID);

			// A second wrapper, opened on port 32010 over data/sgclient.db, resolves the access
			// keys for the credential ID and the server name. It is finalized before use of the
			// main connection resumes.
			MySQLWrapper     mySQLWrapper   = new MySQLWrapper();
			mySQLWrapper.DBPort = 32010;
			mySQLWrapper.SetLoggerObject(log4j);
			mySQLWrapper.SetIsReadOnlyConnection(true);
			String DBName = "data/sgclient.db";
			mySQLWrapper.Initialize(DBName,-1);
			MySQLWrapper.Credentials cred = mySQLWrapper.new Credentials();
			cred.credUniqID = cloudCred.m_iCredUniqId;
			mySQLWrapper.GetCredentialDetails(cred);

			//Get the BDR Server Name
			log4j.info("Going to Get BDR Server Name");
			m_strBDRServerName = mySQLWrapper.GetBDRServerName();
			log4j.info("After Getting BDR Server Name"+m_strBDRServerName);
			
			// The repository credential record supplies the credential ID, bucket and endpoint;
			// the keys are copied in from the client database record.
			cloudCred.accessKey = cred.accessKey;
			cloudCred.secretKey = cred.secretKey;
			mySQLWrapper.Finalize();

			// With S3 backup, the keys from the configuration file are used and no proxy, tier or
			// immutability settings are applied, so m_isImmutabilityEnabled keeps its prior value.
			if(s3Enabled == 1)
				{
					objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID,this.accessKey,this.secretKey,this.bucketName,this.endPoint,"",true,false);
					isS3BackupEnabled = true;
				}
			else
			{	
				MySQLWrapper.PartnerProxyDetails proxyDetails = mySQL.GetPartnerProxyDetails();
				objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID,cloudCred.accessKey,cloudCred.secretKey,cloudCred.bucketName,
						cloudCred.endPoint,cloudCred.region,cloudCred.useSSL,false);
				objStorageWrapperObj.SetWebProxyDetails(proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, 
						proxyDetails.m_proxyName, proxyDetails.m_proxyPort, proxyDetails.m_proxyType, 
						proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
				objStorageWrapperObj.SetStorageAccessTierType(cloudCred.storageAccessTierType);
				objStorageWrapperObj.SetEndPointAccessMethod(cloudCred.m_iEndPointAccessMethod);
				objStorageWrapperObj.SetImmutabilityStatus(cloudCred.m_isImmutabilityEnabled);
				this.m_isImmutabilityEnabled = cloudCred.m_isImmutabilityEnabled;
			}
			objStorageWrapperObj.SetRepositoryType(repoType,isS3BackupEnabled);

			objStorageWrapperObj.SetObjectLockMode(cloudCred.m_objectLockMode);
			
			//Get Configured Paths Mapped for repo
			log4j.info("Going to initialize repoPathList");
			// Fills the static path list that GetS3ChunkFileName reads when it builds object keys.
			repoPathList = mySQL.GetConfiguredStorageRepoPaths();
			log4j.info("Size of repoPathList::"+repoPathList.size());
		}

		vacuumInterfaceObject.SetBuildInfo(storeGridID, m_strBDRServerName, isClusterEnabled, clusterName);
		
		int sessionID = mySQL.GETSessionID();
		System.out.println("After getting session id:"+sessionID);

		boolean vacOccured = false;
		// This overload takes the repository ID and returns a boolean, which is passed to
		// GlobalInitialize as the dedupe status.
		boolean dedupeStatus = mySQL.GetVacuumStatus(repoID);
		log4j.info("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer +":dedupeStatus:"+dedupeStatus +":s3Enabled:"+s3Enabled);
		System.out.println("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer +":dedupeStatus:"+dedupeStatus +":s3Enabled:"+s3Enabled);	
		backupGroupID = mySQL.GetBackupGroupID(repoID);
		System.out.println("$$$ Backup Group "+backupGroupID);
		this.log4j.info("Backup GroupID "+backupGroupID);
		// A group id of 0 or less ends the run. GlobalInitialize has not run yet, so only the
		// connection is finalized.
		if(backupGroupID <= 0) {
			System.out.println("$$$ Backup Group Id seems to be less than zero :"+repoID);
			this.log4j.error("Backup Group Id seems to be less than or equal to zero "+repoID+"::"+backupGroupID);
			mySQL.Finalize();
			return;
		}

		/* Get the Plugin Type for the backup Group */
		this.pluginType = mySQL.GetPluginID(backupGroupID);
		// Looked up by sublevel name and group, then passed to GlobalInitialize below.
		this.m_iDataSrcMcId = mySQL.GetDataSrcMcIdFromBackupHostMaster(m_strSubLevelName,backupGroupID);
		System.out.println("$$$Data Src Mc Id  :: "+this.m_iDataSrcMcId);
                this.log4j.info("$$$Data Src Mc Id  ::"+this.m_iDataSrcMcId);
		// GlobalInitialize opens the session on the vacuum object. Every later return in this
		// method first calls GlobalFinalize to close it.
		vacuumInterfaceObject.GlobalInitialize(mySQLDBName , minDelPer,repoID,dedupeStatus,sessionID,dbType,this.log4j,m_strSubLevelName, this.m_iDataSrcMcId);
		log4j.info("At vacuum thread :: after the global initalize:::::::::::::"+m_strSubLevelName);

		String dbName = mySQL.GetDBNameForBlock(backupGroupID);

		this.log4j.info("Mongo dbName : "+dbName);
		// Without a block database name no chunk can be matched to its block records, so the run
		// stops here.
		if(dbName == null) {
			System.out.println("$$$ Backup dbname seems to be null :"+repoID+": bkp grpid :"+backupGroupID);
			this.log4j.error("Mongo dbName seems to be null for bkp grp id :"+backupGroupID);
			vacuumInterfaceObject.GlobalFinalize();
			mySQL.Finalize();
			return;
		}

		int replEnabledStatus = mySQL.GetReplicationEnabledStatus(repoID);
		int backupType = mySQL.GetBackupType(backupGroupID);
		System.out.println("bckupName::"+bckupName+"clientName::"+clientName+"Backupdb_type::"+Backupdb_type+"Plugin Type ::"+this.pluginType+" ::BackupType ::"+backupType );
		// Three layouts are exclusive: the listed plugin types read disk-level status from the
		// repository, types 47 and 67 use sharding on chunk file and data, and the listed types
		// with backup type 0, 2 or 4 use a host-level database. Any other combination leaves all
		// three flags at 0 and gives a single pass.
		if(this.pluginType == 12 || this.pluginType == 16 || this.pluginType == 14 || this.pluginType == 26 || this.pluginType == 27 || this.pluginType == 28 || this.pluginType == 36 || this.pluginType == 29) {
			//Getting type of storage of storage db 
			isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus(repoID);
		}
		else if (this.pluginType == 47 || this.pluginType == 67) {
			DBShardingOnChunkFileAndData = 1;
		}
		else if ((this.pluginType == 0 || this.pluginType == 3 || this.pluginType == 6 || this.pluginType == 17) && (backupType == 0 || backupType == 2 || backupType == 4))
		{
			isHostLevelDB = 1;
		}

		System.out.println("Plugin Type ::"+this.pluginType + " ::BackupType ::"+backupType +":Sharding info:"+this.DBShardingOnChunkFileAndData +"::"+this.isDiskLevelDB+":isHostLevelDB:"+isHostLevelDB+":clientName:"+clientName+":storeGridID:"+storeGridID);

		log4j.info("<STAGE-2> BackupDetails-> bckupName::"+bckupName+"clientName::"+clientName+":storeGridID:"+storeGridID+" :Plugin Type ::"+this.pluginType + " ::BackupType ::"+backupType +":Sharding info:"+this.DBShardingOnChunkFileAndData +"::"+this.isDiskLevelDB+":isHostLevelDB:"+isHostLevelDB);

		//Get and Iterate all chunkfileids and their file paths
		Map<Integer,String> cFIDnPath = null;
		// Non-sharded, non-host-level layouts, and every layout of a MySQL main DB, share one
		// chunk path map for the whole run.
		if((this.DBShardingOnChunkFileAndData != 1 && isHostLevelDB != 1) || this.dbType == MySQLWrapper.MYSQL_MAIN_DATABASE) {
			// When this branch is skipped, cFIDnPath stays null here and is filled for each
			// sublevel inside the loop below.
			this.log4j.info("Debug::replEnabledStatus ::"+replEnabledStatus+"::repoID::"+repoID);
			cFIDnPath = mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
			System.out.println("$$$ Valid cFIDnPath size ::"+cFIDnPath.size()+"::isDiskLevelDB::"+isDiskLevelDB);
			this.log4j.info("cFIDnPath size ::"+cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType+"::"+isDiskLevelDB);
		}	

		// For plugin types 47 and 67, an interruption flagged in the database stops the run before
		// any chunk is touched.
		if (this.pluginType == 47 || this.pluginType == 67)	{
			boolean status = mySQL.CheckIfVacuumInterrupted(this.pluginType, repoID);
			if (status)	{				
				this.log4j.info("VACUUM ABORTED DURING STAGE 2 FOR SAAS PLUGIN TYPE : "+this.pluginType+" REPO_ID : "+repoID);
				System.out.println("VACUUM ABORTED DURING STAGE 2 FOR SAAS PLUGIN TYPE : "+this.pluginType+" REPO_ID : "+repoID);				
				vacuumInterfaceObject.GlobalFinalize();
				mySQL.Finalize();
				return;
			}				
		}		
		/** Get all the Directions information here, instead of querying DB for each chunkfile */
		try
		{
			log4j.info("<DiskInfo>STAGE-1::Going to get All DirectoryDetails from backupLevelDB");
			// Directory details are loaded once for the whole run. On failure the map stays empty,
			// which later makes the disk size update skip with a log line.
			l_mDirectoryDetails = mySQL.GetAllDirectoryDetails(this.pluginType);
		}
		catch(Exception e) {
			this.log4j.error("Unable to get GetAllDirectoryDetails for size update");
			e.printStackTrace();
		}

		// MongoDB is opened only when the main database is MySQL, because only that case reads
		// deleted chunks and block counts from the block_seek_pos collection.
		if(this.dbType == MySQLWrapper.MYSQL_MAIN_DATABASE) {
			mongoDB = new MongoDBWrapper();
			mongoDB.Initialize();
		}

		// The list holds just "block_seek_pos", so the outer loop runs once. Of the extension
		// checks further down, only .sgcf and .blkinfo can match this name.
		ArrayList<String> collSet = new ArrayList<>();
		String collName = "block_seek_pos";
		collSet.add(collName);
		System.out.println("collSetsize::"+collSet.size());
		ArrayList<String> deletedchunks = new ArrayList<String>();
		ArrayList<Double> deletedBlockArray = new ArrayList<Double>();
		this.log4j.info("<STAGE-3> Going to start processing Vacuum for all block related tables one by one :"+collSet.size()+":m_strSubLevelName:"+m_strSubLevelName+":m_strVMSubLevelName:"+m_strVMSubLevelName+":isDiskLevelDB:"+isDiskLevelDB);

		for (String cName : collSet)
		{  
			try { 
				ArrayList <String> bkpSubLevelNames = new ArrayList<String>();
				if(this.dbType == MySQLWrapper.MYSQL_MAIN_DATABASE) {
					mongoDB.SetDBandCollectionName(dbName, cName);
				}

				this.log4j.info("dbType::"+dbType+"::isHostLevelDB::"+isHostLevelDB+"::isDiskLevelDB::"+isDiskLevelDB+"::DBShardingOnChunkFileAndData::"+DBShardingOnChunkFileAndData+"::cName::"+cName+"::m_strSubLevelName::"+m_strSubLevelName);
				// Sublevel names are collected only for non-MySQL main databases with a sharded,
				// host-level or disk-level layout. The VM sublevel name is tried first, then the
				// endpoint sublevel name, and if neither yields names, every sublevel of the
				// backup is used.
				if((this.dbType == MySQLWrapper.POSTGRES_MAIN_DATABASE || this.dbType == MySQLWrapper.SQLITE_MAIN_DATABASE || Backupdb_type == MySQLWrapper.SQLITE_SHARD_DATABASE) && (isDiskLevelDB == 1 || isDiskLevelDB == 2 || this.DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1) && cName.compareTo("block_seek_pos") == 0)
				{
					if(m_strVMSubLevelName.length() > 0) {
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfVM(clientName,bckupName,m_strVMSubLevelName);
					}
					else if(m_strSubLevelName.length() > 0) {
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfVMForEndPoints(clientName,bckupName,m_strSubLevelName);
					}

					if(bkpSubLevelNames.size() <= 0) { //Relevant Endpoint name not_available,get all subleveldbs
						bkpSubLevelNames = mySQL.GetSubLevelNamesOfBackup(clientName,bckupName);
					}
					this.log4j.info("::bkpSubLevelNamessize::"+bkpSubLevelNames.size());
				}

				//Get Set of all deleted chunk file list
				long stm = System.currentTimeMillis();
				ArrayList<Integer> chunkFileList = new ArrayList<>();
				chunkFileList.clear();
				int i = 0;	
				// The do-while runs at least once, so a layout with no sublevel list still makes
				// one pass with an empty sublevel name. Otherwise it makes one pass per name; with
				// three names, i takes the values 0, 1 and 2.
				do {
					String subLevelName = "";
					if(dbType == MySQLWrapper.MYSQL_MAIN_DATABASE) {
						chunkFileList = mongoDB.GetDistinctDeletedCFIDs();
					}
					else {
						if((isDiskLevelDB == 1 || isDiskLevelDB == 2 || DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1) && bkpSubLevelNames.size() > 0) {
							subLevelName = bkpSubLevelNames.get(i);
						}

						System.out.println("subLevelName"+subLevelName);

						// Each pass points the wrapper at the current sublevel name before
						// creating the connections below. For host-level layouts the same name is
						// also set as the host name.
						mySQL.SetSubLevelName(subLevelName);

						if (this.isHostLevelDB == 1) {
							mySQL.SetHostName(subLevelName);
						}
						// For plugin types 47 and 67, the shard connection is cleared and reopened
						// with false and the repository path before the sublevel connection is
						// created.
						if(this.pluginType == 47 || this.pluginType == 67) {
							this.log4j.info("Setting setShardDBConn as NULL:");
							mySQL.setShardDBConn(null);
							mySQL.CreateShardDBConnection(false,this.backupRepoPath);
						}
						System.out.println("backupRepoPath"+this.backupRepoPath);
						boolean subLevelDBCon = true;
						mySQL.CreateShardDBConnection(subLevelDBCon,this.backupRepoPath);
						// Sharded and host-level layouts also open the shared connection, except
						// when the main database is SQLite.
						if((DBShardingOnChunkFileAndData == 1 || this.isHostLevelDB == 1)&& dbType != MySQLWrapper.SQLITE_MAIN_DATABASE) {
							boolean SharedDBCon = false;
							mySQL.CreateShardDBConnection(SharedDBCon,"");
						}
						chunkFileList = mySQL.GetDistinctDeletedCFIDs();

						System.out.println("chunkFileListsize::"+chunkFileList.size());

						//Chunk File Id and File Path map
						if((DBShardingOnChunkFileAndData == 1 || this.isHostLevelDB == 1)) {
							// For these layouts the valid chunk paths depend on the sublevel
							// database, so the map from the previous pass is replaced.
							cFIDnPath = mySQL.getValidCFIDsAndPath(repoID,replEnabledStatus);
							this.log4j.info(" SubLevel DB Sharding, cFIDnPath size ::"+cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType);
						}
					}
					System.out.println("subLevelName::"+subLevelName+" SubLevel DB Sharding, cFIDnPath size ::"+cFIDnPath.size()+"::replEnabledStatus::"+replEnabledStatus+":pluginType:"+pluginType);

					// A chunk whose earlier vacuum was interrupted is added to the work list
					// unless it is already there. It must have a known path and non-zero deleted
					// and total block counts in its chunk database. For object storage, the
					// chunk's dependent files are downloaded to count the blocks, then passed back
					// with status 0 and expiration 0.
					Set<Integer> vacuumInterruptedChunks = mySQL.GetVacuumInterruptedCFIDs();

					for(Integer cFID : vacuumInterruptedChunks){
						System.out.println("cFID::"+cFID);
						if(!chunkFileList.contains(cFID)) {        
							long delBlockCount = 0;
							long totBlockCount = 0;
							String chunkName = "";
							if(cFIDnPath.containsKey(cFID)) {        
								chunkName = cFIDnPath.get(cFID);
								
								boolean downloadStatus = false;
								// Check Object Storage exists or not
								if(s3Enabled == 1 || (m_isObjectStorage)) {
									//Here file names will have to be errased from s3 as well as locally
									String chunkFileNameAsReference[] = new String[1];
									chunkFileNameAsReference[0] = chunkName;
									//Download dependant files for chunkname and return download status
									downloadStatus = DownloadDependantFilesForChunk(chunkFileNameAsReference, objStorageWrapperObj, cFID);
									chunkName = chunkFileNameAsReference[0];
								}

								mySQL.CreateChunkDBConnection(chunkName);
								delBlockCount =mySQL.GetDeletedBlockCount(chunkName,cFID);
								totBlockCount = mySQL.GetTotalBlockCount(chunkName, cFID);
								mySQL.CloseChunkDBConnection();

								//Upload and delete dependent files based on download status
								if(downloadStatus && (s3Enabled == 1 || (m_isObjectStorage))){
									UploadAndDeleteDependantFilesForChunk(chunkName, objStorageWrapperObj, 0, 0, cFID);										
								}

								this.log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+" for vacuum interrupted cFID::"+cFID);
								// A zero count means this chunk has no rows in the current
								// sublevel's tables, so it is left for the pass that owns it.
								if((delBlockCount == 0) || (totBlockCount == 0)) {
									this.log4j.info("There are no entries for the chunk file in either BLOCK_SEEK_POS or MERGED_CHUNK_DETAILS, this chunk might belongs to another disk cFID:"+cFID);
								}
								else {
									chunkFileList.add(cFID);
									this.log4j.info("Vacuum Interrupted Chunk File has been added to Chunk List:cFID:"+cFID);
								}
								System.out.println("Backupdb_type Mongooo Endddd=============:::"+Backupdb_type);
							}
						}
						System.out.println("Backupdb_type Mysqllll=============:::"+Backupdb_type);
					}	

					long etm = System.currentTimeMillis();
					// Only the lookup phase from stm to here is added, not the vacuum work that
					// follows.
					grpQueryTime += (etm-stm);

					this.log4j.info("<STAGE-4> Started Processing the table Name  "+cName+" Chunk files to vacuum :: "+chunkFileList.size()+":Vacuum Allowable Chunks Size:"+cFIDnPath.size());
					System.out.println("Started Processing the table Name  "+cName+" Chunk files to vacuum :: "+chunkFileList.size()+":Vacuum Allowable Chunks Size:"+cFIDnPath.size());

					if((chunkFileList.size() > 0) ) {
						int counter = 0;
						for(Integer cFID:chunkFileList)
						{
							this.log4j.info("cFID :"+cFID+ " is having Deleted/InValid blocks");
							counter++;
							// Only chunk IDs present in the valid path map are vacuumed. The
							// others are logged and skipped.
							if(cFIDnPath.containsKey(cFID)) {
								if ((this.pluginType == 47 || this.pluginType == 67))	{	
									// When the limit is reached and the database reports an
									// interruption, break leaves only this chunk loop. The
									// per-sublevel disk size update below still runs, and the
									// do-while moves on to the next sublevel.
									if(counter >= m_iVacuumCountLimit) {
										//Periodically check whether the vacuum has been interrupted
										boolean status = mySQL.CheckIfVacuumInterrupted(this.pluginType, repoID);
										if (status)	{											
											this.log4j.info("VACUUM ABORTED FOR SAAS PLUGIN TYPE : "+this.pluginType + " REPO_ID : "+repoID);
											System.out.println("VACUUM ABORTED FOR SAAS PLUGIN TYPE : "+this.pluginType + " REPO_ID : "+repoID);										
											break;
										}									
										counter = 0;
									}
								}	
								String chunkName = cFIDnPath.get(cFID);
								boolean downloadStatus = false;
								if(s3Enabled == 1 || (m_isObjectStorage)) { //If S3 Enabled
									//Here file names will have to be errased from s3 as well as locally
									String chunkFileNameAsReference[] = new String[1];
									chunkFileNameAsReference[0] = chunkName;
									//Download dependant files for chunkname and return download status
									downloadStatus = DownloadDependantFilesForChunk(chunkFileNameAsReference, objStorageWrapperObj, cFID);
									chunkName = chunkFileNameAsReference[0];
								}

								mySQL.CreateChunkDBConnection(chunkName);

								File file = new File(chunkName);
								File sameFileName = new File(chunkName);  
								// A chunk path must match the repository name, carry a valid
								// extension and contain no special characters. Any failed check
								// skips this chunk.
								try{
									String l_strBackupRepoName = mySQL.GetObjectRepositoryName(repoID);
									boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkName,repoID,this.log4j,l_strBackupRepoName );
									boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkName,this.log4j);
									boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkName,this.log4j);
									this.log4j.info("repoPathCheck:::"+repoPathCheck+"extensionCheck:::"+extensionCheck+"splCharsCheck::"+splCharsCheck);
									if(repoPathCheck == false || extensionCheck == false || splCharsCheck == true) {
										this.log4j.error("Error during path traversal check for chunkFile so skipping the vacuum process for chunk:::::: "+chunkName);
										continue;
									}
								}catch(Exception e) {
									e.printStackTrace();
								}

								//rename is failed means, the file handle is opened by another process, so abort the vacuum process for this chunk file
								if((file.renameTo(sameFileName) == false) && (s3Enabled != 1) && !(m_isObjectStorage))
								{
									System.out.println("file handle is opened :"+chunkName);
									this.log4j.info("file handle check has been failed : "+chunkName);
									//Upload and delete dependent files based on download status
									if(downloadStatus && (s3Enabled == 1 || (m_isObjectStorage))){
										UploadAndDeleteDependantFilesForChunk(chunkName, objStorageWrapperObj, 0, 0, cFID);
									}
									continue;
								}

								String mongoIDs = dbName;
								// Chunks left complete, flat-file-done or cleanup-done by an
								// earlier run are set back to ready in the database and locally,
								// so they are vacuumed again. Any other stored status is passed to
								// Initialize unchanged.
								int status = mySQL.GetVacuumStatus(cFID);
								if((status == VacuumInterface.STATUS_VACUUM_COMPLETE) || (status == VacuumInterface.STATUS_VAC_FLATFILE_DONE) || status == VacuumInterface.STATUS_BLOCK_CLEANUP_DONE){
									mySQL.UpdateStatus(cFID,VacuumInterface.STATUS_VACUUM_READY);
									status = VacuumInterface.STATUS_VACUUM_READY;
								}
								System.out.println("cFID "+cFID+" is eligible for the vaccum"+":vacOccured:"+vacOccured);
								this.log4j.info("cFID "+cFID+" is eligible for the vaccum"+":vacOccured:"+vacOccured);
								if(vacOccured == false)
									vacOccured = true;

								boolean validBlocksExists = false;

								//Check here valid blocks present in chunkfileinfo
								//else, if deleted block count == total blocks,entire chunk should be deleted
								//Else, go for normal vacuum process
								this.log4j.info("jDEBUG :: chunkName : "+chunkName);
								System.out.println("jDEBUG :: chunkName :"+chunkName);
								mySQL.CreateChunkDBConnection(chunkName);
								// Counts are read through the chunk database connection opened
								// just above, or through MongoDB for a MySQL main database. When
								// every block is deleted, status becomes -1, which Initialize
								// receives and the upload step treats as "delete the remote
								// objects".
								validBlocksExists = CheckForValidBlockExistence(chunkName,cFID);

								if(validBlocksExists == false){
									status = -1;
								}

								// In block-level object storage the vacuum works on the .blkinfo
								// file next to the chunk. For example, "/r/1/c/b/17.sgcf" becomes
								// "/r/1/c/b/17.blkinfo". A name without ".sgcf" becomes "", which
								// does not exist and is logged as missing.
								if(m_isObjectStorage && this.m_storageFormat == this.BLOCK_LEVEL_STORAGE) {
									chunkName = this.GetBlockInfoFileNameFromChunkFileName(chunkName);
								}

								File chunkFile = new File(chunkName);
								this.log4j.info("chunk file exist status:chunkName:"+chunkName+" : "+chunkFile.exists()+": cName::"+cName);

								mySQL.CloseChunkDBConnection();
								
								// The file must exist and its extension must match the table:
								// .sgcf or .blkinfo for block_seek_pos, .bdm for
								// backup_directories_chunk_details, and .fbm for
								// full_backup_chunk_details.
								if(chunkFile.exists() && ((chunkName.contains(".sgcf") && cName.contains("block_seek_pos")) ||  (chunkName.contains(".bdm") && cName.contains("backup_directories_chunk_details")) ||  (chunkName.contains(".fbm") && cName.contains("full_backup_chunk_details")) ||  (chunkName.contains(".blkinfo") && cName.contains("block_seek_pos"))))
								{//if chunk file exist starts
									this.log4j.info("chunk vacuum status :" + status +":before vacuum size of chunk file("+cFID+"):" + (int)chunkFile.length()+":mongoIDs:"+mongoIDs);
									vacuumInterfaceObject.Initialize(0 , (int)chunkFile.length(),cFID,chunkName,status,mongoIDs,subLevelName,this.DBShardingOnChunkFileAndData,isHostLevelDB);
									vacuumInterfaceObject.SetIsObjectRepo(this.m_isObjectStorage);
									vacuumInterfaceObject.SetReplicationStatus(replEnabledStatus);

									try {
										this.log4j.info("<STAGE-5> DoVacuum started for cFID :"+cFID);
										System.out.println("DoVacuum started for cFID"+cFID);
										vacuumInterfaceObject.DoVacuum(chunkFile);
										// The status reported after the vacuum decides whether the
										// upload step uploads, deletes or skips this chunk.
										status = vacuumInterfaceObject.GetVacuumStatus();
										this.log4j.info("Vaccum ended for cFID::"+cFID+"::with status ::"+status);
									}
									catch(IllegalArgumentException e) {
										System.out.println("Vacuum for Chunk "+cFID+"Failed : IllegalArgumentException : due to ::"+e.getMessage());
										this.log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK "+cFID+" : IllegalArgumentException due to error :"+e.getMessage());
										// After a failure the flat file is closed and the
										// per-chunk state finalized, so the next chunk starts
										// clean. status keeps the value it had before DoVacuum was
										// called.
										vacuumInterfaceObject.CloseFlatFile();
										vacuumInterfaceObject.Finalize();
										e.printStackTrace();
									}
									catch(Exception e) {
										System.out.println("Vacuum for Chunk "+cFID+"Failed, due to error :: "+e.getMessage());
										this.log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK "+cFID+" : due to error :"+e.getMessage());
										vacuumInterfaceObject.CloseFlatFile();
										vacuumInterfaceObject.Finalize();
										e.printStackTrace();
									}
								}//if chunk file exist end
								else if(!(chunkFile.exists())) {
									this.log4j.info("<NOTE> The chunk File Does not Exist :"+chunkName);
									System.out.println("The chunk File Does not Exist :"+chunkName);
								}
								else {
									this.log4j.info("<NOTE> The chunk File is invalid :"+chunkName+"::"+cName);
									System.out.println("The chunk File is invalid :"+chunkName+"::"+cName);
								}
								// The name is switched back to .sgcf and the key rebuilt. The
								// upload helper derives each dependent's local name and key from
								// the chunk name, while the download loop may have left
								// s3ChunkName pointing at the .blkinfo or .db file.
								if(m_isObjectStorage && this.m_storageFormat == this.BLOCK_LEVEL_STORAGE) {
									chunkName = this.GetChunkFileNameFromBlockInfoFileName(chunkName);
									S3ChunkFileNameConstruction(chunkName);
								}
								// Files go back to object storage only when the download reported
								// success, because otherwise no local copy is known to exist.
								if(downloadStatus && (s3Enabled == 1 || (m_isObjectStorage))){
									UploadAndDeleteDependantFilesForChunk(chunkName, objStorageWrapperObj, status, 0, cFID);
								}
							}
							else {
								this.log4j.info("<NOTE> This chunk file id "+cFID+" is not present, may be CHUNK FILE is NOT FILLED UP,  so vaccum process got SKIPPED for this id  ");
								System.out.println("This chunk file id "+cFID+" is not present, may be CHUNK FILE is NOT FILLED UP,  so vaccum process got SKIPPED for this id  ");
							}
						}//Looping chunk file ID for vacuum ends	
					}
					else {
						this.log4j.info("<NOTE> Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
						System.out.println("Chunk File Id list is EMPTY..so vaccum process got skipped now  ");
					}
					// For the listed plugin types on non-immutable storage, disk sizes are updated
					// once per sublevel. The counters are then reset so the next sublevel starts
					// from zero.
					if((this.pluginType == Constants.PLUGIN_TYPE.BMR_BACKUP_PLUGIN.getValue() || this.pluginType == Constants.PLUGIN_TYPE.VMWARE_PLUGIN.getValue() || this.pluginType == Constants.PLUGIN_TYPE.HYPERV_BACKUP_PLUGIN.getValue() || this.pluginType == Constants.PLUGIN_TYPE.AWS_PLUGIN.getValue() || this.pluginType == Constants.PLUGIN_TYPE.AZURE_PLUGIN.getValue()) && !(m_isImmutabilityEnabled)) {
						
						/** Do size update, once per subleveldb ,reset Diff Blockcount and Retained Blockcount after each size update */
						if(l_mDirectoryDetails.size() > 0) {
							ProcessDiskLevelSizeUpdate(backupGroupID,backupType,pluginType,subLevelName,l_mDirectoryDetails);
						}
						else {
							this.log4j.info("<DiskInfo>STAGE-3:Skipping DiskSize Update. :: l_mDirectoryDetails.size() : "+l_mDirectoryDetails.size());
						}

						vacuumInterfaceObject.ResetDiskLevelResult();
					}
					i++;
				}while(i < bkpSubLevelNames.size());
			}catch(Exception ex) {
				String error = "Exception thrown while doing vacuum :error:"+ex.getMessage();
				this.log4j.error("<FAILURE> "+error);
				System.out.println(error);
				ex.printStackTrace();
			} 
		}
		// The main connection closes before GlobalFinalize, which runs last.
		mySQL.Finalize();

		this.log4j.info("<STAGE-6> Finished processing Vacuum for all block related tables :"+collSet.size());		

		if (this.dbType == MySQLWrapper.MYSQL_MAIN_DATABASE)
			mongoDB.Finalize();

		System.out.println("deletedchunkssize::"+deletedchunks.size());
		if(deletedchunks.size() > 0) {
			try {
				int index = 0;
				for(String delfileName:deletedchunks){
					this.log4j.info("<NOTE> Entirely Deleted chunk file name :"+delfileName+": Deleted block count :"+String.valueOf(deletedBlockArray.get(index)));
					index++;
				}
			}catch(Exception e) {
				e.printStackTrace();
			} 
		}

		// Garbage collection runs before totalMemory is read, and dividing by 1048576 gives MB;
		// for example 268435456 bytes is reported as 256 MB.
		System.gc();

		Runtime runtime = Runtime.getRuntime();
		long allocatedMemory = runtime.totalMemory() / 1048576; 
		long et = System.currentTimeMillis();
		VacuumInterface.VacuumResult vacuumResult = vacuumInterfaceObject.FetchVaccumResult();
		// The timing summary is logged only if at least one chunk reached the eligibility step.
		if(vacOccured) {
			this.log4j.info("SESSION END, SESSION ID ="+sessionID+" Total Time Taken ="+(et - st)+"ms,Mongo Query Time="+vacuumResult.queryTime+"ms,File Write Time ="+vacuumResult.writeTime+"ms,Mongo Bulk update Time ="+vacuumResult.updateTime+"ms,Mongo Delete Time ="+vacuumResult.delTime+"ms,Aggregate Grop Query time="+grpQueryTime+"ms,JVM Memory After Vacuum ="+allocatedMemory+"MB. Additional times Flat file creation :"+vacuumResult.updateTime +" : Read time :"+vacuumResult.readTime+": ProcessUniqueBlocks :"+vacuumResult.processUniqueBlocksTime+": Mysql update :"+vacuumResult.mysqlUpdateTime+": WriteAndFinalize :"+vacuumResult.writeAndFinalizeTime+": SeriAndDeseri :"+vacuumResult.serializeAndDeserializeTime+": MysqlQuery :"+vacuumResult.mysqlQueryTime+": vacumreadytime :"+vacuumResult.vacumreadytime+": flatupdatetime :"+vacuumResult.flatupdatetime+": mongodeltime :"+vacuumResult.mongodeltime+": total read count:"+vacuumResult.totalReadCount+": total read bytes:"+vacuumResult.totalReadBytes+": total write count:"+vacuumResult.totalWriteCount+": total written bytes:"+vacuumResult.totalWrittenBytes);
		}

		vacuumInterfaceObject.GlobalFinalize();

	}

	/**
	 * Compares the full backup files (.fbm chunk files) the database lists with the objects in the
	 * S3 backup bucket, and writes both counts and every file missing from S3 to the compare log.
	 */
	public void CheckFullBackupCount()
	{
		Logger compareLog = VacuumLogger.GetLoggerUtilObject();
		try {
			// This relies on mySQLDBName and clusterName already being set, as done by
			// ParseXmlForS3DbCheck. It uses the S3 keys from the configuration file, not the
			// repository's own credentials.
			ParseS3Conf();
			MySQLWrapper l_mySQL = new MySQLWrapper();
			l_mySQL.SetLoggerObject(log4j);
			l_mySQL.SetIsReadOnlyConnection(true);
			l_mySQL.Initialize(mySQLDBName, -1);
			ArrayList<String> fullBackupFiles = l_mySQL.GetFullBackupChunkFilePaths();
			l_mySQL.Finalize();
			ObjectStorageWrapper objStorageWrapperObj = new ObjectStorageWrapper(0,this.accessKey,this.secretKey,this.bucketName,this.endPoint,"",true,false);
			int s3FileCount = 0;
			for(String fullBackupFile : fullBackupFiles) {
				// Keys here are prefixed with the cluster name, whereas GetS3ChunkFileName prefers
				// the server name.
				String s3FileKey = GetS3FileKey(fullBackupFile, clusterName, log4j);
				if(objStorageWrapperObj.IsFileExistsInObjectStorage(s3FileKey, new ErrorDetails())) {
					s3FileCount++;
				}
				else {
					compareLog.info("Full backup file missing in S3 :: " + s3FileKey);
				}
			}
			compareLog.info("Full backup count in DB :: " + fullBackupFiles.size() + " :: Full backup count in S3 :: " + s3FileCount);
		}catch(Exception e) {
			compareLog.error("Error while comparing full backups of DB and S3 :: " + e.getMessage());
		}
	}

	/**
	 * Reads only the database name and the cluster name, without checking whether clustering is
	 * enabled. These are the two values CheckFullBackupCount needs.
	 */
	public void ParseXmlForS3DbCheck() {
		try {
			File xmlConfFile = new File("conf/SGConfiguration.conf");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlConfFile);

			//get the Database element from the parsed doc
			Element dbEle = (Element) doc.getElementsByTagName("Database").item(0);
			if (dbEle != null) {
				this.mySQLDBName = dbEle.getAttribute("DatabaseName");
			}

			//get the Cluster element from the parsed doc
			dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
			if (dbEle != null) {
				this.clusterName = dbEle.getAttribute("ClusterName");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}//Function Ends


	//Function to check the deleted block count and total block count to decide the entire chunk deletion
	public boolean CheckForValidBlockExistence(String chunkName,Integer cFID){
		long delBlockCount = 0;
		long totBlockCount = 0;
		if(dbType == MySQLWrapper.MYSQL_MAIN_DATABASE) {
			delBlockCount =mongoDB.GetDeletedBlockCount(chunkName,cFID);
			totBlockCount = mongoDB.GetTotalBlockCount(chunkName, cFID);
		}
		else {
			delBlockCount =mySQL.GetDeletedBlockCount(chunkName,cFID);
			totBlockCount = mySQL.GetTotalBlockCount(chunkName, cFID);
		}

		this.log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+"::cFID::"+cFID);

		if(delBlockCount != 0) {
			if(delBlockCount >= totBlockCount) {
				this.log4j.info("Deleted block count "+delBlockCount+" and total block count "+totBlockCount+" are equal for cFID:"+cFID+": so, can delete the entire chunk file");
				return false;
			}   
			else {
				this.log4j.info("cFID:"+cFID+":Deleted block count "+delBlockCount+" and total block count "+totBlockCount);
			}
		}
		else {
			this.log4j.info("There are no deleted blocks present for cFID:"+cFID+": so proceeding for normal vacuum process");
		}
		return true;
	}

	/**
	 * Uses the first configured repository path only to confirm that one exists; with an empty
	 * list it returns "". The key prefix is the server name if set, otherwise the cluster name
	 * when clustering is enabled, otherwise the StoreGrid ID.
	 */
	public String GetS3ChunkFileName(String chunkName)
	{
		String s3LocalCache = "";
		String s3FileKey = "";
		int repoPathCount = repoPathList.size();
		System.out.println("VacuumThread.repoPathList.size() = " + repoPathCount);
		Iterator<String> iter = repoPathList.iterator();
		if(iter.hasNext()){
			s3LocalCache = iter.next();
			System.out.println("VacuumThread.repoPathList.get(iter)="+s3LocalCache);
			this.log4j.info("ChunkName: "+chunkName);
			
			if(m_strBDRServerName.length() > 0) {
				s3FileKey = m_strBDRServerName;
			}
			else if(this.isClusterEnabled == 1) {
				s3FileKey = clusterName;
			}
			else {
				s3FileKey = this.storeGridID;
			}
			s3FileKey = GetS3FileKey(chunkName,s3FileKey,this.log4j);
		}
		return s3FileKey;
	}

	/**
	 * Builds an object key from a local path and a prefix. In the default branch the part after
	 * the first "sgstorage" is kept: "/mnt/sgstorage/R/x.sgcf" with "srv" gives "srv/R/x.sgcf". In
	 * the other branch the path is kept from "Default_Repo" on: "/m/Default_Repo/a.sgcf" gives
	 * "srv/Default_Repo/a.sgcf". If the marker is absent, the whole path is kept.
	 */
	public static String GetS3FileKey(String a_strChunkFilePath, String a_strServername, SGLogger a_logger) {
		
		String l_strChunkPath = a_strChunkFilePath;
		int l_index = -1;
		
		if (VEMBU_PRO && NODE_PROCESS_TYPE > 0) {
			
			String fileKeyBeginPosString = "Default_Repo";
			l_index = l_strChunkPath.indexOf(fileKeyBeginPosString);
			if (l_index != -1) {
				l_strChunkPath = l_strChunkPath.substring(l_index);
			}
		} else {
			
        	String fileKeyBeginPosString = "sgstorage";
			l_index = l_strChunkPath.indexOf(fileKeyBeginPosString);
			if (l_index != -1) {
				l_strChunkPath = l_strChunkPath.substring(l_index + fileKeyBeginPosString.length());
			}
		}
		
		// A "/" is guaranteed between prefix and path: "Default_Repo/a.sgcf" is changed to
		// "/Default_Repo/a.sgcf" before the prefix is added.
		if (! l_strChunkPath.startsWith("/")) {
			l_strChunkPath = "/" + l_strChunkPath;
		}
		
		l_strChunkPath = a_strServername + l_strChunkPath;
		
		if (a_logger != null) {
			a_logger.info("S3File Key fro chunkfile : " + a_strChunkFilePath + " is " + l_strChunkPath);
		}
		
		return l_strChunkPath;
	}

	/**
	 * Cuts at the first ".sgcf" and drops whatever follows it, so "a/17.sgcf" gives
	 * "a/17.blkinfo". A name without ".sgcf" gives "". The two sibling methods below follow the
	 * same rule for ".db" and for going back from ".blkinfo".
	 */
	public String GetBlockInfoFileNameFromChunkFileName(String chunkFileName)
	{
		String blockInfoFileName = "";
		int posOfSGCF = chunkFileName.indexOf(".sgcf");
		if(posOfSGCF != -1){
			blockInfoFileName = chunkFileName.substring(0, posOfSGCF).concat(".blkinfo");
		}
		return blockInfoFileName;
	}

	public String GetChunkDBFileNameFromChunkFileName(String chunkFileName)
	{
		String blockInfoFileName = "";
		int posOfSGCF = chunkFileName.indexOf(".sgcf");
		if(posOfSGCF != -1){
			blockInfoFileName = chunkFileName.substring(0, posOfSGCF).concat(".db");
		}
		return blockInfoFileName;
	}

	public String GetChunkFileNameFromBlockInfoFileName(String FileName)
	{
		String blockInfoFileName = "";
		int posOfSGCF = FileName.indexOf(".blkinfo");
		if(posOfSGCF != -1){
			blockInfoFileName = FileName.substring(0, posOfSGCF).concat(".sgcf");
		}
		return blockInfoFileName;
	}

	/**
	 * Handles each dependent file index up to NO_OF_DEPENDENT_FILE_FOR_CHUNK, skipping the .db
	 * file unless the block database is an SQLite shard. A file is downloaded only if no non-empty
	 * local copy exists and the object is present remotely. The return value comes from the last
	 * file that was downloaded or found locally, and is false if there was none. On the chunk-file
	 * index, chunkNameAsReference[0] is replaced with the local path.
	 */
	public boolean DownloadDependantFilesForChunk(String chunkNameAsReference[],ObjectStorageWrapper wrapperObj,long cFID)
	{
		boolean downloadStatus = false;
		for (int iter = 0; iter < NO_OF_DEPENDENT_FILE_FOR_CHUNK; iter++)
		{
			String chunkNameToDownload = "";
			if(iter == this.BLOCK_INFO_FILE)
				chunkNameToDownload = this.GetBlockInfoFileNameFromChunkFileName(chunkNameAsReference[0]);
			else if(iter == this.CHUNK_DB_FILE && this.m_Backupdb_type == MySQLWrapper.SQLITE_SHARD_DATABASE)
				chunkNameToDownload = this.GetChunkDBFileNameFromChunkFileName(chunkNameAsReference[0]);
			else if(iter == this.CHUNK_FILE)
				chunkNameToDownload = chunkNameAsReference[0];
			else 
				continue;
			
			// Sets s3ChunkName and s3DownloadPath for this dependent file. The existence check,
			// download and path swap below all read those fields.
			S3ChunkFileNameConstruction(chunkNameToDownload);
			File downloadfile=new File(s3DownloadPath);

			//Added here to handle if file exists in local and size is zero
			boolean l_bFileExistInLocal = downloadfile.exists();
			this.log4j.info("s3DownloadPath:"+s3DownloadPath+ ":is chunk file exists in local Upload cache"+l_bFileExistInLocal +" this.m_Backupdb_type "+this.m_Backupdb_type +"NO_OF_DEPENDENT_FILE_FOR_CHUNK "+this.NO_OF_DEPENDENT_FILE_FOR_CHUNK);

			// A zero-length local copy is deleted so that the check below fetches the object
			// again.
			if(l_bFileExistInLocal) {
				long l_lFileSizeInBytes = downloadfile.length();
				if(l_lFileSizeInBytes <= 0) {
					this.log4j.error("File Exists in Local Has less than 0 Bytes ,So Deleting the File And downloading from Object Storage :: "+l_lFileSizeInBytes);
					this.log4j.error("Going to Delete the Local File ::"+downloadfile.delete());
				}
			}

			ErrorDetails[] errDetails = new ErrorDetails[1];
			errDetails[0] = new ErrorDetails();
			if(!downloadfile.exists()){
				System.out.println("RepoType::"+wrapperObj.m_repoType);
				if(wrapperObj.IsFileExistsInObjectStorage(this.s3ChunkName,errDetails[0]))
				{
					this.log4j.info("s3ChunkName::"+this.s3ChunkName+"::is available in ObjectStorage..So going to download the file");
					//Function call for download the file to s3 download(upload cache path)
					boolean extensionCheckForS3DownloadPath = SecurityCheckUtil.IsValidFileExtension(this.s3DownloadPath,this.log4j);
					boolean extensionCheckForS3ChunkName = SecurityCheckUtil.IsValidFileExtension(this.s3ChunkName,this.log4j);
					// Both the local path and the key must pass the extension check, or no
					// download is attempted and downloadStatus keeps its earlier value.
					if(extensionCheckForS3DownloadPath && extensionCheckForS3ChunkName) {
						downloadStatus = wrapperObj.DownloadFileToObjStorage(this.s3DownloadPath,this.s3ChunkName,errDetails);
						this.log4j.info("ObjectStorage download status:"+downloadStatus);
					}
					else {
						this.log4j.info("Chunk file extension seems to be not valid. So, skipping download:"+this.s3DownloadPath);
					}

					if(downloadStatus == false){
						this.log4j.error("Chunk file download failed from ObjectStorage:"+this.s3ChunkName);
						this.log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);
						// On immutable storage, a failed download sets the chunk's immutability
						// task status to 4.
						if(this.m_isImmutabilityEnabled) {
							boolean updateStatus = mySQL.UpdateImmutabilityTaskStatusOnChunkFile(cFID,4);
							this.log4j.info("UpdateStatus of immutabilityStatus 4::"+updateStatus);
						}
					}
					else {
						if (iter == this.CHUNK_FILE)
							chunkNameAsReference[0] = s3DownloadPath;
					}
				}
				else 
				{
					this.log4j.error("Chunk file doesnot exist in S3:"+this.s3ChunkName);
					this.log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);
					if(this.m_isImmutabilityEnabled) {
						boolean updateStatus = mySQL.UpdateImmutabilityTaskStatusOnChunkFile(cFID,4);
						this.log4j.info("UpdateStatus of immutabilityStatus 4::"+updateStatus);
					}
				}
			}
			else {//File exists in local upload cache
				downloadStatus = true;
				if (iter == this.CHUNK_FILE)
					chunkNameAsReference[0] = s3DownloadPath;
			}
		}
		return downloadStatus;
	}

	/**
	 * With S3 backup, a name under the upload cache has the cache prefix and one separator removed
	 * to form the key, and any leading "/" is dropped. For example, cache "/cache" and
	 * "/cache/r/1/x.sgcf" give "r/1/x.sgcf", downloaded to "/dl/r/1/x.sgcf" when the download
	 * cache is "/dl". Without S3 backup, the key comes from GetS3ChunkFileName and the local path
	 * is the name itself.
	 */
	public void S3ChunkFileNameConstruction(String chunkFileName)
	{
		//Check if chunk name starts with upload cache, if so derive the object name from the relative path
		if(s3Enabled == 1) {
			this.log4j.info("Going to check if the chunkName starts with upload cache");
			if(chunkFileName.startsWith(this.uploadCache)) {
				this.log4j.info("the chunkName starts with upload cache::true");
				s3ChunkName = chunkFileName.substring(this.uploadCache.length()+1);						
				if (s3ChunkName.startsWith("/")) {
					s3ChunkName = s3ChunkName.substring(1);
				}
				if(this.downloadCache.length() > 0 )
				{
					this.s3DownloadPath = this.downloadCache+"/"+this.s3ChunkName; 
				}
				else
				{
					this.s3DownloadPath = chunkFileName;
				}
			}
		}
		else {
			//Otherwise find out the object key from the configured repo paths
			this.log4j.info("the chunkName not starts with upload cache.. So matching with repoPathList");
			this.s3ChunkName = GetS3ChunkFileName(chunkFileName);
			this.log4j.info("the s3chunkName::"+s3ChunkName);
			this.s3DownloadPath = chunkFileName;
		}
	}

	/**
	 * For each dependent file, status -1 deletes the remote object. Complete or block-cleanup-done
	 * uploads the local file unless the cloud upload file master already lists it. Any other
	 * status only logs. A successful upload is followed by path checks and deletion of the local
	 * copy, and a failed upload is queued in the cloud upload file master.
	 */
	public void UploadAndDeleteDependantFilesForChunk(String chunkName,ObjectStorageWrapper wrapperObj,int status,long expirationTimeToSet,long chunkFileID)
	{
		for (int iterate = 0; iterate < NO_OF_DEPENDENT_FILE_FOR_CHUNK; iterate++)
		{
			String chunkNameToUpload = "";
			String s3ChunkNameToUpload = "";
			if(iterate == this.BLOCK_INFO_FILE){
				chunkNameToUpload = GetBlockInfoFileNameFromChunkFileName(chunkName);
				s3ChunkNameToUpload = GetBlockInfoFileNameFromChunkFileName(this.s3ChunkName);
			}
			else if(iterate == this.CHUNK_DB_FILE && this.m_Backupdb_type == MySQLWrapper.SQLITE_SHARD_DATABASE){
				chunkNameToUpload = GetChunkDBFileNameFromChunkFileName(chunkName);
				s3ChunkNameToUpload = GetChunkDBFileNameFromChunkFileName(this.s3ChunkName);
			}
			else if(iterate == this.CHUNK_FILE){
				chunkNameToUpload = chunkName;
				s3ChunkNameToUpload = this.s3ChunkName;
			}
			else
				continue;

			File chunkFileToUpload = new File(chunkNameToUpload);
			ErrorDetails[] errDetails = new ErrorDetails[1];
			errDetails[0] = new ErrorDetails();
			// -1 is the status set when every block of the chunk was deleted, so the remote copy
			// is removed and nothing is uploaded.
			if(status == -1) {//Entire Chunk's been deleted, so deleting the file in S3 
				boolean ret = wrapperObj.DeleteObjectAndReturnStatus(s3ChunkNameToUpload,errDetails[0]);
				if(ret){
					this.log4j.info("Chunk file :"+s3ChunkNameToUpload+" sucessfully deleted from ObjectStorage");
					System.out.println("Chunk file :"+s3ChunkNameToUpload+" sucessfully deleted from ObjectStorage");
				}
				else{
					this.log4j.info("Chunk file :"+s3ChunkNameToUpload+"Failed in deleted from objectStorage");
					this.log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);
					System.out.println("Chunk file :"+s3ChunkNameToUpload+"Failed in deleted from objectStorage");
				}
			}
			else if((status == VacuumInterface.STATUS_BLOCK_CLEANUP_DONE) || (status == VacuumInterface.STATUS_VACUUM_COMPLETE))
			{//Vacuum completed Successfully, So uploading file to S3
				int globalRepoID = wrapperObj.m_globalRepoID;
				this.log4j.info("globalRepoID::"+globalRepoID);
				// An existing entry means the file is already recorded for upload, so it is not
				// uploaded again here.
				boolean isEntryExists = mySQL.IsFileExistsInCloudFileMaster(s3ChunkNameToUpload,globalRepoID);
				if(!isEntryExists)
				{
					this.log4j.info("Entry not exists in clouduploadfilemaster::"+chunkNameToUpload+" chunkName "+chunkName+" s3ChunkName "+s3ChunkName+":s3ChunkNameToUpload:"+s3ChunkNameToUpload+"So, uploading here wiith expirationTimeToSet"+expirationTimeToSet);
					String returnString = wrapperObj.UploadFile(chunkNameToUpload,s3ChunkNameToUpload,expirationTimeToSet);
					// The response XML is parsed into a success flag and error details, which are
					// copied into errDetails for the log lines below.
					ParseResult parseResult = ParseUploadResponseXML(returnString);
					errDetails[0].errorCode = parseResult.errorDetails[0].errorCode;
					errDetails[0].errorMessage = parseResult.errorDetails[0].errorMessage;
					if(parseResult.isUploaded){
						try{
							String l_strBackupRepoName = mySQL.GetObjectRepositoryName(repoID);
							boolean repoPathCheck = SecurityCheckUtil.ValidateFilePathWithRepoName(chunkName,repoID,this.log4j,l_strBackupRepoName );
							boolean extensionCheck = SecurityCheckUtil.IsValidFileExtension(chunkName,this.log4j);
							boolean splCharsCheck = SecurityCheckUtil.CheckForSpecialCharacters(chunkName,this.log4j);
							if(repoPathCheck == false || extensionCheck == false || splCharsCheck == true) {
								throw new IOException(" Error during path traversal check for chunkFile so skipping the vacuum process for chunk:::::: "+chunkName);
							}
							boolean delstatus = chunkFileToUpload.delete();
							this.log4j.info("chunkName :"+chunkNameToUpload+" sucessfully uploaded to ObjectStorage :"+delstatus+":chunkFile.exists():"+chunkFileToUpload.exists());
							System.out.println("chunkName :"+chunkNameToUpload+" sucessfully uploaded to ObjectStorage :"+delstatus+":chunkFile.exists():"+chunkFileToUpload.exists());

							// On immutable storage, retention is handled after the chunk file is
							// uploaded, or after the .blkinfo file in block-level storage. In
							// block-level storage, retention is updated for every object under the
							// key without ".sgcf" (for example "srv/r/x.sgcf" gives prefix
							// "srv/r/x"). Status 0 is written only if that update succeeds.
							if(this.m_isImmutabilityEnabled && (iterate == this.CHUNK_FILE || (this.m_storageFormat == this.BLOCK_LEVEL_STORAGE && iterate == this.BLOCK_INFO_FILE))) {
								boolean retentionSettingUpdated = true;
								if(this.m_storageFormat == this.BLOCK_LEVEL_STORAGE) {
									retentionSettingUpdated = false;
									String chunkObjectPrefix = "";
									if(s3ChunkName.endsWith(".sgcf"))
										chunkObjectPrefix = s3ChunkName.substring(0, s3ChunkName.length()-".sgcf".length());

									String responsexml = wrapperObj.UpdateRetentionPolicyForObjectsInPrefix(chunkObjectPrefix,expirationTimeToSet);
									ParseResult response = ParseUploadResponseXML(responsexml);
									retentionSettingUpdated = response.isUploaded;
								}
								if(retentionSettingUpdated) {
									mySQL.UpdateImmutabilityTaskStatusOnChunkFile(chunkFileID,0);
									this.log4j.info("UpdateStatus of immutabilityStatus 0 since Uploaded successfully::"+chunkFileID);
								}
							}
						}catch(IOException e){
							System.out.println("<UploadAndDeleteDependantFilesForChunk> Error during path traversal check:"+e.getMessage());
							this.log4j.error("<UploadAndDeleteDependantFilesForChunk> Error during path traversal check:"+e.getMessage());
						}
					}
					else {
						this.log4j.info("chunkName :"+chunkNameToUpload+" Failed in uploading to ObjectStorage");
						System.out.println("chunkName :"+chunkNameToUpload+" Failed in uploading to ObjectStorage");
						this.log4j.info("Error faced :"+errDetails[0].errorMessage+"::ErrorCode::"+errDetails[0].errorCode);
						// The failed file is recorded with its size, group, global repository and
						// expiration time. On immutable storage a successful insert for the chunk
						// file sets the task status to 0.
						int insertOrUpdateStatus = mySQL.InsertOrUpdateCloudUploadFileMaster(this.m_clusterID,this.m_subDomainID,this.storeGridID,chunkNameToUpload,s3ChunkNameToUpload,new File(chunkNameToUpload).length(),VacuumThread.backupGroupID,globalRepoID,0,expirationTimeToSet,1);
						this.log4j.info("Insert Status for filename::"+chunkNameToUpload+"::"+insertOrUpdateStatus);
						if (this.m_isImmutabilityEnabled && insertOrUpdateStatus > 0 && iterate == this.CHUNK_FILE)  {
							boolean updateStatus = mySQL.UpdateImmutabilityTaskStatusOnChunkFile(chunkFileID,0);
							this.log4j.info("UpdateStatus of immutabilityStatus 0 since queued for Upload::" + chunkFileID + "::" + updateStatus);
						}
					}
				}//if file not exists ends
				else
					this.log4j.info("Entry exists in clouduploadfilemaster::"+chunkNameToUpload+"::So, not uploading here");
			} 
			else {
				this.log4j.info("Vaccum is not Completed successfully for Chunk file :"+chunkNameToUpload +" skipped for upload to ObjectStorage since status is :"+status);
			} 
		}
	}

	/**
	 * Parses with DOCTYPE declarations disallowed and reads each child element of the root in
	 * turn, so later elements overwrite earlier values. A Status of 1 sets isUploaded. Any
	 * exception (null or malformed input, a non-numeric ErrorCode) is printed, and the result
	 * keeps whatever was assigned before it.
	 */
	public ParseResult ParseUploadResponseXML(String xml) {
		ParseResult parseResult = new ParseResult();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();		 
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));		
			doc.getDocumentElement().normalize();

			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);				
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element child = (Element) node;
					String tagName = child.getTagName();					 
					String statusStr = child.getAttribute("Status");
					if (!statusStr.isEmpty()) {
						parseResult.isUploaded = Integer.parseInt(statusStr)==1;
					}  		    		
		    		parseResult.errorDetails[0].errorCode = Integer.parseInt(child.getAttribute("ErrorCode"));
		    		parseResult.errorDetails[0].errorMessage = child.getAttribute("ErrorMessage");
				     System.out.println("Tag: " + tagName);
				    	 System.out.println("Status: " + parseResult.isUploaded);
				    	 System.out.println("ErrorCode: " + parseResult.errorDetails[0].errorCode);
					System.out.println("ErrorMessage: " + parseResult.errorDetails[0].errorMessage);
					
				}
			}
		} catch (Exception e) {
			System.out.println("Error parsing XML: " + e.getMessage());
		}
		
		return parseResult;
	}

	//To get the Time and date after added N days to current time and Start time and end time of the day
	public long GetStartTimeAndEndTimeByAddingNdaysToCurrentTime(int nDays,long[] startTime,long[] endTime) {
		/*This method is to calc the time after adding N no days*/
		long addedTime = 0;
		// For example, with nDays 1 the outputs are the first and last epoch second of tomorrow in
		// the system time zone, and the returned value is now plus 86,400,000 ms. Single-element
		// arrays carry the two extra results back to the caller.
		Date currDate = new Date();
		/*get the time adding N no of days in current date time */
		addedTime = GetTimeByAddingNdays(nDays, currDate.getTime());
		/*To get the start and end time of the specified date 
		 * We extract local date time zone and get the start and end of the day
		 * setting the time zone to that, we are getting start and end time of the day 
		 * in seconds*/
		Date plusOneDay = new Date(addedTime);
		LocalDateTime localDateTime = LocalDateTime.ofInstant(plusOneDay.toInstant(), ZoneId.systemDefault());
		LocalDateTime startOfDay = localDateTime.with(LocalTime.MIN);
		// LocalTime.MAX is 23:59:59.999999999, so after truncation to seconds the end value is the
		// last whole second of that day.
		LocalDateTime endOfDay = localDateTime.with(LocalTime.MAX);
		startTime [0] = startOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
		System.out.println("Start of the day::" +startOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond());
		endTime[0] = endOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond();
		System.out.println("End of the day::"+endOfDay.atZone(ZoneId.systemDefault()).toInstant().getEpochSecond());
		return addedTime;
	}
	
	//To get the Time after added N days to specified date 
	public long GetTimeByAddingNdays(int nDays,long timeToAddNdays) {
		/*This method is to calc the time after adding N no days*/
		long addedTime = 0;
		addedTime = timeToAddNdays + TimeUnit.DAYS.toMillis(nDays);
		System.out.println("After "+nDays+" day TIme::"+addedTime);
		return addedTime;
	}

	//Vacuum a single chunk file
	public void DoVacuumForEachFile(int repoID,int chunkFileId, String chunkName,int backupGroupID,String clientName,String backupName,int pluginType,long expirationTimeToSet)
	{
		//parse the sgconf file to get the db name and path
		ParseXMLGetDBNameAndMinDelPer();

		// Both fields are static, so these assignments also change what other instances see.
		this.backupGroupID = backupGroupID;
		this.pluginType = pluginType;
		
		long st = System.currentTimeMillis(); 

		mySQL = new MySQLWrapper();
		mySQL.SetRepoID(repoID);
		mySQL.SetSubLevelName(m_strSubLevelName);
		mySQL.SetHostName(m_strSubLevelName);
		mySQL.SetLoggerObject(log4j);
		mySQL.Initialize(mySQLDBName,minDelPer);

		int Backupdb_type = mySQL.GetCloudConnection(backupName,clientName);
		m_Backupdb_type = Backupdb_type;
		mySQL.SetBlockMetaDBType(Backupdb_type);
		
		ObjectStorageWrapper objStorageWrapperObj = null;
		int repoType = mySQL.GetBackupRepositoryType(repoID);
		this.m_isObjectStorage = ObjectStorageWrapper.IsObjectStorageRepo(repoType);
		boolean isS3BackupEnabled = false;
		log4j.info("<STAGE-1> RepoDetails RepoID::"+repoID+"::repoType::"+repoType+"::m_isObjectStorage::"+m_isObjectStorage+"::s3Enabled::"+s3Enabled);

		System.out.println("RepoID::"+repoID+"::repoType::"+repoType+"::m_isObjectStorage::"+m_isObjectStorage+"::s3Enabled::"+s3Enabled);
		//Get Replication status for the given repository
		int replEnabledStatus = mySQL.GetReplicationEnabledStatus(repoID);

		// As in DoVacuum, this comes after Initialize because it queries the storage format
		// through the open connection.
		InitializeVacuumObjectBasedOnStorageType();

		if(s3Enabled == 1 || (m_isObjectStorage))
		{
			int l_globalRepoID = mySQL.GetGlobalRepoIDFromRepoID(repoID);
			
			//Get Cloud credentials using the backup group
			MySQLWrapper.CloudCredentials cloudCred = mySQL.GetCloudCredentialsUsingBackupGroupId(this.backupGroupID);

			MySQLWrapper mySQLWrapper = new MySQLWrapper();
			mySQLWrapper.DBPort = 32010;
			mySQLWrapper.SetLoggerObject(log4j);
			String DBName = "data/sgclient.db";
			log4j.info("DBname in VacuumThread for initializing SQL::"+DBName);
			System.out.println("DBname in VacuumThread for initializing SQL::"+DBName);
			mySQLWrapper.Initialize(DBName,-1);
			MySQLWrapper.Credentials cred = mySQLWrapper.new Credentials();
			cred.credUniqID = cloudCred.m_iCredUniqId;
			mySQLWrapper.GetCredentialDetails(cred);
			
			//Get the BDR Server Name
			log4j.info("Going to Get BDR Server Name");
			m_strBDRServerName = mySQLWrapper.GetBDRServerName();
			log4j.info("After Getting BDR Server Name"+m_strBDRServerName);

			cloudCred.accessKey = cred.accessKey;
			cloudCred.secretKey = cred.secretKey;
			mySQLWrapper.Finalize();
			
			if(s3Enabled == 1)
				{
					objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID,this.accessKey,this.secretKey,this.bucketName,this.endPoint,"",true,false);
					isS3BackupEnabled = true;
				}
			else
			{	
				MySQLWrapper.PartnerProxyDetails proxyDetails = mySQL.GetPartnerProxyDetails();
				objStorageWrapperObj = new ObjectStorageWrapper(l_globalRepoID,cloudCred.accessKey,cloudCred.secretKey,cloudCred.bucketName,
						cloudCred.endPoint,cloudCred.region,cloudCred.useSSL,false);
				objStorageWrapperObj.SetWebProxyDetails(proxyDetails.m_isProxyAvailable, proxyDetails.m_proxyConfigID, 
						proxyDetails.m_proxyName, proxyDetails.m_proxyPort, proxyDetails.m_proxyType, 
						proxyDetails.m_proxyUserName, proxyDetails.m_proxyPassword);
				objStorageWrapperObj.SetImmutabilityStatus(cloudCred.m_isImmutabilityEnabled);
				this.m_isImmutabilityEnabled = cloudCred.m_isImmutabilityEnabled;
			}
			objStorageWrapperObj.SetRepositoryType(repoType,isS3BackupEnabled);
	
			objStorageWrapperObj.SetObjectLockMode(cloudCred.m_objectLockMode);	

			//Get Configured Paths Mapped for repo
			log4j.info("Going to initialize repoPathList");
			repoPathList = mySQL.GetConfiguredStorageRepoPaths();

			log4j.info("Size of repoPathList::"+repoPathList.size());
		}

		vacuumInterfaceObject.SetBuildInfo(this.storeGridID, m_strBDRServerName, this.isClusterEnabled, this.clusterName);
		int sessionID = mySQL.GETSessionID();
		System.out.println("After getting session id:"+sessionID);

		boolean vacOccured = false;
		boolean dedupeStatus = mySQL.GetVacuumStatus(repoID);
		log4j.info("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer +":dedupeStatus:"+dedupeStatus +":s3Enabled:"+s3Enabled);
		System.out.println("Vacuum sessionID "+sessionID+":minDelPer:"+minDelPer +":dedupeStatus:"+dedupeStatus +":s3Enabled:"+s3Enabled);

		vacuumInterfaceObject.GlobalInitialize(mySQLDBName , minDelPer,repoID,dedupeStatus,sessionID,dbType,this.log4j,m_strSubLevelName,this.m_iDataSrcMcId);

		//For non object storage repositories
		if(!m_isObjectStorage && s3Enabled!=1){
			int Global_repoID = mySQL.GetGlobalRepoID(repoID);
			this.m_isImmutabilityEnabled = mySQL.IsImmutableStorageConfiguredForRepoID(Global_repoID);
			log4j.info("get maxExpirationTime .."+expirationTimeToSet);
			vacuumInterfaceObject.SetMaxExpirationTime(expirationTimeToSet);
		}

		int backupType = mySQL.GetBackupType(backupGroupID);
		try {
			/* Set the Repo path */
			this.backupRepoPath = mySQL.GetRepoBackupPath(repoID);

			// Append "backupRepoPath/1/ClientName/BackupName"
			if(!this.backupRepoPath.endsWith("/")) {
				this.backupRepoPath += "/";
			}
			this.backupRepoPath += "1";
			this.backupRepoPath += "/";
			this.backupRepoPath += clientName;
			this.backupRepoPath += "/";
			this.backupRepoPath += backupName;
		}
		catch(Exception e) {
		}

		System.out.println("bckupName::"+backupName+"clientName::"+clientName+"Backupdb_type::"+Backupdb_type+"Plugin Type ::"+this.pluginType + " ::BackupType ::"+backupType );
		// The plugin types that read disk-level status, and those that set the host-level flag,
		// form a narrower list here than in DoVacuum.
		if(this.pluginType == 12 || this.pluginType == 16 || this.pluginType == 14)
		{
			//Getting type of storage of storage db 
			isDiskLevelDB = mySQL.GetDiskLevelDBStorageStatus(repoID);
		}
		else if (this.pluginType == 47 || this.pluginType == 67) {
			DBShardingOnChunkFileAndData = 1;
		}
		else if (this.pluginType == 0 && (backupType == 0 || backupType == 2 || backupType == 4))
		{
			isHostLevelDB = 1;
		}

		this.mySQL.SetSubLevelName(this.m_strVMSubLevelName);
		boolean subLevelDBCon = true;
		this.mySQL.CreateShardDBConnection(subLevelDBCon,this.backupRepoPath);
		if(this.DBShardingOnChunkFileAndData == 1 || isHostLevelDB == 1) {
			boolean SharedDBCon = false;
			this.mySQL.CreateShardDBConnection(SharedDBCon,"");
		}

		Integer cFID = chunkFileId;
		File file = new File(chunkName);
		File sameFileName = new File(chunkName);
		
		//To check whether vacuum can be performed for the given chunk file
		boolean IsCFIDValid = true;
		// Only repositories with replication above the disabled value ask whether this chunk ID
		// may be vacuumed; otherwise it is treated as eligible.
		if (replEnabledStatus > MySQLWrapper.REPLICATION_STATUS.REPLICATION_DISABLED.getValue())	{
		IsCFIDValid = mySQL.IsChunkFileIdEligibleForVacuum(repoID, chunkFileId, replEnabledStatus);
		}
		if(IsCFIDValid)
		{
					
			//rename is failed means, the file handle is opened by another process, so abort the vacuum process for this chunk file
			if(((file.renameTo(sameFileName) == false) && (s3Enabled != 1)) && !(m_isObjectStorage))
			{
				System.out.println("file handle is opened :"+chunkName);
				log4j.info("file handle check has been failed : "+chunkName);
				mySQL.Finalize();
				vacuumInterfaceObject.GlobalFinalize();
				return ;
			}

			String dbName = mySQL.GetDBNameForBlock(backupGroupID);
			if(this.dbType == MySQLWrapper.MYSQL_MAIN_DATABASE) {
				mongoDB = new MongoDBWrapper();
				mongoDB.Initialize();
				mongoDB.SetDBandCollectionName(dbName, "block_seek_pos");
			}
			String mongoIDs = dbName;
			int status = mySQL.GetVacuumStatus(cFID);

			// A completed or flat-file-done status is set back to ready. Every other stored value
			// passes through to Initialize unchanged.
			if((status == VacuumInterface.STATUS_VACUUM_COMPLETE) || (status == VacuumInterface.STATUS_VAC_FLATFILE_DONE)){
				mySQL.UpdateStatus(cFID,VacuumInterface.STATUS_VACUUM_READY);
				status = VacuumInterface.STATUS_VACUUM_READY;
			}
			System.out.println("cFID "+cFID+" is eligible for the vaccum"+":vacOccured:"+vacOccured);
			log4j.info("cFID "+cFID+" is eligible for the vaccum"+":vacOccured:"+vacOccured);
			if(vacOccured == false)
				vacOccured = true;

			boolean downloadStatus = false;
			// The download comes before the block count check, so that for object storage the
			// chunk database and chunk file are local when counted.
			if(s3Enabled == 1 || (m_isObjectStorage)) {//if S3 enabled
				//Here file names will have to be errased from s3 as well as locally
				String chunkFileNameAsReference[] = new String[1];
				chunkFileNameAsReference[0] = chunkName;
				//Download dependant files for chunkname and return download status
				downloadStatus = DownloadDependantFilesForChunk(chunkFileNameAsReference, objStorageWrapperObj, cFID);
				chunkName = chunkFileNameAsReference[0];
			}
			
			boolean validBlocksExists = false;
			/** Create chunk DB connection, so can be used for accessin blockSeekPos */ 
			mySQL.CreateChunkDBConnection(chunkName);
			//Check here valid blocks present in chunkfileinfo
			validBlocksExists = CheckForValidBlockExistence(chunkName,cFID);

			if(validBlocksExists == false){
				status = -1;
			}
			
			if(m_isObjectStorage && this.m_storageFormat == this.BLOCK_LEVEL_STORAGE) {
				chunkName = this.GetBlockInfoFileNameFromChunkFileName(chunkName);
			}

			File chunkFile = new File(chunkName);
			this.log4j.info("chunk file exist status:chunkName: # "+chunkName+" : "+chunkFile.exists());

			mySQL.CloseChunkDBConnection();

			if(chunkFile.exists())
			{
				this.log4j.info("chunk vacuum status :" + status +":before vacuum size of chunk file("+cFID+"):" + (int)chunkFile.length()+":mongoIDs:"+mongoIDs);
				vacuumInterfaceObject.Initialize(0 , (int)chunkFile.length(),cFID,chunkName,status,mongoIDs,m_strVMSubLevelName,this.DBShardingOnChunkFileAndData,isHostLevelDB);
				vacuumInterfaceObject.SetIsObjectRepo(this.m_isObjectStorage);
				vacuumInterfaceObject.SetIsImmutableRepo(this.m_isImmutabilityEnabled);
				vacuumInterfaceObject.SetReplicationStatus(replEnabledStatus);
				
				try {
					this.log4j.info("<STAGE-5> DoVacuum started for cFID :"+cFID);
					System.out.println("DoVacuum started for cFID"+cFID);
					vacuumInterfaceObject.DoVacuum(chunkFile);
					status = vacuumInterfaceObject.GetVacuumStatus();
				}
				catch(IllegalArgumentException e) {
					System.out.println("Vacuum for Chunk "+cFID+"Failed : IllegalArgumentException : due to ::"+e.getMessage());
					this.log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK "+cFID+" : IllegalArgumentException due to error :"+e.getMessage());
					vacuumInterfaceObject.CloseFlatFile();
					vacuumInterfaceObject.Finalize();
					e.printStackTrace();
				}
				catch(Exception e) {
					System.out.println("Vacuum for Chunk "+cFID+"Failed, due to error :: "+e.getMessage());
					this.log4j.error("<FAILURE> VACUUM FAILED FOR CHUNK "+cFID+" : due to error :"+e.getMessage());
					vacuumInterfaceObject.CloseFlatFile();
					vacuumInterfaceObject.Finalize();
					e.printStackTrace();
				}
			}//if chunk file exist end
			else if(!(chunkFile.exists())) {
				this.log4j.info("<NOTE> The chunk File Does not Exist :"+chunkName);
				System.out.println("The chunk File Does not Exist :"+chunkName);
			}
			else {
				this.log4j.info("<NOTE> The chunk File is invalid :"+chunkName);
				System.out.println("The chunk File is invalid :"+chunkName);
			}
			
			if(m_isObjectStorage && this.m_storageFormat == this.BLOCK_LEVEL_STORAGE) {
				chunkName = this.GetChunkFileNameFromBlockInfoFileName(chunkName);
				S3ChunkFileNameConstruction(chunkName);
			}
			
			if(downloadStatus && (s3Enabled == 1 || (m_isObjectStorage))){
				//Waiting for upload block deletion task to complete before uploading chunk to cloud.
				/* Only incase of block based storage, upload thread will be running.*/
				if(this.m_storageFormat == this.BLOCK_LEVEL_STORAGE)
					vacuumInterfaceObject.EndBlockDeletionThread();
				
				UploadAndDeleteDependantFilesForChunk(chunkName, objStorageWrapperObj, status, expirationTimeToSet, cFID);										
			}
			// On a local immutable repository, the chunk's immutability task status is set to 0
			// after the vacuum attempt.
			if(!m_isObjectStorage && this.m_isImmutabilityEnabled) {
				boolean updateFlag = mySQL.UpdateImmutabilityTaskStatusOnChunkFile(cFID, 0);
				this.log4j.info("updateflag for UpdateImmutabilityTaskStatusOnChunkFile..."+updateFlag);
			}
			if(this.dbType == MySQLWrapper.MYSQL_MAIN_DATABASE)
				mongoDB.Finalize();

			System.gc();
			Runtime runtime = Runtime.getRuntime();
			long allocatedMemory = runtime.totalMemory() / 1048576; 
			long et = System.currentTimeMillis();
			VacuumInterface.VacuumResult vacuumResult = vacuumInterfaceObject.FetchVaccumResult();
			if(vacOccured) {
				this.log4j.info("SESSION END, SESSION ID ="+sessionID+" Total Time Taken ="+(et - st)+"ms,Mongo Query Time="+vacuumResult.queryTime+"ms,File Write Time ="+vacuumResult.writeTime+"ms,Mongo Bulk update Time ="+vacuumResult.updateTime+"ms,Mongo Delete Time ="+vacuumResult.delTime+"ms,Aggregate Grop Query time="+grpQueryTime+"ms,JVM Memory After Vacuum ="+allocatedMemory+"MB. Additional times Flat file creation :"+vacuumResult.updateTime +" : Read time :"+vacuumResult.readTime+": ProcessUniqueBlocks :"+vacuumResult.processUniqueBlocksTime+": Mysql update :"+vacuumResult.mysqlUpdateTime+": WriteAndFinalize :"+vacuumResult.writeAndFinalizeTime+": SeriAndDeseri :"+vacuumResult.serializeAndDeserializeTime+": MysqlQuery :"+vacuumResult.mysqlQueryTime+": vacumreadytime :"+vacuumResult.vacumreadytime+": flatupdatetime :"+vacuumResult.flatupdatetime+": mongodeltime :"+vacuumResult.mongodeltime+": total read count:"+vacuumResult.totalReadCount+": total read bytes:"+vacuumResult.totalReadBytes+": total write count:"+vacuumResult.totalWriteCount+": total written bytes:"+vacuumResult.totalWrittenBytes);
			}
		}//if file eligible 
		
		// Both finalize calls run whether or not the chunk was eligible.
		mySQL.Finalize();
		vacuumInterfaceObject.GlobalFinalize();
	}//Function Ends
	
	/**
	 * Opens its own short-lived connection, independent of the mySQL field, so it can be called
	 * outside a vacuum run. It needs repoID and the database settings from an earlier
	 * configuration parse.
	 */
	public boolean UpdateImmutabilityTaskStatus(long a_lChunkFileID, int a_iImmutabilityTaskStatus)
	{
		boolean updateStatus = false;
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetRepoID(repoID);
		mySQL.SetLoggerObject(log4j);
		mySQL.Initialize(mySQLDBName,minDelPer);
		updateStatus = mySQL.UpdateImmutabilityTaskStatusOnChunkFile(a_lChunkFileID,a_iImmutabilityTaskStatus);
		mySQL.Finalize();
		return updateStatus;
	}

	/**
	 * Requires mySQL to be initialized. Format 1 creates VacuumChunk, and format 2 creates
	 * VacuumBlocks and lowers the dependent-file count to 2. The count is only lowered here and
	 * never set back to 3.
	 */
	public void InitializeVacuumObjectBasedOnStorageType()
	{
		this.log4j.info("Initialize vacuum object based on storage type to fetch storage type");
		m_storageFormat = mySQL.GetBackupStorageFormat(repoID);
		System.out.println("fetching storage type to initalize vaccum object::::::::::::::::::::::::::::::::::::::"+m_storageFormat);
		if(this.m_storageFormat == this.CHUNK_LEVEL_STORAGE)
			vacuumInterfaceObject = new VacuumChunk();
		else if(this.m_storageFormat == this.BLOCK_LEVEL_STORAGE) {
			vacuumInterfaceObject = new VacuumBlocks();
			NO_OF_DEPENDENT_FILE_FOR_CHUNK = 2;
			this.log4j.info("Setting vacuum Storage type as block::::::::::::::::::::::::::::::");
			System.out.println("Setting vaccum object::::::::::::::::::::::::::::::::::::::"+m_storageFormat);		}
	}
	
	/**
	 * Turns the disk counters of the vacuum object into lower disk sizes in the metrics tables.
	 * The disk name is split at its first "-" and first "_": "vm-12_3" gives directory 12 and disk
	 * "3". A non-numeric middle part, such as "a-b-12_3" giving "b-12", throws and is caught and
	 * logged.
	 */
	public void ProcessDiskLevelSizeUpdate(Integer a_iBackupGrpId,Integer a_iBackupType,Integer a_iPluginType,String a_strDiskName, Map<Integer,Map<String,String>> a_mDirDetails) {
		//If no size was reduced for this disk, there is nothing to update
		if(vacuumInterfaceObject.GetDiskTotalReducedSize() <= 0) {
			System.out.println("goingggggggggggggggggggggggggggggggggggggggg tooooooooooooooooo Returrnnnnnnnnnnnnnnn");
			this.log4j.info("<DiskInfo>STAGE-4::No chunks Available for Vacuum::BackupGrpId::"+a_iBackupGrpId+" :: DiskName : "+a_strDiskName);
			return;
		}
                                                                                 
		MySQLWrapper l_mySQL = new MySQLWrapper();
		l_mySQL.SetRepoID(repoID);
		l_mySQL.SetSubLevelName(m_strSubLevelName);
		l_mySQL.SetHostName(m_strSubLevelName);
		l_mySQL.SetLoggerObject(log4j);
		l_mySQL.Initialize(mySQLDBName,minDelPer);
		try {
			long l_lOriSizeB4Vacuum = 0;
			long l_lOriSizeAfterVacuum = 0;
			long l_lReducedOriginalSize = 0;
			long l_lReducedUsedSpace = 0;

			String l_strHostUuid = "";
			String l_strVmUuid = "";
			Integer l_iHypenPos = a_strDiskName.indexOf("-");
			Integer l_iUPos = a_strDiskName.indexOf("_");
                                                                                 
			this.log4j.info("<DiskInfo>STAGE-4 BackupGrpId :: "+a_iBackupGrpId+" :: DiskName : "+a_strDiskName+" :: HypenPos : "+l_iHypenPos+" :: UnderScorePos :"+l_iUPos);
			if(l_iHypenPos == -1 || l_iUPos == -1) {
				this.log4j.error("Error Could not get vm and disk nummber from disksublevelname : "+a_strDiskName);
				return;
			}
			Integer l_iDataSrcMcId = -1;
			Integer l_iDataSrcId = -1;
			Integer l_iMachineMetId = -1;
			Integer l_iDirId = -1;
                                                                                 
			// Parse Diskname to get VmId and DiskId
			String l_strDirId = a_strDiskName.substring(l_iHypenPos+1,l_iUPos);
			String l_strDiskNum =  a_strDiskName.substring(l_iUPos+1,a_strDiskName.length());
			l_iDirId = Integer.parseInt(l_strDirId);

			int isDiskLevelDB = l_mySQL.GetDiskLevelDBStorageStatus(repoID);
                                                                                 
			this.log4j.info("<DiskInfo>STAGE-4::DirectoryId:: "+l_iDirId+" :: DiskNumber : "+l_strDiskNum+" :: isDiskLevelDB : "+isDiskLevelDB+" :: chunkRepoID : "+repoID);
			// For backup type 4 the directory ID is used directly as the data source machine ID.
			// Otherwise it is resolved either as a data source ID (VM-level full backup folder) or
			// through the host and VM UUIDs from the directory details.
			if(a_iBackupType != 4) {
                                                                                 
				if(isDiskLevelDB == MySQLWrapper.FOLDER_STRUCTURE_TYPE.VM_LEVEL_FULL_BACKUP_FOLDER.ordinal()) {
					//Get the DataSrcMachine ID using DataSourceID
					l_iDataSrcMcId = l_mySQL.GetDataSrcMachineIdByDataSrcId(l_iDirId);
					l_iDataSrcId = l_iDirId;
				}
				else if(a_mDirDetails.containsKey(l_iDirId)){
					Map<String,String> l_mHostUuidAndVmUuid = a_mDirDetails.get(l_iDirId);
					// If a directory maps to several UUID pairs, the last one iterated is used.
					// The same holds for the data source details below.
					for(Map.Entry<String,String> entry : l_mHostUuidAndVmUuid.entrySet())
					{
						l_strHostUuid = entry.getKey();
						l_strVmUuid = entry.getValue();
					}
					this.log4j.info("<DiskInfo>STAGE-4::HostUuid::"+l_strHostUuid+"::VmUuid::"+l_strVmUuid);
                                                                                 
					//Get the DataSrcMachine ID using HostUUID and VMuuid
					Map<Integer,Integer> l_mDataSrcDetails = l_mySQL.GetDataSrcDetails(l_strHostUuid,l_strVmUuid);
					for(Map.Entry<Integer,Integer> entry : l_mDataSrcDetails.entrySet())
					{
						l_iDataSrcMcId = entry.getKey();
						l_iDataSrcId = entry.getValue();
					}
					this.log4j.info("<DiskInfo>STAGE-4::DataSrcMcId::"+l_iDataSrcMcId+"::DataSrcId::"+l_iDataSrcId);
				}
			}
			else {
				l_iDataSrcMcId = l_iDirId;
				this.log4j.info("<DiskInfo>STAGE-4::DirectoryId for Endpoint DI::"+l_iDataSrcMcId);
			}
                                                                                 
			//Get Machine Metrics ID
			l_iMachineMetId = l_mySQL.GetMachineMetricsId(a_iBackupGrpId,l_iDataSrcMcId,l_iDataSrcId);
			this.log4j.info("<DiskInfo>STAGE-4:MachineMetID: "+l_iMachineMetId+" :: DataSrcMcId : "+l_iDataSrcMcId+" :: DataSrcId : "+l_iDataSrcId);
			// Without a metrics row there is nothing to update. The return still passes through
			// finally, which closes the connection.
			if(l_iMachineMetId <= 0) {
				this.log4j.error("Error Fecthing Machine metric Id :: for  :: Backup Group Id : "+a_iBackupGrpId+" :: DataSrcMcId : "+l_iDataSrcMcId+" :: DataSrcId : "+l_iDataSrcId);
				return;
			}
			
			// Get Original Disk Size Before Vacuum and reduce it by the blocks removed
			l_lOriSizeB4Vacuum = l_mySQL.GetOriginalSizeOfDisk(l_iMachineMetId,l_strDiskNum);
			// Each processed but not retained block removes 524,288 bytes of original size. For
			// example, 100 processed and 60 retained give 40 × 524288 = 20,971,520 bytes.
			l_lReducedOriginalSize = (vacuumInterfaceObject.GetDiskBlockCountProcessed() - vacuumInterfaceObject.GetDiskBlockCountRetained())*512*1024 ;
			l_lOriSizeAfterVacuum = l_lOriSizeB4Vacuum - l_lReducedOriginalSize; 

			l_lReducedUsedSpace  = vacuumInterfaceObject.GetDiskCompressedSize();
                                                                                 
			this.log4j.info("Space Update Info ::  :: Disk Blocks Processed: "+ vacuumInterfaceObject.GetDiskBlockCountProcessed()+ " :: Disk Blocks Retained : "+ vacuumInterfaceObject.GetDiskBlockCountRetained() +" :: Compressed/Reduced Disk size : "+ l_lReducedUsedSpace + " :: Original Size before vacuum : "+l_lOriSizeB4Vacuum+" :: Original Size After vacuum : "+ l_lOriSizeAfterVacuum +" :: Size Reduced : "+l_lReducedOriginalSize);

			//Update machineMetricsDetail, machineMetrics and backupGroupDetails tables
			/** start transaction */
			l_mySQL.BeginTransaction();

			// The disk row, the machine metric totals and the backup group size are updated
			// between BeginTransaction and EndTransaction, with the two re-evaluations following
			// the disk update.
			l_mySQL.UpdateDiskMetricsProperties(l_iMachineMetId,l_strDiskNum,l_lReducedOriginalSize,l_lReducedUsedSpace);

			l_mySQL.ReEvaluateMachineMetricProperties(l_iMachineMetId);
			l_mySQL.ReEvaluateBackupGroupDetailsSize(a_iBackupGrpId);
			
			/** end transacation */
			l_mySQL.EndTransaction();
		} catch (Exception e) {
			e.printStackTrace();
			this.log4j.info("Error in ProcessDiskLevelSizeUpdate:Error:"+e.toString());
		}// catch
		finally {
			l_mySQL.Finalize();
		}
	}
}//Class End
