/*
 * Every call is a no-op: the constructor and Execute keep nothing, isExecutionSuccess always
 * returns false and GetResult null, so each run reads as failed.
 */
package com.talvovik.EncryptionAPI;

/**
 * STAND-IN. The product's own decryption of conf/SGInformation.conf is not part of this program.
 * This plain stand-in decodes nothing and always reports failure, so VacuumThread reads VEMBU_PRO
 * as false, as it does for any file it cannot decrypt.
 */
public class SGInfoEncryption {
	public enum PROCESS_TYPE {
		ENCRYPT, DECRYPT
	}

	public SGInfoEncryption(PROCESS_TYPE processType) {
	}

	public void Execute(String input) {
	}

	public boolean isExecutionSuccess() {
		return false;
	}

	public String GetResult() {
		return null;
	}
}
