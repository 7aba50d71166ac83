-- Tables of MySQLWrapper. One file, loaded unchanged into every database:
--   SQLite:     sqlite3 FILE < conf/schema.sql   (main database, data/sgclient.db, <repo path>/<sublevel>.db, <chunk>.db)
--   PostgreSQL: psql -d DB -f conf/schema.sql
--   MariaDB:    mariadb DB < conf/schema.sql
-- Where rows live: everything in the main database, except the block and merged-chunk rows of a
-- sublevel (in <sublevel>.db), the block rows of chunk N.sgcf under SQLite shard metadata (in N.db,
-- which the wrapper rebuilds itself), and credentials / server_info (in data/sgclient.db).
-- Flags are INTEGER 0/1; sizes and positions are bytes; times are epoch seconds. No generated ids.

-- repo_type as ObjectStorageWrapper.IsObjectStorageRepo reads it; storage_format 1 chunk-level, 2 block-level;
-- folder_structure is a MySQLWrapper.FOLDER_STRUCTURE_TYPE ordinal; replication_status 0 is disabled.
CREATE TABLE repository (repo_id INTEGER PRIMARY KEY, global_repo_id INTEGER, repo_name VARCHAR(255), repo_path VARCHAR(1024),
	repo_type INTEGER, storage_format INTEGER, replication_status INTEGER, folder_structure INTEGER, dedupe_enabled INTEGER,
	is_own_storage INTEGER, is_immutable INTEGER, is_vacuum_interrupted INTEGER);

-- One backup of a repository. block_db_type: 1 server database, 2 PostgreSQL shard, 3 SQLite shard (N.db per chunk);
-- with an SQLite main database the vacuum rewrites block rows only in N.db, so its backups take 3.
CREATE TABLE backup_group (backup_group_id INTEGER PRIMARY KEY, repo_id INTEGER, client_name VARCHAR(255), backup_name VARCHAR(255),
	plugin_id INTEGER, backup_type INTEGER, block_db_type INTEGER, block_db_name VARCHAR(255), original_size BIGINT, used_space BIGINT);

-- parent_name is the VM or endpoint the sublevel (e.g. disk "vm-42_1") belongs to.
CREATE TABLE backup_sublevel (client_name VARCHAR(255), backup_name VARCHAR(255), sublevel_name VARCHAR(255), parent_name VARCHAR(255));

-- status: 0 ready, 3 flat file done, 4 flat file update done, 6 complete, 7/8 block-level cleanup.
CREATE TABLE chunk_file (cfid INTEGER PRIMARY KEY, repo_id INTEGER, file_path VARCHAR(1024), status INTEGER,
	immutability_status INTEGER, is_replicated INTEGER);

-- Block rows (main database, sublevel database or chunk database).
CREATE TABLE block_seek_pos (cfid INTEGER, block_id INTEGER, seek_pos BIGINT, block_len INTEGER, meta_data_len INTEGER,
	crypto_type INTEGER, act_block_len INTEGER, file_version_id INTEGER, check_sum VARCHAR(255), is_del INTEGER, is_dup INTEGER);
CREATE INDEX block_seek_pos_cfid ON block_seek_pos (cfid, seek_pos);

-- The chunks that have deleted blocks (main database or sublevel database).
CREATE TABLE merged_chunk_details (cfid INTEGER);

-- Records of .bdm and .fbm chunks.
CREATE TABLE backup_directories_chunk_details (cfid INTEGER, seek_pos BIGINT, is_del INTEGER);
CREATE TABLE full_backup_chunk_details (cfid INTEGER, seek_pos BIGINT, is_del INTEGER);

-- cfid -1 sums the chunks deleted whole in a session.
CREATE TABLE vacuum_report (session_id INTEGER, cfid INTEGER, repo_id INTEGER, size_before BIGINT, size_after BIGINT,
	start_time BIGINT, end_time BIGINT, data_src_mc_id INTEGER);

-- db_kind 1 dedupe database, 2 block info database; the name is <main db>_<db_id>.
CREATE TABLE dedupe_db_details (repo_id INTEGER, db_id INTEGER, db_kind INTEGER);

-- Disk size update of image backups.
CREATE TABLE backup_host_master (backup_group_id INTEGER, host_name VARCHAR(255), data_src_mc_id INTEGER);
CREATE TABLE directory_details (dir_id INTEGER, plugin_id INTEGER, host_uuid VARCHAR(255), vm_uuid VARCHAR(255));
CREATE TABLE data_source (data_src_id INTEGER, data_src_mc_id INTEGER, host_uuid VARCHAR(255), vm_uuid VARCHAR(255));
CREATE TABLE machine_metrics (machine_met_id INTEGER PRIMARY KEY, backup_group_id INTEGER, data_src_mc_id INTEGER, data_src_id INTEGER,
	original_size BIGINT, used_space BIGINT);
CREATE TABLE machine_metrics_detail (machine_met_id INTEGER, disk_num VARCHAR(64), original_size BIGINT, used_space BIGINT);

-- Object storage: the key pair is in data/sgclient.db (credentials) under cred_uniq_id.
CREATE TABLE cloud_credentials (global_repo_id INTEGER, cred_uniq_id INTEGER, bucket_name VARCHAR(255), end_point VARCHAR(255),
	region VARCHAR(64), use_ssl INTEGER, storage_access_tier INTEGER, end_point_access_method INTEGER, object_lock_mode INTEGER);
CREATE TABLE partner_proxy (is_available INTEGER, config_id INTEGER, proxy_name VARCHAR(255), proxy_port INTEGER, proxy_type INTEGER,
	proxy_user_name VARCHAR(255), proxy_password VARCHAR(255));
-- Files waiting for upload (upload_status 0).
CREATE TABLE cloud_upload_file_master (cluster_id INTEGER, sub_domain_id INTEGER, storegrid_id VARCHAR(255), file_path VARCHAR(1024),
	object_key VARCHAR(1024), file_size BIGINT, backup_group_id INTEGER, global_repo_id INTEGER, upload_status INTEGER,
	expiration_time BIGINT, upload_type INTEGER);

-- data/sgclient.db
CREATE TABLE credentials (cred_uniq_id INTEGER PRIMARY KEY, access_key VARCHAR(255), secret_key VARCHAR(255));
CREATE TABLE server_info (server_name VARCHAR(255));
