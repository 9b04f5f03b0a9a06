/*
 * Update stages that UpdateReport sends to the status server by constant name, so renaming a
 * constant changes the reported URL path; it also changes the map key for log and window text.
 */
package com.lanvenor.kjupdate.client;

public enum UpdateProccess {
	Started,
	KJOnlyUpdate,
	KJOnlyUpdate_DownloadKJ,
	KJOnlyUpdate_MD5Err,
	KJOnlyUpdate_Success,
	DefaultUpdate,
	DefaultUpdate_CheckVersion,
	DefaultUpdate_Outdated,
	DefaultUpdate_ThrottledSkip,
	DefaultUpdate_Up2Date,
	DefaultUpdate_ErrRemote,
	DefaultUpdate_Exception,
	DefaultUpdate_SuccUpdPack,
	DefaultUpdate_SuccExtracted,
	DefaultUpdate_CleanReady,
	DefaultUpdate_UpdBlock,
	DefaultUpdate_UpdBackground,
	DefaultUpdate_UpdBlockSucc,
	DefaultUpdate_UpdBackgroundSucc,
	DefaultUpdate_OutdatedFailed,
	JREUpdate_Started,
	JREUpdate_Error,
	LauncherUpdate_Started,
	LauncherUpdate_Error,
	Finished
}
