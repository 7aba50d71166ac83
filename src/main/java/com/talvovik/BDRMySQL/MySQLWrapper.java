/*
 * Reads and writes the relational metadata of repositories, backups, chunk files, blocks, cloud
 * uploads and disk metrics. Initialize opens the main connection, which is an SQLite file or a
 * MariaDB or PostgreSQL server. CreateShardDBConnection and CreateChunkDBConnection add
 * connections that BlockConn and ShardConn prefer for block and merged-chunk statements. Every
 * statement goes through Prepare, Rows and Exec. Reads are turned into typed defaults by Int, Long
 * and Str. A chunk database is rebuilt by CreateNewChunkDBConnAndTable, InsertValidBlocksToNewDB
 * and RenameNewDBasOriDB, with BeginTransaction and EndTransaction around the inserts.
 */
package com.talvovik.BDRMySQL;

import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.javatuples.Pair;
import org.w3c.dom.Element;

/**
 * JDBC data layer. Tables are those of conf/schema.sql. Rows live in the main database, except:
 * block and merged-chunk rows of a sublevel are in <repo path>/<sublevel>.db once
 * CreateShardDBConnection(true, path) ran with a sublevel name, and with SQLITE_SHARD_DATABASE the
 * block rows of chunk N.sgcf are in N.db beside it (rebuilt into N_new.db during vacuum).
 * Read failures are logged and give the default; failed writes of void members throw
 * RuntimeException, so the callers' transactions roll back.
 */
public class MySQLWrapper {
	/**
	 * Every server connection uses this port, since Initialize reads no port from the
	 * configuration; being static, a change affects all instances.
	 */
	public static int DBPort = 32010;
	/**
	 * These are compared with the text of the UseODBC attribute.
	 */
	public static final int MYSQL_MAIN_DATABASE = 1, POSTGRES_MAIN_DATABASE = 2, SQLITE_MAIN_DATABASE = 3;
	// Where a backup keeps its block rows; 1, the default, is the server (main or sublevel) database.
	public static final int POSTGRES_SHARD_DATABASE = 2, SQLITE_SHARD_DATABASE = 3;
	/**
	 * Its column order matches the insert in InsertValidBlocksToNewDB.
	 */
	static final String BLOCK_TABLE_DDL = "CREATE TABLE IF NOT EXISTS block_seek_pos (cfid INTEGER, block_id INTEGER, seek_pos BIGINT, block_len INTEGER, meta_data_len INTEGER, crypto_type INTEGER, act_block_len INTEGER, file_version_id INTEGER, check_sum VARCHAR(255), is_del INTEGER, is_dup INTEGER)";

	public enum FOLDER_STRUCTURE_TYPE { NO_SUBLEVEL_FOLDER, VM_LEVEL_FULL_BACKUP_FOLDER, FULL_BACKUP_LEVEL_VM_FOLDER }

	public enum REPLICATION_STATUS {
		/**
		 * Only this value is used: a replication status above 0 limits chunk queries to replicated
		 * chunks.
		 */
		REPLICATION_DISABLED(0);
		private final int value;
		REPLICATION_STATUS(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public static class CloudCredentials {
		public int m_iCredUniqId, storageAccessTierType, m_iEndPointAccessMethod, m_objectLockMode;
		public String accessKey = "", secretKey = "", bucketName = "", endPoint = "", region = "";
		public boolean useSSL, m_isImmutabilityEnabled;
	}

	public static class PartnerProxyDetails {
		public boolean m_isProxyAvailable;
		public int m_proxyConfigID, m_proxyPort, m_proxyType;
		public String m_proxyName = "", m_proxyUserName = "", m_proxyPassword = "";
	}

	/**
	 * Not static, so it is created through an instance, as ReadCloudCredentials does with
	 * client.new Credentials().
	 */
	public class Credentials {
		public int credUniqID;
		public String accessKey = "", secretKey = "";
	}

	/**
	 * Set by SetRepoID; only GetVacuumInterruptedCFIDs reads it, the other methods take the
	 * repository id as a parameter.
	 */
	int repoID;
	/**
	 * With the default 1, ChunkDBPath gives null, and block statements go to the sublevel or main
	 * connection.
	 */
	int blockMetaDBType = 1;
	/**
	 * Percentage threshold of GetDistinctDeletedCFIDs; 0 or less keeps every chunk.
	 */
	int minDelPer;
	String subLevelName = "";
	/**
	 * shardPath is the file behind shardConn, used to skip reopening it. chunkDBPath is the chunk
	 * database that DeleteOriginalDB and RenameNewDBasOriDB act on.
	 */
	String shardPath, chunkDBPath;
	/**
	 * When true, the main connection stays out of BeginTransaction.
	 */
	boolean isSqlite;
	SGLogger log4j;
	Connection conn, shardConn, chunkConn, newChunkConn;
	/**
	 * Connections switched to manual commit by BeginTransaction; FinishTransaction commits or
	 * rolls them back and empties the list.
	 */
	ArrayList<Connection> transConns = new ArrayList<>();

	public void SetRepoID(int a_repoID) { repoID = a_repoID; }
	/**
	 * Null becomes "", for which CreateShardDBConnection opens nothing.
	 */
	public void SetSubLevelName(String a_name) { subLevelName = (a_name == null) ? "" : a_name; }
	// The sublevel name names the host-level database too, so the host name is not needed.
	public void SetHostName(String a_hostName) { }
	public void SetLoggerObject(SGLogger a_logger) { log4j = a_logger; }
	// Every connection stays writable: read-only wrappers still reset statuses and record uploads.
	public void SetIsReadOnlyConnection(boolean a_isReadOnly) { }
	public void SetBlockMetaDBType(int a_type) { blockMetaDBType = a_type; }

	private static Element DatabaseConf() {
		// A missing or unparsable file, or no Database element, gives null, which Attr treats as
		// every attribute being empty.
		try {
			return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("conf/SGConfiguration.conf")).getElementsByTagName("Database").item(0);
		} catch (Exception e) {
			return null;
		}
	}

	private static String Attr(Element e, String name) {
		// A DOM element returns "" for an absent attribute, so this never returns null.
		return (e == null) ? "" : e.getAttribute(name).trim();
	}

	public static boolean IsSqliteConnection() {
		Element e = DatabaseConf();
		return Attr(e, "DatabaseName").endsWith(".db") || Attr(e, "UseODBC").equals(String.valueOf(SQLITE_MAIN_DATABASE));
	}

	private Connection OpenSqlite(String path) throws Exception {
		Class.forName("org.sqlite.JDBC");
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + path);
		try (Statement st = c.createStatement()) {
			// A locked SQLite file makes statements wait up to 60000 ms before failing with a busy
			// error.
			st.execute("PRAGMA busy_timeout = 60000");
		}
		return c;
	}

	/** "" takes Database/@DatabaseName; a name ending in ".db" (or UseODBC 3) is an SQLite file. */
	public void Initialize(String a_dbName, int minDelPer) {
		this.minDelPer = minDelPer;
		try {
			Element e = DatabaseConf();
			String name = (a_dbName == null || a_dbName.isEmpty()) ? Attr(e, "DatabaseName") : a_dbName;
			String type = Attr(e, "UseODBC");
			// A name ending in ".db", such as "data/sgclient.db", opens SQLite whatever UseODBC
			// says.
			isSqlite = name.endsWith(".db") || type.equals(String.valueOf(SQLITE_MAIN_DATABASE));
			if (isSqlite) {
				conn = OpenSqlite(name);
				return;
			}
			boolean postgres = type.equals(String.valueOf(POSTGRES_MAIN_DATABASE));
			// Any UseODBC other than 2 or 3, including empty, uses the MariaDB driver.
			Class.forName(postgres ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver");
			String host = Attr(e, "Host").isEmpty() ? "localhost" : Attr(e, "Host");
			conn = DriverManager.getConnection((postgres ? "jdbc:postgresql://" : "jdbc:mariadb://") + host + ":" + DBPort + "/" + name, Attr(e, "UserName"), Attr(e, "Password"));
		} catch (Exception ex) {
			// conn stays null. Prepare then fails every statement, so reads give their defaults
			// and writes throw.
			LogError("Unable to open database " + a_dbName, ex);
		}
	}

	private void LogError(String msg, Exception ex) {
		// Before SetLoggerObject runs, messages go to standard output.
		if (log4j != null)
			log4j.error(msg + " : " + ex);
		else
			System.out.println(msg + " : " + ex);
	}

	private static void Close(Connection c) {
		try {
			if (c != null)
				c.close();
		} catch (SQLException e) {
		}
	}

	public void Finalize() {
		// All four connections close and transConns is emptied without commit or rollback.
		for (Connection c : new Connection[] { conn, shardConn, chunkConn, newChunkConn })
			Close(c);
		conn = shardConn = chunkConn = newChunkConn = null;
		transConns.clear();
	}

	// Shared SQLite files (main, sublevel) stay in autocommit, so wrappers on the same file never
	// wait on each other's open transaction; the server database and the new chunk DB take part.
	public void BeginTransaction() {
		transConns.clear();
		// Null entries are skipped: SQLite main databases are left out, and so is a missing new
		// chunk database.
		for (Connection c : new Connection[] { isSqlite ? null : conn, newChunkConn }) {
			try {
				if (c != null) {
					// A connection whose setAutoCommit fails is not added, so it stays in
					// autocommit and is never committed or rolled back here.
					c.setAutoCommit(false);
					transConns.add(c);
				}
			} catch (SQLException e) {
				LogError("BeginTransaction failed", e);
			}
		}
	}

	public void EndTransaction() { FinishTransaction(true); }

	public void RollBackTransaction() { FinishTransaction(false); }

	private void FinishTransaction(boolean commit) {
		SQLException failure = null;
		// Every connection is tried even after one fails, and autocommit is restored on each one
		// that succeeds.
		for (Connection c : transConns) {
			try {
				if (commit)
					c.commit();
				else
					c.rollback();
				c.setAutoCommit(true);
			} catch (SQLException e) {
				failure = e;
			}
		}
		transConns.clear();
		// The list is already empty, so only the last failure is thrown.
		if (failure != null)
			throw new RuntimeException("Transaction end failed", failure);
	}

	/** true: the sublevel's SQLite file <path>/<sublevel>.db (none for an empty name); false: the shared main database. */
	public void CreateShardDBConnection(boolean a_isSubLevel, String a_path) {
		if (!a_isSubLevel)
			return;
		// Sublevel "vm1" with path "/r" gives "/r/vm1.db", with an empty path "vm1.db" relative to
		// the working directory, and with no sublevel null.
		String path = subLevelName.isEmpty() ? null : (a_path == null || a_path.isEmpty()) ? subLevelName + ".db" : new File(a_path, subLevelName + ".db").getPath();
		// The same file already open is reused as is.
		if (path != null && path.equals(shardPath) && shardConn != null)
			return;
		// This closes the previous file and clears shardPath, so a missing or failing new file
		// leaves no sublevel connection and statements fall back to the main database.
		setShardDBConn(null);
		try {
			if (path != null && new File(path).exists()) {
				shardConn = OpenSqlite(path);
				shardPath = path;
			}
		} catch (Exception e) {
			LogError("Unable to open sublevel database " + path, e);
		}
	}

	public void setShardDBConn(Connection a_conn) {
		// The connection being installed is never closed by its own installation.
		if (shardConn != a_conn)
			Close(shardConn);
		shardConn = a_conn;
		// A connection passed in has no known path, so the next CreateShardDBConnection opens a
		// new one even for the same file.
		shardPath = null;
	}

	// "/r/17.sgcf" gives "/r/17.db"; null without a chunk database.
	private String ChunkDBPath(String chunkName) {
		int pos = (chunkName == null) ? -1 : chunkName.indexOf(".sgcf");
		// The name is cut at the first ".sgcf", so "/r/17.sgcf" gives "/r/17.db".
		return (blockMetaDBType != SQLITE_SHARD_DATABASE || pos == -1) ? null : chunkName.substring(0, pos) + ".db";
	}

	private static String NewDBPath(String chunkDBPath) {
		// The last three characters, ".db", are replaced: "/r/17.db" becomes "/r/17_new.db".
		return chunkDBPath.substring(0, chunkDBPath.length() - 3) + "_new.db";
	}

	public void CreateChunkDBConnection(String chunkName) {
		// Any earlier chunk connection is always closed first.
		CloseChunkDBConnection();
		// This is overwritten even with null, which makes DeleteOriginalDB and RenameNewDBasOriDB
		// do nothing afterwards.
		chunkDBPath = ChunkDBPath(chunkName);
		try {
			if (chunkDBPath != null && new File(chunkDBPath).exists())
				chunkConn = OpenSqlite(chunkDBPath);
		} catch (Exception e) {
			LogError("Unable to open chunk database " + chunkDBPath, e);
		}
	}

	public void CloseChunkDBConnection() {
		Close(chunkConn);
		chunkConn = null;
	}

	public void CreateNewChunkDBConnAndTable(String chunkName) {
		CloseNewChunkDbConnection();
		String path = ChunkDBPath(chunkName);
		// Without a chunk database, chunkDBPath keeps its previous value.
		if (path == null)
			return;
		chunkDBPath = path;
		try {
			// A leftover _new file is removed, so the rebuilt table starts empty.
			Files.deleteIfExists(new File(NewDBPath(path)).toPath());
			newChunkConn = OpenSqlite(NewDBPath(path));
			Exec(newChunkConn, BLOCK_TABLE_DDL);
		} catch (Exception e) {
			LogError("Unable to create new chunk database for " + chunkName, e);
			// Rethrown so the caller stops the rebuild instead of inserting into nothing.
			throw new RuntimeException(e);
		}
	}

	public void CloseNewChunkDbConnection() {
		Close(newChunkConn);
		newChunkConn = null;
	}

	public void DeleteOriginalDB() {
		if (chunkDBPath == null)
			return;
		// The chunk connection is closed before the file is deleted; the result of delete is not
		// checked.
		CloseChunkDBConnection();
		new File(chunkDBPath).delete();
	}

	public void RenameNewDBasOriDB() {
		if (chunkDBPath == null || !new File(NewDBPath(chunkDBPath)).exists())
			return;
		// The new connection is closed before the move and is not reopened.
		CloseNewChunkDbConnection();
		try {
			// REPLACE_EXISTING lets the move succeed whether or not DeleteOriginalDB ran first.
			Files.move(new File(NewDBPath(chunkDBPath)).toPath(), new File(chunkDBPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			LogError("Unable to rename new chunk database " + chunkDBPath, e);
			throw new RuntimeException(e);
		}
	}

	private Connection BlockConn() {
		// Preference order is chunk database, then sublevel, then main.
		return (chunkConn != null) ? chunkConn : (shardConn != null) ? shardConn : conn;
	}

	private Connection ShardConn() {
		return (shardConn != null) ? shardConn : conn;
	}

	/**
	 * Rows and Exec are synchronized on the wrapper, so its statements from several threads run
	 * one at a time.
	 */
	private synchronized ArrayList<Object[]> Rows(Connection c, String sql, Object... params) {
		ArrayList<Object[]> rows = new ArrayList<>();
		// Statement and result set are always closed. A failure is logged and the rows read so far
		// are returned, often an empty list.
		try (PreparedStatement ps = Prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
		} catch (Exception e) {
			LogError("Query failed: " + sql, e);
		}
		return rows;
	}

	private synchronized int Exec(Connection c, String sql, Object... params) {
		try (PreparedStatement ps = Prepare(c, sql, params)) {
			return ps.executeUpdate();
		} catch (Exception e) {
			LogError("Update failed: " + sql, e);
			// Wrapped so that a failed write aborts the caller and its transaction can be rolled
			// back.
			throw new RuntimeException(e);
		}
	}

	private static PreparedStatement Prepare(Connection c, String sql, Object... params) throws SQLException {
		if (c == null)
			throw new SQLException("no database connection");
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	private Object First(Connection c, String sql, Object... params) {
		ArrayList<Object[]> rows = Rows(c, sql, params);
		// Null means no row, a failed query or an SQL NULL; the callers cannot tell these apart.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * Casting through Number accepts whatever numeric class a driver returns, such as Integer,
	 * Long or BigDecimal for COUNT(*).
	 */
	private static int Int(Object o, int def) { return (o == null) ? def : ((Number) o).intValue(); }

	private static long Long(Object o) { return (o == null) ? 0 : ((Number) o).longValue(); }

	private static String Str(Object o) { return (o == null) ? "" : o.toString(); }

	private ArrayList<String> Strings(Connection c, String sql, Object... params) {
		ArrayList<String> list = new ArrayList<>();
		for (Object[] row : Rows(c, sql, params))
			list.add(Str(row[0]));
		return list;
	}

	// Repository and backup

	public String GetRepoBackupPath(int a_repoID) {
		return Str(First(conn, "SELECT repo_path FROM repository WHERE repo_id = ?", a_repoID));
	}

	/** backup name -> client name of every backup of the repository. */
	public TreeMap<String, String> GetBackupAndClientNameUsingRepoID(int a_repoID) {
		TreeMap<String, String> map = new TreeMap<>();
		for (Object[] row : Rows(conn, "SELECT backup_name, client_name FROM backup_group WHERE repo_id = ?", a_repoID))
			map.put(Str(row[0]), Str(row[1]));
		return map;
	}

	public int GetBackupGroupID(int a_repoID) {
		// -1 when the repository has no backup group or the read fails.
		return Int(First(conn, "SELECT backup_group_id FROM backup_group WHERE repo_id = ?", a_repoID), -1);
	}

	public int GetCloudConnection(String backupName, String clientName) {
		// The default 1 stands for block rows in the server database.
		return Int(First(conn, "SELECT block_db_type FROM backup_group WHERE backup_name = ? AND client_name = ?", backupName, clientName), 1);
	}

	public int GetBackupRepositoryType(int a_repoID) {
		return Int(First(conn, "SELECT repo_type FROM repository WHERE repo_id = ?", a_repoID), 0);
	}

	public int GetBackupStorageFormat(int a_repoID) {
		return Int(First(conn, "SELECT storage_format FROM repository WHERE repo_id = ?", a_repoID), 1);
	}

	public int GetGlobalRepoIDFromRepoID(int a_repoID) {
		return Int(First(conn, "SELECT global_repo_id FROM repository WHERE repo_id = ?", a_repoID), -1);
	}

	public int GetGlobalRepoID(int a_repoID) {
		return GetGlobalRepoIDFromRepoID(a_repoID);
	}

	public String GetObjectRepositoryName(int a_repoID) {
		return Str(First(conn, "SELECT repo_name FROM repository WHERE repo_id = ?", a_repoID));
	}

	public int GetReplicationEnabledStatus(int a_repoID) {
		return Int(First(conn, "SELECT replication_status FROM repository WHERE repo_id = ?", a_repoID), 0);
	}

	/** A FOLDER_STRUCTURE_TYPE ordinal. */
	public int GetDiskLevelDBStorageStatus(int a_repoID) {
		return Int(First(conn, "SELECT folder_structure FROM repository WHERE repo_id = ?", a_repoID), 0);
	}

	public boolean IsOwnStorageRepo(int backupGroupID) {
		return Int(First(conn, "SELECT r.is_own_storage FROM backup_group b JOIN repository r ON r.repo_id = b.repo_id WHERE b.backup_group_id = ?", backupGroupID), 0) == 1;
	}

	public boolean IsImmutableStorageConfiguredForBackupGroupID(int backupGroupID) {
		return Int(First(conn, "SELECT r.is_immutable FROM backup_group b JOIN repository r ON r.repo_id = b.repo_id WHERE b.backup_group_id = ?", backupGroupID), 0) == 1;
	}

	public boolean IsImmutableStorageConfiguredForRepoID(int globalRepoID) {
		return Int(First(conn, "SELECT is_immutable FROM repository WHERE global_repo_id = ?", globalRepoID), 0) == 1;
	}

	public int GetPluginID(int backupGroupID) {
		return Int(First(conn, "SELECT plugin_id FROM backup_group WHERE backup_group_id = ?", backupGroupID), 0);
	}

	public int GetBackupType(int backupGroupID) {
		return Int(First(conn, "SELECT backup_type FROM backup_group WHERE backup_group_id = ?", backupGroupID), 0);
	}

	/** null when the group has no block database name. */
	public String GetDBNameForBlock(int backupGroupID) {
		Object name = First(conn, "SELECT block_db_name FROM backup_group WHERE backup_group_id = ?", backupGroupID);
		return (name == null) ? null : name.toString();
	}

	public int GetDataSrcMcIdFromBackupHostMaster(String hostName, int backupGroupID) {
		return Int(First(conn, "SELECT data_src_mc_id FROM backup_host_master WHERE backup_group_id = ? AND host_name = ?", backupGroupID, hostName), -1);
	}

	/** The repository's dedupe flag. */
	public boolean GetVacuumStatus(int a_repoID) {
		return Int(First(conn, "SELECT dedupe_enabled FROM repository WHERE repo_id = ?", a_repoID), 0) == 1;
	}

	/** The chunk's vacuum status. */
	public int GetVacuumStatus(Integer cFID) {
		return Int(First(conn, "SELECT status FROM chunk_file WHERE cfid = ?", cFID), 0);
	}

	public int GETSessionID() {
		// The next session id is the largest plus one, so an empty table gives 1, and a failed
		// read also gives 1.
		return Int(First(conn, "SELECT COALESCE(MAX(session_id), 0) + 1 FROM vacuum_report"), 1);
	}

	public ArrayList<String> GetConfiguredStorageRepoPaths() {
		return Strings(conn, "SELECT repo_path FROM repository ORDER BY repo_id");
	}

	/** Names are "<mainDBName>_<db_id>"; db_kind 1 is a dedupe database, 2 a block info database. */
	public void GetDedupeDBSAndBlockInfoDBs(int a_repoID, String mainDBName, ArrayList<String> dedupeDBList, ArrayList<String> blockInfoList) {
		for (Object[] row : Rows(conn, "SELECT db_id, db_kind FROM dedupe_db_details WHERE repo_id = ? ORDER BY db_id", a_repoID))
			(Int(row[1], 0) == 1 ? dedupeDBList : blockInfoList).add((mainDBName == null ? "" : mainDBName + "_") + Str(row[0]));
	}

	public boolean CheckIfVacuumInterrupted(int pluginType, int a_repoID) {
		return Int(First(conn, "SELECT is_vacuum_interrupted FROM repository WHERE repo_id = ?", a_repoID), 0) == 1;
	}

	public ArrayList<String> GetSubLevelNamesOfVM(String clientName, String backupName, String vmName) {
		return Strings(conn, "SELECT sublevel_name FROM backup_sublevel WHERE client_name = ? AND backup_name = ? AND parent_name = ? ORDER BY sublevel_name", clientName, backupName, vmName);
	}

	public ArrayList<String> GetSubLevelNamesOfVMForEndPoints(String clientName, String backupName, String endPointName) {
		return GetSubLevelNamesOfVM(clientName, backupName, endPointName);
	}

	public ArrayList<String> GetSubLevelNamesOfBackup(String clientName, String backupName) {
		return Strings(conn, "SELECT sublevel_name FROM backup_sublevel WHERE client_name = ? AND backup_name = ? ORDER BY sublevel_name", clientName, backupName);
	}

	/** directory id -> (host uuid -> vm uuid). */
	public Map<Integer, Map<String, String>> GetAllDirectoryDetails(int pluginType) {
		Map<Integer, Map<String, String>> map = new HashMap<>();
		// A later row with the same directory and host uuid replaces the earlier vm uuid.
		for (Object[] row : Rows(conn, "SELECT dir_id, host_uuid, vm_uuid FROM directory_details WHERE plugin_id = ?", pluginType))
			map.computeIfAbsent(Int(row[0], 0), k -> new HashMap<>()).put(Str(row[1]), Str(row[2]));
		return map;
	}

	// Cloud

	/** Key pair from data/sgclient.db by the credential id. */
	public CloudCredentials GetCloudCredentials(int globalRepoID) {
		return ReadCloudCredentials("c.global_repo_id = ?", globalRepoID);
	}

	public CloudCredentials GetCloudCredentialsUsingBackupGroupId(int backupGroupID) {
		return ReadCloudCredentials("r.repo_id = (SELECT repo_id FROM backup_group WHERE backup_group_id = ?)", backupGroupID);
	}

	private CloudCredentials ReadCloudCredentials(String where, int id) {
		CloudCredentials cc = new CloudCredentials();
		ArrayList<Object[]> rows = Rows(conn, "SELECT c.cred_uniq_id, c.bucket_name, c.end_point, c.region, c.use_ssl, c.storage_access_tier, c.end_point_access_method, c.object_lock_mode, r.is_immutable"
				+ " FROM cloud_credentials c JOIN repository r ON r.global_repo_id = c.global_repo_id WHERE " + where, id);
		if (rows.isEmpty())
			return cc;
		Object[] r = rows.get(0);
		cc.m_iCredUniqId = Int(r[0], 0);
		cc.bucketName = Str(r[1]);
		cc.endPoint = Str(r[2]);
		cc.region = Str(r[3]);
		cc.useSSL = Int(r[4], 0) == 1;
		cc.storageAccessTierType = Int(r[5], 0);
		cc.m_iEndPointAccessMethod = Int(r[6], 0);
		cc.m_objectLockMode = Int(r[7], 0);
		cc.m_isImmutabilityEnabled = Int(r[8], 0) == 1;
		// A separate wrapper opens data/sgclient.db, relative to the working directory, as SQLite
		// because of its ".db" suffix. It reads the keys and closes again, and the keys stay "" if
		// no row matches.
		MySQLWrapper client = new MySQLWrapper();
		client.SetLoggerObject(log4j);
		client.Initialize("data/sgclient.db", -1);
		Credentials cred = client.new Credentials();
		cred.credUniqID = cc.m_iCredUniqId;
		client.GetCredentialDetails(cred);
		client.Finalize();
		cc.accessKey = cred.accessKey;
		cc.secretKey = cred.secretKey;
		return cc;
	}

	public PartnerProxyDetails GetPartnerProxyDetails() {
		PartnerProxyDetails p = new PartnerProxyDetails();
		// Only the first row is used; with none, the proxy is reported unavailable with empty
		// fields.
		ArrayList<Object[]> rows = Rows(conn, "SELECT is_available, config_id, proxy_name, proxy_port, proxy_type, proxy_user_name, proxy_password FROM partner_proxy");
		if (!rows.isEmpty()) {
			Object[] r = rows.get(0);
			p.m_isProxyAvailable = Int(r[0], 0) == 1;
			p.m_proxyConfigID = Int(r[1], 0);
			p.m_proxyName = Str(r[2]);
			p.m_proxyPort = Int(r[3], 0);
			p.m_proxyType = Int(r[4], 0);
			p.m_proxyUserName = Str(r[5]);
			p.m_proxyPassword = Str(r[6]);
		}
		return p;
	}

	/** On data/sgclient.db. */
	public void GetCredentialDetails(Credentials cred) {
		ArrayList<Object[]> rows = Rows(conn, "SELECT access_key, secret_key FROM credentials WHERE cred_uniq_id = ?", cred.credUniqID);
		if (!rows.isEmpty()) {
			cred.accessKey = Str(rows.get(0)[0]);
			cred.secretKey = Str(rows.get(0)[1]);
		}
	}

	/** On data/sgclient.db. */
	public String GetBDRServerName() {
		return Str(First(conn, "SELECT server_name FROM server_info"));
	}

	public boolean IsFileExistsInCloudFileMaster(String objectKey, int globalRepoID) {
		return Int(First(conn, "SELECT COUNT(*) FROM cloud_upload_file_master WHERE object_key = ? AND global_repo_id = ?", objectKey, globalRepoID), 0) > 0;
	}

	/** Records a file waiting for upload; returns the rows written, 0 on failure. */
	public int InsertOrUpdateCloudUploadFileMaster(int clusterID, int subDomainID, String storeGridID, String filePath, String objectKey, long fileSize, int backupGroupID, int globalRepoID, int uploadStatus, long expirationTime, int uploadType) {
		try {
			// The update is tried first and the insert runs only when no row matched, which keeps
			// one row per object key and repository.
			int rows = Exec(conn, "UPDATE cloud_upload_file_master SET cluster_id = ?, sub_domain_id = ?, storegrid_id = ?, file_path = ?, file_size = ?, backup_group_id = ?, upload_status = ?, expiration_time = ?, upload_type = ? WHERE object_key = ? AND global_repo_id = ?",
					clusterID, subDomainID, storeGridID, filePath, fileSize, backupGroupID, uploadStatus, expirationTime, uploadType, objectKey, globalRepoID);
			if (rows > 0)
				return rows;
			return Exec(conn, "INSERT INTO cloud_upload_file_master (cluster_id, sub_domain_id, storegrid_id, file_path, object_key, file_size, backup_group_id, global_repo_id, upload_status, expiration_time, upload_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					clusterID, subDomainID, storeGridID, filePath, objectKey, fileSize, backupGroupID, globalRepoID, uploadStatus, expirationTime, uploadType);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Returns the rows removed, -1 on failure. */
	public int DeleteFromCloudFileMaster(String filePath) {
		try {
			return Exec(conn, "DELETE FROM cloud_upload_file_master WHERE file_path = ?", filePath);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// Chunks and blocks

	/** cFID -> path of the repository's chunk files; with replication on, only replicated ones. */
	public Map<Integer, String> getValidCFIDsAndPath(int a_repoID, int replEnabledStatus) {
		Map<Integer, String> map = new TreeMap<>();
		// Any status above REPLICATION_DISABLED's 0 adds the replicated-only filter.
		String repl = (replEnabledStatus > REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) ? " AND is_replicated = 1" : "";
		for (Object[] row : Rows(conn, "SELECT cfid, file_path FROM chunk_file WHERE repo_id = ?" + repl, a_repoID))
			map.put(Int(row[0], 0), Str(row[1]));
		return map;
	}

	public boolean IsChunkFileIdEligibleForVacuum(int a_repoID, int cFID, int replEnabledStatus) {
		String repl = (replEnabledStatus > REPLICATION_STATUS.REPLICATION_DISABLED.getValue()) ? " AND is_replicated = 1" : "";
		return Int(First(conn, "SELECT COUNT(*) FROM chunk_file WHERE repo_id = ? AND cfid = ?" + repl, a_repoID, cFID), 0) > 0;
	}

	/** The chunks listed in the merged-chunk table whose deleted blocks are at least minDelPer percent of their blocks. */
	public ArrayList<Integer> GetDistinctDeletedCFIDs() {
		ArrayList<Integer> list = new ArrayList<>();
		// Merged-chunk rows are read from the sublevel database when one is open, otherwise from
		// the main one.
		for (Object[] row : Rows(ShardConn(), "SELECT DISTINCT cfid FROM merged_chunk_details ORDER BY cfid")) {
			int cFID = Int(row[0], 0);
			if (minDelPer > 0) {
				// The chunk file path locates its chunk database. Otherwise "" opens no chunk
				// connection, and the counts come from the sublevel or main database.
				String chunkName = (blockMetaDBType == SQLITE_SHARD_DATABASE) ? Str(First(conn, "SELECT file_path FROM chunk_file WHERE cfid = ?", cFID)) : "";
				CreateChunkDBConnection(chunkName);
				// Integer arithmetic compares deleted*100 with minDelPer*total. With minDelPer 10
				// and 40 blocks, 3 deleted gives 300 < 400 and the chunk is skipped, while 4
				// deleted gives 400, which is not below 400, so the chunk is kept.
				boolean under = GetDeletedBlockCount(chunkName, cFID) * 100 < (long) minDelPer * GetTotalBlockCount(chunkName, cFID);
				// CreateChunkDBConnection closed any chunk connection opened before this call too,
				// so chunkConn is null afterwards.
				CloseChunkDBConnection();
				if (under)
					continue;
			}
			list.add(cFID);
		}
		return list;
	}

	/** The repository's chunks stored at 3, 4 or 7. */
	public Set<Integer> GetVacuumInterruptedCFIDs() {
		Set<Integer> set = new TreeSet<>();
		// Uses the repoID set by SetRepoID, not a parameter.
		for (Object[] row : Rows(conn, "SELECT cfid FROM chunk_file WHERE repo_id = ? AND status IN (3, 4, 7)", repoID))
			set.add(Int(row[0], 0));
		return set;
	}

	public void UpdateStatus(int cFID, int status) {
		Exec(conn, "UPDATE chunk_file SET status = ? WHERE cfid = ?", status, cFID);
	}

	public boolean UpdateImmutabilityTaskStatusOnChunkFile(long cFID, int taskStatus) {
		try {
			// The long chunk id is cast to int for the bound parameter.
			return Exec(conn, "UPDATE chunk_file SET immutability_status = ? WHERE cfid = ?", taskStatus, (int) cFID) > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public long GetDeletedBlockCount(String chunkName, int cFID) {
		// chunkName plays no part; BlockConn picks the database, so the right chunk connection
		// must already be open.
		return Long(First(BlockConn(), "SELECT COUNT(*) FROM block_seek_pos WHERE cfid = ? AND is_del = 1", cFID));
	}

	public long GetTotalBlockCount(String chunkName, int cFID) {
		return Long(First(BlockConn(), "SELECT COUNT(*) FROM block_seek_pos WHERE cfid = ?", cFID));
	}

	private ArrayList<Object[]> SeekPosRows(int cFID, int sOff, int eOff, int isDel, int isDup) {
		// The offsets are widened to long to match the BIGINT seek_pos column.
		return Rows(BlockConn(), "SELECT seek_pos, file_version_id FROM block_seek_pos WHERE cfid = ? AND seek_pos >= ? AND seek_pos < ? AND is_del = ? AND is_dup = ? ORDER BY seek_pos",
				cFID, (long) sOff, (long) eOff, isDel, isDup);
	}

	/** Positions in [sOff, eOff), ascending. */
	public ArrayList<Double> GetSeekPosSet(int cFID, int sOff, int eOff, int isDel, int isDup) {
		ArrayList<Double> list = new ArrayList<>();
		for (Object[] row : SeekPosRows(cFID, sOff, eOff, isDel, isDup))
			list.add((double) Long(row[0]));
		return list;
	}

	public ArrayList<Pair<Double, Integer>> GetSeekPosSetWithFileVersionID(int cFID, int sOff, int eOff, int isDel, int isDup) {
		ArrayList<Pair<Double, Integer>> list = new ArrayList<>();
		for (Object[] row : SeekPosRows(cFID, sOff, eOff, isDel, isDup))
			list.add(new Pair<>((double) Long(row[0]), Int(row[1], 0)));
		return list;
	}

	/** Position -> file version id. */
	public Map<Double, Integer> GetBlockSeekPosSet(int cFID, int sOff, int eOff, int isDel, int isDup) {
		Map<Double, Integer> map = new TreeMap<>();
		for (Object[] row : SeekPosRows(cFID, sOff, eOff, isDel, isDup))
			map.put((double) Long(row[0]), Int(row[1], 0));
		return map;
	}

	/** Writes a kept block into the new chunk database; nothing without one. */
	public void InsertValidBlocksToNewDB(int cFID, int blockID, double newSeekPos, int blockLen, int metaDataLen, int cryptoType, int actBlockLen, int fileVersionID, String checkSum) {
		// New rows are always live and unique (0, 0), and the position is truncated to a whole
		// number.
		if (newChunkConn != null)
			Exec(newChunkConn, "INSERT INTO block_seek_pos (cfid, block_id, seek_pos, block_len, meta_data_len, crypto_type, act_block_len, file_version_id, check_sum, is_del, is_dup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0)",
					cFID, blockID, (long) newSeekPos, blockLen, metaDataLen, cryptoType, actBlockLen, fileVersionID, checkSum);
	}

	/** Moves every live row of the block at skPos; dbName and isDup (a MongoDB notion) are not used. */
	public void UpdateBulkForTheBlock(String dbName, int isDel, double skPos, double newSkPos, int isDup, int cFID) {
		// Positions are compared and stored as whole numbers after the cast to long.
		Exec(BlockConn(), "UPDATE block_seek_pos SET seek_pos = ? WHERE cfid = ? AND seek_pos = ? AND is_del = ?", (long) newSkPos, cFID, (long) skPos, isDel);
	}

	private static String ChunkTable(String type) {
		// Matching the suffix without its separator lets both "x_bdm" and "x.bdm" map to the same
		// table.
		return type.endsWith("bdm") ? "backup_directories_chunk_details" : type.endsWith("fbm") ? "full_backup_chunk_details" : "block_seek_pos";
	}

	/** dbName ends in "_bdm" or "_fbm" and picks the table. */
	public void UpdateBDMFBMSeekPos(String dbName, int cFID, double skPos, double newSkPos) {
		// Only one of three fixed table names is concatenated into the statement.
		Exec(BlockConn(), "UPDATE " + ChunkTable(dbName) + " SET seek_pos = ? WHERE cfid = ? AND seek_pos = ? AND is_del = 0", (long) newSkPos, cFID, (long) skPos);
	}

	public void CleanAllDeletedBlocks(int cFID, String chunkType) {
		Exec(BlockConn(), "DELETE FROM " + ChunkTable(chunkType) + " WHERE cfid = ? AND is_del = 1", cFID);
	}

	public void DeleteMergedChunkEntry(int cFID) {
		// Uses ShardConn, like the read in GetDistinctDeletedCFIDs, not the chunk database.
		Exec(ShardConn(), "DELETE FROM merged_chunk_details WHERE cfid = ?", cFID);
	}

	public void DeleteChunk(int cFID, int a_repoID, int replicationStatus) {
		Exec(conn, "DELETE FROM chunk_file WHERE cfid = ? AND repo_id = ?", cFID, a_repoID);
	}

	/** cFID -1 is the summary row of the chunks deleted whole. */
	public void VacuumReport(int cFID, int a_repoID, long sizeBefore, long sizeAfter, int sessionID, long startTime, long endTime, int dataSrcMcId) {
		Exec(conn, "INSERT INTO vacuum_report (session_id, cfid, repo_id, size_before, size_after, start_time, end_time, data_src_mc_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				sessionID, cFID, a_repoID, sizeBefore, sizeAfter, startTime, endTime, dataSrcMcId);
	}

	public ArrayList<String> GetFullBackupChunkFilePaths() {
		// The LIKE pattern is bound as a parameter and matches paths ending in ".fbm".
		return Strings(conn, "SELECT file_path FROM chunk_file WHERE file_path LIKE ? ORDER BY cfid", "%.fbm");
	}

	// Disk size update

	public int GetDataSrcMachineIdByDataSrcId(int dataSrcID) {
		return Int(First(conn, "SELECT data_src_mc_id FROM data_source WHERE data_src_id = ?", dataSrcID), -1);
	}

	/** data source machine id -> data source id. */
	public Map<Integer, Integer> GetDataSrcDetails(String hostUuid, String vmUuid) {
		Map<Integer, Integer> map = new HashMap<>();
		for (Object[] row : Rows(conn, "SELECT data_src_mc_id, data_src_id FROM data_source WHERE host_uuid = ? AND vm_uuid = ?", hostUuid, vmUuid))
			map.put(Int(row[0], -1), Int(row[1], -1));
		return map;
	}

	/** A data source id below 1 (endpoint backups) is not matched. */
	public int GetMachineMetricsId(int backupGroupID, int dataSrcMcID, int dataSrcID) {
		String sql = "SELECT machine_met_id FROM machine_metrics WHERE backup_group_id = ? AND data_src_mc_id = ?";
		// With dataSrcID 0 or less, the filter has only the group and machine ids, and the first
		// match is used.
		Object id = (dataSrcID > 0) ? First(conn, sql + " AND data_src_id = ?", backupGroupID, dataSrcMcID, dataSrcID) : First(conn, sql, backupGroupID, dataSrcMcID);
		return Int(id, -1);
	}

	public long GetOriginalSizeOfDisk(int machineMetID, String diskNum) {
		return Long(First(conn, "SELECT original_size FROM machine_metrics_detail WHERE machine_met_id = ? AND disk_num = ?", machineMetID, diskNum));
	}

	public void UpdateDiskMetricsProperties(int machineMetID, String diskNum, long reducedOriginalSize, long reducedUsedSpace) {
		// The amounts are subtracted from the stored sizes: original_size 100 with
		// reducedOriginalSize 30 becomes 70.
		Exec(conn, "UPDATE machine_metrics_detail SET original_size = original_size - ?, used_space = used_space - ? WHERE machine_met_id = ? AND disk_num = ?", reducedOriginalSize, reducedUsedSpace, machineMetID, diskNum);
	}

	public void ReEvaluateMachineMetricProperties(int machineMetID) {
		// The machine totals are recomputed from the detail rows, with 0 when there are none. This
		// should follow UpdateDiskMetricsProperties so that the new detail sizes are included.
		Exec(conn, "UPDATE machine_metrics SET original_size = (SELECT COALESCE(SUM(original_size), 0) FROM machine_metrics_detail WHERE machine_met_id = ?), used_space = (SELECT COALESCE(SUM(used_space), 0) FROM machine_metrics_detail WHERE machine_met_id = ?) WHERE machine_met_id = ?",
				machineMetID, machineMetID, machineMetID);
	}

	public void ReEvaluateBackupGroupDetailsSize(int backupGroupID) {
		// The group totals are summed from the machine rows, so this should run after
		// ReEvaluateMachineMetricProperties for each changed machine.
		Exec(conn, "UPDATE backup_group SET original_size = (SELECT COALESCE(SUM(original_size), 0) FROM machine_metrics WHERE backup_group_id = ?), used_space = (SELECT COALESCE(SUM(used_space), 0) FROM machine_metrics WHERE backup_group_id = ?) WHERE backup_group_id = ?",
				backupGroupID, backupGroupID, backupGroupID);
	}
}
