/*
 * Test fixture for the vacuum tests. The constructor wipes the JVM working folder and writes
 * conf/SGConfiguration.conf. It then creates, from the project's conf/schema.sql, the main
 * database (an SQLite file or a recreated scratch database on a local PostgreSQL or MariaDB) and
 * data/sgclient.db. Callers then adjust the public fields, call addRepo() for the repository and
 * backup_group rows, and call chunk() for each chunk file with its rows. Rec.pos is shared state:
 * chunk() sets it to each record's offset in the written file and expected() overwrites it with
 * the offset after a vacuum, so assertions built from pos must follow the expected() call.
 */
package com.talvovik.VacuumProcess;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Test fixture: the working folder the program reads (conf/, data/, log/), one repository
 * "Repo1" (repo/Repo1/1/client1/backup1) with its rows, and chunk files in VacuumChunk's record layout.
 * Main database: SQLite data/vacuum.db, or the scratch database vacuum_test on the machine's
 * PostgreSQL / MariaDB. Set the public fields, then call addRepo() and chunk().
 */
public class TestRepo {
	/**
	 * The JVM's working folder; reset() deletes everything below it.
	 */
	public static final Path WD = Paths.get("").toAbsolutePath();
	/**
	 * MARIADB, POSTGRES and SQLITE are written as the Database element's UseODBC value.
	 */
	public static final int MARIADB = 1, POSTGRES = 2, SQLITE = 3, MONGO_PORT = 27117, PG_PORT = 5432, MARIA_PORT = 3306;
	public static final String SCRATCH = "vacuum_test", BLOCK_DB = "blkdb";
	public final int dbType;
	public int repoID = 1, globalRepoID = 1, groupID = 1, repoType = 0, storageFormat = 1, pluginID = 0, backupType = 1, blockDbType = 1;
	public int dedupe = 0, ownStorage = 0, immutable = 0, replication = 0, folderStructure = 0;
	public String client = "client1", backup = "backup1", repoName = "Repo1";
	/**
	 * backupDir is repo/1/client1/backup1; the 1 segment is a literal, not repoID.
	 */
	public final Path repo, backupDir;
	/** A sublevel database (backupDir/<sublevel>.db) holding merged rows and server block rows; null: the main database. */
	public Path shard;

	/** Resets the working folder and writes the configuration (extra elements replace defaults of the same name) and databases. */
	public TestRepo(int dbType, String... confExtra) throws Exception {
		this.dbType = dbType;
		reset();
		// Field initializers run before this body, so the folders use the initial repoName, client
		// and backup; changing those fields later does not move anything.
		repo = WD.resolve("repo").resolve(repoName);
		backupDir = repo.resolve("1").resolve(client).resolve(backup);
		Files.createDirectories(backupDir);
		writeConf(confExtra);
		createMainDB();
		createSqlite(WD.resolve("data/sgclient.db"));
	}

	/** Deletes everything under the working folder, then makes conf/ and data/. */
	public static void reset() throws IOException {
		try (Stream<Path> s = Files.walk(WD)) {
			// Reverse order deletes files before their folders; WD itself is kept.
			s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(WD)).forEach(p -> p.toFile().delete());
		}
		Files.createDirectories(WD.resolve("conf"));
		Files.createDirectories(WD.resolve("data"));
	}

	void writeConf(String... extra) throws IOException {
		boolean sqlite = dbType == SQLITE;
		Map<String, String> els = new LinkedHashMap<>();
		// A LinkedHashMap keyed by element name keeps this order; an extra element with the same
		// name replaces the default in place, and a new name is appended.
		for (String e : new String[] { "<StoreGrid ID=\"sgnode1\"/>",
				"<Database DatabaseName=\"" + (sqlite ? "data/vacuum.db" : SCRATCH) + "\" UseODBC=\"" + dbType + "\" Host=\"127.0.0.1\" UserName=\""
						+ (dbType == POSTGRES ? "postgres" : "root") + "\" Password=\"\"/>",
				"<MongoDB Host=\"localhost\" Port=\"" + MONGO_PORT + "\" DatabaseName=\"sgmain\"/>", "<Vacuum MinDelPercentage=\"0\" BlockDeletionThreadCount=\"2\"/>",
				"<Log LogPath=\"\"/>", "<S3Backup Enabled=\"0\" UploadCache=\"\" DownloadCache=\"\"/>", "<Cluster Enabled=\"0\" ClusterName=\"\" NodeProcessType=\"0\"/>",
				"<Immutability SafeZonePeriod=\"0\" GracePeriod=\"0\"/>", "<Debug DebugPrint=\"0\"/>", "<Retention VacuumCountLimit=\"0\"/>" })
			els.put(Tag(e), e);
		for (String e : extra)
			els.put(Tag(e), e);
		Files.writeString(WD.resolve("conf/SGConfiguration.conf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SGConfiguration>\n\t"
				+ String.join("\n\t", els.values()) + "\n</SGConfiguration>\n");
	}

	static String Tag(String element) {
		Matcher m = Pattern.compile("<(\\w+)").matcher(element);
		// An element with no name after "<" makes find fail and group throw IllegalStateException.
		m.find();
		return m.group(1);
	}

	// Databases

	public static List<String> schema() throws IOException {
		// The schema is read from conf/schema.sql under the basedir system property, or two
		// folders above WD when that property is unset.
		Path root = Paths.get(System.getProperty("basedir", WD.resolve("../..").toString()));
		List<String> stmts = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(root.resolve("conf/schema.sql")))
			if (!line.trim().startsWith("--"))
				sb.append(line).append('\n');
		// Lines starting with -- are dropped, then the rest is split at every ; and blank pieces
		// are skipped.
		for (String s : sb.toString().split(";"))
			if (!s.isBlank())
				stmts.add(s);
		return stmts;
	}

	public static void createSqlite(Path file) throws Exception {
		Files.createDirectories(file.getParent());
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			for (String s : schema())
				c.createStatement().execute(s);
		}
	}

	void createMainDB() throws Exception {
		// A MariaDB main database keeps its block rows in MongoDB, so that database is dropped for
		// a clean start.
		if (dbType == MARIADB)
			try (MongoClient m = mongo()) {
				m.dropDatabase(BLOCK_DB);
			}
		if (dbType == SQLITE) {
			createSqlite(WD.resolve("data/vacuum.db"));
			return;
		}
		try (Connection c = server(dbType == POSTGRES ? "postgres" : "")) {
			// WITH (FORCE) lets PostgreSQL drop the scratch database even with sessions still open
			// on it.
			c.createStatement().execute("DROP DATABASE IF EXISTS " + SCRATCH + (dbType == POSTGRES ? " WITH (FORCE)" : ""));
			c.createStatement().execute("CREATE DATABASE " + SCRATCH);
		}
		try (Connection c = main()) {
			for (String s : schema())
				c.createStatement().execute(s);
		}
	}

	Connection server(String db) throws Exception {
		return dbType == POSTGRES ? DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PG_PORT + "/" + db, "postgres", "")
				: DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + MARIA_PORT + "/" + db, "root", "");
	}

	/** The main database; the port the program must be given is port(). */
	public Connection main() throws Exception {
		return dbType == SQLITE ? DriverManager.getConnection("jdbc:sqlite:" + WD.resolve("data/vacuum.db")) : server(SCRATCH);
	}

	public int port() {
		return dbType == POSTGRES ? PG_PORT : dbType == MARIADB ? MARIA_PORT : 32010;
	}

	/** Runs SQL on an SQLite file, or on the main database when db is null; returns the rows changed. */
	public int exec(Path db, String sql, Object... params) throws Exception {
		try (Connection c = db == null ? main() : DriverManager.getConnection("jdbc:sqlite:" + db); PreparedStatement ps = Prepare(c, sql, params)) {
			return ps.executeUpdate();
		}
	}

	public List<List<Object>> rows(Path db, String sql, Object... params) throws Exception {
		List<List<Object>> rows = new ArrayList<>();
		try (Connection c = db == null ? main() : DriverManager.getConnection("jdbc:sqlite:" + db); PreparedStatement ps = Prepare(c, sql, params);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i) instanceof Number n ? (Object) n.longValue() : rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	static PreparedStatement Prepare(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		// JDBC parameters are 1-based.
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	public static MongoClient mongo() {
		return new MongoClient("localhost", MONGO_PORT);
	}

	/** The repository and backup_group rows from the public fields. */
	public void addRepo() throws Exception {
		exec(null, "INSERT INTO repository VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", repoID, globalRepoID, repoName, repo.toString(), repoType, storageFormat,
				replication, folderStructure, dedupe, ownStorage, immutable);
		// The row stores BLOCK_DB, the name of the MongoDB database that chunk() and Docs use.
		exec(null, "INSERT INTO backup_group VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 0)", groupID, repoID, client, backup, pluginID, backupType, blockDbType, BLOCK_DB);
	}

	// Chunks

	/** One record: a block of an .sgcf chunk (unique or duplicate) or a record of an .fbm chunk. */
	public static class Rec {
		public final int id, dataLen;
		public final boolean del, dup, fbm;
		/** A unique block's metadata ends with a 20-byte block checksum. */
		public boolean blkChk;
		public long pos;

		public Rec(int id, int dataLen, boolean del, boolean dup, boolean fbm) {
			this.id = id;
			this.dataLen = dataLen;
			this.del = del;
			this.dup = dup;
			this.fbm = fbm;
		}

		/** The bytes of this record at seek position pos of chunk cfid, as VacuumChunk reads and writes them. */
		public byte[] bytes(int cfid, long pos) {
			// Large enough for the longest metadata (122 bytes, with a block checksum) plus the
			// data length field and the data.
			ByteBuffer b = ByteBuffer.allocate(200 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
			// Placeholder for the metadata length, filled in at the end by the absolute putInt.
			b.putInt(0);
			if (fbm) {
				b.putInt(1).putInt(1).putInt(1).putInt(0).putInt(4).put(("d" + (1000 + id)).substring(0, 4).getBytes());
				b.putDouble(100).putDouble(200).putInt(1).putInt(2).putInt(3).putInt(0).putInt(del ? 1 : 0).putDouble(pos).putInt(cfid).putInt(0);
			} else {
				b.putInt(dup ? 1 : 0).putInt(1).putInt(0).putInt(1).putInt(1).putInt(1).putInt(8).put("GUID0000".getBytes());
				// cfid and pos are written into the metadata, so a record's bytes change when it
				// moves and must be rebuilt at the new position.
				b.putInt(0).putInt(1).putInt(id).putInt(0).putLong(0).putInt(cfid).putDouble(pos).putInt(8).put(chksm().getBytes());
				// Duplicates carry neither the data length pair nor the trailing short, and no
				// data follows their metadata.
				if (!dup)
					b.putInt(0).putInt(dataLen);
				b.putInt(id);
				if (!dup)
					b.putShort((short) 1);
				if (!dup && blkChk)
					b.putInt(20).put(String.format("BC%018d", id).getBytes());
			}
			// metaLen counts the bytes after the length field up to the data: 98 for a plain
			// block, 122 with blkChk, 88 for a duplicate and 76 for an .fbm record.
			int metaLen = b.position() - 4;
			if (!fbm && !dup) {
				b.putInt(dataLen);
				// The data follows a length int, e.g. blk(1, 300) takes 4 + 98 + 4 + 300 = 406
				// bytes.
				for (int i = 0; i < dataLen; i++)
					b.put((byte) (id * 31 + i));
			}
			b.putInt(0, metaLen);
			byte[] out = new byte[b.position()];
			b.flip().get(out);
			return out;
		}

		public int metaLen(int cfid) {
			// Rebuilds the record at position 0 and reads its first int; the position does not
			// change the length.
			return ByteBuffer.wrap(bytes(cfid, 0)).order(ByteOrder.LITTLE_ENDIAN).getInt();
		}

		public String chksm() {
			// Eight characters for ids below 1,000,000, matching the length 8 written before it.
			return String.format("CK%06d", id);
		}
	}

	public static Rec blk(int id, int dataLen, boolean del) {
		return new Rec(id, dataLen, del, false, false);
	}

	public static Rec dup(int id, boolean del) {
		return new Rec(id, 0, del, true, false);
	}

	public static Rec fbm(int id, boolean del) {
		return new Rec(id, 0, del, false, true);
	}

	public static byte[] header() {
		byte[] h = new byte[100];
		// The header is 100 bytes, so the first record always sits at offset 100.
		for (int i = 0; i < 100; i++)
			h[i] = (byte) (0xA0 + i);
		return h;
	}

	/** The path of chunk cfid in the backup folder; ext ".sgcf" or ".fbm". */
	public Path chunkPath(int cfid, String ext) {
		return backupDir.resolve(cfid + ext);
	}

	/** .sgcf: the metadata part (the first 4 + metaLen bytes) of every record, as VacuumChunk writes N.blkinfo. */
	public static byte[] blkinfo(int cfid, List<Rec> recs) {
		// A 64 KiB buffer: a longer .blkinfo overflows and throws.
		ByteBuffer b = ByteBuffer.allocate(1 << 16);
		// Copies only the first 4 + metaLen bytes of each record, leaving out any data.
		for (Rec r : recs)
			b.put(r.bytes(cfid, r.pos), 0, 4 + r.metaLen(cfid));
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	/**
	 * Writes chunk cfid (header + records; .sgcf also N.blkinfo), its chunk_file row at the status, a
	 * merged_chunk_details row when a record is deleted, and its block rows: in N.db (blockDbType 3),
	 * MongoDB (MariaDB main database) or the main database.
	 */
	public Path chunk(int cfid, String ext, int status, Rec... recs) throws Exception {
		Path p = chunkPath(cfid, ext);
		// A 32 MiB buffer, room for the 16,784,100-byte chunk of the largest test.
		ByteBuffer b = ByteBuffer.allocate(1 << 25);
		b.put(header());
		for (Rec r : recs) {
			// Stores the record's absolute offset in the file, which the record also embeds.
			r.pos = b.position();
			b.put(r.bytes(cfid, r.pos));
		}
		Files.write(p, java.util.Arrays.copyOf(b.array(), b.position()));
		if (ext.equals(".sgcf"))
			Files.write(backupDir.resolve(cfid + ".blkinfo"), blkinfo(cfid, List.of(recs)));
		exec(null, "INSERT INTO chunk_file VALUES (?, ?, ?, ?, 0, 0)", cfid, repoID, p.toString(), status);
		// The merged row goes to the shard when one is set, otherwise to the main database.
		if (Stream.of(recs).anyMatch(r -> r.del))
			exec(shard, "INSERT INTO merged_chunk_details VALUES (?)", cfid);
		Path chunkDB = backupDir.resolve(cfid + ".db");
		// A per-chunk N.db is made only for .sgcf chunks with blockDbType 3.
		if (blockDbType == 3 && ext.equals(".sgcf"))
			createSqlite(chunkDB);
		// The resource is null for other main databases; try-with-resources skips closing a null
		// resource.
		try (MongoClient m = dbType == MARIADB ? mongo() : null) {
			for (Rec r : recs) {
				// Rows go to MongoDB when the main database is MariaDB. Otherwise .fbm rows go to
				// the shard or main database, and block rows go to N.db for blockDbType 3, else to
				// the shard or main database.
				if (m != null)
					m.getDB(BLOCK_DB).getCollection(r.fbm ? "full_backup_chunk_details" : "block_seek_pos").insert(new BasicDBObject("cFID", cfid)
							.append("sPos", (double) r.pos).append("isDel", r.del ? 1 : 0).append("isDup", r.dup ? 1 : 0).append("chksm", r.chksm()));
				else if (r.fbm)
					exec(shard, "INSERT INTO full_backup_chunk_details VALUES (?, ?, ?)", cfid, r.pos, r.del ? 1 : 0);
				else
					exec(blockDbType == 3 ? chunkDB : shard, "INSERT INTO block_seek_pos VALUES (?, ?, ?, ?, ?, 0, ?, 1, ?, ?, ?)", cfid, r.id, r.pos, r.dataLen,
							r.metaLen(cfid), r.dataLen, r.chksm(), r.del ? 1 : 0, r.dup ? 1 : 0);
			}
		}
		return p;
	}

	/** The bytes a vacuum must leave: header + kept records at their new positions (uniques, then duplicates). */
	public static byte[] expected(int cfid, List<Rec> kept) {
		// Writes records in list order, so callers pass unique blocks before duplicates; each kept
		// Rec's pos is overwritten with its new offset.
		ByteBuffer b = ByteBuffer.allocate(1 << 25);
		b.put(header());
		for (Rec r : kept) {
			r.pos = b.position();
			b.put(r.bytes(cfid, r.pos));
		}
		return java.util.Arrays.copyOf(b.array(), b.position());
	}
}
