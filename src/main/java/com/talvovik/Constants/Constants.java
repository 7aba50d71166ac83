/*
 * Three enums pair each constant with a fixed value read through getValue; callers compare those
 * values, not the constants, with file names and stored integers.
 */
package com.talvovik.Constants;

/**
 * File extensions, metadata file kinds and plugin types shared by the vacuum classes.
 */
public class Constants {

	public enum FILE_EXTENTIONS {
		BLOCK_INFO_EXTENTION(".blkinfo"),
		DEL_BLK_FLAT_FILE_EXTENTION("_delblk.txt");

		private final String value;

		FILE_EXTENTIONS(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Values 0 to 3 are the fileType argument of DataFileProcessor's name methods; any other
	 * number yields the plain block info name.
	 */
	public enum META_FILE_TYPE {
		BLOCK_INFO_FILE(0),
		DB_FLAT_FILE(1),
		DELETE_BLK_FLAT_FILE(2),
		TEMP_BLK_INFO_FILE(3);

		private final int value;

		META_FILE_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	// Image plugins take the values of the image list VacuumThread tests.
	public enum PLUGIN_TYPE {
		NO_PLUGIN(0),
		BMR_BACKUP_PLUGIN(12),
		VMWARE_PLUGIN(14),
		HYPERV_BACKUP_PLUGIN(16),
		AWS_PLUGIN(26),
		AZURE_PLUGIN(27);

		private final int value;

		PLUGIN_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
